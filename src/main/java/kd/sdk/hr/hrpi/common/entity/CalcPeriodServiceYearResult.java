/*
 * Period answer for one assignment: the assignment, the id the caller sent for it, what that id
 * stands for, and the lines from the first to the last day of the period.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.List;

import kd.sdk.hr.hrpi.common.enums.HRModelType;

public class CalcPeriodServiceYearResult {

    private Long assignmentId;

    private Long paramId;

    private HRModelType hrModelType;

    private List<CalcPeriodServiceYearResultDetail> calcPeriodServiceYearResultDetailList;

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public Long getParamId() {
        return paramId;
    }

    public void setParamId(Long paramId) {
        this.paramId = paramId;
    }

    public HRModelType getHrModelType() {
        return hrModelType;
    }

    public void setHrModelType(HRModelType hrModelType) {
        this.hrModelType = hrModelType;
    }

    public List<CalcPeriodServiceYearResultDetail> getCalcPeriodServiceYearResultDetailList() {
        return calcPeriodServiceYearResultDetailList;
    }

    public void setCalcPeriodServiceYearResultDetailList(List<CalcPeriodServiceYearResultDetail> calcPeriodServiceYearResultDetailList) {
        this.calcPeriodServiceYearResultDetailList = calcPeriodServiceYearResultDetailList;
    }

    @Override
    public String toString() {
        return "CalcPeriodServiceYearResult{assignmentId=" + assignmentId + ", paramId=" + paramId + ", hrModelType="
                + hrModelType + ", details=" + calcPeriodServiceYearResultDetailList + "}";
    }
}
