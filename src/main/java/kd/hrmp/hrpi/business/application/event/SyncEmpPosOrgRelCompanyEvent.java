/*
 * Moves emp-pos-org relation records to their administrative organisation's current company after
 * the organisations change. Only the first element of the event source is read, and the non-zero
 * boid values in its data array are taken as organisation ids. Each organisation's belongcompany
 * is loaded from haos_adminorghrf7, and then every relation pointing at those organisations is
 * loaded. Relations whose company differs from their organisation's company get the new company
 * object. All changed relations are saved in one local save operation, and a failed save becomes a
 * KDBizException joining every error message.
 */
package kd.hrmp.hrpi.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;

/**
 * 行政组织所属公司变化后，同步任职经历中的公司
 */
public final class SyncEmpPosOrgRelCompanyEvent implements IEventServicePlugin {

    private static final Log LOG =
            LogFactory.getLog(SyncEmpPosOrgRelCompanyEvent.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String json = evt.getSource();
        JSONArray sourceArray = JSON.parseArray(json);
        // Only element 0 is used, and any further elements in the source array are ignored.
        JSONObject map = CollectionUtils.isEmpty(sourceArray) ? null : sourceArray.getJSONObject(0);
        if (map == null) {
            LOG.info("SyncEmpPosOrgRelCompanyEvent map is empty");
            return null;
        }
        JSONArray dataList = map.getJSONArray("data");
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.info("SyncEmpPosOrgRelCompanyEvent data is empty");
            return null;
        }
        int size = dataList.size();
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = dataList.getJSONObject(i);
            Long boId = jsonObject.getLong("boid");
            // A null or zero boid is skipped, so a data list made only of such entries ends the
            // event below.
            if (boId == null || boId == 0) {
                continue;
            }
            adminOrgIds.add(boId);
        }
        LOG.info("SyncEmpPosOrgRelCompanyEvent adminOrgIds |{}", adminOrgIds);
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            LOG.info("SyncEmpPosOrgRelCompanyEvent adminOrgIds is empty");
            return null;
        }
        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorghrf7");
        DynamicObject[] adminOrgDys = adminOrgServiceHelper.load("id,belongcompany",
                new QFilter[]{new QFilter("id", "in", adminOrgIds)});
        // Keys are organisation ids and values are the company objects themselves, not ids.
        // Organisations that are not found are absent, so their relations are skipped in the loop.
        Map<Long, DynamicObject> adminOrgIdCompanyIdMap = Arrays.stream(adminOrgDys)
                .filter(dy -> dy.getDynamicObject("belongcompany") != null)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy.getDynamicObject("belongcompany")));
        LOG.info("adminOrgIdCompanyIdMap |{}", adminOrgIdCompanyIdMap);

        DynamicObject[] empPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance()
                .loadDynamicObjectArray(
                        new QFilter[]{new QFilter("adminorg", "in", adminOrgIds)});
        if (empPosOrgRelDys.length == 0) {
            LOG.info("SyncEmpPosOrgRelCompanyEvent empPosOrgRelDys is empty");
            return null;
        }
        List<DynamicObject> syncEmpPosOrgRelDys =
                Lists.newArrayListWithCapacity(empPosOrgRelDys.length);
        Map<Long, Long> newCompanyIdMap = Maps.newHashMapWithExpectedSize(empPosOrgRelDys.length);
        for (DynamicObject empPosOrgRelDy : empPosOrgRelDys) {
            long adminOrgId = empPosOrgRelDy.getLong("adminorg.id");
            long companyId = empPosOrgRelDy.getLong("company.id");
            DynamicObject newCompanyDy = adminOrgIdCompanyIdMap.get(adminOrgId);
            // Relations are skipped when their organisation has no loaded company or the company
            // id already matches. For example, a relation with company 5 under an organisation
            // whose company is 5 is skipped; if the organisation's company is 7, the relation is
            // updated.
            if (newCompanyDy == null || Objects.equal(companyId, newCompanyDy.getLong("id"))) {
                continue;
            }
            // This map holds old company id to new company id and is used only for the log.
            // Relations leaving the same old company share one entry.
            newCompanyIdMap.put(companyId, newCompanyDy.getLong("id"));
            empPosOrgRelDy.set("company", newCompanyDy);
            syncEmpPosOrgRelDys.add(empPosOrgRelDy);
        }
        if (CollectionUtils.isEmpty(syncEmpPosOrgRelDys)) {
            LOG.info("SyncEmpPosOrgRelCompanyEvent syncEmpPosOrgRelDys is empty");
            return null;
        }
        LOG.info("SyncEmpPosOrgRelCompanyEvent newCompanyIdMap |{}", newCompanyIdMap);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The ishasright, skipCheckDataPermission and ignorewarn variables are set to true. The
        // save then runs with rights granted and data-permission checks skipped, and it carries on
        // past warnings.
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        OperationResult operationResult = operationService
                .localInvokeOperation("save", syncEmpPosOrgRelDys.toArray(new DynamicObject[0]),
                        operateOption);
        // Success is judged for the whole batch. All error and validation messages are joined with
        // commas into one exception.
        if (!operationResult.isSuccess()) {
            String errorMsg = operationResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.joining(","));
            LOG.error("SyncEmpPosOrgRelCompanyEvent errorMsg |{}",
                    errorMsg);
            throw new KDBizException(errorMsg);
        }
        return null;
    }
}
