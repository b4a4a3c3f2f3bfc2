package com.brabelia.util;

import java.util.ArrayList;

/** An unsynchronized list with the element accessors of java.util.Vector. */
public class UtilVectorUnsynced extends ArrayList<Object> {

    public Object elementAt(int i) {
        return this.get(i);
    }

    public void addElement(Object o) {
        this.add(o);
    }
}
