/*
 * Answer for one entry of a single-date request: the entry it answers, the value at calculation
 * precision, the value cut to the field's scale and the response code.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.math.BigDecimal;

import kd.sdk.hr.hrpi.common.enums.CalcServiceYearResponseCode;

/**
 * No field has a default, so a detail built without setters prints all four of them as null.
 */
public class CalcServiceYearResultDetail {

    /**
     * The request entry this detail answers. The setter keeps the very reference it is given, so
     * the entry's own toString is what shows up inside this one's.
     */
    private CalcServiceYearQueryParam calcServiceYearQueryParam;

    private BigDecimal year;

    private BigDecimal formatYear;

    /**
     * Null until the setter runs. The enum holds only SUCCESS and NOT_IN_CALC_PERIOD.
     */
    private CalcServiceYearResponseCode calcServiceYearResponseCode;

    public CalcServiceYearQueryParam getCalcServiceYearQueryParam() {
        return calcServiceYearQueryParam;
    }

    public void setCalcServiceYearQueryParam(CalcServiceYearQueryParam calcServiceYearQueryParam) {
        this.calcServiceYearQueryParam = calcServiceYearQueryParam;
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

    public CalcServiceYearResponseCode getCalcServiceYearResponseCode() {
        return calcServiceYearResponseCode;
    }

    public void setCalcServiceYearResponseCode(CalcServiceYearResponseCode calcServiceYearResponseCode) {
        this.calcServiceYearResponseCode = calcServiceYearResponseCode;
    }

    @Override
    public String toString() {
        // The nested entry is printed through its own toString, and both BigDecimal values through
        // BigDecimal.toString, which can use an exponent form such as 1E+1.
        return "CalcServiceYearResultDetail{param=" + calcServiceYearQueryParam + ", year=" + year
                + ", formatYear=" + formatYear + ", code=" + calcServiceYearResponseCode + "}";
    }
}
