/*
 * Base of the service-year calculators. A subclass names its type, the fields it reads from the
 * hrpi_perserlen records (start date, adjustment, the result field whose decimal scale formats the
 * value) and how the end of a record is found; doCalc then computes the service year reached on a
 * date from the records last handed over through setServiceYearDynamicObjectList.
 * Only records that have a startdate and whose start field lies on or before the date take part,
 * walked in startdate order. Social work age and work year come from the latest such record alone:
 * years from its start to the date plus its adjustment. The other kinds add up the periods: a record
 * whose period ended on or before the date, and that is followed by another record already begun,
 * adds its full length plus its adjustment to a carry (company service years drop the carry at a
 * record not marked iscontinueserviceyear); the first record that is still running, or the last
 * begun one, adds its length up to its actual end, its adjustment and the carry. When no record has
 * begun on the date, the result is unsuccessful with a null year. The records are kept per thread,
 * because the calculators are shared singletons.
 */
package kd.sdk.hr.hrpi.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.sdk.hr.hrpi.business.internal.support.HRPerSerLenSupport;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

public abstract class AbstractServiceYearCalc implements IServiceYearCalc {

    /**
     * Decimal places of the precise value; four places tell single days apart.
     */
    private static final int PRECISE_SCALE = 4;

    /**
     * 年限类型，由子类在doInitServiceYearType中设置
     */
    protected ServiceYearType serviceYearType;

    private final ThreadLocal<List<DynamicObject>> serviceYearDynamicObjectList = new ThreadLocal<>();

    protected AbstractServiceYearCalc() {
        doInitServiceYearType();
    }

    /**
     * 设置参与计算的服务年限数据，对当前线程后续的calc生效
     */
    public void setServiceYearDynamicObjectList(List<DynamicObject> serviceYearDynamicObjectList) {
        this.serviceYearDynamicObjectList.set(serviceYearDynamicObjectList);
    }

    protected abstract void doInitServiceYearType();

    protected abstract String getStartDateField();

    protected String getEndDateField() {
        return "enddate";
    }

    protected abstract String getAdjustmentField();

    protected abstract String getFieldPageKey();

    protected abstract String getFieldKey();

    /**
     * End of the record's period for this calculation; by default the calculation date itself.
     */
    protected Date resolveActualEndDate(DynamicObject perserlenDy, Date calcEndDate) {
        return calcEndDate;
    }

    /**
     * End of an earlier record's period; by default the value of the end date field, null when
     * empty, which makes the record count as still running.
     */
    protected Date resolvePreviousPeriodEndDate(DynamicObject previousPeriod, Date calcEndDate) {
        return previousPeriod.getDate(getEndDateField());
    }

    protected CalcResult doCalc(Date endDate) {
        CalcResult result = new CalcResult();
        List<DynamicObject> records = serviceYearDynamicObjectList.get();
        if (endDate == null || records == null || records.isEmpty()) {
            return result;
        }
        LocalDate calcDay = toDay(endDate);
        List<DynamicObject> begunRecords = records.stream()
                .filter(dy -> dy.getDate("startdate") != null)
                .filter(dy -> {
                    Date start = dy.getDate(getStartDateField());
                    return start != null && !toDay(start).isAfter(calcDay);
                })
                .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                .collect(Collectors.toList());
        if (begunRecords.isEmpty()) {
            return result;
        }
        int scale = BusinessDataUtil.getFieldScale(getFieldPageKey(), getFieldKey());
        int preciseScale = Math.max(PRECISE_SCALE, scale);
        BigDecimal length;
        if (serviceYearType == ServiceYearType.SOCIALWORKAGE || serviceYearType == ServiceYearType.WORKYEAR) {
            // 工龄按最新的工作经历计算
            length = periodLength(begunRecords.get(begunRecords.size() - 1), endDate, preciseScale);
        } else {
            length = accumulatedLength(begunRecords, endDate, calcDay, preciseScale);
        }
        result.setSuccess(true);
        result.setYear(length);
        result.setFormatYear(length.setScale(scale, RoundingMode.DOWN));
        return result;
    }

    private BigDecimal accumulatedLength(List<DynamicObject> begunRecords, Date endDate, LocalDate calcDay, int preciseScale) {
        BigDecimal carry = BigDecimal.ZERO;
        int lastIndex = begunRecords.size() - 1;
        for (int i = 0; i < lastIndex; i++) {
            DynamicObject record = begunRecords.get(i);
            carry = resetCarry(record, carry);
            Date previousEnd = resolvePreviousPeriodEndDate(record, endDate);
            if (previousEnd == null || toDay(previousEnd).isAfter(calcDay)) {
                // 该段经历仍在进行中，计算到此为止
                return periodLength(record, endDate, preciseScale).add(carry);
            }
            Date start = record.getDate(getStartDateField());
            carry = carry.add(HRPerSerLenSupport.calcYearsDiffNew(previousEnd, start, preciseScale)).add(adjustment(record));
        }
        DynamicObject lastRecord = begunRecords.get(lastIndex);
        carry = resetCarry(lastRecord, carry);
        return periodLength(lastRecord, endDate, preciseScale).add(carry);
    }

    private BigDecimal resetCarry(DynamicObject record, BigDecimal carry) {
        // 公司司龄：不连续计算司龄的经历清空之前累计的年限
        if (serviceYearType == ServiceYearType.COMSERVICEYEAR && !record.getBoolean("iscontinueserviceyear")) {
            return BigDecimal.ZERO;
        }
        return carry;
    }

    private BigDecimal periodLength(DynamicObject record, Date endDate, int preciseScale) {
        Date start = record.getDate(getStartDateField());
        Date actualEnd = resolveActualEndDate(record, endDate);
        return HRPerSerLenSupport.calcYearsDiffNew(actualEnd, start, preciseScale).add(adjustment(record));
    }

    private BigDecimal adjustment(DynamicObject record) {
        BigDecimal adjustment = record.getBigDecimal(getAdjustmentField());
        return adjustment == null ? BigDecimal.ZERO : adjustment;
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
