/*
 * Outcome of one service-year detail: SUCCESS when a value was calculated, NOT_IN_CALC_PERIOD when
 * the date lies outside every period the records cover.
 */
package kd.sdk.hr.hrpi.common.enums;

public enum CalcServiceYearResponseCode {

    SUCCESS,

    NOT_IN_CALC_PERIOD
}
