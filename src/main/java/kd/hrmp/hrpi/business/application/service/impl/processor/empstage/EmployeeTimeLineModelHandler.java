/*
 * Builds one linked timeline per assignment or employee from records ordered by a date field, so
 * that the record before a given one on its timeline can be looked up. handle fills the maps and
 * must run before calcCloseTimeLineDynamicObject; before that, every lookup returns null. Nodes
 * are chained forward while iterating, then back-linked per group.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 时间线处理
 */
public class EmployeeTimeLineModelHandler {

    private static final Log LOG = LogFactory.getLog(EmployeeTimeLineModelHandler.class);

    /**
     * 集合
     */
    private List<DynamicObject> dynamicObjectList;

    /**
     * 时间字段
     */
    private String fieldName;

    /**
     * 模型
     */
    private EmployeeModelEnum employeeModelEnum = EmployeeModelEnum.Assignment;

    /**
     * 用人模型员工时间轴
     */
    private Map<Long, EmployeeTimeLineModel> employeeIdTimeLineModelMap = Maps.newConcurrentMap();

    /**
     * 用来区分员工改变
     */
    private Map<Long, List<DynamicObject>>  groupMap;

    /**
     * Record to its own node; brother records also get an entry, but with an unlinked node.
     */
    private Map<DynamicObject, EmployeeTimeLineModel> employeeTimeLineModelMap = Maps.newConcurrentMap();

    public EmployeeTimeLineModelHandler(List<DynamicObject> dynamicObjectList, String fieldName) {
        this.dynamicObjectList = dynamicObjectList;
        this.fieldName = fieldName;
    }

    public EmployeeTimeLineModelHandler(List<DynamicObject> dynamicObjectList, String fieldName, EmployeeModelEnum employeeModelEnum) {
        this.dynamicObjectList = dynamicObjectList;
        this.fieldName = fieldName;
        this.employeeModelEnum = employeeModelEnum;
    }

    public void handle() {
        // The default model groups by assignment_id; Employee groups by employee_id.
        String groupFieldName = EmployeeModelEnum.Assignment == employeeModelEnum ? "assignment_id" : "employee_id";

        // Sorts first, then groups; groupingBy keeps encounter order inside each list, so every
        // group is ascending by date. A null date fails in the comparator.
        groupMap = dynamicObjectList.stream()
                .sorted((first, second) -> {
                    Date startDate1 = first.getDate(fieldName);
                    Date startDate2 = second.getDate(fieldName);
                    return startDate1.compareTo(startDate2);
                })
                .collect(Collectors.groupingBy(it -> it.getLong(groupFieldName)));

        EmployeeTimeLineModel currentEmployeeTimeLineModel = null;
        for (Map.Entry<Long, List<DynamicObject>> employeeAttachEntry : groupMap.entrySet()) {

            List<DynamicObject> attachmentDynamicObjectList = employeeAttachEntry.getValue();
            for (DynamicObject dynamicObject : attachmentDynamicObjectList) {
                Date startDate = dynamicObject.getDate(fieldName);
                EmployeeTimeLineModel timeLineModel = new EmployeeTimeLineModel(fieldName, dynamicObject);
                // Each record, brothers included, maps to its freshly built node. For a brother
                // that node is never linked, so its lookup finds no prev.
                employeeTimeLineModelMap.put(dynamicObject, timeLineModel);
                //判断是否在同一天,在同一天即是兄弟，否则是下一个
                if (currentEmployeeTimeLineModel != null
                        && startDate.compareTo(currentEmployeeTimeLineModel.getStartDate()) == 0) {
                    currentEmployeeTimeLineModel.addBrother(dynamicObject);
                } else {
                    if (currentEmployeeTimeLineModel != null) {
                        currentEmployeeTimeLineModel.appendNext(timeLineModel);
                        currentEmployeeTimeLineModel = currentEmployeeTimeLineModel.getNext();
                    } else {
                        // 第一个
                        currentEmployeeTimeLineModel = timeLineModel;
                        employeeIdTimeLineModelMap.put(employeeAttachEntry.getKey(), timeLineModel);
                    }

                    employeeTimeLineModelMap.put(dynamicObject, timeLineModel);
                }
            }
            // The head always exists, because every group holds at least one record and its first
            // record stores a head.
            employeeIdTimeLineModelMap.get(employeeAttachEntry.getKey()).setPrev();
            // 变换人员，时间线关闭，变换时间线
            currentEmployeeTimeLineModel = null;
        }
    }

    /**
     * Returns the record of the preceding node on the same timeline. It returns null for unknown
     * records, for heads, and for brothers.
     */
    public DynamicObject calcCloseTimeLineDynamicObject(DynamicObject dynamicObject) {
        // 未参与时间线计算的数据直接返回空
        EmployeeTimeLineModel currentTimeLineModel = employeeTimeLineModelMap.get(dynamicObject);
        if (currentTimeLineModel == null) {
            return null;
        }

        EmployeeTimeLineModel prev = currentTimeLineModel.getPrev();
        if (prev == null) {
            return null;
        }

        return prev.getDynamicObject();
    }
}
