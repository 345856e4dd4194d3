/*
 * Looks up the related data rows for an entity name in the map held by
 * EmployeeBatchOperationContext. Returns null and logs a warning when the context has no map or no
 * entry for that name, so callers must check for null.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hrpi.common.utils.EmployeeBatchOperationContext;

public class EmployeeBatchOperationContextUtil {

    private static final Log LOGGER = LogFactory.getLog(EmployeeBatchOperationContextUtil.class);

    public static DynamicObjectCollection getRelatedDataEntities(String entityName) {
        Map<String, DynamicObjectCollection> entityMap = EmployeeBatchOperationContext.get();
        if(entityMap == null) {
            LOGGER.warn("entityMap is null");
            return null;
        }
        DynamicObjectCollection relatedDataEntities = entityMap.get(entityName);
        if(relatedDataEntities == null) {
            LOGGER.warn("relatedDataEntities is null");
        }
        return relatedDataEntities;
    }

    /**
     * Static helper only; construction is blocked, even through reflection, by throwing.
     */
    private EmployeeBatchOperationContextUtil() {
        throw new UnsupportedOperationException("can not init");
    }

}
