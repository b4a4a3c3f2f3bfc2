package com.brabelia.jdbc.base;

import java.util.ArrayList;

/** The columns of a result, by index from 1. */
public class BaseColumns {
    private final ArrayList<BaseColumn> columns = new ArrayList<>();

    public void add(BaseColumn c) {
        this.columns.add(c);
    }

    public BaseColumn get(int i) {
        return this.columns.get(i - 1);
    }

    /** Kind 0 counts all columns, kind 1 those not hidden. */
    public int count(int kind) {
        if (kind == 0) {
            return this.columns.size();
        }
        int n = 0;
        for (BaseColumn c : this.columns) {
            if (!c.hidden) {
                n++;
            }
        }
        return n;
    }
}
