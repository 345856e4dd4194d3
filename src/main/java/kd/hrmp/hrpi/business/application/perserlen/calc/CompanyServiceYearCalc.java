/*
 * Supplies the COMSERVICEYEAR calculation to the doCalc it inherits from AbstractServiceYearCalc.
 * It overrides the base class hooks with keys for the start date, adjustment, page and result
 * fields, and with two end-date resolvers. calc only forwards to doCalc, so these keys and
 * resolvers decide what the calculation reads and where it stops.
 */
package kd.hrmp.hrpi.business.application.perserlen.calc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

/**
 * 公司司龄
 *
 */
public class CompanyServiceYearCalc extends AbstractServiceYearCalc implements IServiceYearCalc {
    /**
     * 公司司龄计算
     *
     * @param endDate 结束日期
     * @return 计算结果
     */
    @Override
    public CalcResult calc(Date endDate) {
        return doCalc(endDate);
    }

    /**
     * 初始化 COMSERVICEYEAR类型
     */
    @Override
    protected void doInitServiceYearType() {
        super.serviceYearType = ServiceYearType.COMSERVICEYEAR;
    }

    @Override
    protected String getStartDateField() {
        return "startdate";
    }

    @Override
    protected String getAdjustmentField() {
        return "comserviceadjyear";
    }

    @Override
    protected String getFieldPageKey() {
        return "hrpi_perserlen";
    }

    @Override
    protected String getFieldKey() {
        return "comserviceyear";
    }

    @Override
    protected Date resolveActualEndDate(DynamicObject perserlenDy, Date calcEndDate) {
        Date segEndDate = perserlenDy.getDate("enddate");
        // The record's own enddate caps the calculation when it is earlier than calcEndDate. A
        // null enddate, or one on or after calcEndDate, yields calcEndDate.
        return segEndDate != null && segEndDate.before(calcEndDate) ? segEndDate : calcEndDate;
    }

    @Override
    protected Date resolvePreviousPeriodEndDate(DynamicObject previousPeriod, Date calcEndDate) {
        // Returns the previous period's stored enddate unchanged, so the result is null when that
        // field is empty. calcEndDate is not used here.
        return previousPeriod.getDate("enddate");
    }
}
