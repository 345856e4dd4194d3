/*
 * Reconciles one employee service stage (empstage) with its enterprise-relation records and
 * termination records, and queues every insert, update and delete in an EmpStageChangeData instead
 * of saving anything. Mappings are linked through setNext so that each stage's end date can be
 * derived from the following mapping's entry date. After that, either calculateEmpStage or
 * checkUpdateSingleStage runs. Both sort the relation records by startdate and the termination
 * records by departdate, then align the stage's dates. calculateEmpStage also stamps empstage_id
 * and the latest-record flag onto every child record. Each field change is queued as a
 * redundant-log entry tagged with the employee number.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpStageDomainService;
import kd.hrmp.hrpi.business.domain.log.service.RedundantLogHandler;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

import org.apache.commons.lang.ObjectUtils;

/**
 * 任职记录和服务期映射关系
 */

public class EmpEntRelMapping {
    private static final Log LOG = LogFactory.getLog(EmpEntRelMapping.class);
    private static final String EMP_STAGE_ID = "empstage_id";

    /**
     * Following mapping in the chain; null means this is the last one, so its end date becomes the
     * system maximum date.
     */
    private EmpEntRelMapping next;

    /**
     * Entry date this mapping stands for; checkUpdateSingleStage writes it onto the existing
     * stage, and the previous mapping reads it through getEntryDate to end its own stage one day
     * earlier.
     */
    private Date entryDate;

    /**
     * 核心服务历史记录
     */
    private DynamicObject empStageDynamicObject;

    /**
     * Id that child records are stamped with and log entries are keyed by; it is set from a fresh
     * id or from the kept stored stage before any child record is compared against it.
     */
    private long empStageId;

    /**
     * 核心服务历史记录列表
     */
    private List<DynamicObject> empStageDynamicObjectList;
    /**
     * 任职记录动态实体对象列表
     */
    private List<DynamicObject> empEntRelDynamicObjectList;

    /**
     * Lists are kept by reference; calculateEmpStage later replaces the relation list with a
     * sorted copy but sorts a non-empty stage list in place, so the caller's stage list is
     * reordered.
     */
    public EmpEntRelMapping(Date entryDate, List<DynamicObject> empStageDynamicObjectList, List<DynamicObject> empEntRelDynamicObjectList) {
        this.entryDate = entryDate;
        this.empStageDynamicObjectList = empStageDynamicObjectList;
        this.empEntRelDynamicObjectList = empEntRelDynamicObjectList;
    }

    /**
     * 离职信息动态实体对象列表
     */
    private List<DynamicObject> terminateInfoDynamicObjectList = Lists.newArrayList();

    /**
     * Per-mapping buffer of pending changes and log entries, read back through getChangeData.
     */
    private EmpStageChangeData changeData = new EmpStageChangeData();

    public DynamicObject getEmpStageDynamicObject() {
        return empStageDynamicObject;
    }

    public void setEmpStageDynamicObject(DynamicObject empStageDynamicObject) {
        this.empStageDynamicObject = empStageDynamicObject;
    }

    /**
     * 方法作用描述 : 计算EmpStage
     * 逻辑说明 :
     * 1. 若已计算出EmpStage，则直接返回
     * 2. 若服务历史记录为空，则新建一条
     * 3. 若服务历史记录不为空，则进行检查和可能的修改
     */
    void calculateEmpStage() {
        // A non-null stage means the work has already been done here or by checkUpdateSingleStage,
        // so repeat calls queue nothing twice.
        if (this.empStageDynamicObject != null) {
            return;
        }
        // Sorting by startdate makes index 0 the earliest relation, which seeds a new stage, and
        // the last index the latest, which calcEmpEntRel flags; a null startdate makes the
        // comparator throw.
        empEntRelDynamicObjectList = empEntRelDynamicObjectList.stream().sorted(Comparator.comparing(it -> it.getDate("startdate"))).collect(Collectors.toList());
        // This sort must come before the next line, because getTerminationInfoDynamicObject takes
        // the last element as the latest departure.
        terminateInfoDynamicObjectList = getTerminateInfoDynamicObjectList().stream().sorted(Comparator.comparing(it -> it.getDate("departdate"))).collect(Collectors.toList());
        DynamicObject terminateInfoDynamicObject = getTerminationInfoDynamicObject();
        // With no stored stage a new one is built; this branch reads index 0, so the relation list
        // must hold at least one record.
        if (empStageDynamicObjectList == null || empStageDynamicObjectList.isEmpty()) {
            //新建empStageDynamicObject
            DynamicObject empEntRelDynamicObject = empEntRelDynamicObjectList.get(0);
            DynamicObject dynamicObject = IEmpStageDomainService.getInstance().generateEmptyDynamicObject();
            // The id is generated now, before saving, so relation and termination records in the
            // same batch can already point at it.
            this.empStageId = ORM.create().genLongId(dynamicObject.getDataEntityType().getName());
            dynamicObject.set("id", this.empStageId);
            dynamicObject.set("employee_id", empEntRelDynamicObject.getLong("employee_id"));
            dynamicObject.set("entrydate", empEntRelDynamicObject.getDate("entrydate"));
            // departdate comes from the latest termination record, or stays null when there is
            // none.
            dynamicObject.set("departdate", terminateInfoDynamicObject == null ? null : terminateInfoDynamicObject.getDate("departdate"));
            dynamicObject.set("enddate", getCurrentEndDate());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            //记录冗余日志
            addNewEmpStageLog(dynamicObject);

            this.empStageDynamicObject = dynamicObject;
            //将new的empStage放到正确的缓存，以便批量保存
            changeData.getNewEmpStageList().add(dynamicObject);
        } else {
            //检查修改empStageDynamicObject
            empStageDynamicObjectList.sort(Comparator.comparing(it -> it.getDate("entrydate")));
            // After sorting by entrydate, the earliest stored stage is kept and its id reused;
            // every later one is queued for deletion.
            this.empStageDynamicObject = empStageDynamicObjectList.get(0);
            this.empStageId = this.empStageDynamicObject.getLong("id");
            checkUpdate(this.empStageDynamicObject);
            if (empStageDynamicObjectList.size() > 1) {
                // addAll copies the elements out of the subList view; for example, three stored
                // stages give one kept and two queued for deletion.
                changeData.getDeleteEmpStageList().addAll(empStageDynamicObjectList.subList(1, empStageDynamicObjectList.size()));
                //记录冗余日志
                addDeleteEmpStageLog(changeData.getDeleteEmpStageList());
            }
        }
        // Both child passes run only after empStageId is settled, since they compare each record's
        // empstage_id against it.
        calcEmpEntRel();
        calcTerminateInfo();
    }

    /**
     * One delete entry per removed stage, keyed only by its id and carrying no field values.
     */
    private void addDeleteEmpStageLog(List<DynamicObject> deleteEmpStageList) {
        for (DynamicObject dynamicObject : deleteEmpStageList) {
            RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(dynamicObject.getDataEntityType().getName())
                    .buildOperateType("delete")
                    .buildDataid(dynamicObject.getLong("id"))
                    .build();

            appendLog(modifyInfo);
        }

    }

    private void addNewEmpStageLog(DynamicObject dynamicObject) {
        // A hash set has no fixed order, so the three add entries may be queued in any order.
        Set<String> fieldSet = Sets.newHashSet("entrydate", "departdate", "enddate");
        for (String field : fieldSet) {
            RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(dynamicObject.getDataEntityType().getName())
                    .buildOperateType("add")
                    .buildAfterValue(dynamicObject.getDate(field))
                    .buildFieldKey(field)
                    .buildDataid(empStageId)
                    .build();

            appendLog(modifyInfo);
        }

    }

    /**
     * 方法作用描述 : 计算离职信息
     * 逻辑说明 :
     * 1. 若离职历史动态实体对象为空，则直接返回
     * 2. 若离职信息的核心服务id与当前EmpStageId不一致，则修改为当前服务历史id
     */
    private void calcTerminateInfo() {
        if (terminateInfoDynamicObjectList == null) {
            return;
        }
        //检查处理离职记录
        for (DynamicObject dynamicObject : terminateInfoDynamicObjectList) {
            // Records already pointing at this stage are left alone; others are repointed, stamped
            // and queued, with a log entry holding the old and new id.
            long currentEmpStageId = dynamicObject.getLong(EMP_STAGE_ID);
            if (currentEmpStageId - empStageId == 0) {
                continue;
            }
            dynamicObject.set(EMP_STAGE_ID, empStageId);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            changeData.getUpdateTerminateList().add(dynamicObject);
            //记录冗余日志
            RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(dynamicObject.getDataEntityType().getName())
                    .buildOperateType("update")
                    .buildBeforeValue(currentEmpStageId)
                    .buildAfterValue(empStageId)
                    .buildFieldKey(EMP_STAGE_ID)
                    .buildDataid(dynamicObject.getLong("id"))
                    .build();

            appendLog(modifyInfo);
        }

    }

    /**
     * 方法作用描述 : 计算任职记录
     * 逻辑说明 :
     * 1. 检查并修改任职记录的服务历史id与EmpStage中的id不一致的情况
     * 2. 检查并修改任职记录的最新标记与实际结果不一致的情况
     * 3. 记录冗余日志
     */
    private void calcEmpEntRel() {
        // Read after calculateEmpStage's sort, so this is the record with the latest startdate;
        // the check below compares references, so only this exact object counts as latest.
        DynamicObject latestEmpEntRel = empEntRelDynamicObjectList.get(empEntRelDynamicObjectList.size() - 1);
        for (DynamicObject dynamicObject : empEntRelDynamicObjectList) {
            long currentEmpStageId = dynamicObject.getLong("empstage_id");
            boolean currentLatestRecord = dynamicObject.getBoolean("empstagelatestrecord");
            //本条任职信息是不是最新的一条数据
            boolean isLatest = latestEmpEntRel == dynamicObject;
            // A record is skipped only when both its stage id and its latest flag already match;
            // with three records, the first two must hold false and the last true.
            if (currentEmpStageId - empStageId == 0 && isLatest == currentLatestRecord) {
                continue;
            }
            // Both fields are rewritten even if only one differs, but a log entry is written only
            // for each field that actually changed.
            dynamicObject.set(EMP_STAGE_ID, empStageId);
            dynamicObject.set("empstagelatestrecord", isLatest);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            changeData.getUpdateEmpEntRelList().add(dynamicObject);
            if (currentEmpStageId - empStageId != 0) {
                //记录empstage_id冗余日志
                RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                        .buildEntityNumber(dynamicObject.getDataEntityType().getName())
                        .buildOperateType("update")
                        .buildBeforeValue(currentEmpStageId)
                        .buildAfterValue(empStageId)
                        .buildFieldKey(EMP_STAGE_ID)
                        .buildDataid(dynamicObject.getLong("id"))
                        .build();

                appendLog(modifyInfo);
            }
            if (isLatest != currentLatestRecord) {
                //记录latest冗余日志
                RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                        .buildEntityNumber(dynamicObject.getDataEntityType().getName())
                        .buildOperateType("update")
                        .buildBeforeValue(currentLatestRecord)
                        .buildAfterValue(isLatest)
                        .buildFieldKey("empstagelatestrecord")
                        .buildDataid(dynamicObject.getLong("id"))
                        .build();

                appendLog(modifyInfo);
            }
        }
    }

    /**
     * 获取当前服务历史的结束日期
     *
     * @return 结束日期
     */
    private Date getCurrentEndDate() {
        // Stages do not overlap: if the next stage starts on day 10, this one ends on day 9; the
        // last stage runs to the system maximum date.
        return next == null ? HRDateTimeUtils.getSysMaxDate() : HRDateTimeUtils.addDay(next.getEntryDate(), -1L);
    }

    private DynamicObject getTerminationInfoDynamicObject() {
        if (getTerminateInfoDynamicObjectList() == null || getTerminateInfoDynamicObjectList().isEmpty()) {
            return null;
        }
        // The last element is the latest departure only after the list has been sorted by
        // departdate.
        return getTerminateInfoDynamicObjectList().get(getTerminateInfoDynamicObjectList().size() - 1);
    }

    private Date getDepartDate() {
        DynamicObject terminationInfoDynamicObject = getTerminationInfoDynamicObject();
        return terminationInfoDynamicObject == null ? null : terminationInfoDynamicObject.getDate("departdate");
    }

    /**
     * 方法作用描述 : 检查已存在的empStage，修改离职日期和结束日期并记录日志
     *
     * @param empStageDynamicObject 当前的EmpStage
     */
    private void checkUpdate(DynamicObject empStageDynamicObject) {
        // Unlike checkUpdateSingleStage, entrydate is not compared here; only departdate and
        // enddate are reconciled.
        boolean changed = false;
        Date departDate = empStageDynamicObject.getDate("departdate");
        Date terminateDepartDate = getDepartDate();
        // ObjectUtils.equals treats two nulls as equal, so a stage with no departure and no
        // termination record is left untouched.
        if (!ObjectUtils.equals(departDate, terminateDepartDate)) {
            empStageDynamicObject.set("departdate", terminateDepartDate);
            //记录日志
            RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(empStageDynamicObject.getDataEntityType().getName())
                    .buildOperateType("update")
                    .buildBeforeValue(departDate)
                    .buildAfterValue(terminateDepartDate)
                    .buildFieldKey("departdate")
                    .buildDataid(empStageId)
                    .build();

            appendLog(modifyInfo);
            changed = true;
        }
        Date endDate = empStageDynamicObject.getDate("enddate");
        Date currentEndDate = getCurrentEndDate();
        if (!ObjectUtils.equals(endDate, currentEndDate)) {
            empStageDynamicObject.set("enddate", currentEndDate);
            //记录修改冗余日志
            RedundantLogModifyInfo modifyInfo = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(empStageDynamicObject.getDataEntityType().getName())
                    .buildOperateType("update")
                    .buildBeforeValue(endDate)
                    .buildAfterValue(currentEndDate)
                    .buildFieldKey("enddate")
                    .buildDataid(empStageId)
                    .build();

            appendLog(modifyInfo);
            changed = true;
        }
        // The modifier fields are stamped and the stage is queued once, however many fields
        // changed.
        if (changed) {
            empStageDynamicObject.set("modifytime", new Date());
            empStageDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            changeData.getUpdateEmpStageList().add(empStageDynamicObject);
        }

    }

    /**
     * 方法作用描述 : 添加冗余记录修改日志
     *
     * @param modifyInfo 修改记录对象
     */
    private void appendLog(RedundantLogModifyInfo modifyInfo) {
        // Entries are dropped, with only a debug message, whenever the relation list is null or
        // empty.
        if (empEntRelDynamicObjectList == null || empEntRelDynamicObjectList.isEmpty()) {
            LOG.debug("empEntRelDynamicObjectList is empty");
            return;
        }
        // The employee number used as the description comes from the first relation record's
        // employee reference, or is null when that reference is absent.
        DynamicObject empEntRelDynamicObject = empEntRelDynamicObjectList.get(0);
        String empNumber = Optional.ofNullable(empEntRelDynamicObject.getDynamicObject("employee")).
                map(it -> it.getString("empnumber")).orElse(null);
        //记录人员编号
        modifyInfo.setDesc(empNumber);
        changeData.appendLog(modifyInfo);
    }

    /**
     * 方法作用描述 : 当该人员只有一条服务记录时的更新模式
     * 逻辑说明 :
     * 1. EmpStage记录和当前记录inDate、empEntRel对比检查修改，应用修改
     * 2. 最新任职记录标识校对标记
     * 3. 从待删除的服务历史记录列表中移除当前EmpStage
     *
     * @param existingEmpStage 数据库中已存在的唯一的EmpStage
     */
    void checkUpdateSingleStage(DynamicObject existingEmpStage) {
        // The stored stage list is replaced by just this stage.
        empStageDynamicObjectList = Collections.singletonList(existingEmpStage);
        this.empStageDynamicObject = existingEmpStage;
        this.empStageId = existingEmpStage.getLong("id");
        empEntRelDynamicObjectList = empEntRelDynamicObjectList.stream().sorted(Comparator.comparing(it -> it.getDate("startdate"))).collect(Collectors.toList());
        terminateInfoDynamicObjectList = terminateInfoDynamicObjectList.stream().sorted(Comparator.comparing(it -> it.getDate("departdate"))).collect(Collectors.toList());
        boolean changed = false;
        Date existingEntryDate = existingEmpStage.getDate("entrydate");
        // Unlike calculateEmpStage, the stage's entrydate is aligned here with this mapping's
        // entryDate.
        if (!ObjectUtils.equals(existingEntryDate, this.entryDate)) {
            RedundantLogModifyInfo entryDateLog = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(existingEmpStage.getDataEntityType().getName())
                    .buildOperateType("update")
                    .buildBeforeValue(existingEntryDate)
                    .buildAfterValue(this.entryDate)
                    .buildFieldKey("entrydate")
                    .buildDataid(empStageId)
                    .build();

            appendLog(entryDateLog);
            existingEmpStage.set("entrydate", this.entryDate);
            changed = true;
        }
        Date departDate = existingEmpStage.getDate("departdate");
        Date terminateDepartDate = getDepartDate();
        if (!ObjectUtils.equals(departDate, terminateDepartDate)) {
            existingEmpStage.set("departdate", terminateDepartDate);
            //记录日志
            RedundantLogModifyInfo departDateLog = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(existingEmpStage.getDataEntityType().getName())
                    .buildOperateType("update")
                    .buildBeforeValue(departDate)
                    .buildAfterValue(terminateDepartDate)
                    .buildFieldKey("departdate")
                    .buildDataid(empStageId)
                    .build();

            appendLog(departDateLog);
            changed = true;
        }
        Date endDate = existingEmpStage.getDate("enddate");
        Date currentEndDate = getCurrentEndDate();
        if (!ObjectUtils.equals(endDate, currentEndDate)) {
            existingEmpStage.set("enddate", currentEndDate);
            //记录修改冗余日志
            RedundantLogModifyInfo endDateLog = new RedundantLogHandler.RedundantLogModifyInfoBuilder()
                    .buildEntityNumber(existingEmpStage.getDataEntityType().getName())
                    .buildOperateType("update")
                    .buildBeforeValue(endDate)
                    .buildAfterValue(currentEndDate)
                    .buildFieldKey("enddate")
                    .buildDataid(empStageId)
                    .build();

            appendLog(endDateLog);
            changed = true;
        }
        // Only the earliest relation record is checked; it is flagged latest and queued without
        // any empstage_id change, modifier stamp or log entry.
        DynamicObject singleEmpEntRel = empEntRelDynamicObjectList.get(0);
        if (!singleEmpEntRel.getBoolean("empstagelatestrecord")) {
            singleEmpEntRel.set("empstagelatestrecord", true);
            changeData.getUpdateEmpEntRelList().add(singleEmpEntRel);
        }
        if (changed) {
            existingEmpStage.set("modifytime", new Date());
            existingEmpStage.set("modifier", RequestContext.get().getCurrUserId());
            changeData.getUpdateEmpStageList().add(existingEmpStage);
        }
        // Any queued deletion of this same stage, matched by id, is withdrawn so the kept stage is
        // not both updated and deleted.
        changeData.getDeleteEmpStageList().removeIf(it -> it.getLong("id") == empStageId);

    }

    void setNext(EmpEntRelMapping next) {
        this.next = next;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    /**
     * Falls back to the system maximum date when there is no next mapping, the same bound that
     * getCurrentEndDate uses.
     */
    public Date getNextEntryDate() {
        if (next == null) {
            return HRDateTimeUtils.getSysMaxDate();
        }
        return this.next.getEntryDate();
    }

    public List<DynamicObject> getTerminateInfoDynamicObjectList() {
        return terminateInfoDynamicObjectList;
    }

    public void setTerminateInfoDynamicObjectList(List<DynamicObject> terminateInfoDynamicObjectList) {
        this.terminateInfoDynamicObjectList = terminateInfoDynamicObjectList;
    }

    public EmpStageChangeData getChangeData() {
        return changeData;
    }
}
