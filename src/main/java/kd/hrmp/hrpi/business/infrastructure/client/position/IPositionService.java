/*
 * Declares position lookups against the hbpm position service, served by a shared
 * PositionServiceImpl singleton.
 */
package kd.hrmp.hrpi.business.infrastructure.client.position;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.position.impl.PositionServiceImpl;

public interface IPositionService {

    /**
     * Each call returns the same instance held by InstanceGenUtil.
     */
    public static IPositionService getInstance() {
        return (IPositionService) InstanceGenUtil
                .getSingletonInstance(PositionServiceImpl.class);
    }

    /**
     * 获取任职经历上的职位是否已封存
     *
     * @return 封存前/封存后职位ID
     */
    Map<Long, Long> getPositionHis(List<Long> positionIds, Date effectivedate);


    /**
     * 行政组织下是否有当前行政组织对应的标准岗位
     */
    Map<Long, Set<Long>> getAdminOrgStdPositionIds(List<Long> adminOrgIds);

}
