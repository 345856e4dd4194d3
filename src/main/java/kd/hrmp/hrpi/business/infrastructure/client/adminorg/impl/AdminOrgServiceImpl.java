/*
 * Resolves administrative organization boids to version ids through one remote service call, and
 * passes detail queries straight to the same remote service. getAdminOrgHis logs any failure and
 * returns the map built so far, while queryOrgDetailDys rethrows failures as a business exception.
 */
package kd.hrmp.hrpi.business.infrastructure.client.adminorg.impl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.IAdminOrgService;

/**
 * 根据行政组织boid获取历史版本组织
 */
public class AdminOrgServiceImpl implements IAdminOrgService {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgServiceImpl.class);

    @Override
    public Map<Long, Long> getAdminOrgHis(List<Long> adminOrgIds, Date date) {
        // The input is truncated to a day before it is compared with the system maximum date, so
        // any time on that day matches and is replaced by the current moment; a null date is
        // passed on unchanged.
        if (date != null && HRDateTimeUtils.getSysMaxDate().getTime() == HRDateTimeUtils.truncateDate(date).getTime()) {
            //传入系统最大日期时改为取当天的版本
            date = new Date();
        }
        // Changes the caller's list in place, so it must be modifiable; null and zero ids are
        // dropped before the remote call, and if none remain the empty map is returned without a
        // call.
        adminOrgIds.removeIf(id -> id == null || id == 0);
        Map<Long, Long> result = new LinkedHashMap<>(adminOrgIds.size());
        if (adminOrgIds.isEmpty()) {
            return result;
        }
        try {
            // The remote method returns a map from boid to that organization's version row; only
            // id and boid are selected.
            Map<Long, DynamicObject> adminOrgHisMap = (Map<Long, DynamicObject>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService", "queryAdminOrgDetailInfoByBoidToMap", new Object[]{adminOrgIds,
                        date, "id,boid"});
            LOGGER.info("HbpmServiceImpl.getAdminOrgHis======adminOrgIds|{}adminOrgHisMap|{}", adminOrgIds, adminOrgHisMap);
            if (CollectionUtils.isEmpty(adminOrgHisMap)) {
                return result;
            }
            // Every boid keeps its key even when its row is null, so {5→row with id 9, 6→null}
            // becomes {5→9, 6→null}.
            adminOrgHisMap.forEach((k, v) -> {
                Long l = result.put(k, Optional.ofNullable(v).map(dy -> dy.getLong("id")).orElse(null));
            });
            LOGGER.info("getAdminOrgHis result|{}", result);
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getAdminOrgHis======adminOrgId|{}  error..", adminOrgIds, ex);
        }
        return result;
    }

    @Override
    public DynamicObject[] queryOrgDetailDys(String selectFields, QFilter filter, String order) {
        try {
            DynamicObject[] adminOrgs = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService", "queryOrgDetailDys", new Object[]{selectFields,
                        filter, order});
            LOGGER.info("HbpmServiceImpl.queryOrgDetailDys======adminOrgIds|{}filter|{}", selectFields, filter);
            return adminOrgs;
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.queryOrgDetailDys error..", ex);
            throw new KDBizException(ex.getMessage());
        }

    }
}
