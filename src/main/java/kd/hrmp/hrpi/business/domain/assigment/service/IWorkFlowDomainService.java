/*
 * Declares a superior-relation query that returns a list of IDs. It takes the employees, two bean
 * names, free-form parameters and a RelationType that chooses which relation to follow. Unlike the
 * other services here, it does not extend IHRBaseDomainService, so it offers no generic entity
 * operations.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.WorkFlowDomainServiceImpl;
import kd.hrmp.hrpi.common.enums.RelationType;

public interface IWorkFlowDomainService {
    static IWorkFlowDomainService getInstance() {
        return (IWorkFlowDomainService) InstanceGenUtil.getSingletonInstance(WorkFlowDomainServiceImpl.class);
    }

    /**
     * 查询人员的上级关系
     * @param employeeIdList
     * @param cacheBean
     * @param supRelBean
     * @param params
     * @param whichRelation
     * @return
     */
    List<Long> queryEmpSupRel(List<Long> employeeIdList,String cacheBean,String supRelBean, Map<String, Object> params, RelationType whichRelation);
}
