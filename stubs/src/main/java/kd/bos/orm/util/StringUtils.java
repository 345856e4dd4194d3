/*
 * Stand-in for the ORM layer's string helper: a null-safe emptiness check.
 */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
