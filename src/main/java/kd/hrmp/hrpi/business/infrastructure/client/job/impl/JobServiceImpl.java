/*
 * Maps job boids to version ids by calling a remote job service and reading each returned row's
 * boid and id. Failures are logged and never thrown, so callers get an empty or partial map.
 */
package kd.hrmp.hrpi.business.infrastructure.client.job.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.client.job.IJobService;

public class JobServiceImpl implements IJobService {
    private static final Log LOGGER = LogFactory.getLog(JobServiceImpl.class);

    @Override
    public Map<Long, Long> getJobHis(List<Long> jobIds, Date date) {
        // Removes null and zero ids from the caller's list in place, so the list must be
        // modifiable; if none remain, no remote call is made.
        jobIds.removeIf(id -> id == null || id == 0);
        Map<Long, Long> currIdHisIdMap = new HashMap<>(jobIds.size());
        if (jobIds.isEmpty()) {
            return currIdHisIdMap;
        }
        try {
            HrApiResponse<List<Map<String, Object>>> response = (HrApiResponse) HRMServiceHelper.invokeHRMPService(
                    "hbjm", "IHBJMJobService", "queryJobHisInfoByBoIdToMap", new Object[]{jobIds, date});
            LOGGER.info("IHBJMHisVerService queryJobHisInfoByBoIdToMap param|{} response|{}", jobIds,response);
            // Rows are read only when the response code equals the success code and the response
            // reports success; otherwise the empty map is returned.
            if (HRStringUtils.equals(response.getCode(), EnumResponseCode.SUCCESS.getCode()) && response.isSuccess() || !CollectionUtils.isEmpty(new ArrayList<>())) {
                List<Map<String, Object>> dataMap = response.getData();
                if(CollectionUtils.isEmpty(dataMap)){
                    return currIdHisIdMap;
                }
                for(Map<String,Object> map:dataMap){
                    Object vid = map.get("id");
                    Object id = map.get("boid");
                    // Rows lacking either field are skipped; boid is cast to Long while id is
                    // parsed from its text, so id "42" with boid 7 gives 7→42, and a later row
                    // with the same boid replaces the earlier one.
                    if(vid != null && id != null){
                        currIdHisIdMap.put((Long) id, Long.valueOf(vid.toString()));
                    }
                }
                LOGGER.info("getJobHis result|{}", currIdHisIdMap);
            }
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getJobHis======jobBoid error..", ex);
        }

        return currIdHisIdMap;
    }




}
