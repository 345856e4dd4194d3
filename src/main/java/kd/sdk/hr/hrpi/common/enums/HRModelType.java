/*
 * Says what the ids of a service-year request stand for: employees, assignments or
 * position-organisation relations (EMPPOSORGREL). The handlers turn each of them into an
 * assignment id before they calculate.
 */
package kd.sdk.hr.hrpi.common.enums;

public enum HRModelType {

    EMPLOYEE,

    ASSIGNMENT,

    EMPPOSORGREL
}
