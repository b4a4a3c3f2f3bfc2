package com.brabelia.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A typed value. Type codes: 0 none/null, 1 String, 4 Integer, 5 Long, 6 Double, 8 BigDecimal.
 */
public class BaseData {
    public int type;
    public boolean isNull;
    public Object value;

    public BaseData(int type, Object value) {
        this.type = type;
        this.value = value;
        this.isNull = value == null;
    }

    public void setNull(int type) {
        this.type = type;
        this.isNull = true;
        this.value = null;
    }

    /** The value when it is a BigDecimal, else null. */
    public BigDecimal getBigDecimalNoConvert() {
        return this.value instanceof BigDecimal ? (BigDecimal) this.value : null;
    }

    /** A new BaseData holding the value as the given type code; type 0 or the same type gives this. */
    public BaseData convert(int type) throws SQLException {
        if (type == 0 || type == this.type) {
            return this;
        }
        if (this.isNull) {
            return new BaseData(type, null);
        }
        if (type == 1) {
            return new BaseData(1, this.value.toString());
        }
        Number n;
        try {
            // Strings are parsed as decimals, then narrowed like any other number
            n = this.value instanceof String ? new BigDecimal((String) this.value) : (Number) this.value;
        } catch (NumberFormatException | ClassCastException e) {
            throw this.cannotConvert(type);
        }
        switch (type) {
            case 4:
                return new BaseData(4, n.intValue());
            case 5:
                return new BaseData(5, n.longValue());
            case 6:
                return new BaseData(6, n.doubleValue());
            case 8:
                if (n instanceof BigDecimal) {
                    return new BaseData(8, n);
                }
                boolean whole = n instanceof Integer || n instanceof Long;
                return new BaseData(8, whole ? BigDecimal.valueOf(n.longValue()) : BigDecimal.valueOf(n.doubleValue()));
            default:
                throw this.cannotConvert(type);
        }
    }

    private SQLException cannotConvert(int type) {
        return new SQLException("The value " + this.value + " cannot be converted to type " + type + ".", "22018");
    }
}
