/*
 * Revises an employee's entry or departure date by turning one source record into a batch change
 * request. The main method first builds the request, and building it also saves a change record.
 * It then sends the request through the generic person service. On failure it gathers every
 * entity-level and entry-level error into one message and marks the current transaction for
 * rollback. The change record is created and saved before the request is sent, because the request
 * refers to it by ID.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.application.service.IReviseEntryDepartDateApplicationService;
import kd.hrmp.hrpi.business.infrastructure.utils.ChangeEntityUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.common.generic.response.ErrorInfo;
import kd.hrmp.hrpi.common.generic.response.ErrorResponseData;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;

/**
 * 修订入职日期或离职日期业务应用实现类
 */
public class ReviseEntryDepartDateApplicationServiceImpl implements IReviseEntryDepartDateApplicationService {

    /**
     * Shared by all instances; used only for diagnostic logging of skipped or failed revisions.
     */
    private static final Log LOGGER = LogFactory.getLog(ReviseEntryDepartDateApplicationServiceImpl.class);

    /**
     * The caller owns operationResult and the surrounding transaction. This method only writes to
     * them on failure; on success or a skip it leaves them untouched.
     */
    @Override
    public void reviseEntryDepartDate(OperationResult operationResult, DynamicObject dataEntity, Date orginalDate, Date newDate) {
        // 变更入离职日期
        if (DateUtil.isSameDay(orginalDate, newDate)) { // 修订后和原始日期为同一天时不处理
            LOGGER.warn("orginalDate and newDate is the same day|{}", orginalDate);
            return;
        }

        // Building the request has a side effect: unless there are no changed entities, a change
        // record has already been saved when this returns. A failed save throws instead.
        Map<String, Object> paramMap = buildParamMap(dataEntity, orginalDate, newDate);

        // An empty map means no related entity differs between the two dates, so no batch save or
        // change record is needed.
        if (paramMap.isEmpty()) {
            LOGGER.warn("paramMap is empty");
            return;
        }

        ResponseResult responseResult = IPersonGenericService.getInstance().saveBatch(paramMap);
        LOGGER.info("responseResult:{},paramMap:{}", responseResult, paramMap);

        // A null success flag is treated as a failure, just like false.
        Boolean success = responseResult.getSuccess();
        if (success == null || !success) {
            List<String> errMsg = parseErrorMsg(responseResult);

            String preTip = ResManager.loadKDString("修订失败", "ReviseEntryDepartDateApplicationServiceImpl_1", "hrmp-hrpi-business") + "\n";

            // errMsg 多个消息时换行展示
            operationResult.setMessage(preTip + String.join("\n", errMsg));
            operationResult.setSuccess(false);
            // Rolls back the whole enclosing transaction, so the revision of the source record is
            // undone together with the failed batch.
            TXHandle.get().markRollback();
        }
    }

    /**
     * Flattens the batch response into display lines. For each entity it adds the top-level
     * message first, then each entry error. Responses without an error map add nothing and are
     * only logged. For example, an entry error "A\nB" on an entity displayed as X yields the two
     * lines "X：A" and "X：B".
     */
    private List<String> parseErrorMsg(ResponseResult responseResult) {
        List<ErrorResponseData> errorResponseDataList = responseResult.getErrorResponseDataList();
        List<String> errMsg = new ArrayList<>();
        for (ErrorResponseData errorResponseData : errorResponseDataList) {
            Map<String, ErrorInfo> errorMap = errorResponseData.getErrorMap();
            if (errorMap == null) {
                LOGGER.info("errorMap is null", errorResponseData.getException());
                continue;
            }
            errorMap.forEach((entityId, errorInfo) -> {
                Optional.ofNullable(errorInfo.getErrorMsg()).ifPresent(er -> errMsg.add(formatErrorMsg(entityId, er)));

                if (errorInfo.isHasSubError()) {
                    // 分录中存在错误
                    for (String entryErrors : errorInfo.getEntryErrorMap().values()) {
                        // Blank entry error strings are skipped so they don't produce a bare "X："
                        // line.
                        if (HRStringUtils.isEmpty(entryErrors)) {
                            continue;
                        }
                        for (String entryError : entryErrors.split("\\n")) {
                            errMsg.add(formatErrorMsg(entityId, entryError));
                        }
                    }
                }

            });
        }
        return errMsg;
    }

    /**
     * Looks up the entity's metadata by its ID key, so the message shows the entity's display name
     * in the current locale. Locale.ROOT only fixes formatting; the name itself is already
     * localised.
     */
    private String formatErrorMsg(String entityId, String errMsg) {
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        final String entityName = dataEntityType.getDisplayName().getLocaleValue();
        return String.format(Locale.ROOT, "%s：%s", entityName, errMsg);
    }

    /**
     * 构建保存参数信息
     *
     * @param dataEntity        数据实体
     * @param orginalEntryDate  原始日期
     * @param newEntryDate      修订后日期
     * @return                  保存参数信息
     */
    private Map<String, Object> buildParamMap(DynamicObject dataEntity,
                                              Date orginalEntryDate, Date newEntryDate) {
        // The map is keyed by entity number. Each collection holds that entity's rows that the
        // date change affects.
        Map<String, DynamicObjectCollection> changeEntities = ChangeEntityUtil.buildChangeEntities(dataEntity, orginalEntryDate, newEntryDate);
        if (changeEntities.isEmpty()) {
            return new HashMap<>();
        }
        // The ID is assigned by hand before saving so that the same value can be put into the
        // request as chgRecordId below.
        DynamicObject chgRecordDy = generateChgRecord(dataEntity);
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        // 手动设置ID，保存后在变更请求中使用
        long chgRecordId = ORM.create().genLongId(entityNumber);
        chgRecordDy.set("id", chgRecordId);
        // These options apply only to the change record save that follows. The batch save gets its
        // own parameters in paramMap.
        final OperateOption option = OperateOption.create();
        // 视为已有权限
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        // 越过数据权限校验
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // 忽略警告
        option.setVariableValue("ignorewarn", Boolean.TRUE.toString());
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult saveResult = operationService.localInvokeOperation("save", new DynamicObject[]{chgRecordDy}, option);
        if (!saveResult.isSuccess()) {
            LOGGER.warn("save chgRecord failed|{}", saveResult.getMessage());
            throw new KDBizException(ResManager.loadKDString("修订失败", "ReviseEntryDepartDateApplicationServiceImpl_1", "hrmp-hrpi-business")
                    + (saveResult.getMessage() == null ? "" : "\n" + saveResult.getMessage()));
        }

        Map<String, Object> changeDataMap = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        // Set to false, so the batch service does not require every item to succeed. Any failure
        // is still reported through the success flag checked by the caller.
        paramMap.put("mustAllSuccess",false);
        paramMap.put("caller", "hrpi");
        // 发起变更的实体标识
        paramMap.put("originEntityNumber", entityNumber);
        // 指定操作
        paramMap.put("operate", "hr_revise_entrydate_departdate");


        // The request always carries exactly one data item: this change's affected entities plus
        // the ID of its change record.
        List<Map<String, Object>> dataList = new ArrayList<>();

        changeDataMap.put("changeReqData", changeEntities);
        changeDataMap.put("chgRecordId", chgRecordId);
        dataList.add(changeDataMap);
        paramMap.put("data", dataList);

        return paramMap;
    }

    /**
     * Returns an unsaved, empty change record with the common fields filled in. A new helper is
     * created on each call.
     */
    private DynamicObject generateChgRecord(DynamicObject obj) {
        HRBaseServiceHelper CHG_RECORD_SERVICE_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject recordObj = CHG_RECORD_SERVICE_HELPER.generateEmptyDynamicObject();
        setCommonProperties(recordObj, obj);
        return recordObj;
    }

    private void setCommonProperties(DynamicObject recordObj, DynamicObject entityObj) {
        // 固定 在职 修订入离职业务
        recordObj.set("chgaction", 201240L);
        // 固定 人事 变更类型
        recordObj.set("chgcategory", 1240L);

        // The bill source records which entity type started the change. The effective time is the
        // current date, not the revised date.
        recordObj.set("datastatus", "1");
        recordObj.set("billsource", entityObj.getDataEntityType().getName());
        recordObj.set("effecttime", HRDateTimeUtils.curDate());// 生效时间

        // Without an employee, the employee, name and number fields stay unset, but the record is
        // still saved.
        final DynamicObject employee = entityObj.getDynamicObject("employee");
        if (employee == null) {
            return;
        }
        recordObj.set("employee", employee);

        // Name and number are copied only if the employee reference carries those properties, so a
        // reference with fewer loaded fields does not fail here.
        if (employee.containsProperty("name")) {
            recordObj.set("name", employee.getString("name"));
        }
        if (employee.containsProperty("empnumber")) {
            recordObj.set("number", employee.getString("empnumber"));
        }
    }
}
