/*
 * A service-year calculator: returns the service year reached on the given date by the records it
 * has been handed. The calculators are shared singletons, one per ServiceYearType.
 */
package kd.sdk.hr.hrpi.business.service;

import java.util.Date;

import kd.sdk.hr.hrpi.common.entity.CalcResult;

public interface IServiceYearCalc {

    /**
     * 计算截至指定日期的年限
     *
     * @param endDate 计算到该日期为止
     * @return 计算结果，不为空
     */
    CalcResult calc(Date endDate);
}
