/*
 * Turns loosely typed ids into Long: numbers by their long value, text by parsing it after
 * trimming; null and blank text become 0.
 */
package kd.hrmp.hrpi.common.util;

public final class ConvertUtils {

    private ConvertUtils() {
        throw new UnsupportedOperationException("can not init");
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
