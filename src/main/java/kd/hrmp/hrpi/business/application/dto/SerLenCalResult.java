/*
 * Working state of one kind of service-length calculation over a date range: the result field, the
 * requested range and precision, the service period of the record being processed, the length it
 * starts from, and the ranges found so far (text "yyyy-MM-dd~yyyy-MM-dd" to length). The range map
 * is created with the object and keeps growing as records are processed.
 */
package kd.hrmp.hrpi.business.application.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SerLenCalResult {

    private final String calculateField;

    private Date startDate;

    private final Date endDate;

    private final BigDecimal precision;

    private Date serviceStart;

    private Date serviceEnd;

    private BigDecimal lastLength = BigDecimal.ZERO;

    private final Map<String, Double> periodResult = new HashMap<>(16);

    public SerLenCalResult(String calculateField, Date startDate, Date endDate, BigDecimal precision) {
        this.calculateField = calculateField;
        this.startDate = startDate;
        this.endDate = endDate;
        this.precision = precision;
    }

    public String getCalculateField() {
        return calculateField;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getPrecision() {
        return precision;
    }

    public Date getServiceStart() {
        return serviceStart;
    }

    public void setServiceStart(Date serviceStart) {
        this.serviceStart = serviceStart;
    }

    public Date getServiceEnd() {
        return serviceEnd;
    }

    public void setServiceEnd(Date serviceEnd) {
        this.serviceEnd = serviceEnd;
    }

    public BigDecimal getLastLength() {
        return lastLength;
    }

    public void setLastLength(BigDecimal lastLength) {
        this.lastLength = lastLength;
    }

    public Map<String, Double> getPeriodResult() {
        return periodResult;
    }
}
