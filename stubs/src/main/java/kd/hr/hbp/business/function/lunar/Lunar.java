/*
 * Stand-in for the HR base layer's lunar calendar: converts a Gregorian date (1900-01-31 to
 * 2100-12-31) to the Chinese lunisolar year, month and day. The conversion counts days from
 * the lunar new year of 1900 (1900-01-31) through a table of the lunar years 1900-2100.
 * Each table entry encodes one lunar year:
 *   bits 0-3   the number of the leap month, 0 when the year has none;
 *   bits 4-15  one bit per month, month 1 in bit 15 down to month 12 in bit 4: set = 30 days,
 *              clear = 29 days;
 *   bit 16     the length of the leap month: set = 30 days, clear = 29 days.
 * A day of a leap month reports the number of the month it repeats.
 */
package kd.hr.hbp.business.function.lunar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Lunar {

    private static final int FIRST_YEAR = 1900;
    private static final LocalDate FIRST_NEW_YEAR = LocalDate.of(1900, 1, 31);

    private static final int[] YEAR_INFO = {
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
        0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
        0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
        0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
        0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
        0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
        0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
        0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
        0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
        0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
        0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
        0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
        0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050-2059
        0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
        0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
        0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
        0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090-2099
        0x0d520                                                                                      // 2100
    };

    private final int year;
    private final int month;
    private final int day;

    private Lunar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static Lunar fromDate(Date date) {
        LocalDate solar = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long offset = ChronoUnit.DAYS.between(FIRST_NEW_YEAR, solar);
        if (offset < 0) {
            throw new IllegalArgumentException("date before the lunar table: " + solar);
        }
        int index = 0;
        while (index < YEAR_INFO.length && offset >= yearDays(YEAR_INFO[index])) {
            offset -= yearDays(YEAR_INFO[index]);
            index++;
        }
        if (index == YEAR_INFO.length) {
            throw new IllegalArgumentException("date after the lunar table: " + solar);
        }
        int info = YEAR_INFO[index];
        int leapMonth = info & 0xf;
        for (int m = 1; m <= 12; m++) {
            int days = monthDays(info, m);
            if (offset < days) {
                return new Lunar(FIRST_YEAR + index, m, (int) offset + 1);
            }
            offset -= days;
            if (m == leapMonth) {
                days = leapMonthDays(info);
                if (offset < days) {
                    return new Lunar(FIRST_YEAR + index, m, (int) offset + 1);
                }
                offset -= days;
            }
        }
        throw new IllegalStateException("lunar table entry inconsistent for " + (FIRST_YEAR + index));
    }

    private static int monthDays(int info, int month) {
        return (info & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int leapMonthDays(int info) {
        if ((info & 0xf) == 0) {
            return 0;
        }
        return (info & 0x10000) != 0 ? 30 : 29;
    }

    private static int yearDays(int info) {
        int days = leapMonthDays(info);
        for (int m = 1; m <= 12; m++) {
            days += monthDays(info, m);
        }
        return days;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
