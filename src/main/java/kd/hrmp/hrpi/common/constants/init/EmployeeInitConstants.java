/*
 * Constants of employee initialisation. POS_CATEGORY_1010 is the id of the post category whose
 * experiences count as the person's main positions.
 */
package kd.hrmp.hrpi.common.constants.init;

public interface EmployeeInitConstants {

    Long POS_CATEGORY_1010 = 1010L;
}
