package com.brabelia.jdbc.base;

/** A statement parameter value. */
public class BaseParameter extends BaseData {

    public BaseParameter(int type, Object value) {
        super(type, value);
    }

    public void setInteger(int v) {
        this.type = 4;
        this.isNull = false;
        this.value = v;
    }

    /** Copies type, isNull and value from d. */
    public void populate(BaseData d) {
        this.type = d.type;
        this.isNull = d.isNull;
        this.value = d.value;
    }
}
