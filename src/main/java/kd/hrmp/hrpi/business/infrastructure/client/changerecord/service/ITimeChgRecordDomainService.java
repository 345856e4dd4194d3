/*
 * Declares queries over the timeline change log: one asks whether any log exists for an employee
 * within a list of entity numbers, the other returns those logs with chosen fields and ordering. A
 * nonzero operator id narrows both to the current user; getInstance returns the
 * TimeChgRecordDomainService singleton.
 */
package kd.hrmp.hrpi.business.infrastructure.client.changerecord.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.infrastructure.client.changerecord.service.impl.TimeChgRecordDomainService;

/**
 * @description：时间维度变更记录服务
 */
public interface ITimeChgRecordDomainService extends IHRBaseDomainService {
    static ITimeChgRecordDomainService getInstance(){
        return InstanceGenUtil.getSingletonInstance(TimeChgRecordDomainService.class);
    };

    /**
     * 查询切日志是否存在
     * @param entityNumlist 实体列表
     * @param employeeId 员工id
     * @param opUserId 操作用户id
     * @return 是否存在
     */

    boolean queryExistLog(List<String> entityNumlist, long employeeId,long opUserId);

    /**
     * 查询切日志
     * @param selectProps 查询属性列表
     * @param entityNumlist 实体列表
     * @param employeeId 员工id
     * @param opUserId 操作用户id
     * @param orderBy 排序
     * @return 日志
     */
    DynamicObject[] querySortLog(String selectProps, List<String> entityNumlist,long employeeId,
                                 long opUserId, String orderBy);

}
