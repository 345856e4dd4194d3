/*
 * Stand-in for the HR base layer's array helper: null-safe emptiness checks and a typed
 * array factory.
 */
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;

public class HRArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> componentType, int length) {
        return (T[]) Array.newInstance(componentType, length);
    }
}
