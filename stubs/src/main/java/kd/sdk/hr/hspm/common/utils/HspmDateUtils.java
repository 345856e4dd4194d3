/*
 * Stand-in for the personnel-file app's date helper: the date difference, computed exactly
 * as the HR base layer's HRDateTimeUtils.dateDiff so that both give the same age.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HspmDateUtils {

    public static long dateDiff(String unit, Date from, Date to) {
        return HRDateTimeUtils.dateDiff(unit, from, to);
    }
}
