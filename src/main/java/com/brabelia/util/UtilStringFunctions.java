package com.brabelia.util;

/** String helpers. */
public final class UtilStringFunctions {

    /** Index of the first case-insensitive occurrence of find in s, or -1 if there is none. */
    public static int searchStringCi(String s, String find) {
        for (int i = 0; i <= s.length() - find.length(); i++) {
            if (s.regionMatches(true, i, find, 0, find.length())) {
                return i;
            }
        }
        return -1;
    }
}
