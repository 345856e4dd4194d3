/*
 * Declares a lookup from position ids to their parent position ids, served by a shared
 * HRPIPositionServiceImpl singleton.
 */
package kd.hrmp.hrpi.business.infrastructure.client.position.service;

import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.position.service.impl.HRPIPositionServiceImpl;

public interface IHRPIPositionService {

    static IHRPIPositionService getInstance() {
        return (IHRPIPositionService) InstanceGenUtil
                .getSingletonInstance(HRPIPositionServiceImpl.class);
    }

    /**
     * Positions that the remote query does not return are absent from the result.
     */
    Map<Long, Long> getAllParentRelationIds(final Set<Long> positionIds);
}
