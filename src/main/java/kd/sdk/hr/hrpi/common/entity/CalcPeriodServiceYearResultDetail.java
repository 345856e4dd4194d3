/*
 * One line of a period answer: a date and the service year on it. The lines for the first and last
 * day of the period carry point FALSE, the value cut to the field's scale as year and the precise
 * value as precisionYear; the lines for the marks reached in between carry the mark as year and the
 * value on the day it is reached as precisionYear.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.sdk.hr.hrpi.common.enums.CalcServiceYearResponseCode;

public class CalcPeriodServiceYearResultDetail {

    private BigDecimal year;

    private Date calcDate;

    private BigDecimal precisionYear;

    private Boolean point;

    private CalcServiceYearResponseCode calcServiceYearResponseCode;

    public BigDecimal getYear() {
        return year;
    }

    public void setYear(BigDecimal year) {
        this.year = year;
    }

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public BigDecimal getPrecisionYear() {
        return precisionYear;
    }

    public void setPrecisionYear(BigDecimal precisionYear) {
        this.precisionYear = precisionYear;
    }

    public Boolean getPoint() {
        return point;
    }

    public void setPoint(Boolean point) {
        this.point = point;
    }

    public CalcServiceYearResponseCode getCalcServiceYearResponseCode() {
        return calcServiceYearResponseCode;
    }

    public void setCalcServiceYearResponseCode(CalcServiceYearResponseCode calcServiceYearResponseCode) {
        this.calcServiceYearResponseCode = calcServiceYearResponseCode;
    }

    @Override
    public String toString() {
        return "CalcPeriodServiceYearResultDetail{year=" + year + ", calcDate=" + calcDate + ", precisionYear="
                + precisionYear + ", point=" + point + ", code=" + calcServiceYearResponseCode + "}";
    }
}
