/*
 * Values of the businessstatus field of reporting relations: "0" not yet effective, "1"
 * effective, "2" expired. getBusinessStatusByDate gives the status that a start and end date mean
 * today: waiting before the start day, expired from the end day on (a relation counts up to the day
 * before its end date), effective in between, and null without a start date.
 */
package kd.hrmp.hrpi.common.enums;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

public enum BusinessStatusEnum {

    /**
     * 待生效
     */
    BUSINESS_WAIT("0"),

    /**
     * 已生效
     */
    BUSINESS_EFF("1"),

    /**
     * 已失效
     */
    BUSINESS_EXPIRED("2");

    private final String code;

    BusinessStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据开始日期、结束日期计算当前的业务状态
     *
     * @param startDate 开始日期
     * @param endDate   结束日期，为空表示无结束
     * @return 业务状态编码，开始日期为空时返回null
     */
    public static String getBusinessStatusByDate(Date startDate, Date endDate) {
        if (startDate == null) {
            return null;
        }
        LocalDate today = toDay(DateUtil.getCurrentDate());
        if (toDay(startDate).isAfter(today)) {
            return BUSINESS_WAIT.getCode();
        }
        if (endDate != null && !toDay(endDate).isAfter(today)) {
            return BUSINESS_EXPIRED.getCode();
        }
        return BUSINESS_EFF.getCode();
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
