package com.pelrezo.videocatcher.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public class ReflectUtils {

    /**
     * Reads a declared field of cls from obj (null for a static field).
     *
     * @param accessible true to open a private field first
     */
    public static Object getFieldValue(Class cls, Object obj, String name, boolean accessible) throws Exception {
        // Only fields declared on cls itself are found. Inherited ones throw NoSuchFieldException.
        Field field = cls.getDeclaredField(name);
        if (accessible) {
            field.setAccessible(true);
        }
        return field.get(obj);
    }
}
