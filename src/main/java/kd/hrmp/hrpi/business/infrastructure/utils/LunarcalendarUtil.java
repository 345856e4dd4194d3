/*
 * Converts a Gregorian birth date to a Date carrying the lunar year, month and day numbers at
 * midnight, using the platform Lunar class.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.Calendar;
import java.util.Date;

import kd.hr.hbp.business.function.lunar.Lunar;

public class LunarcalendarUtil {

    /**
     * 将出生日期对应的公历生日日期转换为农历生日日期
     *
     * @param birthday 传入的出生日期为公历日期
     * @return 返回的出生日期为农历日期
     */
    public static Date getLunarcalendarBirthday(Date birthday) {
        if (birthday == null) {
            return null;
        }
        Lunar lunar = Lunar.fromDate(birthday);//由公历时间创建农历日历对象
        Calendar cal = Calendar.getInstance();
        // Calendar months count from zero, hence the minus one on the month; the lunar fields are
        // placed into a Gregorian calendar as plain numbers.
        cal.set(lunar.getYear(), lunar.getMonth() - 1, lunar.getDay(), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
