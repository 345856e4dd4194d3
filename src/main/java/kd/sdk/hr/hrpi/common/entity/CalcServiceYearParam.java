/*
 * Request for service years on single dates: the entries (id and date each), what the ids stand
 * for and which kind of service year to calculate.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.List;

import kd.sdk.hr.hrpi.common.enums.HRModelType;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

public class CalcServiceYearParam {

    private List<CalcServiceYearQueryParam> calcServiceYearQueryParamList;

    private HRModelType hrModelType;

    private ServiceYearType serviceYearType;

    public List<CalcServiceYearQueryParam> getCalcServiceYearQueryParamList() {
        return calcServiceYearQueryParamList;
    }

    public void setCalcServiceYearQueryParamList(List<CalcServiceYearQueryParam> calcServiceYearQueryParamList) {
        this.calcServiceYearQueryParamList = calcServiceYearQueryParamList;
    }

    public HRModelType getHrModelType() {
        return hrModelType;
    }

    public void setHrModelType(HRModelType hrModelType) {
        this.hrModelType = hrModelType;
    }

    public ServiceYearType getServiceYearType() {
        return serviceYearType;
    }

    public void setServiceYearType(ServiceYearType serviceYearType) {
        this.serviceYearType = serviceYearType;
    }
}
