/*
 * Step of the marks a period calculation reports: YEAR reports every whole year of service,
 * HALF_YEAR every half year.
 */
package kd.sdk.hr.hrpi.common.enums;

public enum ServiceYearQueryModel {

    /**
     * 按年
     */
    YEAR,

    /**
     * 按半年
     */
    HALF_YEAR
}
