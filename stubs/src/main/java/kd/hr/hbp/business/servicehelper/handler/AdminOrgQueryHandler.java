/*
 * Stand-in for the admin-org app's batch query service (haos IHAOSBatchAdminOrgInfoQueryService),
 * answered from haos_adminorghrf7 (versions by boid/bsed/bsled, parent from parentorg) and
 * haos_orgteamcooprel (cooperation relations) in the in-memory store.
 */
package kd.hr.hbp.business.servicehelper.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminOrgQueryHandler {

    private static final String ADMIN_ORG = "haos_adminorghrf7";
    private static final String COOP_REL = "haos_orgteamcooprel";

    public static Object invoke(String method, Object[] args) {
        switch (method) {
            case "queryAdminOrgDetailInfoByBoidToMap":
                return queryAdminOrgDetailInfoByBoidToMap(HisVersions.longs(args[0]), (Date) args[1], (String) args[2]);
            case "queryOrgDetailDys":
                return queryOrgDetailDys((String) args[0], (QFilter) args[1], (String) args[2]);
            case "queryOrgStructToMap":
                return queryOrgStructToMap(HisVersions.longs(args[0]), (Date) args[1]);
            case "queryCooprelationParentToList":
                return queryCooprelationParentToList(HisVersions.longs(args[0]), (Date) args[1], HisVersions.toLong(args[2]));
            default:
                throw HRMServiceHelper.unknown("haos", "IHAOSBatchAdminOrgInfoQueryService", method);
        }
    }

    /** boid -> the org version valid on the date (null when none is), with the select fields. */
    private static Map<Long, DynamicObject> queryAdminOrgDetailInfoByBoidToMap(List<Long> boids, Date date, String select) {
        return HisVersions.objects(ADMIN_ORG, select, HisVersions.on(ADMIN_ORG, boids, date));
    }

    private static DynamicObject[] queryOrgDetailDys(String select, QFilter filter, String order) {
        return new HRBaseServiceHelper(ADMIN_ORG).query(select, new QFilter[] {filter}, order);
    }

    /** org id (text) -> {"parentorg": parent org id} from the org's version valid on the date; orgs without parent are left out. */
    private static Map<String, Map<String, Object>> queryOrgStructToMap(List<Long> orgIds, Date date) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        HisVersions.on(ADMIN_ORG, orgIds, date).forEach((orgId, row) -> {
            long parent = row == null ? 0L : HisVersions.toLong(row.get("parentorg"));
            if (parent != 0) {
                Map<String, Object> struct = new HashMap<>();
                struct.put("parentorg", parent);
                result.put(String.valueOf(orgId), struct);
            }
        });
        return result;
    }

    /** {"orgTeamId", "coopOrgTeamId"} for each cooperation relation of the type, of a given org, valid on the date. */
    private static List<Map<String, Object>> queryCooprelationParentToList(List<Long> orgTeamIds, Date date, long coopType) {
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : EntityStore.get().rows(COOP_REL)) {
            long orgTeam = HisVersions.toLong(row.get("orgteam"));
            long coopOrgTeam = HisVersions.toLong(row.get("cooporgteam"));
            if (orgTeamIds.contains(orgTeam) && coopOrgTeam != 0 && HisVersions.toLong(row.get("cooptype")) == coopType
                    && HisVersions.covers(row.get("startdate"), row.get("enddate"), day)) {
                Map<String, Object> relation = new HashMap<>();
                relation.put("orgTeamId", orgTeam);
                relation.put("coopOrgTeamId", coopOrgTeam);
                result.add(relation);
            }
        }
        return result;
    }
}
