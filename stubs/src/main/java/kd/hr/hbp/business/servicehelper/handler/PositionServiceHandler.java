/*
 * Stand-in for the position app's service (hbpm IPositionService), answered from hbpm_positionhr
 * (versions by boid/bsed/bsled, parent position from parent) and hbpm_stposition (standard
 * positions of an admin org, by adminorg) in the in-memory store.
 */
package kd.hr.hbp.business.servicehelper.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class PositionServiceHandler {

    private static final String POSITION = "hbpm_positionhr";
    private static final String STANDARD_POSITION = "hbpm_stposition";

    public static Object invoke(String method, Object[] args) {
        switch (method) {
            case "queryPositionHis":
                return queryPositionHis(HisVersions.longs(args[0]), (Date) args[1], (String) args[2]);
            case "queryPosition":
                return queryPosition(HisVersions.longs(args[0]));
            case "queryStandardPositionByOrg":
                return queryStandardPositionByOrg(HisVersions.longs(args[0]));
            default:
                throw HRMServiceHelper.unknown("hbpm", "IPositionService", method);
        }
    }

    /** {"hisdata": the position versions valid on the date, with the select fields}; boids without one are left out. */
    private static HrApiResponse<Map<String, Object>> queryPositionHis(List<Long> boids, Date date, String select) {
        List<DynamicObject> hisData = new ArrayList<>();
        HisVersions.objects(POSITION, select, HisVersions.on(POSITION, boids, date)).values().forEach(object -> {
            if (object != null) {
                hisData.add(object);
            }
        });
        Map<String, Object> data = new HashMap<>();
        data.put("hisdata", hisData);
        return HrApiResponse.success(data);
    }

    /** The positions with the given ids. */
    private static HrApiResponse<List<DynamicObject>> queryPosition(List<Long> ids) {
        return HrApiResponse.success(new ArrayList<>(Arrays.asList(new HRBaseServiceHelper(POSITION).loadDynamicObjectArray(ids.toArray()))));
    }

    /** One row per org: {"orgId", "exist": whether it has standard positions, "standardPositions": them or null}. */
    private static HrApiResponse<List<Map<String, Object>>> queryStandardPositionByOrg(List<Long> orgIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(STANDARD_POSITION);
        for (Long orgId : orgIds) {
            DynamicObject[] positions = helper.query("id,number,name,adminorg", new QFilter[] {new QFilter("adminorg", "=", orgId)});
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", orgId);
            row.put("exist", positions.length > 0);
            row.put("standardPositions", positions.length > 0 ? new ArrayList<>(Arrays.asList(positions)) : null);
            result.add(row);
        }
        return HrApiResponse.success(result);
    }
}
