/*
 * Stand-in for the HR strategy service (hrcs IHRCSStrategyService): the HR business unit of an
 * admin org is the bos_org its haos_adminorghrf7 row names in org (the same for every business
 * type); orgs without one are left out.
 */
package kd.hr.hbp.business.servicehelper.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class StrategyServiceHandler {

    private static final String ADMIN_ORG = "haos_adminorghrf7";

    public static Object invoke(String method, Object[] args) {
        if ("getHrBuByBusinessType".equals(method)) {
            return getHrBuByBusinessType((Map<?, ?>) args[0]);
        }
        throw HRMServiceHelper.unknown("hrcs", "IHRCSStrategyService", method);
    }

    /** {"adminOrgId", "hrBuId"} per admin org (the keys of orgBusinessTypes) that names an org. */
    private static List<Map<String, Long>> getHrBuByBusinessType(Map<?, ?> orgBusinessTypes) {
        List<Map<String, Long>> result = new ArrayList<>();
        for (Object key : orgBusinessTypes.keySet()) {
            long adminOrgId = HisVersions.toLong(key);
            Map<String, Object> row = EntityStore.get().row(ADMIN_ORG, adminOrgId);
            long buId = row == null ? 0L : HisVersions.toLong(row.get("org"));
            if (buId != 0) {
                Map<String, Long> bu = new HashMap<>();
                bu.put("adminOrgId", adminOrgId);
                bu.put("hrBuId", buId);
                result.add(bu);
            }
        }
        return result;
    }
}
