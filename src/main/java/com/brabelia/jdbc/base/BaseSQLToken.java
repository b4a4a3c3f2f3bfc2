package com.brabelia.jdbc.base;

/** A token from BaseSQLScanner: its type code and its text as written. */
public class BaseSQLToken {
    public int type;
    public String value;

    public BaseSQLToken(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
