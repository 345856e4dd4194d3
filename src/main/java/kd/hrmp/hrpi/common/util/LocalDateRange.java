/*
 * A range of local days. ofClosed includes both given days; of includes the start day and
 * excludes the end day. A missing start or end leaves that side open. Two ranges overlap when they
 * share at least one day.
 */
package kd.hrmp.hrpi.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class LocalDateRange {

    /**
     * 开始日期（含）
     */
    private final LocalDate start;

    /**
     * 结束日期（不含）
     */
    private final LocalDate endExclusive;

    private LocalDateRange(LocalDate start, LocalDate endExclusive) {
        this.start = start;
        this.endExclusive = endExclusive;
    }

    public static LocalDateRange ofClosed(Date startInclusive, Date endInclusive) {
        LocalDate end = endInclusive == null ? LocalDate.MAX : toDay(endInclusive).plusDays(1);
        return new LocalDateRange(startInclusive == null ? LocalDate.MIN : toDay(startInclusive), end);
    }

    public static LocalDateRange of(Date startInclusive, Date endExclusive) {
        return new LocalDateRange(startInclusive == null ? LocalDate.MIN : toDay(startInclusive),
                endExclusive == null ? LocalDate.MAX : toDay(endExclusive));
    }

    public boolean overlaps(LocalDateRange other) {
        return start.isBefore(other.endExclusive) && other.start.isBefore(endExclusive);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + endExclusive + ")";
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
