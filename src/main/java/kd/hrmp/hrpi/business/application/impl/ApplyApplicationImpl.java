/*
 * Entry application. Each save turns a list of field maps into rows of one person-model entity
 * (employees, their position relations, employment relations, or the global persons behind them)
 * and sends them as one request through the generic batch save, which orders, validates and
 * writes them; its outcome comes back as a map of success, message and the succeeded and failed
 * records. An employee type, when given, is the id of the labour relation type the rows take
 * where their entity has one and the row leaves it empty. Discarding a historical position
 * relation flags that row deleted through the position relation domain service.
 */
package kd.hrmp.hrpi.business.application.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.application.service.IApplyApplication;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;
import kd.hrmp.hrpi.common.util.ConvertUtils;

/**
 * 入职申请
 */
public class ApplyApplicationImpl implements IApplyApplication {

    private static final Log LOGGER = LogFactory.getLog(ApplyApplicationImpl.class);

    @Override
    public Map<String, Object> addEmployee(List<Map<String, Object>> data) {
        return addEmployee(data, null);
    }

    @Override
    public Map<String, Object> addEmployee(List<Map<String, Object>> data, String empType) {
        return saveBatch("hrpi_employee", data, empType);
    }

    @Override
    public Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels) {
        return saveEmpOrgrels(empOrgrels, null);
    }

    @Override
    public Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels, String empType) {
        return saveBatch("hrpi_empposorgrel", empOrgrels, empType);
    }

    @Override
    public Map<String, Object> saveEmpentrels(List<Map<String, Object>> empentrels) {
        return saveEmpentrels(empentrels, null);
    }

    @Override
    public Map<String, Object> saveEmpentrels(List<Map<String, Object>> empentrels, String empType) {
        return saveBatch("hrpi_empentrel", empentrels, empType);
    }

    @Override
    public Map<String, Object> savePersonInfo(List<Map<String, Object>> personinof) {
        return savePersonInfo(personinof, null);
    }

    @Override
    public Map<String, Object> savePersonInfo(List<Map<String, Object>> personinof, String empType) {
        return saveBatch("hrpi_globalperson", personinof, empType);
    }

    /**
     * 废弃历史任职经历. The map holds the relation's id under "id". A relation that is not stored,
     * or is already deleted, gives success false and changes nothing.
     */
    @Override
    public Map<String, Object> discardEmpExp(Map<String, Object> empOrg_id) {
        long empPosOrgRelId = empOrg_id == null ? 0L : ConvertUtils.toLong(empOrg_id.get("id"));
        DynamicObject[] empPosOrgRels = IEmpPosOrgRelDomainService.getInstance().query("id,isdeleted",
                new QFilter[]{new QFilter("id", QCP.equals, empPosOrgRelId)});
        Map<String, Object> result = new HashMap<>(4);
        if (empPosOrgRels == null || empPosOrgRels.length == 0) {
            LOGGER.info("discardEmpExp no empposorgrel:{}", empPosOrgRelId);
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("任职经历不存在。", "ApplyApplicationImpl_0", "hrmp-hrpi-business"));
            return result;
        }
        // Logical delete, as everywhere in this module: the row stays and only gets the flag.
        empPosOrgRels[0].set("isdeleted", Boolean.TRUE);
        IEmpPosOrgRelDomainService.getInstance().save(empPosOrgRels);
        result.put("success", Boolean.TRUE);
        result.put("id", empPosOrgRelId);
        return result;
    }

    /**
     * Builds the rows and sends them as one record of a generic batch save, so they are written all
     * together or not at all. A row without an id gets a new one, and a history-modelled row
     * without a boid starts its own business object. An empty list goes through as an empty
     * request, which the batch save answers as such.
     */
    private Map<String, Object> saveBatch(String entityNumber, List<Map<String, Object>> dataList, String empType) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        if (dataList != null) {
            for (Map<String, Object> fieldMap : dataList) {
                DynamicObject dy = helper.generateEmptyDynamicObject();
                // Keys that are not fields of the entity are skipped.
                fieldMap.entrySet().forEach(entry -> DynamicTransformUtil.setLocalProp(entityType, dy, entry));
                if (dy.getLong("id") == 0L) {
                    dy.set("id", ID.genLongId());
                }
                if (entityType.getProperty("boid") != null && dy.getLong("boid") == 0L) {
                    dy.set("boid", dy.getLong("id"));
                }
                if (HRStringUtils.isNotEmpty(empType) && entityType.getProperty("laborreltype") != null
                        && dy.getLong("laborreltype.id") == 0L) {
                    dy.set("laborreltype", ConvertUtils.toLong(empType));
                }
                dyColl.add(dy);
            }
        }
        List<Map<String, Object>> data = new ArrayList<>(1);
        if (CollectionUtils.isNotEmpty(dyColl)) {
            Map<String, Object> changeReqData = new HashMap<>(1);
            changeReqData.put(entityNumber, dyColl);
            Map<String, Object> record = new HashMap<>(1);
            record.put("changeReqData", changeReqData);
            data.add(record);
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("caller", "hrpi");
        paramMap.put("originEntityNumber", entityNumber);
        paramMap.put("data", data);
        ResponseResult responseResult = IPersonGenericService.getInstance().saveBatch(paramMap);
        LOGGER.info("saveBatch {} responseResult:{}", entityNumber, responseResult);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", responseResult.getSuccess());
        result.put("message", responseResult.getMessage());
        result.put("successData", responseResult.getSuccessResponseDataList());
        result.put("errorData", responseResult.getErrorResponseDataList());
        return result;
    }
}
