/*
 * Runs one batch save or delete of person model data. The raw parameter map is parsed into ChgInfo
 * records, each record's entities are ordered by rank, and a missing employee id is filled in.
 * Records that touch entities absent from the person model configuration are rejected, and the
 * rest go to BatchOperateExecutor. An instance serves one request through batchOperation, because
 * init sets the state that every later step reads.
 */
package kd.hrmp.hrpi.business.application.generic.impl.bo;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hrpi.business.application.service.IEmployeeModelConfigApplicationService;
import kd.hrmp.hrpi.common.constants.HRPIGenericConstants;
import kd.hrmp.hrpi.common.constants.dto.EmployeeModelConfigDTO;
import kd.hrmp.hrpi.common.enums.EmployeeModelConfigTypeEnum;
import kd.hrmp.hrpi.common.generic.request.ChgInfo;
import kd.hrmp.hrpi.common.generic.request.RequestParam;
import kd.hrmp.hrpi.common.generic.response.ErrorInfo;
import kd.hrmp.hrpi.common.generic.response.ErrorResponseData;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;

public class PersonGenericServiceBO {
    private static final Log LOGGER = LogFactory.getLog(PersonGenericServiceBO.class);
    /**
     * Ranks used to order entities within a record: the global person at 0, employee-level
     * entities and employee attachments in the 1000s, and assignment-level entities and assignment
     * attachments in the 2000s. Save walks them ascending and delete descending, so on save
     * hrpi_globalperson (0) precedes hrpi_employee (1000), which precedes hrpi_assignment (2000).
     */
    private static final Map<String, Integer> IND_MAP = ImmutableMap.<String, Integer>builder()
            .put("hrpi_globalperson", 0)
            .put("hrpi_employee", 1000)
            .put("hrpi_empentrel", 1100)
            .put("hrpi_percre", 1200)
            .put("employee_attach", 1300)
            .put("hrpi_assignment", 2000)
            .put("hrpi_assignmentmag", 2100)
            .put("hrpi_empposorgrel", 2200)
            .put("hrpi_trialperiod", 2300)
            .put("hrpi_terminationinfo", 2400)
            .put("hrpi_perserlen", 2500)
            .put("assignment_attach", 2600).build();
    private Map<String, Object> paramMap;
    private String operationType;
    private RequestParam requestParam;
    private List<ChgInfo> dataList;
    /**
     * Returned both on validation failure and after execution; init gives it fresh success and
     * error lists before anything adds to them.
     */
    private ResponseResult responseResult = new ResponseResult();
    /**
     * Filled at construction, so each new instance queries the full configuration list once;
     * calculateEntitySet checks record keys against it.
     */
    private Set<String> entitySet = getEntitySet();

    /**
     * 构造方法
     */
    public PersonGenericServiceBO(Map<String, Object> paramMap, String operationType) {
        this.paramMap = paramMap;
        this.operationType = operationType;
    }

    /**
     * 批量操作
     *
     * @return ResponseResult
     */
    public ResponseResult batchOperation() {
        // init must run first, because validate reads the dataList it fills and calculateEntitySet
        // appends to the error list it creates. Records rejected by calculateEntitySet are removed
        // from dataList, so the executor only receives fully configured records.
        init();
        if (!validate()) {
            return responseResult;
        }
        calculateEntitySet();
        new BatchOperateExecutor(operationType, requestParam, dataList, responseResult).execute();
        return responseResult;
    }

    /**
     * 校验
     *
     * @return boolean
     */
    private boolean validate() {
        // Covers a "data" entry that is missing or empty, where parseParam returns without setting
        // data, and also a list with no elements; in both cases nothing is executed.
        if (ObjectUtils.isEmpty(dataList)) {
            LOGGER.info("dataList is null");
            responseResult.setSuccess(false);
            responseResult.setMessage(ResManager.loadKDString("请求数据集为空。", "PersonGenericServiceImpl_1", "hrmp-hrpi-business"));
            return false;
        }
        return true;
    }

    /**
     * 剔除含未配置实体的数据并记录错误信息
     */
    private void calculateEntitySet() {
        // An explicit Iterator lets a rejected record be dropped with iterator.remove() during the
        // walk without a ConcurrentModificationException.
        Iterator<ChgInfo> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            ChgInfo data = iterator.next();
            Set<String> errorEntitySet = Sets.newHashSetWithExpectedSize(16);
            // A record is rejected whole if any one of its keys is unconfigured. Example: with
            // configured keys {hrpi_employee, hrpi_assignment}, save keys {hrpi_employee,
            // x_custom} give the error keys {x_custom}. The record then gets one ErrorInfo under
            // x_custom and is removed, so its hrpi_employee data is not saved either. A record
            // with no keys is always kept.
            if ("save".equals(operationType)) {
                Map<String, DynamicObjectCollection> entityCollectionMap = data.getEntityCollectionMap();
                Set<String> entityKeySet = entityCollectionMap.keySet();
                Set<String> errorEntityKeySet = calculateDifference(entityKeySet, entitySet);
                if (CollectionUtils.isEmpty(errorEntityKeySet)) {
                    continue;
                }
                errorEntitySet.addAll(errorEntityKeySet);
            } else if ("delete".equals(operationType)) {
                Map<String, Long[]> idCollectionMap = data.getIdCollectionMap();
                Set<String> entityIdSet = idCollectionMap.keySet();
                Set<String> errorIdSet = calculateDifference(entityIdSet, entitySet);
                if (CollectionUtils.isEmpty(errorIdSet)) {
                    continue;
                }
                errorEntitySet.addAll(errorIdSet);
            }
            List<ErrorResponseData> errorResponseDataList = responseResult.getErrorResponseDataList();
            Map<String, ErrorInfo> errorMap = Maps.newHashMapWithExpectedSize(16);
            String errorMsg = ResManager.loadKDString("人员模型配置信息中不存在该实体编码。", "PersonGenericServiceBO_0", "hrmp-hrpi-business");
            // This set is empty here only when operationType is neither save nor delete; such
            // records are kept untouched.
            if (CollectionUtils.isEmpty(errorEntitySet)) {
                continue;
            }
            for (String errorEntity : errorEntitySet) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setErrorMsg(errorMsg);
                errorInfo.setHasSubError(false);
                errorMap.put(errorEntity, errorInfo);
            }
            // Each rejected record gets one entry, keyed by its change record id and the employee
            // id that addEmployeeId may have filled.
            ErrorResponseData errorResponseData = new ErrorResponseData();
            errorResponseData.setChgRecordID(data.getChgRecordId());
            errorResponseData.setEmployeeId(data.getEmployeeId());
            errorResponseData.setErrorMap(errorMap);
            errorResponseDataList.add(errorResponseData);
            iterator.remove();
        }
    }

    private Set<String> calculateDifference(Set<String> setA, Set<String> setB) {
        // The copy matters because setA is a map's keySet view, and removeAll on the view would
        // delete those entries from the record's map.
        Set<String> differenceSet = new HashSet<>(setA);
        differenceSet.removeAll(setB);
        return differenceSet;
    }

    private Set<String> getEntitySet() {
        List<EmployeeModelConfigDTO> employeeModelConfigDTOList = IEmployeeModelConfigApplicationService.getInstance().listAllConfig();
        // Contract info and user-person relation entities are left out even when configured, so
        // any record carrying hrpi_contractinfo or hrpi_personuserrel keys is rejected.
        Set<String> entitySet = ConcurrentHashMap.newKeySet();
        //排除合同信息和用户-人员关联两个实体
        entitySet.addAll(employeeModelConfigDTOList.stream().filter(employeeModelConfigDTO -> (!"hrpi_contractinfo".equals(employeeModelConfigDTO.getEntityNumber())) && (!"hrpi_personuserrel".equals(employeeModelConfigDTO.getEntityNumber()))).map(EmployeeModelConfigDTO::getEntityNumber).collect(Collectors.toSet()));
        // An empty set is only logged; every record that has at least one entity key will then be
        // rejected.
        if (CollectionUtils.isEmpty(entitySet)) {
            LOGGER.info("entitySet is null");
        }
        return entitySet;
    }

    private void init() {
        requestParam = parseParam(paramMap, operationType);
        dataList = requestParam.getData();
        addEmployeeId();
        responseResult.setSuccessResponseDataList(new ArrayList<>(10));
        responseResult.setErrorResponseDataList(new ArrayList<>(10));
    }

    private void addEmployeeId() {
        if (dataList == null) {
            return;
        }
        dataList.stream().forEach(it -> addChgInfoEmployeeId(it));
    }

    private void addChgInfoEmployeeId(ChgInfo chgInfo) {
        // The id is filled only when none is set and an entity map exists. The first row of
        // hrpi_employee wins. Otherwise collections are scanned in rank order, and the first one
        // whose first row's type has an employee property supplies the id of the employee that
        // row references. If nothing matches, the id stays null.
        if (chgInfo.getEmployeeId() == null && chgInfo.getEntityCollectionMap() != null) {
            Map<String, DynamicObjectCollection> dataMap = chgInfo.getEntityCollectionMap();
            if (dataMap.containsKey("hrpi_employee")) {
                DynamicObjectCollection dynamicObjectCollection = dataMap.get("hrpi_employee");
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    chgInfo.setEmployeeId(((DynamicObject) dynamicObjectCollection.get(0)).getLong("id"));
                    return;
                }
            }
            for (Map.Entry<String, DynamicObjectCollection> entryDataMap : dataMap.entrySet()) {
                DynamicObjectCollection dynamicObjectCollection = entryDataMap.getValue();
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(0);
                    if (dynamicObject.getDynamicObjectType().getProperties().containsKey("employee")) {
                        chgInfo.setEmployeeId(dynamicObject.getLong("employee.id"));
                        return;
                    }
                }
            }
        }
    }

    private RequestParam parseParam(Map<String, Object> paramMap, String operation) {
        RequestParam requestParam = new RequestParam();
        requestParam.setCaller((String) paramMap.get("caller"));
        requestParam.setOperate((String) paramMap.get("operate"));
        requestParam.setOriginEntityNumber((String) paramMap.get("originEntityNumber"));
        // A missing mustAllSuccess key defaults to false, but a key that is present with a null
        // value still yields null through getOrDefault.
        requestParam.setMustAllSuccess((Boolean) paramMap.getOrDefault("mustAllSuccess", false));
        // The casts are unchecked, so a value of another type fails with ClassCastException when
        // it is used.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) paramMap.get("data");
        if (ObjectUtils.isEmpty(dataList)) {
            return requestParam;
        }
        List<ChgInfo> chgInfoList = new ArrayList<>(dataList.size());
        for (Map<String, Object> data : dataList) {
            ChgInfo chgInfo = new ChgInfo();
            // chgRecordId is passed through as given, and the employee id is left for
            // addEmployeeId.
            chgInfo.setChgRecordId(data.get("chgRecordId"));
            // Only the map that matches the operation is set; for any other operation string
            // neither map is filled.
            if ("save".equals(operation)) {
                //主实体和附档在前，单据在后
                chgInfo.setEntityCollectionMap(getSortedCollectionMap((Map<String, DynamicObjectCollection>) data.get("changeReqData")));
            } else if ("delete".equals(operation)) {
                //单据在前，主实体和附档在后
                chgInfo.setIdCollectionMap(getSortedIdMap((Map<String, Long[]>) data.get("changeReqData")));
            }
            chgInfoList.add(chgInfo);
        }
        requestParam.setData(chgInfoList);
        return requestParam;
    }

    /**
     * 保存操作 列表编码排序
     *
     * @param sourceEntityCollectionMap 原始实体集合
     * @return 返回处理后的Map
     */
    private Map<String, DynamicObjectCollection> getSortedCollectionMap(Map<String, DynamicObjectCollection> sourceEntityCollectionMap) {
        // A LinkedHashMap keeps the sorted insertion order. Null or empty input yields an empty
        // map rather than null, so calculateEntitySet can call keySet without a null check.
        Map<String, DynamicObjectCollection> sortMap = new LinkedHashMap<>();
        if (sourceEntityCollectionMap == null || sourceEntityCollectionMap.size() < 1) {
            return sortMap;
        } else {
            // 将编号排序
            List<String> numberSortList = sourceEntityCollectionMap.keySet().stream()
                    .sorted(new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            // 根据实体号段排序
                            return getInd(o1) - getInd(o2);
                        }
                    })
                    .collect(Collectors.toList());
            // 按编号排序重置集合
            numberSortList.stream().forEach(number -> {
                DynamicObjectCollection collection = sortMap.put(number, sourceEntityCollectionMap.get(number));
            });
            return sortMap;
        }
    }


    /**
     * 删除操作，反序
     *
     * @param sourceIdCollectionMap 原始编号集合
     * @return 返回处理后的Map
     */
    private Map<String, Long[]> getSortedIdMap(Map<String, Long[]> sourceIdCollectionMap) {
        Map<String, Long[]> sortMap = new LinkedHashMap<>();
        if (sourceIdCollectionMap == null || sourceIdCollectionMap.size() < 1) {
            return sortMap;
        } else {
            // 将编号排序
            List<String> numberSortList = sourceIdCollectionMap.keySet().stream()
                    .sorted(new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            // 根据实体号段倒序排序
                            return getInd(o2) - getInd(o1);
                        }
                    })
                    .collect(Collectors.toList());
            // 按编号排序重置集合
            numberSortList.stream().forEach(number -> {
                Long[] ls = sortMap.put(number, sourceIdCollectionMap.get(number));
            });
            return sortMap;
        }
    }

    /**
     * 获取每个实体的号段
     *
     * @param entityNumber 实体编码
     * @return 标记
     */
    public static Integer getInd(String entityNumber) {
        if (IND_MAP.containsKey(entityNumber)) {
            return IND_MAP.get(entityNumber);
        } else {
            //处理动态创建的主实体、附档实体
            EmployeeModelConfigDTO employeeModelConfigDTO = IEmployeeModelConfigApplicationService.getInstance().queryConfigByEntityNumber(entityNumber);
            // Unknown entities and configurations with a blank model type get
            // HRPIGenericConstants.MAX_INDEX. Otherwise the employee model field decides the rank:
            // employee attachments rank 1300, assignment attachments rank 2600, and anything else
            // gets MAX_INDEX.
            if (employeeModelConfigDTO == null || StringUtils.isBlank(employeeModelConfigDTO.getModelType())) {
                return HRPIGenericConstants.MAX_INDEX;
            } else if (EmployeeModelConfigTypeEnum.EMPLOYEE_ATTACH_MODEL.getCode().equals(employeeModelConfigDTO.getEmployeeModel())) {
                return IND_MAP.get("employee_attach");
            } else if (EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode().equals(employeeModelConfigDTO.getEmployeeModel())) {
                return IND_MAP.get("assignment_attach");
            }
            return HRPIGenericConstants.MAX_INDEX;
        }
    }
}
