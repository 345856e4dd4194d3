/*
 * One assignment's service-year calculation: its records, the kind of service year, the id the
 * caller sent for it and the calculator. calc hands the unit's current record list to the
 * calculator before each call, so a list the unit holds, or one swapped in later, is exactly what
 * the calculation sees. The getter returns that same list, not a copy. Without a calculator calc
 * reports an unsuccessful result.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

public class ServiceYearCalcUnit {

    private Long assignmentId;

    private Long paramId;

    private ServiceYearType serviceYearType;

    private List<DynamicObject> serviceYearDynamicObjectList;

    private IServiceYearCalc serviceYearCalc;

    public ServiceYearCalcUnit() {
    }

    public ServiceYearCalcUnit(Long assignmentId, ServiceYearType serviceYearType,
                               List<DynamicObject> serviceYearDynamicObjectList, IServiceYearCalc serviceYearCalc) {
        this.assignmentId = assignmentId;
        this.serviceYearType = serviceYearType;
        this.serviceYearDynamicObjectList = serviceYearDynamicObjectList;
        this.serviceYearCalc = serviceYearCalc;
    }

    public CalcResult calc(Date date) {
        if (serviceYearCalc == null) {
            return new CalcResult();
        }
        if (serviceYearCalc instanceof AbstractServiceYearCalc) {
            ((AbstractServiceYearCalc) serviceYearCalc).setServiceYearDynamicObjectList(serviceYearDynamicObjectList);
        }
        return serviceYearCalc.calc(date);
    }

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

    public ServiceYearType getServiceYearType() {
        return serviceYearType;
    }

    public void setServiceYearType(ServiceYearType serviceYearType) {
        this.serviceYearType = serviceYearType;
    }

    public List<DynamicObject> getServiceYearDynamicObjectList() {
        return serviceYearDynamicObjectList;
    }

    public void setServiceYearDynamicObjectList(List<DynamicObject> serviceYearDynamicObjectList) {
        this.serviceYearDynamicObjectList = serviceYearDynamicObjectList;
    }

    public IServiceYearCalc getServiceYearCalc() {
        return serviceYearCalc;
    }

    public void setServiceYearCalc(IServiceYearCalc serviceYearCalc) {
        this.serviceYearCalc = serviceYearCalc;
    }
}
