/*
 * Represents one node of a date-ordered timeline built around a single record. It holds the
 * record, its start date read from the given field, and the optional employee and assignment ids.
 * The handler chains nodes forward with appendNext, and one setPrev call on the head fills the
 * backward links. Records sharing a node's start date are kept as brothers instead of getting
 * their own place in the chain.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 员工时间轴模型
 */
public class EmployeeTimeLineModel {

    private static final Log LOG = LogFactory.getLog(EmployeeTimeLineModel.class);

    /**
     * 时间字段
     */
    private final String fieldName;

    private long employeeId;

    private long assignmentId;

    /**
     * 开始时间
     */
    private Date startDate;

    /**
     * 数据实体
     */
    private DynamicObject dynamicObject;

    /**
     * 下一个事件
     */
    private EmployeeTimeLineModel next;

    /**
     * 前一个事件
     */
    private EmployeeTimeLineModel prev;

    private List<DynamicObject> brotherList = Lists.newArrayList();

    public EmployeeTimeLineModel(String fieldName, DynamicObject dynamicObject) {
        this.fieldName = fieldName;
        this.dynamicObject = dynamicObject;
        // Read once at construction, so later changes to the record's field do not move the node.
        this.startDate = dynamicObject.getDate(fieldName);

        // 操作员工
        if (dynamicObject.getDataEntityType().getProperties().containsKey("employee_id")) {
            // Read only when the entity type declares the property; otherwise the id stays 0.
            this.employeeId = dynamicObject.getLong("employee_id");
        }

        //操作任职
        if (dynamicObject.getDataEntityType().getProperties().containsKey("assignment_id")) {
            this.assignmentId = dynamicObject.getLong("assignment_id");
        }
    }

    void appendNext(EmployeeTimeLineModel employeeTimeLineModel) {
        this.next = employeeTimeLineModel;
    }

    /**
     * Holds records with the same start date as this node; they are not linked into the chain.
     */
    void addBrother(DynamicObject dynamicObject) {
        this.brotherList.add(dynamicObject);
    }

    public String getFieldName() {
        return fieldName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public EmployeeTimeLineModel getNext() {
        return next;
    }

    /**
     * Recursively sets prev on every later node, so it must be called on the head after the chain
     * is complete.
     */
    public void setPrev() {
        if (next != null) {
            next.prev = this;
            next.setPrev();
        }
    }

    public EmployeeTimeLineModel getPrev() {
        return prev;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public long getAssignmentId() {
        return assignmentId;
    }
}
