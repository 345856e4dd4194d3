/*
 * Runs a batch of employee change records through the platform's save, confirmchange or delete
 * operations in two passes, and fills a shared ResponseResult with success or error data for each
 * record. execute locks every employee involved and runs a validation-only pass. Unless the
 * operate is the validate-only data-source tag, it then repeats the same path for real inside
 * transactions. The validation pass splits the input ChgInfo list into new and update lists held
 * in fields, and records failing change records in errorChgRecordIdSet. The commit pass reuses
 * those lists and skips the failed records, while a row-id-to-ChgInfo map lets every operation
 * result be grouped per change record.
 */
package kd.hrmp.hrpi.business.application.generic.impl.bo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.generic.request.ChgInfo;
import kd.hrmp.hrpi.common.generic.request.RequestParam;
import kd.hrmp.hrpi.common.generic.response.ErrorInfo;
import kd.hrmp.hrpi.common.generic.response.ErrorResponseData;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;
import kd.hrmp.hrpi.common.generic.response.SuccessResponseData;
import kd.hrmp.hrpi.common.util.ConvertUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.sdk.hr.hrpi.common.utils.EmployeeBatchOperationContext;

public class BatchOperateExecutor {
    private static final Log LOGGER = LogFactory.getLog(BatchOperateExecutor.class);
    /**
     * Only "save" and "delete" are acted on; any other value makes execute just lock, skip both
     * passes and unlock.
     */
    private String operationType;
    private RequestParam requestParam;
    private List<ChgInfo> dataList;
    private ResponseResult responseResult;
    /**
     * Holds keys built by getChgRecordKey for change records that failed an operation. It is
     * filled during validation and read by the list builders and addErrorResponseDatas, so failed
     * records stay out of the commit pass and keep only their detailed errors.
     */
    private Set<String> errorChgRecordIdSet=ConcurrentHashMap.newKeySet(16);
    /**
     * Filled only by checkUpdateOrSaveMap during the validation pass and reused unchanged by the
     * commit pass. Like newDataList it is only appended to, so running execute twice on one
     * instance would add the split records again.
     */
    private List<ChgInfo> updateDataList=Lists.newArrayListWithExpectedSize(10);
    /**
     * On save this holds the record parts to insert. On delete it holds every record's id arrays
     * as copied by setDeleteDataMap.
     */
    private List<ChgInfo> newDataList=Lists.newArrayListWithExpectedSize(10);
    /**
     * Keeps one SuccessResponseData per change-record key across the new and update passes, so ids
     * saved by both passes land in the same response entry.
     */
    private Map<String, SuccessResponseData> successResponseDataMap=new ConcurrentHashMap<>(16);
    /**
     * Chooses between the validation path and the transactional commit path in executeSave,
     * executeDelete and their helpers; execute sets it explicitly before each pass.
     */
    private Boolean isOnlyValidate=true;

    public BatchOperateExecutor(String operationType, RequestParam requestParam, List<ChgInfo> dataList, ResponseResult responseResult){
        this.operationType =operationType;
        this.requestParam=requestParam;
        this.dataList = dataList;
        this.responseResult = responseResult;
    }

    public void execute() {
        long startTime=System.currentTimeMillis();
        LOGGER.info("operate:{},caller:{},operationType:{}",requestParam.getOperate(),requestParam.getCaller(),operationType);
        // Employee ids are taken from the request data rather than dataList. Null and zero ids are
        // dropped, so records carrying them are processed without any lock.
        Set<Long> employeeIds = requestParam.getData().stream().map(ChgInfo::getEmployeeId)
            .filter(Objects::nonNull).filter(employeeId ->employeeId != 0L).collect(Collectors.toSet());
        LOGGER.info("employeeIds|{}", employeeIds);
        List<DLock> lockList=Lists.newArrayListWithExpectedSize(employeeIds.size());
        try {
            for (Long employeeId : employeeIds) {
                // Takes one distributed lock per employee, so two batches touching the same
                // employee cannot overlap. A lock not obtained within the 1000 wait aborts the
                // whole call with a business exception, and the finally block releases only the
                // locks already taken.
                DLock lock = DLock.create("BatchOperateExecutor_" + employeeId);
                if (lock.tryLock(1000)) {
                    lockList.add(lock);
                } else {
                    LOGGER.error("获取锁失败：{}", employeeId);
                    throw new KDBizException(
                        ResManager.loadKDString("员工%s正在变更中，请稍后重试。", "BatchOperateExecutor_1", "hrmp-hrpi-business",
                            String.valueOf(employeeId)));
                }
            }
            // First pass, validation only: the onlyvalidate option makes the invoked operations
            // check the data without persisting it, and failing change records are collected for
            // the second pass.
            this.isOnlyValidate=true;
            if ("save".equals(operationType)) {
                executeSave();
            }else if ("delete".equals(operationType)){
                executeDelete();
            }
            // For this operate only the validation outcome is returned. The save validation path
            // leaves the batch context set by doExecuteSave, so it is cleared here; delete
            // validation clears the context itself.
            if ("hr_hrdmvalidatetag_of_datasource".equals(requestParam.getOperate())) {
                if ("save".equals(operationType)) {
                    EmployeeBatchOperationContext.clear();
                }
                return;
            }
            // Second pass, commit. executeSave and executeDelete return at once if the success
            // flag is already set, and on the validation path only processException sets it.
            this.isOnlyValidate=false;
            if ("save".equals(operationType)) {
                executeSave();
                EmployeeBatchOperationContext.clear();
            }else if ("delete".equals(operationType)){
                executeDelete();
            }
        }finally {
            // Each unlock is guarded separately, so one failing release does not leave the
            // remaining employees locked.
            lockList.forEach(lock -> {
                try {
                    lock.unlock();
                } catch (Exception e) {
                    LOGGER.error("unlock error", e);
                }
            });
            LOGGER.info("executeSave cost {} ms",System.currentTimeMillis()-startTime);
        }
    }

    private String getChgRecordKey(ChgInfo chgInfo) {
        // For example, chgRecordId 7 and employeeId 1001 give "7|1001". A null chgRecordId becomes
        // "null|1001" through string concatenation, so records without a change-record id are told
        // apart only by employee.
        return chgInfo.getChgRecordId()+"|"+chgInfo.getEmployeeId();
    }

    private void executeSave() {
        LOGGER.info("executeSave： {}",isOnlyValidate);
        // A non-null success flag means the outcome is already decided, for example by an
        // exception during validation, so nothing more is sent.
        if(responseResult.getSuccess()!=null) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        if(isOnlyValidate){
            // The new/update split happens only in the validation pass; the commit pass works on
            // the lists it left in the fields.
            checkUpdateOrSaveMap();
            operateOption.setVariableValue("onlyvalidate", "true");
        }
        LOGGER.info("newDataList size {}",newDataList.size());
        LOGGER.info("updateDataList size {}",updateDataList.size());
        Map<String, DynamicObjectCollection> newEntityMap = new LinkedHashMap<>(16);
        Map<String, DynamicObjectCollection> updateEntityMap =new LinkedHashMap<>(16);
        // Maps every row id from both lists to the ChgInfo it came from, so results reported per
        // row can be traced back to a change record.
        Map<Long, ChgInfo> dyChgRecordEntityIdMap = Maps.newHashMapWithExpectedSize(16);
        // Error row ids accumulate here across the new and update passes of this one call.
        Set<Long> errorEntityIdSet = Sets.newHashSetWithExpectedSize(16);
        // These flags are string variables on the shared option, which the invoked platform
        // operations and their plugins read.
        operateOption.setVariableValue("ignoreValidation", "true");
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        appendInvoker(operateOption);
        operateOption.setVariableValue("hrInvokerParam#originEntityNumber", requestParam.getOriginEntityNumber());
        if (CollectionUtils.isNotEmpty(newDataList)) {
            LOGGER.info("newDataList executeSave");
            // Both lists are built before any operation runs. During validation the error set is
            // therefore still empty and nothing is skipped; the errorChgRecordIdSet filter only
            // takes effect in the commit pass.
            getExcuteSaveDatasMap(newDataList,newEntityMap,dyChgRecordEntityIdMap,operateOption);
        }
        if (CollectionUtils.isNotEmpty(updateDataList)) {
            LOGGER.info("updateDataList executeSave");
            getExcuteSaveDatasMap(updateDataList,updateEntityMap,dyChgRecordEntityIdMap,operateOption);
        }
        // New rows go first. In the commit pass each doExecuteSave call runs in its own
        // transaction handle, and the update rows are not sent once the new rows have failed.
        if (!newEntityMap.isEmpty()) {
            LOGGER.info("executeOnlySaveOperateOption newEntityMap");
            doExecuteSave(newEntityMap, dyChgRecordEntityIdMap, errorEntityIdSet, operateOption);
        }
        if (!updateEntityMap.isEmpty() && !Boolean.FALSE.equals(responseResult.getSuccess())) {
            LOGGER.info("executeOnlySaveOperateOption updateEntityMap");
            // Update rows go to the confirmchange operation instead of save. The option object is
            // shared and this variable is never removed, so this must come after the new-row pass.
            operateOption.setVariableValue("batch_operationKey", "confirmchange");
            doExecuteSave(updateEntityMap, dyChgRecordEntityIdMap, errorEntityIdSet, operateOption);
        }
    }

    private void appendInvoker(OperateOption operateOption) {
        // Calls from the hpfs caller get an extra tag variable.
        if (HRStringUtils.equals(requestParam.getCaller(), "hpfs")) {
            operateOption.setVariableValue("hr_hpfstag_of_datasource", Boolean.TRUE.toString());
        }

        // The operate name itself becomes a variable set to "true". For example, operate
        // "hr_hrdmvalidatetag_of_datasource" makes that tag visible to the operation; nothing is
        // added when the operate is null.
        Optional.ofNullable(requestParam.getOperate())
            .ifPresent(operate -> operateOption.setVariableValue(operate,
                Boolean.TRUE.toString()));
    }

    private void checkUpdateOrSaveMap() {
        //用于判断是新增还是更新的过程
        for (ChgInfo chgInfo : dataList) {
            Map<String, DynamicObjectCollection> entityCollectionMap = chgInfo.getEntityCollectionMap();
            Map<String, DynamicObjectCollection> newEntityCollectionMap = new LinkedHashMap<>(16);
            Map<String, DynamicObjectCollection> updateEntityCollectionMap = new LinkedHashMap<>(16);
            for (Map.Entry<String,DynamicObjectCollection> entry : entityCollectionMap.entrySet()) {
                String entityNumber = entry.getKey();
                DynamicObjectCollection dynamicObjectCollection = entry.getValue();
                // Only entities whose history model type is NO_INTERRUPTION_NO_OVERLAP are checked
                // against stored data; rows of every other entity go to the new list unchanged.
                EntityInheritTypeEnum entityInheritTypeEnum=HisModelServiceHelper.queryEntityModelType(entityNumber);
                if(EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP.getType().equals(entityInheritTypeEnum.getType())){
                    // Rows with boid 0 are left out of the lookup. Because the stored set also
                    // excludes 0, such rows always end up as new rows.
                    Set<Long> boIdsSet=dynamicObjectCollection.stream().filter(dynamicObject ->0L!=dynamicObject.getLong("boid"))
                        .map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toSet());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                    DynamicObject[] dynamicObjects =helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIdsSet)});
                    if(dynamicObjects!=null&&dynamicObjects.length>0){
                        // For example, with incoming boids 5, 0 and 9 and only 5 stored, a copy of
                        // row 5 goes to the update map while rows 0 and 9 stay in the new map.
                        Set<Long> updateBoIdsSet=Arrays.stream(dynamicObjects).filter(dynamicObject ->0L!=dynamicObject.getLong("boid"))
                            .map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toSet());
                        List<DynamicObject> updateDyList = dynamicObjectCollection.stream().filter(dynamicObject ->
                            updateBoIdsSet.contains(dynamicObject.getLong("boid"))).collect(Collectors.toList());
                        HisModelCopyUtil hisModelCopyUtil=new HisModelCopyUtil();
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_employee");
                        // Updates are sent as temporary-version copies made by HisModelCopyUtil,
                        // not as the incoming objects.
                        List<DynamicObject> updateDynamicObjectList=hisModelCopyUtil.copyTempVersionDataList(updateDyList,hrBaseServiceHelper);
                        // Each copy gets a freshly generated id. The id later mapped to the
                        // ChgInfo, and reported in success or error data, is this new id rather
                        // than the incoming one.
                        updateDynamicObjectList.forEach(updateDy->updateDy.set("id",ORM.create().genLongId(updateDy.getDynamicObjectType())));
                        DynamicObjectCollection updateDyCollection=new DynamicObjectCollection();
                        updateDyCollection.addAll(updateDynamicObjectList);
                        updateEntityCollectionMap.put(entityNumber,updateDyCollection );
                        List<DynamicObject> newDyList = dynamicObjectCollection.stream().filter(dynamicObject ->
                            !updateBoIdsSet.contains(dynamicObject.getLong("boid"))).collect(Collectors.toList());
                        DynamicObjectCollection newDyCollection=new DynamicObjectCollection();
                        newDyCollection.addAll(newDyList);
                        // The new map gets an entry even when every row is an update; the
                        // resulting empty collection is skipped later in doExecuteSave.
                        newEntityCollectionMap.put(entityNumber, newDyCollection);
                    }else{
                        newEntityCollectionMap.put(entityNumber, dynamicObjectCollection);
                    }
                }else{
                    newEntityCollectionMap.put(entityNumber, dynamicObjectCollection);
                }
            }
            // One incoming ChgInfo can yield both a new part and an update part. Both copy its
            // chgRecordId and employeeId, so getChgRecordKey gives all of them the same key as the
            // original record.
            if(!newEntityCollectionMap.isEmpty()){
                ChgInfo newChgInfo = new ChgInfo();
                if (chgInfo.getChgRecordId() != null) {
                    newChgInfo.setChgRecordId(chgInfo.getChgRecordId());
                }
                newChgInfo.setEmployeeId(chgInfo.getEmployeeId());
                newChgInfo.setEntityCollectionMap(newEntityCollectionMap);
                newDataList.add(newChgInfo);
            }
            if(!updateEntityCollectionMap.isEmpty()){
                ChgInfo updateChgInfo = new ChgInfo();
                if (chgInfo.getChgRecordId() != null) {
                    updateChgInfo.setChgRecordId(chgInfo.getChgRecordId());
                }
                updateChgInfo.setEmployeeId(chgInfo.getEmployeeId());
                updateChgInfo.setEntityCollectionMap(updateEntityCollectionMap);
                updateDataList.add(updateChgInfo);
            }
        }
    }

    private void setDeleteDataMap() {
        for (ChgInfo chgInfo : dataList) {
            //校验不通过的不需要在进行保存处理
            if(this.errorChgRecordIdSet.contains(getChgRecordKey(chgInfo))){
                continue;
            }
            Map<String, Long[]> idsMap=chgInfo.getIdCollectionMap();
            Map<String, Long[]> newEntityCollectionMap = new LinkedHashMap<>(16);
            for (Map.Entry<String,Long[]> entry : idsMap.entrySet()) {
                String entityNumber = entry.getKey();
                Long[] ids =entry.getValue();
                newEntityCollectionMap.put(entityNumber, ids);
            }
            if(!newEntityCollectionMap.isEmpty()){
                ChgInfo newChgInfo = new ChgInfo();
                if (chgInfo.getChgRecordId() != null) {
                    newChgInfo.setChgRecordId(chgInfo.getChgRecordId());
                }
                newChgInfo.setEmployeeId(chgInfo.getEmployeeId());
                newChgInfo.setIdCollectionMap(newEntityCollectionMap);
                // Only newDataList is filled for deletes, which is why executeDelete runs just the
                // new map.
                newDataList.add(newChgInfo);
            }
        }
    }

    private void getExcuteSaveDatasMap(List<ChgInfo> dataList,Map<String, DynamicObjectCollection> validatorMap,Map<Long, ChgInfo> dyChgRecordEntityIdMap,OperateOption  operateOption) {
        for (ChgInfo chgInfo : dataList) {
            //校验不通过的不需要在进行保存处理
            if(this.errorChgRecordIdSet.contains(getChgRecordKey(chgInfo))){
                continue;
            }
            Map<String, DynamicObjectCollection> entityCollectionMap = chgInfo.getEntityCollectionMap();
            if(entityCollectionMap==null){
                continue;
            }
            // Adds entry-date variables to the shared option before the rows are merged. The keys
            // include the trial-period id, so different records do not overwrite each other's
            // values.
            processDepParams(entityCollectionMap,operateOption);
            for (Map.Entry<String,DynamicObjectCollection> entry : entityCollectionMap.entrySet()) {
                String entityNumber = entry.getKey();
                DynamicObjectCollection entryCollection = entry.getValue();
                // Rows of the same entity from all change records are merged into one collection,
                // so each entity is sent to the operation in a single call.
                DynamicObjectCollection dynamicObjects = validatorMap.get(entityNumber);
                if(CollectionUtils.isEmpty(dynamicObjects)){
                    DynamicObjectCollection newEntryCollection=new DynamicObjectCollection();
                    newEntryCollection.addAll(entryCollection);
                    validatorMap.put(entityNumber, newEntryCollection);
                }else{
                    dynamicObjects.addAll(entryCollection);
                }
                // Each row id points to the ChgInfo it came from; if two records carry the same
                // id, the later record wins.
                Map<Long, ChgInfo> chgRecordEntityIdMap = new HashMap<>(16);
                entryCollection.forEach(obj->{
                    chgRecordEntityIdMap.put(obj.getLong("id"), chgInfo);
                });
                dyChgRecordEntityIdMap.putAll(chgRecordEntityIdMap);
            }
        }
    }

    private void getExcuteDeleteDatasMap(List<ChgInfo> dataList,Map<String,List<Long>> excuteDataMap,Map<Long, ChgInfo> dyChgRecordEntityIdMap,OperateOption  operateOption) {
        for (ChgInfo chgInfo : dataList) {
            //校验不通过的不需要在进行保存处理
            if(this.errorChgRecordIdSet.contains(getChgRecordKey(chgInfo))){
                continue;
            }
            Map<String, Long[]> entityCollectionMap = chgInfo.getIdCollectionMap();
            if(entityCollectionMap==null){
                continue;
            }
            for (Map.Entry<String, Long[]> entry : entityCollectionMap.entrySet()) {
                String entityNumber = entry.getKey();
                Long[] ids = entry.getValue();
                // Ids of the same entity from all records are merged into one list, giving one
                // delete call per entity.
                List<Long> idList = excuteDataMap.get(entityNumber);
                if (CollectionUtils.isEmpty(idList)) {
                    List<Long> newEntryCollection = new ArrayList<>(10);
                    newEntryCollection.addAll(Arrays.asList(ids));
                    excuteDataMap.put(entityNumber, newEntryCollection);
                } else {
                    idList.addAll(Arrays.asList(ids));
                }
                Map<Long, ChgInfo> chgRecordEntityIdMap =
                    Arrays.stream(ids).collect(Collectors.toMap(id -> id, item -> chgInfo, (oldV, newV) -> newV));
                dyChgRecordEntityIdMap.putAll(chgRecordEntityIdMap);
            }
        }
    }

    private void processDepParams(Map<String,DynamicObjectCollection> dynamicObjectCollectionMap,OperateOption  operateOption) {
        // Runs only when both the trial period and employment relation collections are present and
        // non-empty.
        if (dynamicObjectCollectionMap
            .containsKey("hrpi_trialperiod") && dynamicObjectCollectionMap
            .containsKey("hrpi_empentrel")&& dynamicObjectCollectionMap.get("hrpi_trialperiod").size()>0&&dynamicObjectCollectionMap.get("hrpi_empentrel").size()>0) {
            // For example, a trial period row with id 42 and an entry date T yields the variable
            // "generic:entrydate_42" holding T in epoch milliseconds. Only the first row of each
            // collection is used.
            StringBuilder builder = new StringBuilder("generic:entrydate_");
            operateOption.setVariableValue(builder.append(dynamicObjectCollectionMap.get("hrpi_trialperiod").get(0).getLong("id")).toString(),
                String.valueOf(dynamicObjectCollectionMap.get("hrpi_empentrel").get(0).getDate("entrydate").getTime()));
        }
    }

    private void doExecuteSave(Map<String, DynamicObjectCollection> excuteMap,
                               Map<Long, ChgInfo> dyChgRecordEntityIdMap, Set<Long> errorEntityIdSet, OperateOption  operateOption) {
        //重新排列新增或者保存的顺序
        Map<String, DynamicObjectCollection> entityMap = getReSortCollectionMap(excuteMap);
        // Publishes the sorted batch through EmployeeBatchOperationContext so the operation can
        // see it. The commit path clears it in finally, while the validation path returns early
        // and leaves the clearing to execute.
        EmployeeBatchOperationContext.set(entityMap);
        if(isOnlyValidate){
            doExecuteSaveValidate(entityMap,dyChgRecordEntityIdMap,errorEntityIdSet,operateOption);
            return;
        }
         Map<ChgInfo,ErrorResponseData> errorResponseDataMap=Maps.newHashMapWithExpectedSize(16);
        // A failing entity only marks the transaction for rollback. The loop keeps going, so every
        // entity's errors are still collected before the pass ends.
        TXHandle tx = TX.required();
        boolean isAllPass=true;
        try {
            for (Map.Entry<String,DynamicObjectCollection> entry : entityMap.entrySet()) {
                String entityNumber = entry.getKey();
                DynamicObjectCollection dynamicObjectCollection = entry.getValue();
                if(CollectionUtils.isEmpty(dynamicObjectCollection)){
                    continue;
                }
                // Builds a map from row id to chgRecordId, skipping rows whose ChgInfo has none,
                // and passes it to the operation as JSON in the chgRecordId variable.
                Map<Long, Long> chgRecordIdEntityIdMap = new HashMap<>(16);
                dynamicObjectCollection.forEach(dynamicObject -> {
                    if (dyChgRecordEntityIdMap.get(dynamicObject.getLong("id"))!=null&&dyChgRecordEntityIdMap.get(dynamicObject.getLong("id")).getChgRecordId() != null) {
                        chgRecordIdEntityIdMap.put(dynamicObject.getLong("id"),
                            dyChgRecordEntityIdMap.get(dynamicObject.getLong("id")).getChgRecordId());
                    }
                });
                if(chgRecordIdEntityIdMap.size()>0){
                    String mapStr=JSON.toJSONString(chgRecordIdEntityIdMap);
                    LOGGER.info("BatchOperateExecutor.doExecuteSave,待执行保存操作的数据，chgRecordIdEntityIdMap:{},实体：{}",mapStr,entityNumber);
                    operateOption.setVariableValue("chgRecordId",mapStr);
                }
                OperationServiceImpl operationService = new OperationServiceImpl();
                // distinct drops entries that are repeated by equals before the objects are handed
                // to the operation.
                DynamicObject[] dynamicObjects = dynamicObjectCollection.stream().distinct().toArray(DynamicObject[]::new);
                dynamicObjectCollection.forEach(obj->LOGGER.info("通用服务接口，执行保存，实体：{}",entityNumber));
                OperationResult operationResult;
                // The key is read with a default of "save", so only the update pass prepared in
                // executeSave uses confirmchange.
                if("confirmchange".equals(operateOption.getVariableValue("batch_operationKey", "save"))){
                    operationResult=operationService.localInvokeOperation("confirmchange", dynamicObjects, operateOption);
                }else{
                    operationResult=operationService.localInvokeOperation("save", dynamicObjects, operateOption);
                }
                if (!operationResult.isSuccess()) {
                    isAllPass=false;
                     // Per-row errors are written into the response, and their change records are
                     // marked failed through errorChgRecordIdSet.
                     Set<Long> allErrorIdSet=processErrorEntityIdSet(entityNumber, operationResult, responseResult, dyChgRecordEntityIdMap, errorResponseDataMap);
                     if(CollectionUtils.isNotEmpty(allErrorIdSet)){
                         errorEntityIdSet.addAll(allErrorIdSet);
                         getErrorChgRecordId(errorChgRecordIdSet, dyChgRecordEntityIdMap, errorEntityIdSet);
                     }
                     // Marking the current transaction for rollback means a single failing entity
                     // discards this whole pass.
                     TXHandle.get().markRollback();
                }
            }
            // Success entries are written only when every entity passed. Otherwise, every change
            // record without detailed errors gets a generic failure entry.
            if(isAllPass){
                processSuccessResultMapBySave(dyChgRecordEntityIdMap,entityMap);
            }else{
                addErrorResponseDatas();
            }
        } catch (Exception exception) {
            // An exception replaces the whole response with generic failures, and the transaction
            // is marked for rollback.
            processException(exception);
            LOGGER.error("doExecuteSave: ", exception);
            tx.markRollback();
        }finally {
            // The context is cleared and the transaction closed on every exit, including after an
            // exception.
            EmployeeBatchOperationContext.clear();
            tx.close();
        }
    }

    private Map<String, DynamicObjectCollection> getReSortCollectionMap(Map<String, DynamicObjectCollection> excuteMap) {
        // Entities are ordered by the int that PersonGenericServiceBO.getInd returns, with ties
        // broken by entity number. The processing order therefore does not depend on the order of
        // the input maps.
        Map<String, DynamicObjectCollection> entityMap =
            new TreeMap<>(Comparator.comparingInt(PersonGenericServiceBO::getInd).thenComparing(s -> s));
        entityMap.putAll(excuteMap);
        return entityMap;
    }

    private void executeDelete(){
        LOGGER.info("isOnlyValidate： {}",isOnlyValidate);
        // As in executeSave, a decided outcome stops any further work.
        if(responseResult.getSuccess()!=null){
            return;
        }
        OperateOption operateOption=OperateOption.create();
        if(isOnlyValidate){
            //校验逻辑
            this.setDeleteDataMap();
            operateOption.setVariableValue("onlyvalidate", "true");
        }
        LOGGER.info("newDataList size {}",newDataList.size());
        LOGGER.info("updateDataList size {}",updateDataList.size());
        Map<String,List<Long>> newEntityMap=new LinkedHashMap<>(16);
        Map<String,List<Long>> updateEntityMap=new LinkedHashMap<>(16);
        Map<Long, ChgInfo> dyChgRecordEntityIdMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> errorEntityIdSet = Sets.newHashSetWithExpectedSize(16);
        operateOption.setVariableValue("ignoreValidation", "true");
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("ignorewarn", Boolean.TRUE.toString());
        appendInvoker(operateOption);
        operateOption.setVariableValue("hrInvokerParam#originEntityNumber", requestParam.getOriginEntityNumber());
        if (CollectionUtils.isNotEmpty(newDataList)) {
            LOGGER.info("newDataList OnlyValidator");
            getExcuteDeleteDatasMap(newDataList, newEntityMap, dyChgRecordEntityIdMap, operateOption);
        }
        if (CollectionUtils.isNotEmpty(updateDataList)) {
            LOGGER.info("updateDataList OnlyValidator");
            getExcuteDeleteDatasMap(updateDataList, updateEntityMap, dyChgRecordEntityIdMap, operateOption);
        }
        // Only the new map is run; updateEntityMap stays empty because setDeleteDataMap fills only
        // newDataList.
        if (!newEntityMap.isEmpty()) {
            LOGGER.info("executeOnlySaveOperateOption newEntityMap");
            doExecuteDelete(newEntityMap, dyChgRecordEntityIdMap, errorEntityIdSet,operateOption);
        }
    }

    private void doExecuteDelete(Map<String, List<Long>> entityMap,
                               Map<Long, ChgInfo> dyChgRecordEntityIdMap, Set<Long> errorEntityIdSet, OperateOption  operateOption) {
        // Validation makes the same delete call without a transaction and without writing success
        // data.
        if(isOnlyValidate){
            doExecuteDeleteValidate(entityMap,dyChgRecordEntityIdMap,errorEntityIdSet,operateOption);
            return;
        }
        Map<ChgInfo,ErrorResponseData> errorResponseDataMap=Maps.newHashMapWithExpectedSize(16);
        TXHandle tx = TX.required();
        boolean isAllPass=true;
        try {
        for (Map.Entry<String,List<Long>> entry : entityMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<Long> idList = entry.getValue();
            if(CollectionUtils.isEmpty(idList)){
                continue;
            }
            OperationServiceImpl operationService = new OperationServiceImpl();
            Long[] ids = idList.toArray(new Long[0]);
            // As in doExecuteSave, this maps row ids to chgRecordIds and passes them as JSON in
            // the chgRecordId variable.
            Map<Long, Long> chgRecordIdEntityIdMap = new HashMap<>(16);
            idList.forEach(id->{
                if (dyChgRecordEntityIdMap.get(id)!=null&&dyChgRecordEntityIdMap.get(id).getChgRecordId() != null) {
                    chgRecordIdEntityIdMap.put(id,dyChgRecordEntityIdMap.get(id).getChgRecordId());
                    }
                });
            if(chgRecordIdEntityIdMap.size()>0){
                String mapStr=JSON.toJSONString(chgRecordIdEntityIdMap);
                LOGGER.info("BatchOperateExecutor.doExecuteDelete,待执行删除操作的数据，chgRecordIdEntityIdMap:{},实体：{}",mapStr,entityNumber);
                operateOption.setVariableValue("chgRecordId",mapStr);
            }
            // Issues one delete call per entity, covering all ids of that entity from every change
            // record.
            OperationResult operationResult = operationService.localInvokeOperation("delete", entityNumber, ids, operateOption);
            if (!operationResult.isSuccess()) {
                isAllPass=false;
                Set<Long> allErrorIdSet=processErrorEntityIdSet(entityNumber, operationResult, responseResult, dyChgRecordEntityIdMap, errorResponseDataMap);
                if(CollectionUtils.isNotEmpty(allErrorIdSet)){
                    errorEntityIdSet.addAll(allErrorIdSet);
                    getErrorChgRecordId(errorChgRecordIdSet, dyChgRecordEntityIdMap, errorEntityIdSet);
                }
                // Any failing entity marks the current transaction for rollback, but the remaining
                // entities are still tried so their errors are reported.
                TXHandle.get().markRollback();
            }
        }
        // Success entries are written only when every entity passed; otherwise, records without
        // detailed errors get a generic failure entry.
        if(isAllPass){
            processSuccessResultMapByDelete(dyChgRecordEntityIdMap,entityMap);
        }else{
            addErrorResponseDatas();
        }
    } catch (Exception exception) {
        processException(exception);
        LOGGER.error("doExecuteSave: ", exception);
        tx.markRollback();
    }finally {
        tx.close();
    }
    }

    private void addErrorResponseDatas() {
        // Only the commit pass fails the run as a whole. Records already in errorChgRecordIdSet
        // are skipped because getErrorMsg has given them detailed errors; every other record gets
        // a whole-record failure from buildChgErroInfo.
        if(!isOnlyValidate){
            responseResult.setSuccess(false);
        }
        dataList.forEach(chgInfo->{
            if (this.errorChgRecordIdSet.contains(getChgRecordKey(chgInfo))) {
                return;
            }
            responseResult.getErrorResponseDataList().add(buildChgErroInfo(chgInfo,ResManager.loadKDString("存在异常数据，保存失败。", "BatchOperateExecutor_3", "hrmp-hrpi-business")));
        });
    }

    private void processSuccessResultMapBySave(Map<Long, ChgInfo> dyChgRecordEntityIdMap,Map<String, DynamicObjectCollection> entityMap) {
        // The flag is set only outside validation. Because the new and update passes each reach
        // this point, a failure in the update pass after a successful new pass sets it back to
        // false through addErrorResponseDatas.
        if(!isOnlyValidate){
            responseResult.setSuccess(true);
        }
        entityMap.forEach((entityNumber, collection) -> collection.forEach(obj->{
            Long id = obj.getLong("id");
            setSuccessResponseDataMap(dyChgRecordEntityIdMap, entityNumber, id);
        }));
    }

    private void setSuccessResponseDataMap(Map<Long, ChgInfo> dyChgRecordEntityIdMap, String entityNumber, Long id) {
        // Every id must be mapped in dyChgRecordEntityIdMap. For example, rows 11 and 12 of one
        // entity from record "7|1001" produce one SuccessResponseData whose success map holds that
        // entity with [11, 12]. The entry joins the response list only when it is first created.
        String chgRecordKey = getChgRecordKey(dyChgRecordEntityIdMap.get(id));
        if(!successResponseDataMap.containsKey(chgRecordKey)){
            SuccessResponseData successResponseData = new SuccessResponseData();
            if (dyChgRecordEntityIdMap.get(id).getChgRecordId() != null) {
                successResponseData.setChgRecordId(dyChgRecordEntityIdMap.get(id).getChgRecordId());
            }
            successResponseData.setEmployeeId(dyChgRecordEntityIdMap.get(id).getEmployeeId());
            successResponseData.setSuccessMap(new HashMap<>(16));
            successResponseDataMap.put(chgRecordKey, successResponseData);
            responseResult.getSuccessResponseDataList().add(successResponseData);
        }
        if (!successResponseDataMap.get(chgRecordKey).getSuccessMap().containsKey(entityNumber)) {
            successResponseDataMap.get(chgRecordKey).getSuccessMap().put(entityNumber, new ArrayList<>(10));
        }
        successResponseDataMap.get(chgRecordKey).getSuccessMap().get(entityNumber).add(id);
    }

    private void processSuccessResultMapByDelete(Map<Long, ChgInfo> dyChgRecordEntityIdMap, Map<String, List<Long>> entityMap) {
        // Set unconditionally because this method is reached only from the commit path of
        // doExecuteDelete.
        responseResult.setSuccess(true);
        entityMap.forEach((entityNumber, ids) -> ids.forEach(id->{
            setSuccessResponseDataMap(dyChgRecordEntityIdMap, entityNumber, id);
        }));
    }

    private void doExecuteSaveValidate(Map<String, DynamicObjectCollection> entityMap, Map<Long, ChgInfo> dyChgRecordEntityIdMap,
                               Set<Long> errorEntityIdSet, OperateOption  operateOption) {
        // Error data is grouped per ChgInfo only within this call, so the new and update passes
        // build separate entries.
        Map<ChgInfo, ErrorResponseData> errorResponseDataMap=Maps.newHashMapWithExpectedSize(16);
        try {
            for (Map.Entry<String,DynamicObjectCollection> entry : entityMap.entrySet()) {
                String entityNumber = entry.getKey();
                DynamicObjectCollection dynamicObjectCollection = entry.getValue();
                if(CollectionUtils.isEmpty(dynamicObjectCollection)){
                    continue;
                }
                OperationServiceImpl operationService = new OperationServiceImpl();
                DynamicObject[] dynamicObjects = dynamicObjectCollection.toArray(new DynamicObject[0]);
                dynamicObjectCollection.forEach(obj->LOGGER.info("通用服务接口，仅校验逻辑，实体：{}",entityNumber));
                OperationResult operationResult;
                if("confirmchange".equals(operateOption.getVariableValue("batch_operationKey", "save"))){
                    operationResult=operationService.localInvokeOperation("confirmchange", dynamicObjects, operateOption);
                }else{
                    operationResult=operationService.localInvokeOperation("save", dynamicObjects, operateOption);
                }
                if (!operationResult.isSuccess()) {
                    Set<Long> allErrorIdSet=processErrorEntityIdSet(entityNumber, operationResult, responseResult, dyChgRecordEntityIdMap, errorResponseDataMap);
                    if(CollectionUtils.isNotEmpty(allErrorIdSet)){
                        errorEntityIdSet.addAll(allErrorIdSet);
                    }
                    // The record keys are recomputed from the whole accumulated error set, even
                    // when this result carried no per-row info.
                    getErrorChgRecordId(errorChgRecordIdSet, dyChgRecordEntityIdMap, errorEntityIdSet);
                }
            }
        } catch (Exception exp) {
            // An exception here sets the success flag to false, which stops the commit pass in
            // execute.
            processException(exp);
            LOGGER.error("doExecuteValidate ", exp); 
        }
    }

    private void doExecuteDeleteValidate(Map<String, List<Long>> entityMap, Map<Long, ChgInfo> dyChgRecordEntityIdMap,
                                       Set<Long> errorEntityIdSet, OperateOption  operateOption) {
        Map<ChgInfo, ErrorResponseData> errorResponseDataMap = Maps.newHashMapWithExpectedSize(16);
        try {
            for (Map.Entry<String, List<Long>> entry : entityMap.entrySet()) {
                String entityNumber = entry.getKey();
                List<Long> idList = entry.getValue();
                if (CollectionUtils.isEmpty(idList)) {
                    continue;
                }
                OperationServiceImpl operationService = new OperationServiceImpl();
                Long[] ids = idList.toArray(new Long[0]);
                idList.stream().forEach(obj -> LOGGER.info("通用服务接口，仅校验逻辑，实体：{}", entityNumber));
                OperationResult operationResult =
                    operationService.localInvokeOperation("delete", entityNumber, ids, operateOption);
                if (!operationResult.isSuccess()) {
                    Set<Long> allErrorIdSet =
                        processErrorEntityIdSet(entityNumber, operationResult, responseResult, dyChgRecordEntityIdMap,
                            errorResponseDataMap);
                    if (CollectionUtils.isNotEmpty(allErrorIdSet)) {
                        errorEntityIdSet.addAll(allErrorIdSet);
                    }
                    // As on the save side, failing rows mark their change records, so the commit
                    // pass skips them.
                    getErrorChgRecordId(errorChgRecordIdSet, dyChgRecordEntityIdMap, errorEntityIdSet);
                }
            }
        }catch (Exception exp) {
            processException(exp);
            LOGGER.error("doExecuteValidate ", exp);
        }finally {
            // The batch context is cleared on every exit from delete validation.
            EmployeeBatchOperationContext.clear();
        }
    }

    private Set<Long> processErrorEntityIdSet( String entityNumber, OperationResult errorResult, ResponseResult responseResult,
                                     Map<Long, ChgInfo> dyChgRecordEntityIdMap, Map<ChgInfo, ErrorResponseData> errorResponseDataMap) {
        // Returns null when the result succeeded or carried no per-row info, which is why callers
        // check for empty first. Otherwise each info is turned into response errors, and the
        // primary keys, converted to Long, form the returned set.
        if (errorResult != null && !errorResult.isSuccess()) {
            List<IOperateInfo> allErrorInfo = errorResult.getAllErrorOrValidateInfo();
            if (ObjectUtils.isEmpty(allErrorInfo)) {
                LOGGER.info("BatchOperateExecutor processErrorEntityIdSet has error,but result is null");
                return null;
            }
            List<ErrorResponseData> errorResponseDataList = responseResult.getErrorResponseDataList();
            allErrorInfo.forEach(error -> {
                LOGGER.info("BatchOperateExecutor processErrorEntityIdSet has error :entityId：{}", error.getPkValue());
                    getErrorMsg(entityNumber, dyChgRecordEntityIdMap, errorResponseDataList, errorResponseDataMap, error);
                });
            return allErrorInfo.stream().map(op -> ConvertUtils.toLong(op.getPkValue()))
                    .collect(Collectors.toSet());

        }
        return null;
    }

    private void getErrorMsg(String entityNumber, Map<Long, ChgInfo> dyChgRecordEntityIdMap, List<ErrorResponseData> errorResponseDataList,
                             Map<ChgInfo, ErrorResponseData> errorResponseDataMap, IOperateInfo error) {
        long id = ConvertUtils.toLong(error.getPkValue());
        // An error whose primary key does not map to any ChgInfo adds nothing to the response.
        ChgInfo chgRecord = dyChgRecordEntityIdMap.getOrDefault(id, null);
        if (chgRecord == null) {
            return;
        }
        // Keeps one ErrorResponseData per ChgInfo. The first error creates it and adds it to the
        // response list; later errors extend its per-entity map.
        ErrorResponseData errorResponseData = errorResponseDataMap.get(chgRecord);

        if (errorResponseData == null) {
            errorResponseData = new ErrorResponseData();
            if (chgRecord.getChgRecordId() != null) {
                errorResponseData.setChgRecordID(chgRecord.getChgRecordId());
            }
            errorResponseData.setEmployeeId(chgRecord.getEmployeeId());
            Map<String, ErrorInfo> errorInfoMap = Maps.newHashMapWithExpectedSize(16);
            errorResponseData.setErrorMap(errorInfoMap);
            Map<Long, String> entryErrorMap = Maps.newHashMapWithExpectedSize(16);
            entryErrorMap.put(id, error.getMessage());
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setEntryErrorMap(entryErrorMap);
            errorInfoMap.put(entityNumber, errorInfo);
            errorResponseDataList.add(errorResponseData);
        }else{
            Map<String, ErrorInfo> errorInfoMap = errorResponseData.getErrorMap();
            ErrorInfo errorInfo = errorInfoMap.get(entityNumber);
            if(errorInfo==null){
                errorInfo=new ErrorInfo();
                Map<Long, String> entryErrorMap = Maps.newHashMapWithExpectedSize(16);
                entryErrorMap.put(id, error.getMessage());
                errorInfo.setEntryErrorMap(entryErrorMap);
            }else{
                Map<Long, String> entryErrorMap = errorInfo.getEntryErrorMap();
                if(StringUtils.isNotEmpty(entryErrorMap.get(id))){
                    // Several messages for the same row are joined with newlines; for example, "A"
                    // followed by "B" becomes "A\nB".
                    entryErrorMap.put(id, entryErrorMap.get(id) + "\n" + error.getMessage());
                }else{
                    entryErrorMap.put(id, error.getMessage());
                }
            }
            // The ErrorInfo is put back because a newly created one is not yet in the map.
            errorInfoMap.put(entityNumber, errorInfo);
        }
        errorResponseDataMap.put(chgRecord,errorResponseData);
    }

    private void getErrorChgRecordId(Set<String> errorChgRecordIdSet,Map<Long, ChgInfo> dyChgRecordEntityIdMap,Set<Long> errorEntityIdSet){
        // Maps every accumulated error row id back to its ChgInfo and records its key; ids seen
        // before simply re-add keys already present in the set.
        for (Long entityId : errorEntityIdSet) {
            ChgInfo errorChgRecord=dyChgRecordEntityIdMap.get(entityId);
            if (errorChgRecord == null) {
                continue;
            }
            errorChgRecordIdSet.add(getChgRecordKey(errorChgRecord));
        }
    }

    private void processSuccessResult(String entityNumber,Map<String, List<Long>> successRespDataMap, List<Long> successPkIdList) {
        // Appends the ids to the entity's list in the map, creating the list on first use; a null
        // or empty id list changes nothing.
        if(CollectionUtils.isNotEmpty(successPkIdList)){
            List<Long> successIdList = successRespDataMap.get(entityNumber);
            if (successIdList == null) {
                successIdList = Lists.newArrayListWithCapacity(16);
            }
            successIdList.addAll(successPkIdList);
            successRespDataMap.put(entityNumber, successIdList);
        }
    }

    private void processErrorResult(String entityNumber, OperationResult errorResult, Map<String, ErrorInfo> errorMap) {
        // Ensures an ErrorInfo exists for the entity. If the result carries no per-row info, only
        // its overall message is stored, with hasSubError false. Otherwise messages are stored per
        // primary key, and repeats are joined with newlines.
        if (errorResult != null && !errorResult.isSuccess()) {
            List<IOperateInfo> allErrorInfo = errorResult.getAllErrorOrValidateInfo();
            if (!errorMap.containsKey(entityNumber)) {
                errorMap.put(entityNumber, new ErrorInfo());
            }
            if (ObjectUtils.isEmpty(allErrorInfo)) {
                if (StringUtils.isNotBlank(errorResult.getMessage())) {
                    errorMap.get(entityNumber).setHasSubError(false);
                    errorMap.get(entityNumber).setErrorMsg(errorResult.getMessage());
                }
                return;
            }
            if (!errorMap.containsKey(entityNumber)) {
                errorMap.put(entityNumber, new ErrorInfo());
            }
            Map<Long, String> errorMapById = errorMap.get(entityNumber).getEntryErrorMap();
            if (errorMapById == null) {
                errorMapById = Maps.newHashMapWithExpectedSize(16);
                errorMap.get(entityNumber).setEntryErrorMap(errorMapById);
            }
            for (IOperateInfo errorInfo : allErrorInfo) {
                long id = ConvertUtils.toLong(errorInfo.getPkValue());
                if (!errorMapById.containsKey(id)) {
                    errorMapById.put(id, errorInfo.getMessage());
                } else {
                    errorMapById.put(id, errorMapById.get(id) + "\n" + errorInfo.getMessage());
                }
            }
        }
    }

    private void processException(Exception exp) {
        // Discards all earlier success and error data and gives every input record the same
        // generic failure. Setting success to false also makes any later executeSave or
        // executeDelete call return at once.
        String msg = ResManager.loadKDString("执行出现异常，详情请查看日志。", "BatchOperateExecutor_2", "hrmp-hrpi-business");
        LOGGER.info(exp.getMessage());
        responseResult.setSuccess(false);
        responseResult.getSuccessResponseDataList().clear();
        responseResult.getErrorResponseDataList().clear();
        responseResult.setException(exp);
        dataList.forEach(chgInfo->{
            responseResult.getErrorResponseDataList().add(buildChgErroInfo(chgInfo, msg));
        });
        responseResult.setMessage(msg);
    }

    private ErrorResponseData buildChgErroInfo(ChgInfo chgInfo, String msg) {
        // Builds a whole-record failure: allFail is true, and the message applies to the record as
        // a whole rather than to single rows.
        ErrorResponseData data = new ErrorResponseData();
        data.setAllFailMsg(msg);
        data.setAllFail(true);
        data.setEmployeeId(chgInfo.getEmployeeId());
        if (chgInfo.getChgRecordId() != null) {
            data.setChgRecordID(chgInfo.getChgRecordId());
        }
        return data;
    }

}
