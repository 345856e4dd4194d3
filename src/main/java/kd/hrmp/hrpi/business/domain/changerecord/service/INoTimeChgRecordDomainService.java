/*
 * Declares the lookups on log rows that carry no time range. One call only tests whether any row
 * exists for an employee within a set of entity numbers, with an optional user condition. The
 * other returns those same rows with chosen fields, in a caller-given order.
 */
package kd.hrmp.hrpi.business.domain.changerecord.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.changerecord.service.impl.NoTimeChgRecordDomainService;

/**
 * 日志表接口-不带时间
 */
public interface INoTimeChgRecordDomainService extends IHRBaseDomainService {
    /**
     * Callers get the implementation through the singleton that InstanceGenUtil returns for
     * NoTimeChgRecordDomainService, cast to this interface.
     */
    static INoTimeChgRecordDomainService getInstance() {
        return (INoTimeChgRecordDomainService) InstanceGenUtil.getSingletonInstance(NoTimeChgRecordDomainService.class);
    }
    /**
     * 校验是否有日志记录
     * @param entityNumList 实体名称集合
     * @param employeeId 人员id
     * @param opUserId 执行人id
     */
    public boolean queryExistLog(List<String> entityNumList, long employeeId, long opUserId);

    /**
     * 获取排好序的源数据
     * @param selectProps 字段集合
     * @param entityNumList 实体名称
     * @param employeeId 人员id
     * @param opUserId 执行人id
     * @param orderBy 排序字符串
     */
    public DynamicObject[] querySortLog(String selectProps, List<String> entityNumList, long employeeId, long opUserId, String orderBy);
}
