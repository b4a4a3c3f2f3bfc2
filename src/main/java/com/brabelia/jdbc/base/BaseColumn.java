package com.brabelia.jdbc.base;

/** A result column description; the TDS layer fills the wire type info. */
public class BaseColumn {
    public String name;
    public String label;
    public int displaySize;
    public BaseData data;
    public boolean hidden;
    public int nativeType;
    public int length;
    public int precision;
    public int scale;
}
