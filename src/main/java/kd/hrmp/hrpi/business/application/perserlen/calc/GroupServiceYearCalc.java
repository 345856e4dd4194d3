/*
 * Supplies the COMSERCOUNT calculation to the doCalc it inherits from AbstractServiceYearCalc. It
 * starts from joincomdate, takes its end from the nested empstage.departdate path and applies
 * adjustcomtime. Both end-date resolvers read through getEndDateField, so changing that one key
 * changes both of them.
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
 * 集团司龄
 *
 */
public class GroupServiceYearCalc extends AbstractServiceYearCalc implements IServiceYearCalc {
    /**
     * 集团司龄计算
     *
     * @param endDate 结束日期
     * @return 计算结果
     */
    @Override
    public CalcResult calc(Date endDate) {
        return doCalc(endDate);
    }

    /**
     * 初始化 COMSERCOUNT类型
     */
    @Override
    protected void doInitServiceYearType() {
        super.serviceYearType = ServiceYearType.COMSERCOUNT;
    }

    @Override
    protected String getStartDateField() {
        return "joincomdate";
    }

    @Override
    protected String getEndDateField() {
        return "empstage.departdate";
    }

    @Override
    protected String getAdjustmentField() {
        return "adjustcomtime";
    }

    @Override
    protected String getFieldPageKey() {
        return "hrpi_perserlen";
    }

    @Override
    protected String getFieldKey() {
        return "comsercount";
    }

    @Override
    protected Date resolveActualEndDate(DynamicObject perserlenDy, Date calcEndDate) {
        // Reads the end through getEndDateField rather than a literal, so it stays in step with
        // resolvePreviousPeriodEndDate.
        Date segEndDate = perserlenDy.getDate(getEndDateField());
        // The earlier of departdate and calcEndDate wins. When departdate is null, or not before
        // calcEndDate, the result is calcEndDate.
        return segEndDate != null && segEndDate.before(calcEndDate) ? segEndDate : calcEndDate;
    }

    @Override
    protected Date resolvePreviousPeriodEndDate(DynamicObject previousPeriod, Date calcEndDate) {
        // A null departdate on the previous period is replaced by HRDateTimeUtils.getSysMaxDate,
        // which orElseGet calls only in that case. calcEndDate is unused.
        return Optional.ofNullable(previousPeriod.getDate(getEndDateField())).orElseGet(HRDateTimeUtils::getSysMaxDate);
    }
}
