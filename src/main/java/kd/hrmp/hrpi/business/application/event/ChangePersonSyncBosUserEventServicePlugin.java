/*
 * Reacts to a person-change business event by syncing the listed employees to system users.
 * handleEvent reads the event source as a JSON array and takes the "data" array of its first
 * element as employee ids. It wraps each distinct id in a SyncSysUser and passes the batch to
 * syncBosUser. syncBosUser calls the sync application service and turns the first reported failure
 * into an exception.
 */
package kd.hrmp.hrpi.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.ISyncSysUserApplicationService;

/**
 * 人员变更同步用户事件服务插件
 */
public final class ChangePersonSyncBosUserEventServicePlugin implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(ChangePersonSyncBosUserEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        try {
            String source = kdBizEvent.getSource();
            JSONArray jsonArray = JSON.parseArray(source);
            // An empty or missing array ends the event quietly with null instead of failing.
            if (CollectionUtils.isEmpty(jsonArray)) {
                LOGGER.info("JSONArray is empty, nothing to process.");
                return null;
            }
            // Only the first element is read; any further elements in the source are ignored.
            JSONArray data = jsonArray.getJSONObject(0).getJSONArray("data");
            if (CollectionUtils.isEmpty(data)) {
                LOGGER.info("data is empty, nothing to process.");
                return null;
            }
            // Collecting into a set drops repeated ids, so an employee listed twice is synced only
            // once.
            Set<Long> employeeIds = data.stream().map(employeeId -> ((Number) employeeId).longValue()).collect(Collectors.toSet());
            LOGGER.info("employeeIds|{} syncEmployeeToSysUser", employeeIds);
            List<SyncSysUser> syncSysUserList = Lists.newArrayListWithCapacity(employeeIds.size());
            employeeIds.forEach(employeeId -> {
                SyncSysUser syncSysUser = new SyncSysUser();
                syncSysUser.setEmployeeId(employeeId);
                syncSysUserList.add(syncSysUser);
            });
            syncBosUser(syncSysUserList);
            return null;
        } catch (Exception e) {
            // Logs and then rethrows, so the event framework sees the failure instead of a normal
            // return.
            LOGGER.error("Error processing KDBizEvent: {}", e.getMessage(), e);
            throw e;
        }
    }

    private void syncBosUser(List<SyncSysUser> syncSysUserList) {
        Map<SyncSysUser, Map<String, Object>> syncSysUserMap = ISyncSysUserApplicationService.getInstance()
                .syncEmployeeToSysUser(syncSysUserList);
        for (Map.Entry<SyncSysUser, Map<String, Object>> entry : syncSysUserMap.entrySet()) {
            SyncSysUser syncSysUser = entry.getKey();
            Map<String, Object> errorMsg = entry.getValue();
            // Only an explicit false stops processing; entries without a "success" key pass. The
            // exception text is the message followed by the request's toString, and a missing
            // message shows as the word null.
            if (errorMsg.get("success") == Boolean.FALSE) {
                String message = Optional.ofNullable(errorMsg.get("message")).map(Object::toString).orElse(null);
                throw new KDBizException(message + syncSysUser.toString());
            }
        }
    }
}
