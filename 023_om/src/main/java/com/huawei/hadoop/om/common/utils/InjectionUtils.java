package com.huawei.hadoop.om.common.utils;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * Class InjectionUtils, which is designed to provide a handy field injection mechanism.
 * <pre>
 * 1. injects the specified value to private field of the object
 * </pre>
 * <p/>
 * <pre>
 * eg : YouClass youObject = new YouClass()
 *      InjectionUtils.inject(youObject, "privateParameter", yourValue)
 * </pre>
 */
public class InjectionUtils {
    /**
     * inject object.
     *
     * @param o         o
     * @param fieldName fieldName
     * @param value     value
     */
    public static void inject(Object o, String fieldName, Object value) {
        Field field = null;
        boolean oldAccessibility = false;
        try {
            // getDeclaredField looks only at o's own class, so a field declared in a superclass
            // ends in NoSuchFieldException.
            field = o.getClass().getDeclaredField(fieldName);
            oldAccessibility = field.isAccessible();
            field.setAccessible(true);
            // Only SecurityException and NoSuchFieldException are wrapped. Other runtime
            // exceptions from setField pass through unchanged, and the finally block still
            // restores the flag.
            ReflectionUtils.setField(field, o, value);
        } catch (SecurityException e) {
            throw new InjectionFailedException(e);
        } catch (NoSuchFieldException e) {
            throw new InjectionFailedException(e);
        } finally {
            if (field != null) {
                try {
                    field.setAccessible(oldAccessibility);
                } catch (SecurityException ignore) {
                    // do nothing
                }
            }
        }
    }
}
