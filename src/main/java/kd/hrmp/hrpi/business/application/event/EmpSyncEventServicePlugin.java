/*
 * Handles a change-record event in the forward direction. It runs only when the development
 * parameter enable.empostorgrelall.sync is on. It loads the hpfs_chgrecord records named by each
 * event element's businesskey. For every entry that changed hrpi_empposorgrel, it rebuilds the
 * position-assignment data from the after-change snapshot and passes it to
 * EmporgrelallSyncDataHelper. It follows the rollback plugin step for step, differing only in
 * reading dataafter_tag instead of databefore_tag.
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

public final class EmpSyncEventServicePlugin implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(EmpSyncEventServicePlugin.class);
    /**
     * 人员组织关系经历标识
     */
    private static final String HRPI_EMPORGRELALL = "hrpi_emporgrelall";
    /**
     * 任职情况标识
     */
    private static final String HRPI_EMPOSORGREL = "hrpi_empposorgrel";
    private static final HRBaseServiceHelper EMPORGRELALL_HELPER = new HRBaseServiceHelper(HRPI_EMPORGRELALL);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        LOGGER.info("EmpSyncEventServicePlugin Received KDBizEvent: {}", kdBizEvent);
        try {
            String source = kdBizEvent.getSource();
            JSONArray jsonArray = JSON.parseArray(source);
            // Returns before any configuration lookup when the event carries no elements.
            if (jsonArray.size() == 0) {
                LOGGER.info("JSONArray is empty, nothing to process.");
                return null;
            }

            DynamicObject dynamicObject = DevParamConfigRepository
                    .queryConfigByBusinessKey("enable.empostorgrelall.sync");
            // A missing configuration row and a false businessvalue both mean the sync is off; the
            // event still completes normally with null.
            if (dynamicObject == null || !dynamicObject.getBoolean("businessvalue")) {
                return null;
            }
            processSyncNewData(jsonArray);

        } catch (Exception e) {
            // Rethrown after logging so the event framework records the failure instead of
            // treating the event as handled.
            LOGGER.error("Error processing KDBizEvent: {}", e.getMessage(), e);
            throw e;
        }

        return null;
    }

    /**
     * All keys go into one in-query; an exception from parsing or syncing any entry aborts the
     * rest of the batch.
     */
    private Map<Long, Boolean> processSyncNewData(JSONArray jsonArray) {
        int size = jsonArray.size();
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(size);
        List<Long> businessKeyList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // A missing businesskey adds null to the key list.
            Long businessKey = jsonObject.getLong("businesskey");
            businessKeyList.add(businessKey);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject[] chgRecordDys = serviceHelper.load(
                "id,entryentity.chgentity,entryentity.dataafter_tag,entryentity.databefore_tag,entryentity.dataId,recordrevoked,employee,paramentry",
                new QFilter[] {new QFilter("id", "in", businessKeyList)});
        for (DynamicObject chgRecordDy : chgRecordDys) {
            DynamicObjectCollection chgRecordCollection = chgRecordDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : chgRecordCollection) {
                // Entries for other entities are skipped; chgentity is checked for null first so
                // the number of an absent reference is never read.
                if (null != entry.get("chgentity")
                        && entry.getString("chgentity.number").equals(HRPI_EMPOSORGREL)) {
                    // 任职情况--处理就行了
                    DynamicObject newData = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecordDy,
                            entry.getString("dataafter_tag"), HRPI_EMPOSORGREL);
                    // The helper receives the record rebuilt from dataafter_tag, the state after
                    // the change; the rollback plugin builds it from databefore_tag instead.
                    EmporgrelallSyncDataHelper.syncData(newData);
                }
            }
        }
        LOGGER.info("parseJsonArrayNeedSync result|{}", result);
        return result;
    }

}
