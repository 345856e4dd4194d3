/*
 * Declares the service that revises an employment relation's effective start and dismissal dates
 * and carries the change to related records. It takes a caller-supplied OperationResult along with
 * the employment record and both revised dates.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.ReviseEntryDepartDateApplicationServiceImpl;

/**
 * 用工关系修改生效日起和解雇日期服务
 *
 */
public interface IReviseEntryDepartDateApplicationService {

    /**
     * Unlike the other service interfaces here, this returns the concrete
     * ReviseEntryDepartDateApplicationServiceImpl type. Callers therefore compile against that
     * class and can reach its members beyond this interface.
     */
    static ReviseEntryDepartDateApplicationServiceImpl getInstance() {
        return InstanceGenUtil.getSingletonInstance(ReviseEntryDepartDateApplicationServiceImpl.class);
    }

    /**
     * 修改生效日起和解雇日期进行后面相关的修改
     *
     * @param operationResult operationResult
     * @param employmentRecord 员工用工关系数据
     * @param revisedEffectiveStartDate 修改后的生效开始时间
     * @param revisedDismissalDate 修改后的解雇结束时间
     */
    void reviseEntryDepartDate(OperationResult operationResult, DynamicObject employmentRecord,
                               Date revisedEffectiveStartDate, Date revisedDismissalDate);

}
