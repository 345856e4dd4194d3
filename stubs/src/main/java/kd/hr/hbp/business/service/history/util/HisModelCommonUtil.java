/*
 * Stand-in for the HR base layer's history-model helper, date part only: removes the time
 * of day (midnight of the same day; null stays null).
 */
package kd.hr.hbp.business.service.history.util;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelCommonUtil {

    public static Date removeDateHMS(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }
}
