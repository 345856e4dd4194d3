/*
 * Derives a contract's status (pending, expired or in effect) from its start, end and planned end
 * dates compared with today's date.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.common.constants.attach.ContractInfoConstants;

public class ContractUtil {

    private static final Log LOGGER = LogFactory.getLog(ContractUtil.class);

    private ContractUtil() {
        // Throws even when reached by reflection, so the class is only used through its static
        // method.
        throw new UnsupportedOperationException("can not init");
    }

    /**
     * 合同状态 状态定义： 1.状态为“生效中”的合同信息：一定有开始日期，且只有无结束日期和结束日期晚于或等于当前日期；或者开始日期早于当前日期，没有结束日期 2.状态为“待生效”的合同信息：一定有开始日期，且开始日期晚于当前日期；或开始日期等于当前日期的不属于待生效
     * 3.状态为“已失效”的合同信息：一定有开始日期且结束日期早于当前日期（结束日期等于当前日期不属于已失效）
     * 结束日期为空时取计划结束日期
     *
     * @return 合同状态，开始日期为空时返回null
     */
    public static String calcContractStatus(DynamicObject dataEntity) {
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        Date planEndDate = dataEntity.getDate("planenddate");
        LOGGER.info("startDate|{},endDate|{},planEndDate|{}", startDate, endDate, planEndDate);
        if (startDate == null) {
            return null;
        }
        // The end date falls back to the planned end date and then to the system maximum date, so
        // a contract with neither stays in effect from its start onward.
        if (endDate == null) {
            endDate = planEndDate;
            if (endDate == null) {
                // 系统最大日期
                endDate = HRDateTimeUtils.getSysMaxDate();
            }
        }
        // Today is truncated to the day, so a start or end date stored as today's midnight is
        // neither after nor before it; a contract that starts and ends today is therefore in
        // effect.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        // 开始日期晚于当前日期时为“待生效”
        if (startDate.after(today)) {
            return ContractInfoConstants.ContractStatus.STATUS_PENDING.getValue();
        }
        // 结束日期早于当前日期时为“已失效”
        if (endDate.before(today)) {
            return ContractInfoConstants.ContractStatus.STATUS_NO_EFFECT.getValue();
        }
        // 开始日期不晚于当前日期且结束日期不早于当前日期
        return ContractInfoConstants.ContractStatus.STATUS_IN_EFFECT.getValue();
    }

}
