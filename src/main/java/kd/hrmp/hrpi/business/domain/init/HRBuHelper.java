/*
 * Resolves, for a set of administrative organization ids, the HR business unit each one belongs
 * to, as bos_org records. It asks the hrcs strategy service for an adminOrgId to hrBuId pairing
 * per org, then loads all the unit records in one batch and joins the two by unit id.
 */
package kd.hrmp.hrpi.business.domain.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * @desc: HRBU查询帮助类
 */
public class HRBuHelper {

    private static final Log LOG = LogFactory.getLog(HRBuHelper.class);

    public Map<Long, DynamicObject> queryBatchBu(Set<Long> adminOrgIds) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("query adminOrg buid begin,adminOrgIds:{}", adminOrgIds);
        }
        Set<Long> businessTypeIds = Sets.newHashSet(HRPIValueConstants.BUSINESS_HR);
        // Every org is paired with the same single-element set holding
        // HRPIValueConstants.BUSINESS_HR.
        Map<Long, Set<Long>> orgId2BuzinessType = adminOrgIds.stream().collect(Collectors.toMap(Function.identity(), val -> businessTypeIds));
        // 调用HRCS策略服务批量查询行政组织对应的HRBU
        List<Map<String, Long>> queryHrBuResultList = (List<Map<String, Long>>) HRMServiceHelper
                .invokeHRMPService(
                        "hrcs",
                        "IHRCSStrategyService",
                        "getHrBuByBusinessType",
                        new Object[]{orgId2BuzinessType, 1010L}
                );
        if (LOG.isDebugEnabled()) {
            LOG.debug("query adminOrg buid result:{}", queryHrBuResultList);
        }
        // Collectors.toMap throws if the service returns the same adminOrgId twice or a null
        // hrBuId, so each org must appear at most once and with a unit.
        Map<Long, Long> adminOrgBuId = queryHrBuResultList.stream().collect(
                Collectors.toMap(hrBuResult -> hrBuResult.get("adminOrgId"), hrBuResult -> hrBuResult.get("hrBuId")));
        Map<Long, DynamicObject> adminOrgBu = Maps.newHashMapWithExpectedSize(adminOrgBuId.size());
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("bos_org");
        DynamicObject[] buArr = buHelper.loadDynamicObjectArray(adminOrgBuId.values().toArray(new Long[0]));
        Map<Long, DynamicObject> buMap = Arrays.stream(buArr).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        // An org whose unit id was not loaded is mapped to null, and orgs the service left out are
        // absent from the result.
        adminOrgBuId.forEach((adminOrgId, buId) -> {
            adminOrgBu.put(adminOrgId, buMap.get(buId));
        });
        return adminOrgBu;
    }
}
