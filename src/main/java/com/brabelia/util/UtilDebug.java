package com.brabelia.util;

/** Internal consistency checks, active only when assertions are enabled (-ea). */
public final class UtilDebug {

    /** Throws an AssertionError with the message when assertions are enabled and condition is false. */
    public static void assert_(String message, boolean condition) {
        assert condition : message;
    }
}
