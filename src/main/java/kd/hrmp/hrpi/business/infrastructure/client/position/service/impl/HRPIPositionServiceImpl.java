/*
 * Queries hbpm positions by id and builds a map from each position id to its parent id. Any
 * exception is logged with the ids and rethrown as a KDBizException carrying the original message.
 */
package kd.hrmp.hrpi.business.infrastructure.client.position.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hrpi.business.infrastructure.client.position.service.IHRPIPositionService;

public class HRPIPositionServiceImpl implements IHRPIPositionService {
    private final static Log LOGGER = LogFactory.getLog(HRPIPositionServiceImpl.class);

    @Override
    public Map<Long, Long> getAllParentRelationIds(Set<Long> positionIds) {
        try{
            HrApiResponse positionResult = (HrApiResponse) HRMServiceHelper.invokeHRMPService(
                    "hbpm", "IPositionService", "queryPosition", new Object[]{new ArrayList<>(positionIds), null} );
            LOGGER.info(" getAllParentRelations info {}", positionResult);

            // A null or unsuccessful response counts as no positions, so the method returns an
            // empty map instead of failing.
            List<DynamicObject> positionList = positionResult != null
                    && positionResult.isSuccess() ?
                    (List<DynamicObject>) positionResult.getData() : Collections.emptyList();
            Map<Long, Long> parentRoleIds = new HashMap<>(positionList.size());
            // Only rows whose id was requested are kept, and a repeated id keeps the later row's
            // parent. Example: request {7}, rows 7 (parent 3) and 9 (parent 7) give {7=3}.
            positionList.stream().filter(role -> positionIds.contains(role.getLong("id")))
                    .forEach(parRole -> parentRoleIds.put(parRole.getLong("id"), parRole.getLong("parent.id")));
            return parentRoleIds;
        }catch (Exception ex){
            LOGGER.error("getAllParentRelations positionIds:{} error:{}", positionIds.toArray(), ex);
            throw new KDBizException(ex.getMessage());
        }
    }
}
