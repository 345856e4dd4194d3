/*
 * Splits a date range into the dates on which one assignment's seniority reaches each multiple of
 * a step, which is 1, or 0.5 for HALF_YEAR, and builds a list of details for the range. handle
 * reads the range from calcServiceYearPeriodParam and evaluates serviceYearCalcUnit at both ends.
 * It then narrows the unit to one seniority record at a time and asks findCriticalDatesOptimized
 * for the crossing dates inside that record's span. findCriticalDatesOptimized walks the marks one
 * step apart and locates each with binarySearchForExactDate, which calls the unit's calc
 * repeatedly. Both fields must be set before handle runs, and afterwards the unit holds only the
 * last record processed.
 */
package kd.hrmp.hrpi.business.application.perserlen.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hrpi.common.entity.CalcPeriodServiceYearResult;
import kd.sdk.hr.hrpi.common.entity.CalcPeriodServiceYearResultDetail;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearPeriodParam;
import kd.sdk.hr.hrpi.common.entity.ServiceYearCalcUnit;
import kd.sdk.hr.hrpi.common.enums.CalcServiceYearResponseCode;
import kd.sdk.hr.hrpi.common.enums.ServiceYearQueryModel;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

public class SectionalServiceYearCalcHandler {
    /**
     * 司龄计算单元
     */
    private ServiceYearCalcUnit serviceYearCalcUnit;

    /**
     * 区间司龄计算参数
     */
    private CalcServiceYearPeriodParam calcServiceYearPeriodParam;

    /**
     * 区间司龄计算结果
     */
    private CalcPeriodServiceYearResult calcPeriodServiceYearResult = new CalcPeriodServiceYearResult();

    public ServiceYearCalcUnit getServiceYearCalcUnit() {
        return serviceYearCalcUnit;
    }

    public void setServiceYearCalcUnit(ServiceYearCalcUnit serviceYearCalcUnit) {
        this.serviceYearCalcUnit = serviceYearCalcUnit;
    }

    public CalcServiceYearPeriodParam getCalcServiceYearPeriodParam() {
        return calcServiceYearPeriodParam;
    }

    public void setCalcServiceYearPeriodParam(CalcServiceYearPeriodParam calcServiceYearPeriodParam) {
        this.calcServiceYearPeriodParam = calcServiceYearPeriodParam;
    }

    public CalcPeriodServiceYearResult getCalcPeriodServiceYearResult() {
        return calcPeriodServiceYearResult;
    }

    public void setCalcPeriodServiceYearResult(CalcPeriodServiceYearResult calcPeriodServiceYearResult) {
        this.calcPeriodServiceYearResult = calcPeriodServiceYearResult;
    }


    /**
     * 处理
     */
    public void handle() {
        List<CalcPeriodServiceYearResultDetail> list = new ArrayList<>();

        List<DynamicObject> dynamicObjectList = serviceYearCalcUnit.getServiceYearDynamicObjectList();
        Date paramStartDate = calcServiceYearPeriodParam.getStartDate();
        Date paramEndDate = calcServiceYearPeriodParam.getEndDate();
        // Both boundary results are taken before the loop swaps the unit's record list, so they
        // reflect all records rather than a single one.
        CalcResult calcResultStart = serviceYearCalcUnit.calc(paramStartDate);
        CalcResult calcResultEnd = serviceYearCalcUnit.calc(paramEndDate);
        // The range-start detail is added first and the range-end detail last, so every crossing
        // detail sits between them in the list.
        addParamCalcResult(paramStartDate, calcResultStart, list);

        // For social work age only the record with the latest startdate is kept; an empty list
        // stays empty and the loop below does nothing.
        if (serviceYearCalcUnit.getServiceYearType() == ServiceYearType.SOCIALWORKAGE) {
            // 工龄按最新的地点工作经历，即 最大的开始日期
            DynamicObject dynamicObject = dynamicObjectList.stream()
                    .max(Comparator.comparing(dy -> dy.getDate("startdate")))
                    .orElse(null);
            // clear and add act on the list object the getter returned, so the loop below iterates
            // the narrowed list.
            dynamicObjectList.clear();
            if (dynamicObject != null) {
                dynamicObjectList.add(dynamicObject);
            }
        }
        // 经历跳跃节点，使用改变后的节点与区间进行交集
        for (DynamicObject dynamicObject : dynamicObjectList) {
            // Each pass replaces the unit's records with this one record, so every calc call made
            // by findCriticalDatesOptimized and binarySearchForExactDate sees only this record.
            serviceYearCalcUnit.setServiceYearDynamicObjectList(Collections.singletonList(dynamicObject));
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            // The service-year type picks the adjustment field and whether startDate is replaced;
            // COMSERVICEYEAR keeps the record's own startdate.
            BigDecimal comserviceadjYear = BigDecimal.ZERO;
            // 司龄起止时间的开始日期为加入集团日期、工龄为加入社会日期、加入公司加入公司日期、加入集团圈算司龄 加入集团日期
            if (serviceYearCalcUnit.getServiceYearType() == ServiceYearType.SOCIALWORKAGE) {
                comserviceadjYear = dynamicObject.getBigDecimal("adjustworkage");
                startDate = dynamicObject.getDate("joinworktime");
            } else if (serviceYearCalcUnit.getServiceYearType() == ServiceYearType.COMSERCOUNT) {
                comserviceadjYear = dynamicObject.getBigDecimal("adjustcomtime");
                startDate = dynamicObject.getDate("joincomdate");
            } else if (serviceYearCalcUnit.getServiceYearType() == ServiceYearType.COMSERVICEYEAR) {
                comserviceadjYear = dynamicObject.getBigDecimal("comserviceadjyear");
            } else if (serviceYearCalcUnit.getServiceYearType() == ServiceYearType.JOINCOMSERCOUNT) {
                comserviceadjYear = dynamicObject.getBigDecimal("adjuestjoincomtime");
                startDate = dynamicObject.getDate("joincomdate");
            }
            // A record without a usable start date contributes no crossing details.
            if (startDate == null) {
                continue;
            }
            // The search window ends at the earlier of the range end and the record end, so a
            // record that ended inside the range stops its crossings at its own end.
            Date calcEndDate = paramEndDate.before(endDate) ? paramEndDate : endDate;
            if (serviceYearCalcUnit.getServiceYearType() == ServiceYearType.SOCIALWORKAGE) {
                // 整个工作经历的工龄计算都是从工作经历的开始日期计算到参数的结束日期
                calcEndDate = paramEndDate;
            }

            // The returned map keeps insertion order, so details are appended in ascending mark
            // order.
            Map<Double, Tuple<Date, BigDecimal>> criticalDatesOptimized = findCriticalDatesOptimized(startDate, comserviceadjYear, paramStartDate, calcEndDate);
            for (Map.Entry<Double, Tuple<Date, BigDecimal>> integerDateEntry : criticalDatesOptimized.entrySet()) {
                CalcPeriodServiceYearResultDetail detail = new CalcPeriodServiceYearResultDetail();
                // The key goes through new BigDecimal(double); multiples of 0.5 are exact in
                // binary, so a key such as 1.5 stays exactly 1.5.
                detail.setYear(new BigDecimal(integerDateEntry.getKey()));
                detail.setCalcDate(integerDateEntry.getValue().item1);
                detail.setPrecisionYear(integerDateEntry.getValue().item2);
                // Unlike the boundary details from addParamCalcResult, crossing details never call
                // setPoint.
                detail.setCalcServiceYearResponseCode(CalcServiceYearResponseCode.SUCCESS);
                list.add(detail);
            }
        }
        addParamCalcResult(paramEndDate, calcResultEnd, list);
        calcPeriodServiceYearResult.setCalcPeriodServiceYearResultDetailList(list);
        calcPeriodServiceYearResult.setAssignmentId(serviceYearCalcUnit.getAssignmentId());
        calcPeriodServiceYearResult.setParamId(serviceYearCalcUnit.getParamId());
        calcPeriodServiceYearResult.setHrModelType(calcServiceYearPeriodParam.getHrModelType());
    }


    /**
     * 加入开始、结束日期的计算结果
     */
    private void addParamCalcResult(Date paramDate, CalcResult calcResult, List<CalcPeriodServiceYearResultDetail> list) {
        // year takes the formatted value and precisionYear the raw one, and a failed calc is
        // reported as NOT_IN_CALC_PERIOD.
        CalcPeriodServiceYearResultDetail detail = new CalcPeriodServiceYearResultDetail();
        detail.setYear(calcResult.getFormatYear());
        detail.setCalcDate(paramDate);
        detail.setPrecisionYear(calcResult.getYear());
        detail.setPoint(Boolean.FALSE);
        if (calcResult.isSuccess()) {
            detail.setCalcServiceYearResponseCode(CalcServiceYearResponseCode.SUCCESS);
        } else {
            detail.setCalcServiceYearResponseCode(CalcServiceYearResponseCode.NOT_IN_CALC_PERIOD);
        }
        list.add(detail);
    }


    /**
     * Returns each mark reached between calcStartDate and calcEndDate in ascending order, mapped
     * to the first date it is reached and the seniority on that date.
     */
    public Map<Double, Tuple<Date, BigDecimal>> findCriticalDatesOptimized(
            Date startDate, BigDecimal adjustment, Date calcStartDate, Date calcEndDate) {
        Map<Double, Tuple<Date, BigDecimal>> result = new LinkedHashMap<>();

        // 获取配置的计算步长
        ServiceYearQueryModel queryModel = calcServiceYearPeriodParam.getServiceYearQueryModel();
        BigDecimal step = getStep(queryModel);

        // 计算calcStartDate的司龄信息
        CalcResult calcResult = serviceYearCalcUnit.calc(calcStartDate);

        // 初始化指针
        BigDecimal firstNode = BigDecimal.ZERO;

        if (!calcResult.isSuccess()) {
            // 不在run区间，从第一个满足配置步长的整数倍开始
            firstNode = adjustment.divide(step, 0, RoundingMode.CEILING).multiply(step);
        } else {
            // 在run区间，获取calcStartDate的司龄
            BigDecimal startSeniority = calcResult.getYear();

            // 找到大于等于startSeniority的第一个整数倍节点
            firstNode = startSeniority.divide(step, 0, RoundingMode.CEILING).multiply(step);

            // When the start date lands exactly on a mark, that date is its crossing and the
            // search resumes one step later.
            if (firstNode.compareTo(startSeniority) == 0) {
                Tuple<Date, BigDecimal> exactDate = Tuple.create(calcStartDate, startSeniority);
                result.put(firstNode.doubleValue(), exactDate);
                firstNode = firstNode.add(step);
            } else if (startSeniority.compareTo(firstNode) < 0) {
                // 当开始日期的司龄小于最近节点时，找出比当前司龄先的前一个司龄节点
                BigDecimal preNode = startSeniority.divide(step, 0, RoundingMode.CEILING).multiply(step).subtract(step);
                // 前一天的日期
                Date prevDate = HRDateTimeUtils.addDay(calcStartDate, -1L);
                CalcResult prevResult = serviceYearCalcUnit.calc(prevDate);
                // The mark below is recorded against calcStartDate only when the day before had no
                // result or was still under it, meaning the mark was crossed on the start date
                // itself, for instance when a record begins with an adjustment already applied.
                if (prevResult == null || prevResult.getYear() == null || prevResult.getYear().compareTo(preNode) < 0) {
                    Tuple<Date, BigDecimal> tuple = Tuple.create(calcStartDate, startSeniority);
                    result.put(preNode.doubleValue(), tuple);
                }
            }
        }

        BigDecimal point = firstNode;
        // The cap bounds the walk at 200 marks, which at step 0.5 spans 100 years of seniority.
        int maxIterations = 200;
        for (int i = 0; i < maxIterations; i++) {
            // 使用二分查找确定精确日期
            Tuple<Date, BigDecimal> exactDate = binarySearchForExactDate(point, calcStartDate, calcEndDate);
            if (exactDate == null || exactDate.item1.after(calcEndDate)) {
                // The walk stops at the first mark that cannot be located; later marks are not
                // tried.
                break;
            }
            result.put(point.doubleValue(), exactDate);
            // 移动到下一个点
            point = point.add(step);
        }

        return result;
    }

    /**
     * 根据查询模式获取计算步长
     */
    private BigDecimal getStep(ServiceYearQueryModel queryModel) {
        if (queryModel == null) {
            return BigDecimal.ONE; // 默认整数
        }
        // null and every mode other than HALF_YEAR use step 1.
        return queryModel == ServiceYearQueryModel.HALF_YEAR
                ? new BigDecimal("0.5")
                : BigDecimal.ONE;
    }

    /**
     * 二分查找区间内司龄首次达到目标值的日期
     */
    public Tuple<Date, BigDecimal> binarySearchForExactDate(BigDecimal target, Date calcStartDate, Date calcEndDate) {
        // Both bounds are truncated to whole days, and the search relies on seniority never
        // decreasing from one day to the next.
        Date leftDate = HRDateTimeUtils.truncateDate(calcStartDate);
        Date rightDate = HRDateTimeUtils.truncateDate(calcEndDate);
        Date foundDate = null;
        BigDecimal foundSeniority = null;
        while (!leftDate.after(rightDate)) {
            // 计算中间日期（缩小区间）
            long dayDiff = HRDateTimeUtils.dateDiff("d", leftDate, rightDate);
            // Example: bounds ten days apart give a midpoint five days after leftDate, so each
            // pass halves the span.
            Date midDate = HRDateTimeUtils.addDay(leftDate, dayDiff / 2L);

            CalcResult midResult = serviceYearCalcUnit.calc(midDate);
            // Days with no result are treated as lying before the answer.
            if (midResult == null || midResult.getYear() == null) {
                // 如果计算失败，向右扩展区间，尝试右半区间
                leftDate = HRDateTimeUtils.addDay(midDate, 1L);
                continue;
            }

            BigDecimal midSeniority = midResult.getYear();
            // The earliest day at or above target seen so far is kept while the search moves into
            // the earlier half.
            if (midSeniority.compareTo(target) >= 0) {
                // 找到可能解，继续在左半区间查找更早日期
                foundDate = midDate;
                foundSeniority = midSeniority;
                rightDate = HRDateTimeUtils.addDay(midDate, -1L);
            } else {
                // 左半区间无解，在右半区间查找
                leftDate = HRDateTimeUtils.addDay(midDate, 1L);
            }
        }

        if (foundDate == null) {
            return null;
        }
        // 验证前一天的日期，如果前一天的司龄不会小于给定的司龄，返回null，代表不存在该司龄。
        Date prevDate = HRDateTimeUtils.addDay(foundDate, -1L);
        CalcResult prevResult = serviceYearCalcUnit.calc(prevDate);
        if (prevResult != null && prevResult.getYear() != null && prevResult.getYear().compareTo(target) >= 0) {
            return null;
        }
        // Several marks can share one date when seniority jumps, e.g. a jump from 2.5 to 4.2 in
        // one day yields both 3 and 4 on that day.
        return Tuple.create(foundDate, foundSeniority);
    }
}
