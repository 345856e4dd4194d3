/*
 * Refreshes the org, position and job versions on employees' emp-pos-org relation records. The
 * employee ids come from the employee object in each element of the event's JSON array. All
 * relations for those employees are queried in one call, with their end date, org, position and
 * job ids and current version ids. The records are then passed to the application service's
 * updateEmpPosOrgRelVid, and any exception is logged and rethrown.
 */
package kd.hrmp.hrpi.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;

/**
 * 更新员工任职经历中组织、岗位、职位的版本
 */
public final class UpdateEmpPosOrgRelVidEvent implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(UpdateEmpPosOrgRelVidEvent.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        try {
            String source = kdBizEvent.getSource();
            JSONArray jsonArray = JSON.parseArray(source);
            if (jsonArray.size() == 0) {
                LOGGER.info("JSONArray is empty, nothing to process.");
                return null;
            }
            Set<Long> employeeIds = parseJsonArrayToEmployeeIds(jsonArray);
            LOGGER.info("UpdateEmpPosOrgRelVidEvent param employeeIds|{}", employeeIds);
            if (CollectionUtils.isEmpty(employeeIds)) {
                LOGGER.info("UpdateEmpPosOrgRelVidEvent param employeeIds is empty, nothing to " +
                        "process.");
                return null;
            }
            // The queried fields are the ones the version update works with. The records for all
            // employees are fetched together in one query.
            DynamicObject[] dbEmpPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().query(
                    "enddate,adminorg.id,position.id,job.id,adminorgvid,positionvid,jobvid",
                    new QFilter[]{new QFilter("employee", "in", employeeIds)});
            IEmpPosOrgRelApplicationService.getInstance()
                    .updateEmpPosOrgRelVid(dbEmpPosOrgRelDys);
            return null;
        } catch (Exception e) {
            LOGGER.error("Error processing KDBizEvent: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Every element is expected to carry an employee object with an id. The set collapses repeated
     * employees, so each employee is queried once.
     */
    private Set<Long> parseJsonArrayToEmployeeIds(JSONArray jsonArray) {
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(jsonArray.size());
        int size = jsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONObject employeeJsonObject = jsonObject.getJSONObject("employee");
            employeeIds.add(employeeJsonObject.getLong("id"));
        }
        return employeeIds;
    }
}
