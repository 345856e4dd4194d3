/*
 * Supplies the WORKYEAR calculation to the doCalc it inherits from AbstractServiceYearCalc,
 * starting from joinworktime, applying adjustworktime and writing to workyear. No end-date
 * resolver is overridden, so the base class behaviour for the end date applies unchanged.
 */
package kd.hrmp.hrpi.business.application.perserlen.calc;

import java.util.Date;

import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

/**
 * 工龄
 *
 */
public class WorkYearServiceYearCalc extends AbstractServiceYearCalc implements IServiceYearCalc {

    /**
     * 工龄计算
     *
     * @param endDate 计算到该日期为止
     * @return 计算结果
     */
    @Override
    public CalcResult calc(Date endDate) {
        // Delegates to doCalc and passes the endDate bound through as given.
        return doCalc(endDate);
    }

    /**
     * 初始化 WORKYEAR类型
     */
    @Override
    protected void doInitServiceYearType() {
        super.serviceYearType = ServiceYearType.WORKYEAR;
    }

    @Override
    protected String getStartDateField() {
        return "joinworktime";
    }

    @Override
    protected String getAdjustmentField() {
        return "adjustworktime";
    }

    @Override
    protected String getFieldPageKey() {
        return "hrpi_perserlen";
    }

    @Override
    protected String getFieldKey() {
        return "workyear";
    }
}
