/*
 * The kinds of service year the calculators produce. Each constant belongs to one calculator and
 * one result field of hrpi_perserlen: SOCIALWORKAGE socialworkage, COMSERVICEYEAR comserviceyear,
 * COMSERCOUNT comsercount, WORKYEAR workyear and JOINCOMSERCOUNT joincomsercount.
 */
package kd.sdk.hr.hrpi.common.enums;

public enum ServiceYearType {

    /**
     * 社会工龄
     */
    SOCIALWORKAGE,

    /**
     * 公司司龄
     */
    COMSERVICEYEAR,

    /**
     * 集团司龄
     */
    COMSERCOUNT,

    /**
     * 工龄
     */
    WORKYEAR,

    /**
     * 入公司时间
     */
    JOINCOMSERCOUNT
}
