/*
 * Splits one employee's entry-relation records into one EmpEntRelMapping per distinct entry date
 * and pairs each with the old stage records of that date. The mappings are linked in date order,
 * and termination records are spread across the date windows. Old stage groups whose entry date no
 * longer occurs are queued for deletion, and then each mapping works out its stage. Once
 * calculateEmpStage has run, the map and list serve lookups by an exact date or by the window
 * containing a date.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EmpStageMapping {

    private static final Log LOG = LogFactory.getLog(EmpStageMapping.class);

    /**
     * Used only in log messages here.
     */
    private Long employeeId;

    /**
     * Exact entry date to its mapping; ConcurrentHashMap rejects null keys, so every entry date
     * must be non-null.
     */
    private Map<Date, EmpEntRelMapping> empEntRelMappingMap = Maps.newConcurrentMap();

    /**
     * 异动前的经历
     */
    private List<DynamicObject> empStageDynamicObjectList;

    /**
     * Must be non-null and non-empty for calculateEmpStage to build any mapping.
     */
    private List<DynamicObject> empEntRelDynamicObjectList;

    private List<DynamicObject> terminationDynamicObjectList;

    /**
     * Mappings in ascending entry-date order; lookups and linking rely on this order.
     */
    private List<EmpEntRelMapping> empEntRelMappingList = Lists.newArrayList();

    public EmpStageMapping(Long employeeId,
                           List<DynamicObject> empStageDynamicObjectList,
                           List<DynamicObject> empEntRelDynamicObjectList,
                           List<DynamicObject> terminationDynamicObjectList) {

        this.employeeId = employeeId;
        this.empStageDynamicObjectList = empStageDynamicObjectList;
        this.empEntRelDynamicObjectList = empEntRelDynamicObjectList;
        this.terminationDynamicObjectList = terminationDynamicObjectList;
    }

    /**
     * If there are no entry relations, this logs and returns before building anything, so later
     * lookups return null.
     */
    public void calculateEmpStage() {
        if (empEntRelDynamicObjectList == null || empEntRelDynamicObjectList.isEmpty()) {
            LOG.warn("employeeId: {}, no EmpEntRelDynamicObjectList.", employeeId);
            return;
        }

        // 入职经历原始异动日期
        Set<Date> entryDateSet = empEntRelDynamicObjectList
                .stream().map(it -> it.getDate("entrydate"))
                .collect(Collectors.toSet());

        // Sorting with natural Date order also fails on a null entrydate, so every entry relation
        // needs that date.
        List<Date> entryDateList = entryDateSet.stream().sorted().collect(Collectors.toList());
        Map<Date, List<DynamicObject>> empEntRelDynamicObjectMap = empEntRelDynamicObjectList
                .stream()
                .collect(Collectors.groupingBy(it -> it.getDate("entrydate")));

        // A null stage list becomes an empty map, so every mapping is then built with a null stage
        // list.
        Map<Date, List<DynamicObject>> empStageDynamicObjectMap = empStageDynamicObjectList == null ?
                Maps.newHashMap() :
                empStageDynamicObjectList
                    .stream().collect(Collectors.groupingBy(it -> it.getDate("entrydate")));

        // 生成经历与异动映射关系
        entryDateList.forEach(entryDate -> {
            EmpEntRelMapping empEntRelMapping = new EmpEntRelMapping(
                    entryDate,
                    empStageDynamicObjectMap.get(entryDate),
                    empEntRelDynamicObjectMap.get(entryDate)
            );

            empEntRelMappingMap.put(entryDate, empEntRelMapping);
            empEntRelMappingList.add(empEntRelMapping);
        });

        // 把 next 属性附加上
        appendEmpEntRelMappingNext(empEntRelMappingList);

        // 追加离职信息
        appendTerminationInfo(empEntRelMappingList);

        // 需要删除的EmpStage，需要追加到本次要删除的列表中
        if (!empEntRelMappingList.isEmpty()) {
            // Example: old stages dated Jan 1 and Mar 1, new entries Jan 1 and Jun 1; the Mar 1
            // stages are queued on the Jan 1 mapping.
            EmpEntRelMapping firstMapping = empEntRelMappingList.get(0);
            empStageDynamicObjectMap.forEach((stageEntryDate, stageList) -> {
                if (!entryDateSet.contains(stageEntryDate)) {
                    // 具体需要删除的EmpStage不重要

                    firstMapping.getChangeData().getDeleteEmpStageList().addAll(stageList);
                }
            });
        }

        // Exactly one new relation and one old stage are treated as an update of that stage;
        // otherwise every mapping calculates its own stage.
        if (empEntRelDynamicObjectList.size() == 1
                && empStageDynamicObjectList != null
                && empStageDynamicObjectList.size() == 1) {
            // 原来只有1条经历，并且新经历也只是1条，就认为是更新操作

            EmpEntRelMapping singleMapping = empEntRelMappingList.get(0);
            singleMapping.checkUpdateSingleStage(empStageDynamicObjectList.get(0));
        } else {
            empEntRelMappingList.forEach(EmpEntRelMapping::calculateEmpStage);
        }
    }

    /**
     * 追加离职信息
     *
     * @param empEntRelMappingList 人员项目经历
     */
    private void appendTerminationInfo(List<EmpEntRelMapping> empEntRelMappingList) {
        // The list is non-empty here, because calculateEmpStage returns before this point when
        // there are no entries.
        if (terminationDynamicObjectList == null) {
            return;
        }

        // Records without a departure date are left out of the window matching and are only logged
        // by the second loop below.
        Map<Date, List<DynamicObject>> departDateTerminationDynamicObjectMap = terminationDynamicObjectList
                .stream()
                .filter(it -> it.getDate("departdate") != null)
                .collect(Collectors.groupingBy(it -> it.getDate("departdate")));

        Queue<Date> departDateQueue = departDateTerminationDynamicObjectMap.keySet()
                .stream()
                .sorted()
                .collect(Collectors.toCollection(LinkedList::new));
        // The departure dates are read with a single cursor: dates on or before a window's entry
        // date are skipped, and each mapping takes every departure date inside its window.
        Date departDate = departDateQueue.poll();

        // 离职日期应该在 currentEmpEntRelMapping 之后，nextEmpEntRelMapping 之前
        for (EmpEntRelMapping empEntRelMapping : empEntRelMappingList) {
            Date currentEntryDate = empEntRelMapping.getEntryDate();
            Date nextEntryDate = empEntRelMapping.getNextEntryDate();

            // Windows are (entry, next entry]. Example: entries Jan 1 and Jun 1 with departures
            // May 31 and Jun 1. Both May 31 and Jun 1 go to Jan 1.
            while (departDate != null && departDate.compareTo(currentEntryDate) <= 0) {
                departDate = departDateQueue.poll();
            }
            while (departDate != null && departDate.compareTo(nextEntryDate) <= 0) {
                empEntRelMapping.getTerminateInfoDynamicObjectList()
                        .addAll(departDateTerminationDynamicObjectMap.get(departDate));
                departDate = departDateQueue.poll();
            }
        }

        // 追加一部分离职信息，这些信息的离职日期，小于所有入职经历的第一条入职经历。
        EmpEntRelMapping firstEmpEntRelMapping = empEntRelMappingList.get(0);
        for (DynamicObject dynamicObject : terminationDynamicObjectList) {
            Date date = dynamicObject.getDate("departdate");
            if (date == null) {
                LOG.warn("离职日期不能为空， dataid = {}", dynamicObject.get("id"));
                continue;
            }

            // A departure on or before the first entry date can never pass the first loop's strict
            // "after entry" test, so it is collected here on the first mapping.
            if (date.compareTo(firstEmpEntRelMapping.getEntryDate()) <= 0) {
                firstEmpEntRelMapping.getTerminateInfoDynamicObjectList().add(dynamicObject);
            }
        }
    }

    /**
     * 把 next 属性附加上
     *
     * @param empEntRelMappingList 人员项目经历
     */
    private void appendEmpEntRelMappingNext(List<EmpEntRelMapping> empEntRelMappingList) {
        // Links each mapping to its successor in list order; the last mapping gets no next.
        EmpEntRelMapping currentEmpEntRelMapping = null;
        for (int index = 0; index < empEntRelMappingList.size(); index++) {
            EmpEntRelMapping nextEmpEntRelMapping = empEntRelMappingList.get(index);

            if (currentEmpEntRelMapping != null) {
                currentEmpEntRelMapping.setNext(nextEmpEntRelMapping);
            }
            currentEmpEntRelMapping = nextEmpEntRelMapping;
        }
    }

    /**
     * Needs an exact key match. A date inside a window but not equal to an entry date yields null.
     */
    public DynamicObject getEmpEntRelMapping(Date date) {
        // 直接按日期取映射，不计算日期所在区间
        return Optional.ofNullable(empEntRelMappingMap.get(date))
                .map(EmpEntRelMapping::getEmpStageDynamicObject)
                .orElse(null);
    }

    public Map<Date, EmpEntRelMapping> getEmpEntRelMappingMap() {
        return empEntRelMappingMap;
    }

    /**
     * Finds the half-open window [entry, next entry) containing the date. Example: entries Jan 1
     * and Mar 1, so Feb 10 matches Jan 1. A null date, or a date before the first entry, falls
     * through to the first mapping.
     */
    public EmpEntRelMapping calculateEmpStageByDate(Date date) {
        if (empEntRelMappingList == null || empEntRelMappingList.isEmpty()) {
            return null;
        }

        for (EmpEntRelMapping empEntRelMapping : empEntRelMappingList) {
            Date currentEntryDate = empEntRelMapping.getEntryDate();
            Date nextEntryDate = empEntRelMapping.getNextEntryDate();

            if (date != null
                    && date.compareTo(currentEntryDate) >= 0
                    && date.compareTo(nextEntryDate) < 0) {
                return empEntRelMapping;
            }
        }

        // 默认返回第一条
        return empEntRelMappingList.get(0);
    }
}
