/*
 * Chooses the id field the timeline handler groups by.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

public enum EmployeeModelEnum {


    Employee,Assignment
}
