/*
 * Overlap test of two time ranges given in milliseconds. With inclusive true the ends belong to the
 * ranges, so ranges that only touch overlap; with false they must share more than an end point.
 */
package kd.hrmp.hrpi.common.util;

public final class DateUtil {

    private DateUtil() {
        throw new UnsupportedOperationException("can not init");
    }

    public static boolean isOverlap(long startTime1, long endTime1, long startTime2, long endTime2, boolean inclusive) {
        if (inclusive) {
            return startTime1 <= endTime2 && startTime2 <= endTime1;
        }
        return startTime1 < endTime2 && startTime2 < endTime1;
    }
}
