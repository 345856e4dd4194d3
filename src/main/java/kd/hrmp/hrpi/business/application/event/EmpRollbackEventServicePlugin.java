/*
 * Handles a rollback event for change records. It runs only when the development parameter
 * enable.empostorgrelall.sync is switched on. It then loads each referenced change record in one
 * query. For every entry that changed the position-assignment entity hrpi_empposorgrel, it
 * rebuilds that entity from its before-change snapshot and hands it to EmporgrelallSyncDataHelper.
 * The steps run in order: parse the source, check the switch, collect business keys, load records,
 * replay entries.
 */
package kd.hrmp.hrpi.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hrmp.hrpi.business.domain.emporgrelall.service.EmporgrelallSyncDataHelper;
import kd.hrmp.hrpi.business.domain.impl.DevParamConfigRepository;

public final class EmpRollbackEventServicePlugin implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(EmpRollbackEventServicePlugin.class);
    /**
     * 人员组织关系经历标识
     */
    private static final String HRPI_EMPORGRELALL = "hrpi_emporgrelall";
    /**
     * 任职情况标识
     */
    private static final String HRPI_EMPOSORGREL = "hrpi_empposorgrel";

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        LOGGER.info("EmpRollbackEventServicePlugin Received KDBizEvent: {}", kdBizEvent);
        try {
            String source = kdBizEvent.getSource();
            JSONArray jsonArray = JSON.parseArray(source);
            // An empty array returns before the configuration is read, so an empty event causes no
            // query.
            if (jsonArray.size() == 0) {
                LOGGER.info("JSONArray is empty, nothing to process.");
                return null;
            }

            DynamicObject dynamicObject = DevParamConfigRepository
                    .queryConfigByBusinessKey("enable.empostorgrelall.sync");
            // A missing config row counts as disabled; the event is then accepted without doing
            // anything.
            if (dynamicObject == null || !dynamicObject.getBoolean("businessvalue")) {
                return null;
            }
            processSyncRollbackData(jsonArray);
        } catch (Exception e) {
            LOGGER.error("Error processing KDBizEvent: {}", e.getMessage(), e);
            throw e;
        }

        return null;
    }

    /**
     * Processes all records of the event as one batch; an exception from parsing or syncing any
     * entry stops the remaining entries and propagates to handleEvent.
     */
    private Map<Long,Boolean> processSyncRollbackData(JSONArray jsonArray){
        int size = jsonArray.size();
        Map<Long,Boolean> result = Maps.newHashMapWithExpectedSize(size);
        List<Long> businessKeyList = Lists.newArrayListWithCapacity(size);
        // Each element's businesskey is taken as the id of an hpfs_chgrecord record; an element
        // without that key adds null to the list.
        for(int i=0; i < size; i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Long businessKey = jsonObject.getLong("businesskey");
            businessKeyList.add(businessKey);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // Loads every referenced change record in a single in-query rather than one query per key.
        DynamicObject[] chgRecordDys = serviceHelper.load("id,entryentity.chgentity,entryentity.databefore_tag,entryentity.dataafter_tag,entryentity.dataId,recordrevoked,employee,paramentry",
                new QFilter[]{
                        new QFilter("id", "in",businessKeyList)
                });
        for(DynamicObject chgRecordDy : chgRecordDys){
            DynamicObjectCollection chgRecordCollection = chgRecordDy.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : chgRecordCollection){
                // chgentity is checked for null first, so an entry without an entity reference is
                // skipped instead of failing on the number lookup.
                if (null != entry.get("chgentity")
                        && entry.getString("chgentity.number").equals(HRPI_EMPOSORGREL)){
                    // 任职情况--处理就行了
                    DynamicObject newData = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecordDy, entry.getString("databefore_tag"),HRPI_EMPOSORGREL);
                    EmporgrelallSyncDataHelper.syncData(newData);
                }
            }
        }
        LOGGER.info("parseJsonArrayNeedSync result|{}",result);
        return result;
    }


}
