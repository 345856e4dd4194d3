/*
 * Year difference between two dates as service length: whole calendar months count as twelfths
 * of a year and the remaining days as 365ths, cut (not rounded) to the requested scale. The whole
 * part is therefore the number of anniversaries passed and twice the value, cut, the number of
 * half years passed; the value never falls as the later date moves on. Dates are compared as
 * local days, and a missing date or a later date not after the earlier one gives zero.
 */
package kd.sdk.hr.hrpi.business.internal.support;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public final class HRPerSerLenSupport {

    private static final BigDecimal MONTHS_OF_YEAR = BigDecimal.valueOf(12);

    private static final BigDecimal DAYS_OF_YEAR = BigDecimal.valueOf(365);

    /**
     * Scale of the intermediate fractions, well above any field scale.
     */
    private static final int WORK_SCALE = 12;

    private HRPerSerLenSupport() {
        throw new UnsupportedOperationException("can not init");
    }

    /**
     * 计算两个日期相差的年数
     *
     * @param laterDate   较晚的日期
     * @param earlierDate 较早的日期
     * @param scale       保留的小数位数，多余位数舍去
     * @return 相差年数，例如2010-03-01至2015-06-01为5.25
     */
    public static BigDecimal calcYearsDiffNew(Date laterDate, Date earlierDate, int scale) {
        if (laterDate == null || earlierDate == null) {
            return BigDecimal.ZERO.setScale(scale);
        }
        LocalDate from = toDay(earlierDate);
        LocalDate to = toDay(laterDate);
        if (!to.isAfter(from)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        long months = ChronoUnit.MONTHS.between(from, to);
        long days = ChronoUnit.DAYS.between(from.plusMonths(months), to);
        BigDecimal years = BigDecimal.valueOf(months).divide(MONTHS_OF_YEAR, WORK_SCALE, RoundingMode.DOWN)
                .add(BigDecimal.valueOf(days).divide(DAYS_OF_YEAR, WORK_SCALE, RoundingMode.DOWN));
        return years.setScale(scale, RoundingMode.DOWN);
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
