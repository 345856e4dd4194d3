/*
 * Static date helpers: calendar-day comparisons, parsing and truncation, conversion of loosely
 * typed values to dates, and day and year differences. Day-level comparisons go through the system
 * default time zone, by formatting, by converting to LocalDate or by reading Calendar fields, so
 * two instants on the same local day compare equal. isSameDay is the check ChangeEntityUtil uses
 * to match old dates, and year differences are delegated to HRPerSerLenSupport.calcYearsDiffNew.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hrpi.business.internal.support.HRPerSerLenSupport;

/**
 * 日期工具类
 */
public class DateUtil {

    private static final Log LOGGER = LogFactory.getLog(DateUtil.class);

    /**
     * 判断两个日期的天是否一致
     *
     * @param dateOne 日期1
     * @param dateTwo 日期2
     * @return boolean
     */
    public static boolean dayEquals(Date dateOne, Date dateTwo) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe; both dates
        // are formatted as yyyyMMdd in the default time zone, so any times on the same day compare
        // equal.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(dateOne).equals(fmt.format(dateTwo));
    }

    /**
     * 字符串日期和date比较
     *
     * @param date 日期date
     * @param dStr 日期字符串
     * @param format 日期字符串的格式
     * @return int
     */
    public static int dateCompareString(Date date, String dStr, String format) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        // LocalDate.parse throws DateTimeParseException when the pattern cannot yield a full date;
        // the result is negative, zero or positive as the date's local day is before, on or after
        // the parsed day.
        LocalDate strDate = LocalDate.parse(dStr, formatter);
        LocalDate localDate = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return localDate.compareTo(strDate);
    }

    /**
     * 字符串转为日期
     *
     * @param dateStr 日期字符串
     * @param format 格式
     * @return Date
     */
    public static Date getDateByString(String dateStr, String format) {
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition form returns null on a parse failure instead of throwing, and ignores
        // any text left after a valid date.
        return fmt.parse(dateStr, pos);
    }

    /**
     * 日期比较，大于：正数，等于：0，小于：负数
     *
     * @param d1 Date
     * @param d2 Date
     * @return int
     */
    public static int compareDate(Date d1, Date d2) {
        LocalDate localDate1 = ZonedDateTime.ofInstant(d1.toInstant(), ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = ZonedDateTime.ofInstant(d2.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return localDate1.compareTo(localDate2);
    }

    /**
     * bDate是否为sDate的后一天
     *
     * @return boolean
     */
    public static boolean isNextDay(Date bDate, Date sDate) {
        LocalDate localDate1 = ZonedDateTime.ofInstant(bDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = ZonedDateTime.ofInstant(sDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
        // Compares days, not instants: with sDate on 31 January at 23:00 and bDate on 1 February
        // at 00:30 the result is true, and month and year ends roll over through plusDays.
        return localDate2.plusDays(1).compareTo(localDate1) == 0;
    }

    /**
     * 获取去除时分秒后日期
     *
     * @param date 日期
     * @return Date
     */
    public static Date dateWithoutTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and parsing back the yyyy-MM-dd text yields midnight of the same local
            // day; any ParseException is logged and rethrown as KDBizException.
            return sdf.parse(sdf.format(date));
        } catch (ParseException ex) {
            LOGGER.error("parse date error", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取当前date
     *
     * @return Date
     */
    public static Date getCurrentDate() {
        // Returns midnight of today in the default time zone, the same day as dateWithoutTime(new
        // Date()).
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getDate(Object o) {
        if (null == o) {
            return null;
        }
        // Long values are taken as epoch milliseconds; any type other than Long or Date, such as a
        // String, throws KDBizException.
        if (o instanceof Long) {
            return new Date((long)o);
        }
        if (o instanceof Date) {
            return (Date)o;
        }
        throw new KDBizException("date format error");
    }

    public static BigDecimal calcDaysDiff(Date dateO, Date dateT) {
        // Returns zero when either date is null or dateO is earlier than dateT; otherwise the
        // millisecond gap is divided by 86,400,000 and cut to one decimal, so 40 hours gives 1.6
        // days rather than 1.7.
        if (null == dateO || null == dateT ||  dateO.before(dateT)) {
            LOGGER.error("date calculate failed , we will return zero");
            return BigDecimal.ZERO;
        }
        BigDecimal res = BigDecimal.valueOf(dateO.getTime() - dateT.getTime());
        return res.divide(BigDecimal.valueOf(1000 * 24 * 60 * 60), 1, RoundingMode.DOWN);
    }

    public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
        // Defaults the scale to 1.
        return HRPerSerLenSupport.calcYearsDiffNew(dateO, dateT, 1);
    }

    public static BigDecimal calcYearsDiff(Date dateO, Date dateT, Integer scale) {
        return HRPerSerLenSupport.calcYearsDiffNew(dateO, dateT, scale);
    }

    /**
     * 比较两个时间是否为同一天
     *
     * @param dateOne
     * @param dateTwo
     * @return
     */
    public static boolean isSameDay(Object dateOne, Object dateTwo) {
        Calendar cOne = transCalender(dateOne);
        Calendar cTwo = transCalender(dateTwo);
        // Compares the year, month and day fields of calendars in the default time zone, so the
        // time of day is ignored.
        return cOne.get(Calendar.YEAR) == cTwo.get(Calendar.YEAR) && cOne.get(Calendar.MONTH) == cTwo.get(Calendar.MONTH)
            && cOne.get(Calendar.DAY_OF_MONTH) == cTwo.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 转为Canlendar
     * 
     * @param date
     * @return
     */
    public static java.util.Calendar transCalender(Object date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        if (date instanceof Date) {
            cal.setTime((Date)date);
        } else if (date instanceof Timestamp) {
            cal.setTimeInMillis(((Timestamp)date).getTime());
        } else if (date instanceof Long) {
            cal.setTimeInMillis((Long)date);
        } else {
            // Any other type is only logged, and the returned calendar still holds the current
            // time.
            LOGGER.error("transCalender error : input type error :" + (date == null ? "null" : date.getClass().getName()));
        }
        return cal;
    }

}
