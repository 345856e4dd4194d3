/*
 * Recalculates employment stages for a set of employees from three sources: existing stage rows,
 * employment relation rows and termination rows. process loads all three, builds an
 * EmpStageMapping per employee that computes its own changes, and then saves every change in one
 * transaction. The mappings stay in a shared map afterwards, so calculateEmpStage can answer date
 * lookups. processAttachEmpStage does the same calculation without writing anything. Instances
 * hold per-run state and are meant to be used once.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.application.service.impl.processor.empstage.EmpEntRelMapping;
import kd.hrmp.hrpi.business.application.service.impl.processor.empstage.EmpStageChangeData;
import kd.hrmp.hrpi.business.application.service.impl.processor.empstage.EmpStageMapping;
import kd.hrmp.hrpi.business.domain.assigment.service.ITerminationInfoDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpStageDomainService;
import kd.hrmp.hrpi.business.domain.log.service.RedundantLogHandler;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

public class EmpStageProcessor {

    private static final Log LOG = LogFactory.getLog(EmpStageProcessor.class);

    /**
     * Once set by processAttachEmpStage it is never reset, so any later process call on the same
     * instance also skips saving.
     */
    private boolean addEmpStageOnly = false;
    private List<Long> employeeIdList;
    private List<DynamicObject> empStageList;
    private List<DynamicObject> empEntRelList;
    private List<DynamicObject> terminateInfoDynamicObjectList;
    /**
     * Filled by assembleEmpStageMapping and read by saveEmpStageMapping and calculateEmpStage.
     * Each run replaces entries by employee ID.
     */
    private Map<Long, EmpStageMapping> empStageMappingConcurrentMap = Maps.newConcurrentMap();
    public EmpStageProcessor(List<Long> employeeIdList) {
        // Duplicate IDs are removed through a HashSet, so each employee is calculated once. The
        // original order is not kept.
        this.employeeIdList = new ArrayList<>(new HashSet<>(employeeIdList));
    }

    public void process() {
        LOG.info("处理雇佣阶段，雇佣信息， 离职信息， employee size : {}, addEmpStageOnly ：{}",
                employeeIdList == null ? null : employeeIdList.size(), addEmpStageOnly);
        long startTime = System.currentTimeMillis();
        // 1、拿到 相关数据
        empStageList = IEmpStageDomainService.getInstance().getEmpStageByEmployeeIdList(
                employeeIdList);
        empEntRelList = IEmpEntRelDomainService.getInstance()
                .getEmpEntRelByEmployeeIdList(employeeIdList);
        terminateInfoDynamicObjectList = ITerminationInfoDomainService.getInstance()
                .getTerminateInfoByEmployeeIdList(employeeIdList);

        // 2、构建数据模型，并计算
        assembleEmpStageMapping();

        // 3、保存数据
        saveEmpStageMapping();

        LOG.info("处理雇佣阶段完成, cost = {}ms", System.currentTimeMillis() - startTime);
    }

    public void processAttachEmpStage() {
        // Runs the full calculation so that calculateEmpStage works, but saveEmpStageMapping
        // writes nothing while this flag is true.
        this.addEmpStageOnly = true;
        this.process();
    }

    /**
     * Valid only after process or processAttachEmpStage. Returns null if the employee was not
     * processed or has no stage covering the date.
     */
    public DynamicObject calculateEmpStage(Date date, Long employeeId) {
        EmpStageMapping empStageMapping = empStageMappingConcurrentMap.get(employeeId);
        if (empStageMapping == null) {
            return null;
        }
        EmpEntRelMapping empEntRelMapping = empStageMapping.calculateEmpStageByDate(date);

        return empEntRelMapping == null ? null : empEntRelMapping.getEmpStageDynamicObject();
    }

    /**
     * Merges the change lists from every employee and every date-keyed relation into flat lists,
     * so each kind of change is written in a single batch.
     */
    private void saveEmpStageMapping() {
        List<DynamicObject> newEmpStageList = Lists.newArrayList();
        List<DynamicObject> updateEmpStageList = Lists.newArrayList();
        List<DynamicObject> deleteEmpStageList = Lists.newArrayList();
        List<DynamicObject> updateEmpEntRelList = Lists.newArrayList();
        List<DynamicObject> updateTerminateList = Lists.newArrayList();
        List<RedundantLogModifyInfo> recordList = Lists.newArrayList();
        for (Map.Entry<Long, EmpStageMapping> longEmpStageMappingEntry : empStageMappingConcurrentMap.entrySet()) {
            EmpStageMapping empStageMapping = longEmpStageMappingEntry.getValue();
            for (Map.Entry<Date, EmpEntRelMapping> dateEmpEntRelMappingEntry : empStageMapping.getEmpEntRelMappingMap().entrySet()) {
                EmpEntRelMapping empEntRelMapping = dateEmpEntRelMappingEntry.getValue();
                EmpStageChangeData changeData = empEntRelMapping.getChangeData();
                newEmpStageList.addAll(changeData.getNewEmpStageList());
                updateEmpStageList.addAll(changeData.getUpdateEmpStageList());
                deleteEmpStageList.addAll(changeData.getDeleteEmpStageList());
                updateEmpEntRelList.addAll(changeData.getUpdateEmpEntRelList());
                updateTerminateList.addAll(changeData.getUpdateTerminateList());
                recordList.addAll(changeData.getModifyLogList());
            }
        }

        // Deletion needs only IDs, so the removed stage objects are reduced to their id values.
        final List<Long> deleteIdList = deleteEmpStageList.stream().map(it -> it.getLong("id"))
                .collect(Collectors.toList());
        LOG.info("需要修改的数据有，"
                        + " newEmpStageList.size = {}, "
                        + "updateEmpStageList.size = {}, "
                        + "deleteEmpStageList.size = {}, "
                        + "updateEmpEntRelList.size = {}, "
                        + "updateTerminateList.size = {}, "
                        + " ",
                newEmpStageList.size(),
                updateEmpStageList.size(),
                deleteEmpStageList.size(),
                updateEmpEntRelList.size(),
                updateTerminateList.size());

        if (!addEmpStageOnly) {
            // All deletes and saves share one transaction, joining the caller's if one exists, so
            // a failure undoes the whole batch. Stages are deleted before new ones are saved.
            try (TXHandle tx = TX.required()) {
                try {
                    IEmpStageDomainService.getInstance().delete(deleteIdList.toArray());
                    IEmpStageDomainService.getInstance()
                            .save(newEmpStageList.toArray(new DynamicObject[0]));
                    IEmpStageDomainService.getInstance()
                            .save(updateEmpStageList.toArray(new DynamicObject[0]));
                    IEmpEntRelDomainService.getInstance()
                            .save(updateEmpEntRelList.toArray(new DynamicObject[0]));
                    IEmpEntRelDomainService.getInstance()
                            .save(updateTerminateList.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }

            // The modification log is written only after the transaction block closes, and only
            // when data was actually saved.
            RedundantLogHandler.writeLog(recordList);
        }
    }

    /**
     * Groups each source list by employee_id so every mapping receives only its own rows. An
     * employee with no rows in a source gets null for that list, not an empty one.
     */
    private void assembleEmpStageMapping() {
        Map<Long, List<DynamicObject>> employeeEmpStageListMap = empStageList.stream()
                .collect(Collectors.groupingBy(it -> it.getLong("employee_id")));

        Map<Long, List<DynamicObject>> employeeEmpEntRelListMap = empEntRelList.stream()
                .collect(Collectors.groupingBy(it -> it.getLong("employee_id")));

        Map<Long, List<DynamicObject>> employeeTerminateInfoDynamicObjectListMap = terminateInfoDynamicObjectList.stream()
                .collect(Collectors.groupingBy(it -> it.getLong("employee_id")));

        for (Long employeeId : employeeIdList) {
            // 按员工构建雇佣阶段模型并计算
            EmpStageMapping empStageMapping = new EmpStageMapping(employeeId,
                    employeeEmpStageListMap.get(employeeId),
                    employeeEmpEntRelListMap.get(employeeId),
                    employeeTerminateInfoDynamicObjectListMap.get(employeeId));

            // Each mapping is calculated before it is stored, so anything that reads the map later
            // sees finished results and change data.
            empStageMapping.calculateEmpStage();
            empStageMappingConcurrentMap.put(employeeId, empStageMapping);
        }


    }
}
