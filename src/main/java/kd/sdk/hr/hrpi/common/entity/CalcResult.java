/*
 * Result of one service-year calculation. success is false when the date lies before every record
 * the calculator was given; year is then null. year holds the value at calculation precision and
 * formatYear the same value cut to the decimal scale of the result field.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.math.BigDecimal;

public class CalcResult {

    private boolean success;

    private BigDecimal year;

    private BigDecimal formatYear;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public BigDecimal getYear() {
        return year;
    }

    public void setYear(BigDecimal year) {
        this.year = year;
    }

    public BigDecimal getFormatYear() {
        return formatYear;
    }

    public void setFormatYear(BigDecimal formatYear) {
        this.formatYear = formatYear;
    }

    @Override
    public String toString() {
        return "CalcResult{success=" + success + ", year=" + year + ", formatYear=" + formatYear + "}";
    }
}
