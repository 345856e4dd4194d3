/*
 * Recomputes the employment stage (empstage) on attachment-table rows and records the rows whose
 * stored stage id no longer matches. append() stops on null or empty input and otherwise calls the
 * subclass's doAppend. doAppend uses compareAndAppend to set the new stage id on each changed row
 * and queue one redundant-log entry for it. Changed rows and log entries collect in two lists kept
 * by each instance. save() must be called after append; it persists the collected rows and then
 * writes the log entries. doAppendNormal and mergeAndDistinct are helpers that subclasses use to
 * split and recombine row sets.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.application.service.impl.processor.EmpStageProcessor;
import kd.hrmp.hrpi.business.domain.log.service.RedundantLogHandler;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

public abstract class AbstractAttachmentTableEmpStageAppender implements IAttachmentTableEmpStageAppender {

    private static final Log LOG = LogFactory.getLog(AbstractAttachmentTableEmpStageAppender.class);
    
    /**
     * Property key of the stage reference id that compareAndAppend checks for, reads and
     * overwrites.
     */
    protected static final String EMP_STAGE_ID = "empstage_id";
    
    /**
     * Field key written into each log entry, as distinct from the id property above.
     */
    protected static final String EMP_STAGE = "empstage";
    
    protected static final String EMPLOYEE = "employee";
    
    protected static final String UPDATE = "update";

    /**
     * These three fields are inputs shared with subclasses; fieldName is the configured date field
     * that subclasses read from each row.
     */
    protected EmpStageProcessor empStageProcessor;
    
    protected List<DynamicObject> orginalDynimicObjectList;
    
    protected String fieldName;
    
    /**
     * Rows whose empstage_id was changed; filled by compareAndAppend and doAppendNormal and read
     * by save.
     */
    private List<DynamicObject> modifiedDynimicObjectList = Lists.newArrayList();
    
    /**
     * Holds one log entry per changed record, in the order the changes were made.
     */
    private List<RedundantLogModifyInfo> redundantLogModifyInfoList = Lists.newArrayList();

    public AbstractAttachmentTableEmpStageAppender(EmpStageProcessor empStageProcessor, List<DynamicObject> orginalDynimicObjectList,
                                                   String fieldName) {
        this.empStageProcessor = empStageProcessor;
        this.orginalDynimicObjectList = orginalDynimicObjectList;
        this.fieldName = fieldName;
    }

    @Override
    public void append() {
        // With no rows, doAppend never runs, so both lists stay empty and a later save writes
        // nothing.
        if (orginalDynimicObjectList == null || orginalDynimicObjectList.isEmpty()) {
            return;
        }
        // The entity name is taken from the first row and is used only in the log message.
        String entityName = orginalDynimicObjectList.get(0).getDataEntityType().getName();
        LOG.info("开始处理附表数据, entityName:{}", entityName);
        doAppend();
        LOG.info("处理附表数据结束");
    }

    /**
     * 核心方法，处理附表数据，添加雇佣阶段数据
     */
    protected abstract void doAppend();

    @Override
    public List<DynamicObject> getModifyAttachmentTableDynamlicObjectList() {
        return modifiedDynimicObjectList;
    }

    @Override
    public List<RedundantLogModifyInfo> getRedundantLogModifyInfoList() {
        return redundantLogModifyInfoList;
    }

    /**
     * 符合条件的数据为被修改雇佣阶段字段的数据
     * @param dynamicObject 需要修改雇佣阶段的数据
     */
    void addModifyAttachmentTableDynamicObject(DynamicObject dynamicObject) {
        modifiedDynimicObjectList.add(dynamicObject);
    }

    /**
     * 将日志信息存储，等待后续写日志
     * @param redundantLogModifyInfo 修改日志信息
     */
    void addRedundantLogModifyInfo(RedundantLogModifyInfo redundantLogModifyInfo) {
        redundantLogModifyInfoList.add(redundantLogModifyInfo);
    }

    /**
     * 计算和原雇佣阶段的差异，如果产生差异说明数据需要被修改，记录修改日志
     * @param dynamicObject 附表数据
     * @param empStageDynamicObject 雇佣阶段数据
     */
    void compareAndAppend(DynamicObject dynamicObject, DynamicObject empStageDynamicObject) {
        // A null row is ignored, and a missing stage is only logged as a warning, so neither case
        // reaches the list of changed rows.
        if (dynamicObject == null) {
            return;
        }
        if (empStageDynamicObject == null) {
            String entityNumber = dynamicObject.getDataEntityType().getName();
            LOG.warn("当前附表数据没有对应的雇佣阶段数据, entityNumber = {}, employeeId = {}, pkid = {}", entityNumber,
                dynamicObject.getLong("employee_id"), dynamicObject.getLong("id"));
            return;
        }

        // Entities without an empstage_id property are skipped before any get or set touches that
        // key.
        if (!dynamicObject.getDataEntityType().getProperties().containsKey(EMP_STAGE_ID)) {
            return;
        }
        long currentEmpStageId = dynamicObject.getLong(EMP_STAGE_ID);
        long calcEmpStageId = empStageDynamicObject.getLong("id");
        // Example: stored id 100 and computed id 200 lead to the row being set to 200, added to
        // the changed list, and logged with before 100 and after 200; equal ids record nothing.
        if (currentEmpStageId != calcEmpStageId) {
            // 需要修改雇佣阶段
            dynamicObject.set(EMP_STAGE_ID, calcEmpStageId);
            addModifyAttachmentTableDynamicObject(dynamicObject);
            addRedundantLogModifyInfo(buildLogModifyInfo(dynamicObject, currentEmpStageId, calcEmpStageId));
        }
    }

    /**
     * 构建日志修改信息
     * @param dynamicObject 附表数据
     * @param currentEmpStageId 原雇佣阶段id
     * @param calcEmpStageId 计算雇佣阶段id
     * @return 日志修改信息
     */
    protected RedundantLogModifyInfo buildLogModifyInfo(DynamicObject dynamicObject, long currentEmpStageId, long calcEmpStageId) {
        // The employee number becomes the log description; it is null when the row has no loaded
        // employee reference.
        String employeeNumber = Optional.ofNullable(dynamicObject)
            .map(it -> it.getDynamicObject(EMPLOYEE))
            .map(it -> it.getString("empnumber"))
            .orElse(null);
        return new RedundantLogHandler.RedundantLogModifyInfoBuilder()
            .buildEntityNumber(dynamicObject.getDataEntityType().getName())
            .buildFieldKey(EMP_STAGE)
            .buildBeforeValue(currentEmpStageId)
            .buildAfterValue(calcEmpStageId)
            .buildOperateType(UPDATE)
            .buildDataid(dynamicObject.getLong("id"))
            .buildDesc(employeeNumber)
            .build();
    }

    /**
     * Runs a fresh normal appender on the given subset and copies its changed rows and log entries
     * into this instance, so this instance's save writes them along with its own.
     */
    void doAppendNormal(List<DynamicObject> dynamicObjectList) {
        NormalAttachmentTableEmpStageAppender normalAppender = new NormalAttachmentTableEmpStageAppender(empStageProcessor,
            dynamicObjectList, fieldName);
        normalAppender.append();
        normalAppender.getModifyAttachmentTableDynamlicObjectList().forEach(it -> addModifyAttachmentTableDynamicObject(it));
        normalAppender.getRedundantLogModifyInfoList().forEach(it -> addRedundantLogModifyInfo(it));
    }

    /**
     * 核心方法：保存雇佣阶段
     */
    @Override
    public void save() {
        // All changed rows are saved through one helper built from the first row's entity name,
        // and the log entries, which a subclass may also queue for rows of its own, are written
        // after that save even when no attachment row changed.
        List<DynamicObject> modifyAttachmentTableDynamlicObjectList = getModifyAttachmentTableDynamlicObjectList();
        if (modifyAttachmentTableDynamlicObjectList != null && !modifyAttachmentTableDynamlicObjectList.isEmpty()) {
            String entityNumber = modifyAttachmentTableDynamlicObjectList.get(0).getDataEntityType().getName();
            new HRBaseServiceHelper(entityNumber).save(modifyAttachmentTableDynamlicObjectList.toArray(new DynamicObject[0]));
        }
        RedundantLogHandler.writeLog(getRedundantLogModifyInfoList());
    }

    /**
     * Merges the lists in the order given and keeps the first row seen for each id; null rows are
     * dropped. Example: [A(id 1)] and [A2(id 1), B(id 2)] give [A, B].
     */
    public List<DynamicObject> mergeAndDistinct(List<DynamicObject>... dyList) {
        Set<Long> mergedIds = new HashSet<>();
        List<DynamicObject> mergedList = Lists.newArrayListWithExpectedSize(10);
        for (List<DynamicObject> iterable : dyList) {
            for (DynamicObject dy : iterable) {
                if (dy != null && mergedIds.add(dy.getLong("id"))) {
                    mergedList.add(dy);
                }
            }
        }
        return mergedList;
    }
}
