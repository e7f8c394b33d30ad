/*
 * Finds and calls a public static method by class name and method name, matching parameters by the
 * exact runtime classes of the arguments.
 */
package com.caltanix.sdk.utils;

import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {
    /**
     * Calls a public static method whose parameter types are the classes of args; null args
     * means no arguments.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (args == null) {
            args = new Object[0];
        }
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // With args {"a", 5} the types are String and Integer, so m(String, int) or m(Object,
            // Integer) is not found; a null element throws NullPointerException here.
            types[i] = args[i].getClass();
        }
        // The null receiver works only for static methods, and an exception thrown by the target
        // arrives wrapped in InvocationTargetException.
        return Class.forName(className).getMethod(methodName, types).invoke(null, args);
    }
}
