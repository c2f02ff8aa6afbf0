package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's utility library, which is not available: keeps the main class of the
 * process.
 */
public final class MainUtil {

    private static Class<?> mainClass;

    private MainUtil() {
    }

    public static void saveMainClass(Class<?> clazz) {
        mainClass = clazz;
    }

    public static Class<?> takeMainClass() {
        return mainClass;
    }
}
