/*
 * Request for service years over a period: the ids and what they stand for, the first and last day
 * of the period, which kind of service year and whether marks are reported every year or every
 * half year.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.Date;
import java.util.List;

import kd.sdk.hr.hrpi.common.enums.HRModelType;
import kd.sdk.hr.hrpi.common.enums.ServiceYearQueryModel;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

public class CalcServiceYearPeriodParam {

    private List<Long> idList;

    private HRModelType hrModelType;

    private Date startDate;

    private Date endDate;

    private ServiceYearType serviceYearType;

    private ServiceYearQueryModel serviceYearQueryModel;

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public HRModelType getHrModelType() {
        return hrModelType;
    }

    public void setHrModelType(HRModelType hrModelType) {
        this.hrModelType = hrModelType;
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

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public ServiceYearType getServiceYearType() {
        return serviceYearType;
    }

    public void setServiceYearType(ServiceYearType serviceYearType) {
        this.serviceYearType = serviceYearType;
    }

    public ServiceYearQueryModel getServiceYearQueryModel() {
        return serviceYearQueryModel;
    }

    public void setServiceYearQueryModel(ServiceYearQueryModel serviceYearQueryModel) {
        this.serviceYearQueryModel = serviceYearQueryModel;
    }
}
