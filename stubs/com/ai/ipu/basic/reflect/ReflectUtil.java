package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the maker's reflection library, which is not available.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Calls the public static method of that name whose parameter count matches the arguments.
     */
    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Object[] args) throws Exception {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
