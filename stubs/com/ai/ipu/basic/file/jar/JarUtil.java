package com.ai.ipu.basic.file.jar;

/**
 * Stand-in for the maker's file library, which is not available.
 */
public final class JarUtil {

    private JarUtil() {
    }

    /**
     * Where the class was loaded from: the path of its jar, or of its class directory.
     */
    public static String getJarPath(Class<?> clazz) {
        return clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
    }
}
