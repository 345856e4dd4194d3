/*
 * Turns change records named in an event into system-user sync requests for their employees. The
 * event source is a JSON array of objects whose businesskey is a change-record id, and the event
 * variables give the change-entity numbers that call for a sync. handleEvent loads that
 * configuration into chgEntityTypes first, because parseJsonArrayNeedSync reads it while loading
 * the change records from hpfs_chgrecord. Each loaded record that has a configured entry and an
 * employee becomes one SyncSysUser. All of them are sent to the sync application service in one
 * call, and the first result marked unsuccessful is thrown as a KDBizException.
 */
package kd.hrmp.hrpi.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.ISyncSysUserApplicationService;

/**
 * 根据变动记录中配置的变动实体，将员工同步为系统用户
 */
public final class SyncBosUserEvent implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(SyncBosUserEvent.class);

    /**
     * Holds trimmed change-entity numbers from the event variables. Once non-empty, later events
     * handled by the same instance reuse it and their own variables are not read. It stays null
     * when no config is given, and then no record is marked for sync.
     */
    private Set<String> chgEntityTypes;

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        try {
            String source = kdBizEvent.getSource();
            // This must run before parsing, because the need-sync check compares entries against
            // chgEntityTypes.
            initChgEntityTypes(kdBizEvent.getVariables());
            JSONArray jsonArray = JSON.parseArray(source);
            if (jsonArray.size() == 0) {
                LOGGER.info("JSONArray is empty, nothing to process.");
                return null;
            }
            List<SyncSysUser> syncSysUserList = parseJsonArrayToSyncSysUser(jsonArray);
            LOGGER.info("syncEmployeeToSysUser param syncSysUserList|{}", syncSysUserList);
            if (CollectionUtils.isEmpty(syncSysUserList)) {
                LOGGER.info("syncEmployeeToSysUser param syncSysUserList is empty, " +
                        "nothing to process.");
                return null;
            }
            Map<SyncSysUser, Map<String, Object>> syncSysUserMap =
                    ISyncSysUserApplicationService.getInstance()
                            .syncEmployeeToSysUser(syncSysUserList);
            LOGGER.info("syncEmployeeToSysUser response syncSysUserMap|{}", syncSysUserMap);
            // This check runs only after every user has been submitted, so a thrown error reports
            // the outcome without preventing the sync call.
            checkSyncSysUserMapForErrors(syncSysUserMap);
        } catch (Exception e) {
            // The exception is logged with its stack trace and rethrown, so the event itself fails
            // rather than being swallowed.
            LOGGER.error("Error processing KDBizEvent: {}", e.getMessage(), e);
            throw e;
        }
        return null;
    }

    private List<SyncSysUser> parseJsonArrayToSyncSysUser(JSONArray jsonArray) {
        // parseJsonArrayNeedSync fills this as a side effect, mapping change-record id to employee
        // id for every record it loads, not only for records that need sync.
        Map<Long, Long> employeeIdMap = Maps.newHashMapWithExpectedSize(jsonArray.size());
        Map<Long, Boolean> needSyncMap = parseJsonArrayNeedSync(jsonArray, employeeIdMap);
        int size = jsonArray.size();
        List<SyncSysUser> syncSysUserList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Long businessKey = jsonObject.getLong("businesskey");
            // Keys that were not loaded, or that have no configured entry, have no map entry and
            // default to false. For example, keys [1, 2] where only record 1 has a configured
            // entry give one SyncSysUser, for record 1. A businesskey repeated in the array gives
            // one SyncSysUser per occurrence.
            Boolean isNeedSync = needSyncMap.getOrDefault(businessKey, Boolean.FALSE);
            if (isNeedSync && employeeIdMap.get(businessKey) != null) {
                SyncSysUser syncSysUser = new SyncSysUser(employeeIdMap.get(businessKey));
                syncSysUser.setChgRecordId(businessKey);
                syncSysUserList.add(syncSysUser);
            }
        }
        return syncSysUserList;
    }

    private Map<Long, Boolean> parseJsonArrayNeedSync(JSONArray jsonArray,
                                                      Map<Long, Long> employeeIdMap) {
        int size = jsonArray.size();
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(size);
        List<Long> businessKeyList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Long businessKey = jsonObject.getLong("businesskey");
            businessKeyList.add(businessKey);
        }
        // All change records are loaded in one query by id. Keys with no matching record simply
        // produce no map entries.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject[] chgRecordDys = serviceHelper.load(
                "id,entryentity.chgentity,recordrevoked,employee",
                new QFilter[]{new QFilter("id", "in", businessKeyList)});
        for (DynamicObject chgRecordDy : chgRecordDys) {
            employeeIdMap.put(chgRecordDy.getLong("id"), chgRecordDy.getLong("employee.id"));
            DynamicObjectCollection chgRecordCollection =
                    chgRecordDy.getDynamicObjectCollection("entryentity");
            chgRecordCollection.stream().
                    map(entry -> entry.getString("chgentity.number")).forEach(chgEntity ->
                            {
                                // A single matching entry is enough to set TRUE. Records with no
                                // match never get a key, so the result holds only TRUE values.
                                if (chgEntityTypes != null && chgEntityTypes.contains(chgEntity)) {
                                    result.put(chgRecordDy.getLong("id"), Boolean.TRUE);
                                }
                            }
                    );
        }
        LOGGER.info("parseJsonArrayNeedSync result|{}", result);
        return result;
    }

    private void initChgEntityTypes(String variables) {
        // Because of this early return, the configuration is read only once per instance.
        if (!CollectionUtils.isEmpty(chgEntityTypes)) {
            LOGGER.info("syncChgEntities is not empty, nothing to process.");
            return;
        }
        LOGGER.info("variables|{}", variables);
        JSONObject variablesJson = JSON.parseObject(variables);
        if (variablesJson == null) {
            return;
        }
        // The setting is a single string under CHG_ENTITY_CONFIG_KEY. A missing or empty value
        // leaves chgEntityTypes unchanged.
        String chgEntityArrayStr = variablesJson.getString("CHG_ENTITY_CONFIG_KEY");
        if (HRStringUtils.isEmpty(chgEntityArrayStr)) {
            return;
        }
        // 配置值以 | 分隔
        String[] chgEntityArray = chgEntityArrayStr.split("[|]");
        chgEntityTypes = Sets.newHashSetWithExpectedSize(chgEntityArray.length);
        // Each part is trimmed before it is stored. For example, "a | b|c" becomes {"a", "b",
        // "c"}.
        for (String chgEntity : chgEntityArray) {
            chgEntityTypes.add(HRStringUtils.trim(chgEntity));
        }
        LOGGER.info("syncChgEntities|{}", chgEntityTypes);
    }

    /**
     * Reads each result's success flag as a Boolean. At the first false it throws a KDBizException
     * carrying that result's message, in the map's iteration order, so later failures are not
     * reported.
     */
    private void checkSyncSysUserMapForErrors(Map<SyncSysUser, Map<String, Object>> syncSysUserMap) {
        for (Map<String, Object> value : syncSysUserMap.values()) {
            Boolean success = (Boolean) value.get("success");
            if (!success) {
                String message = (String) value.get("message");
                throw new KDBizException(message);
            }
        }
    }
}
