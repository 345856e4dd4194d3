/*
 * Stand-in for the HR base layer's date helper. Day, month and year arithmetic runs on a
 * Calendar in the default time zone and keeps the time of day; truncation means midnight.
 * The "sys max date" (end of open-ended rows) is 2999-12-31 at midnight, and its threshold
 * is the same instant.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Date getSysMaxDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31, 0, 0, 0);
        return cal.getTime();
    }

    public static Date getSysMaxDateThreshold() {
        return getSysMaxDate();
    }

    public static boolean isOverSysMaxDateThreshold(Date date) {
        return date != null && date.compareTo(getSysMaxDateThreshold()) >= 0;
    }

    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getNowDate() {
        return truncateDate(new Date());
    }

    public static Date curDate() {
        return truncateDate(new Date());
    }

    public static Date dateFormatDate(Date date) {
        return truncateDate(date);
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, Math.toIntExact(days));
    }

    public static Date addDays(int days, Date date) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getNextDay(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, 1);
    }

    public static Date getBeforeDay(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, -1);
    }

    public static Date addHour(Date date, long hours) {
        return add(date, Calendar.HOUR_OF_DAY, Math.toIntExact(hours));
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * to - from in the given unit: "d" counts calendar days between the two days, "yyyy"
     * counts completed years (an age). Negative when to is earlier than from.
     */
    public static long dateDiff(String unit, Date from, Date to) {
        LocalDate fromDay = toLocalDate(from);
        LocalDate toDay = toLocalDate(to);
        if ("d".equals(unit)) {
            return ChronoUnit.DAYS.between(fromDay, toDay);
        }
        if ("yyyy".equals(unit)) {
            return Period.between(fromDay, toDay).getYears();
        }
        throw new IllegalArgumentException("unsupported date unit: " + unit);
    }

    public static boolean dayAfter(Date a, Date b) {
        return toLocalDate(a).isAfter(toLocalDate(b));
    }

    public static boolean dayBefore(Date a, Date b) {
        return toLocalDate(a).isBefore(toLocalDate(b));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static String format(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, DATE_TIME_PATTERN);
    }

    /**
     * Parses the whole text with the pattern; text that does not fit throws ParseException.
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            throw new ParseException("Unparseable date: \"" + text + "\"", pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
        }
        return date;
    }
}
