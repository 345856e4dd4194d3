/*
 * Person models an entity can belong to, as stored in the employee-mode setting of its person-model
 * configuration: the three core models (global person, employee, assignment) and the attachments
 * of an employee or of an assignment.
 */
package kd.hrmp.hrpi.common.enums;

public enum EmployeeModelConfigTypeEnum {

    /**
     * 自然人
     */
    GOLBALPERSON_MODE("globalperson"),

    /**
     * 员工
     */
    EMPLOYEE_MODEL("employee"),

    /**
     * 任职
     */
    ASSIGNMENT_MODEL("assignment"),

    /**
     * 员工附属
     */
    EMPLOYEE_ATTACH_MODEL("employee_attach"),

    /**
     * 任职附属
     */
    ASSIGNMENT_ATTACH_MODEL("assignment_attach");

    private final String code;

    EmployeeModelConfigTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
