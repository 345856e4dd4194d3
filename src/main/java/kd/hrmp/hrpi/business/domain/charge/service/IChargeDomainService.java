/*
 * Declares queries on charge-person records: by department on one date, by departments from a
 * lower date bound, and by employee on one date. It also declares a tag query that matches
 * employee, department and day triples. getInstance returns the singleton of
 * ChargeDomainServiceImpl.
 */
package kd.hrmp.hrpi.business.domain.charge.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.charge.service.impl.ChargeDomainServiceImpl;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * @description 负责人表单服务
 **/
public interface IChargeDomainService extends IHRBaseDomainService {

    static IChargeDomainService getInstance() {
        return (IChargeDomainService)InstanceGenUtil.getSingletonInstance(ChargeDomainServiceImpl.class);
    }

    /**
     * 查询有效时间区间内的安排到某个部门的负责人
     * @param selectField 字段
     * @param adminOrgId 部门ID
     * @param queryDate 查询时间
     */
    DynamicObject[] queryChargeByOrgIdAndDate(String selectField, List<Long> adminOrgId, Date queryDate);

    /**
     * 根据部门和时间的集合查询负责人
     * @param orgIds 部门ID集合
     * @param minDate 最小时间
     */
    DynamicObject[] queryChargeManByOrgIdAndDate(Set<Long> orgIds, Date minDate);

    /**
     * 查询台账负责人标签
     */
    public DynamicObject[] queryChargeTag(List<QueryTagParam> queryTagParamList);

    /**
     * Returns charge records of the given employees that are in effect on queryDate.
     */
    DynamicObject[] queryChargeByEmployeeIds(List<Long> employeeIds, Date queryDate);
}
