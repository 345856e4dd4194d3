/*
 * Stand-in for the platform's string helper: emptiness and blankness checks; the blank checks
 * take any object and look at its text.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().isBlank();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }
}
