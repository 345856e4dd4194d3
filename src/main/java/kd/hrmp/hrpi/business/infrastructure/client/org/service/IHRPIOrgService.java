/*
 * Declares administrative-organization lookups, served by a shared HRPIOrgServiceImpl singleton.
 */
package kd.hrmp.hrpi.business.infrastructure.client.org.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.org.service.impl.HRPIOrgServiceImpl;

public interface IHRPIOrgService {

    /**
     * Each call returns the same instance held by InstanceGenUtil.
     */
    public static IHRPIOrgService getInstance() {
        return (IHRPIOrgService) InstanceGenUtil
                .getSingletonInstance(HRPIOrgServiceImpl.class);
    }

    /**
     * The result is a string-keyed map of attribute maps, passed through as the remote org service
     * returns it.
     */
    Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> orgIds, Date beginDate);
    /**
     * 根据兼职行政组织ID获得对于主任职组织的id
     *
     * @param orgTeamIds 兼职的组织
     * @param coopType   合作关系类型
     * @param effectDate 生效时间
     */
    Map<Long, Long> getSupOrgTeamInfo(List<Long> orgTeamIds, Long coopType, Date effectDate);

}
