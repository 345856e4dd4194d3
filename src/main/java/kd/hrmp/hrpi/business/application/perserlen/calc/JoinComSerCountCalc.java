/*
 * Supplies the JOINCOMSERCOUNT calculation to the doCalc it inherits from AbstractServiceYearCalc.
 * It reads the same joincomdate start and empstage.departdate end as GroupServiceYearCalc. It
 * differs from that class only in its type, its adjustment key adjuestjoincomtime and its result
 * key joincomsercount.
 */
package kd.hrmp.hrpi.business.application.perserlen.calc;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

/**
 * 计算入公司时间
 *
 */
public class JoinComSerCountCalc extends AbstractServiceYearCalc implements IServiceYearCalc {

    /**
     * 入公司时间计算
     *
     * @param endDate 计算到该日期为止
     * @return 计算结果
     */
    @Override
    public CalcResult calc(Date endDate) {
        return doCalc(endDate);
    }

    /**
     * 初始化 JOINCOMSERCOUNT类型
     */
    @Override
    protected void doInitServiceYearType() {
        super.serviceYearType = ServiceYearType.JOINCOMSERCOUNT;
    }

    @Override
    protected String getStartDateField() {
        return "joincomdate";
    }

    @Override
    protected String getAdjustmentField() {
        return "adjuestjoincomtime";
    }

    @Override
    protected String getFieldPageKey() {
        return "hrpi_perserlen";
    }

    @Override
    protected String getFieldKey() {
        return "joincomsercount";
    }

    @Override
    protected String getEndDateField() {
        return "empstage.departdate";
    }

    @Override
    protected Date resolveActualEndDate(DynamicObject perserlenDy, Date calcEndDate) {
        // The end is read through getEndDateField, the same key the previous-period resolver uses.
        Date segEndDate = perserlenDy.getDate(getEndDateField());
        // Takes departdate when it is earlier than calcEndDate. A null departdate, or one on or
        // after calcEndDate, gives calcEndDate.
        return segEndDate != null && segEndDate.before(calcEndDate) ? segEndDate : calcEndDate;
    }

    @Override
    protected Date resolvePreviousPeriodEndDate(DynamicObject previousPeriod, Date calcEndDate) {
        // When the previous period has no departdate, orElseGet supplies
        // HRDateTimeUtils.getSysMaxDate instead of returning null. calcEndDate plays no part here.
        return Optional.ofNullable(previousPeriod.getDate(getEndDateField())).orElseGet(HRDateTimeUtils::getSysMaxDate);
    }
}
