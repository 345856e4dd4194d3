/*
 * Answer to a single-date service-year request. It starts out successful with an empty, growing
 * detail list; the handler appends one detail per calculated entry and only sets success to false,
 * with a message, when it rejects the request.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.hr.hrpi.common.enums.HRModelType;

public class CalcServiceYearResult {

    private Boolean success = Boolean.TRUE;

    private String message;

    private HRModelType hrModelType;

    private List<CalcServiceYearResultDetail> calcServiceYearResultDetailList = new ArrayList<>(16);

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

    public HRModelType getHrModelType() {
        return hrModelType;
    }

    public void setHrModelType(HRModelType hrModelType) {
        this.hrModelType = hrModelType;
    }

    public List<CalcServiceYearResultDetail> getCalcServiceYearResultDetailList() {
        return calcServiceYearResultDetailList;
    }

    public void setCalcServiceYearResultDetailList(List<CalcServiceYearResultDetail> calcServiceYearResultDetailList) {
        this.calcServiceYearResultDetailList = calcServiceYearResultDetailList;
    }

    @Override
    public String toString() {
        return "CalcServiceYearResult{success=" + success + ", message=" + message + ", hrModelType=" + hrModelType
                + ", details=" + calcServiceYearResultDetailList + "}";
    }
}
