package com.brabelia.jdbc.base;

import java.util.ArrayList;

/**
 * The parameters of one parameter set, by index from 1. Kind 1 is the input value, kind 2 the
 * output registration; a parameter can have both.
 */
public class BaseParameters {
    private final ArrayList<BaseParameter[]> slots = new ArrayList<>();

    public void set(int index, int kind, BaseParameter p) {
        while (this.slots.size() < index) {
            this.slots.add(new BaseParameter[2]);
        }
        this.slots.get(index - 1)[kind - 1] = p;
    }

    /** The parameter of the given kind at index, or null when not set. */
    public Object get(int index, int kind) {
        return index > this.slots.size() ? null : this.slots.get(index - 1)[kind - 1];
    }

    /** The highest index set. */
    public int count() {
        return this.slots.size();
    }
}
