package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's string library, which is not available.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
