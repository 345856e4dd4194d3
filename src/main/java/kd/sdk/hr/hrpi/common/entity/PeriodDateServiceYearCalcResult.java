/*
 * Answer to a period service-year request: whether it ran, the message when it was rejected, and
 * one result per assignment. success stays null until the handler decides.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.List;

public class PeriodDateServiceYearCalcResult {

    private Boolean success;

    private String message;

    private List<CalcPeriodServiceYearResult> calcPeriodServiceYearResultList;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<CalcPeriodServiceYearResult> getCalcPeriodServiceYearResultList() {
        return calcPeriodServiceYearResultList;
    }

    public void setCalcPeriodServiceYearResultList(List<CalcPeriodServiceYearResult> calcPeriodServiceYearResultList) {
        this.calcPeriodServiceYearResultList = calcPeriodServiceYearResultList;
    }

    @Override
    public String toString() {
        return "PeriodDateServiceYearCalcResult{success=" + success + ", message=" + message + ", results="
                + calcPeriodServiceYearResultList + "}";
    }
}
