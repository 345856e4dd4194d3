/*
 * Calls the hbpm position service remotely and turns its HrApiResponse payloads into id maps.
 * getPositionHis maps each position id to the history record valid on a date, and every failure
 * leaves it with an empty or partial map. getAdminOrgStdPositionIds maps each org that has
 * standard positions to their ids, and remote exceptions propagate.
 */
package kd.hrmp.hrpi.business.infrastructure.client.position.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.client.position.IPositionService;

public class PositionServiceImpl implements IPositionService {

    private final static Log LOGGER = LogFactory
            .getLog(PositionServiceImpl.class);

    /**
     * 获取任职经历上的职位是否已封存
     *
     * @return 封存前/封存后职位ID
     */
    @Override
    public Map<Long, Long> getPositionHis(List<Long> positionIds, Date effectivedate) {
        // This changes the caller's list: null and zero ids are removed in place, so the list must
        // be modifiable.
        positionIds.removeIf(id -> (id == null || id == 0L));
        Map<Long, Long> currIdHisIdMap = new LinkedHashMap<>(positionIds.size());
        // An empty or all-invalid input returns an empty map without any remote call.
        if (positionIds.isEmpty()) {
            return currIdHisIdMap;
        }
        // 日期为系统最大日期时改用当前时间
        if (effectivedate != null && HRDateTimeUtils.getSysMaxDate().getTime() == HRDateTimeUtils.truncateDate(effectivedate).getTime()) {
            effectivedate = new Date();
        }
        try {
            HrApiResponse<Map<String, Object>> response = (HrApiResponse<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                    "hbpm",
                    "IPositionService",
                    "queryPositionHis",
                    new Object[]{positionIds, effectivedate,
                            "id,boid"
                    });
            // A non-success code returns the empty map instead of throwing.
            if(!HRStringUtils.equals(response.getCode(), EnumResponseCode.SUCCESS.getCode())){
                LOGGER.error("IPositionService queryPositionHis {}", response.getErrorMessage());
                return currIdHisIdMap;
            }
            Map<String, Object> data = response.getData();
            LOGGER.info("IPositionService queryPositionHis {}", data);
            List<DynamicObject> hisDataList = (List<DynamicObject>) data.get("hisdata");
            if(CollectionUtils.isEmpty(hisDataList)){
                LOGGER.error("IPositionService hisDataList isEmpty");
                return currIdHisIdMap;
            }
            // Keyed by boid and valued by id; a later row with the same boid overwrites the
            // earlier one, and the LinkedHashMap keeps response order.
            hisDataList.forEach(hisData -> currIdHisIdMap.put(hisData.getLong("boid"), hisData.getLong("id")));
            LOGGER.info("currIdHisIdMap|{}", currIdHisIdMap);
        } catch (Exception ex) {
            // A null response or data lands here too, and the map is returned with whatever
            // entries were added before the failure.
            LOGGER.error("HbpmServiceImpl.getHisPos======positionId|{}  error..", positionIds, ex);
        }
        return currIdHisIdMap;
    }


    @Override
    public Map<Long, Set<Long>> getAdminOrgStdPositionIds(List<Long> adminOrgIds) {

        LOGGER.info("adminOrgIds|{}", adminOrgIds);

        HashMap<Long, Set<Long>> result = new HashMap<>();
        if(CollectionUtils.isEmpty(adminOrgIds)){
            return result;
        }

        HrApiResponse<List<Map<String, Object>>> resultResp =
                (HrApiResponse<List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                        "queryStandardPositionByOrg", new Object[]{adminOrgIds,null,true});
        LOGGER.info("IPositionService queryStandardPositionByOrg {}", resultResp);
        // Unlike getPositionHis there is no try/catch, so remote exceptions and a null response
        // reach the caller.
        if (!resultResp.isSuccess()) {
            return result;
        }
        List<Map<String, Object>> dataList = resultResp.getData();
        if(dataList == null || dataList.size() == 0){
            return result;
        }
        for (Map<String, Object> data : dataList) {
            // Rows with exist false are skipped, so those orgs are absent from the result rather
            // than mapped to an empty set.
            if(!Boolean.parseBoolean(data.get("exist").toString())){
                continue;
            }
            Long orgId = HRJSONUtils.getLongValOfCustomParam(data.get("orgId"));
            List<DynamicObject> standardPositionDys = (List<DynamicObject>)data.get("standardPositions");
            // A null standardPositions list yields an empty set, and duplicate ids collapse into
            // one.
            Set<Long> standardPositionIds = Optional.ofNullable(standardPositionDys)
                    .map(dyList -> dyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()))
                    .orElseGet(HashSet::new);
            // A repeated orgId overwrites the earlier entry.
            result.put(orgId, standardPositionIds);
        }
        return result;
    }
}
