package com.ai.ipu.basic.instance;

/**
 * Stand-in for the maker's instance library, which is not available: creates a new instance with
 * the class's no-argument constructor.
 */
public final class InstanceManager {

    private InstanceManager() {
    }

    public static Object createBean(Class<?> clazz) throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
