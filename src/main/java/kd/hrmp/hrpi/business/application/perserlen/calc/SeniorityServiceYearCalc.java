/*
 * Supplies the SOCIALWORKAGE calculation to the doCalc it inherits from AbstractServiceYearCalc,
 * starting from joinworktime and applying adjustworkage. It overrides neither end-date resolver,
 * so the base class handling of the end date applies unchanged.
 */
package kd.hrmp.hrpi.business.application.perserlen.calc;

import java.util.Date;

import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

/**
 * 社会工龄
 *
 */
public class SeniorityServiceYearCalc extends AbstractServiceYearCalc implements IServiceYearCalc {

    /**
     * 社会工龄计算
     *
     * @param endDate 计算到该日期为止
     * @return 计算结果
     */
    @Override
    public CalcResult calc(Date endDate) {
        // Delegates entirely to doCalc, which works from the field keys returned below.
        return doCalc(endDate);
    }

    /**
     * 初始化SOCIALWORKAGE类型
     */
    @Override
    protected void doInitServiceYearType() {
        super.serviceYearType = ServiceYearType.SOCIALWORKAGE;
    }

    @Override
    protected String getStartDateField() {
        // Same start field as WorkYearServiceYearCalc. The two classes differ only in type,
        // adjustment key and result key.
        return "joinworktime";
    }

    @Override
    protected String getAdjustmentField() {
        return "adjustworkage";
    }

    @Override
    protected String getFieldPageKey() {
        return "hrpi_perserlen";
    }

    @Override
    protected String getFieldKey() {
        return "socialworkage";
    }
}
