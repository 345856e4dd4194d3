/*
 * Recomputes employment stages for rows of the hrpi_assignmentmag entity and then brings their
 * parent assignment records into line. Rows that are not invalid go through the normal appender.
 * For each invalid row, the stage is computed from the date of its closest row on the employee's
 * timeline. That timeline is built from the given rows merged with the effective records queried
 * for the same assignments. Each parent assignment is then set to the stage id of its latest row,
 * meaning a row whose end date reaches the system maximum. Changed assignments are kept in a
 * separate list and saved after the base class has saved the rows.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.service.impl.processor.EmpStageProcessor;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentMagDomainService;
import kd.hrmp.hrpi.common.enums.AssignmentStatusEnum;

public class AssignmentMagAttachmentTableEmpStageAppender extends AbstractAttachmentTableEmpStageAppender {

    private static final Log LOG = LogFactory.getLog(AssignmentMagAttachmentTableEmpStageAppender.class);

    /**
     * Parent assignment records whose empstage_id was changed; they are kept apart from the base
     * list because save writes them through their own entity's helper.
     */
    private List<DynamicObject> modifyAssignemntDynamicObjectList = Lists.newArrayList();

    public AssignmentMagAttachmentTableEmpStageAppender(EmpStageProcessor empStageProcessor, List<DynamicObject> orginalDynimicObjectList,
                                                        String fieldName) {
        super(empStageProcessor, orginalDynimicObjectList, fieldName);
    }

    @Override
    protected void doAppend() {
        // 兼职信息中非无效行数据, 需要处理
        List<DynamicObject> assignmentEmpPosDynamicObjectList = orginalDynimicObjectList.stream()
            .filter(it -> !AssignmentStatusEnum.INVALID.getValue().equals(it.getString("assignmentstatus")))
            .collect(Collectors.toList());
        // Rows in any status other than invalid are handled by the normal rules, and their results
        // are merged into this instance.
        doAppendNormal(assignmentEmpPosDynamicObjectList);
        // 兼职信息中无效行数据, 需要处理
        List<DynamicObject> invalidAssignmentEmpPosDynamicObjectList = orginalDynimicObjectList.stream()
            .filter(it -> AssignmentStatusEnum.INVALID.getValue().equals(it.getString("assignmentstatus")))
            .collect(Collectors.toList());
        // 兼职id集合 query 兼职id集合相关数据
        List<Long> assignmentIdList = invalidAssignmentEmpPosDynamicObjectList.stream()
            .map(it -> it.getLong("assignment.id"))
            .collect(Collectors.toList());
        // Loads the effective records for the invalid rows' assignments, with the assignment,
        // employee, stage and configured date field, so the timeline also covers rows that were
        // not passed in.
        DynamicObject[] assignmentMagDynamicObjects = IAssignmentMagDomainService.getInstance()
            .queryEffectByAssignmentIdList("assignment,employee,empstage," + fieldName, assignmentIdList);

        // Deduplicating by id keeps a row that was both passed in and queried from appearing twice
        // on the timeline.
        List<DynamicObject> mergedList = mergeAndDistinct(assignmentEmpPosDynamicObjectList, invalidAssignmentEmpPosDynamicObjectList,
            Lists.newArrayList(assignmentMagDynamicObjects));
        EmployeeTimeLineModelHandler employeeTimeLineModelHandler = new EmployeeTimeLineModelHandler(mergedList, fieldName);
        employeeTimeLineModelHandler.handle();
        // 处理兼职信息无效行数据
        for (DynamicObject dynamicObject: invalidAssignmentEmpPosDynamicObjectList) {
            // The stage date comes from the closest timeline row when one is found, otherwise from
            // the invalid row's own date; when no stage exists for that date and employee, the row
            // is left unchanged.
            DynamicObject closeDynamicObject = employeeTimeLineModelHandler.calcCloseTimeLineDynamicObject(dynamicObject);
            Date date = closeDynamicObject == null ? dynamicObject.getDate(fieldName) : closeDynamicObject.getDate(fieldName);
            DynamicObject empStage = empStageProcessor.calculateEmpStage(date, dynamicObject.getLong("employee_id"));
            if (empStage != null) {
                compareAndAppend(dynamicObject, empStage);
            }
        }
        // 处理兼职信息主表数据: 以最新一行的雇佣阶段更新兼职主表
        List<DynamicObject> lastestAssignmentDynamicObjectList = orginalDynimicObjectList.stream()
            .filter(it -> isMaxSysEndDate(it.getDate("enddate")))
            .collect(Collectors.toList());
        List<Long> latestAssignmentIdList = lastestAssignmentDynamicObjectList.stream()
            .map(it -> it.getLong("assignment.id"))
            .collect(Collectors.toList());
        // Loads the parent assignments by id, together with their employee, stage and configured
        // date fields.
        DynamicObject[] assignmentDynamicObjects = IAssignmentDomainService.getInstance()
            .query("employee,empstage," + fieldName, new QFilter("id", "in", latestAssignmentIdList).toArray());
        // If two latest rows share an assignment id, the first one is kept.
        Map<Long, DynamicObject> assignmentIdLastestDynamicObjectMap = lastestAssignmentDynamicObjectList.stream()
            .collect(Collectors.toMap(it -> it.getLong("assignment_id"), it -> it, (o1, o2) -> o1));
        Map<Long, DynamicObject> assignmentIdDynamicObjectMap = Stream.of(assignmentDynamicObjects)
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (o1, o2) -> o1));
        // 雇佣阶段计算并应用
        for (Map.Entry<Long, DynamicObject> assignmentDynamicObjectEntry: assignmentIdDynamicObjectMap.entrySet()) {
            DynamicObject assignmentDynamicObject = assignmentDynamicObjectEntry.getValue();
            long currentEmpStageId = assignmentDynamicObject.getLong("empstage_id");
            // This step runs after the row updates above, so any latest row already changed by
            // compareAndAppend in this call gives its recomputed id here.
            long calcEmpStageId = assignmentIdLastestDynamicObjectMap.get(assignmentDynamicObjectEntry.getKey()).getLong("empstage_id");
            if (currentEmpStageId != calcEmpStageId) {
                LOG.debug("currentEmpStageId|{},calcEmpStageId|{},assignmentId|{}", currentEmpStageId, calcEmpStageId, assignmentDynamicObject.getLong("id"));
                assignmentDynamicObject.set("empstage_id", calcEmpStageId);
                modifyAssignemntDynamicObjectList.add(assignmentDynamicObject);
                // The log entry names the assignment's entity and uses the employee number from
                // its loaded employee field.
                addRedundantLogModifyInfo(buildLogModifyInfo(assignmentDynamicObject, currentEmpStageId, calcEmpStageId));
            }
        }
    }

    @Override
    public void save() {
        // The base save writes the attachment rows and all queued log entries, including the
        // assignment entries; the assignments are saved after it.
        super.save();
        if (modifyAssignemntDynamicObjectList == null || modifyAssignemntDynamicObjectList.isEmpty()) {
            return;
        }
        String entityNumber = modifyAssignemntDynamicObjectList.get(0).getDataEntityType().getName();
        new HRBaseServiceHelper(entityNumber).save(modifyAssignemntDynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns true only for a non-null date on or after the system maximum threshold; a null end
     * date is never treated as latest.
     */
    private static boolean isMaxSysEndDate(Date date) {
        // 最大行
        if (date == null) {
            return false;
        }
        return date.compareTo(HRDateTimeUtils.getSysMaxDateThreshold()) >= 0;
    }
}
