/*
 * Stand-in for the job app's service (hbjm IHBJMJobService), answered from the versions of
 * hbjm_jobhr (boid/bsed/bsled) in the in-memory store.
 */
package kd.hr.hbp.business.servicehelper.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class JobServiceHandler {

    private static final String JOB = "hbjm_jobhr";

    public static Object invoke(String method, Object[] args) {
        if ("queryJobHisInfoByBoIdToMap".equals(method)) {
            return queryJobHisInfoByBoIdToMap(HisVersions.longs(args[0]), (Date) args[1]);
        }
        throw HRMServiceHelper.unknown("hbjm", "IHBJMJobService", method);
    }

    /** {"boid", "id"} of each job's version valid on the date; boids without one are left out. */
    private static HrApiResponse<List<Map<String, Object>>> queryJobHisInfoByBoIdToMap(List<Long> boids, Date date) {
        List<Map<String, Object>> result = new ArrayList<>();
        HisVersions.on(JOB, boids, date).forEach((boid, row) -> {
            if (row != null) {
                Map<String, Object> version = new HashMap<>();
                version.put("boid", boid);
                version.put("id", HisVersions.toLong(row.get("id")));
                result.add(version);
            }
        });
        return HrApiResponse.success(result);
    }
}
