/*
 * Reads charge-person records from the entity annotated as haos_chargeperson, always restricted to
 * datastatus 1 or 2. Point-in-time queries keep rows whose effdt is on or before the date and
 * whose leffdt is after it. The tag query runs in two stages. First, queryChargePerson fetches a
 * coarse candidate set covering every requested employee and department and the full date span.
 * Then queryChargeTag keeps only candidates whose own employee, department and validity range
 * match at least one parameter, with getMinDate and getMaxDate supplying that span.
 */
package kd.hrmp.hrpi.business.domain.charge.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.charge.service.IChargeDomainService;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;
import kd.hrmp.hrpi.common.util.LocalDateRange;

/**
 * @description 负责人
 **/
@EntityNumber("haos_chargeperson")
public final class ChargeDomainServiceImpl extends AbstractHRBaseDomainService implements IChargeDomainService {


    @Override
    public DynamicObject[] queryChargeByOrgIdAndDate(String selectField, List<Long> adminOrgId, Date queryDate) {
        // An empty or null selectField falls back to a fixed list of position, job, department,
        // employee and validity fields.
        if (StringUtils.isEmpty(selectField)) {
            selectField = "id,empposorgrel.position.id,empposorgrel.position.name,empposorgrel.position.number,empposorgrel.job.id,empposorgrel.job.name,empposorgrel.job.number,"
                + "adminorg.id,adminorg.name,adminorg.number, empposorgrel.id,empposorgrel.number,empposorgrel.employee.id, isagencycharge, effdt, leffdt, datastatus, ismain, changesource.id";
        }
        QFilter filter = new QFilter("adminorg", "in", adminOrgId);
        // Together with the next line this keeps effdt <= queryDate < leffdt, so a row ending
        // exactly on queryDate is excluded and one starting on it is included.
        filter.and("effdt", "<=", queryDate);
        filter.and("leffdt", ">", queryDate);
        filter.and("datastatus", "in", new String[]{"1", "2"});

        return super.queryOriginalArray(selectField, new QFilter[] {filter});
    }

    @Override
    public DynamicObject[] queryChargeManByOrgIdAndDate(Set<Long> orgIds, Date minDate) {
        // Only the end is bounded: every record whose leffdt is on or after minDate is returned,
        // including ones whose effdt lies later.
        QFilter effDtFilter = new QFilter("leffdt", ">=", minDate);
        QFilter adminOrgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        return super.query("id,adminorg, empposorgrel, isagencycharge, effdt, leffdt, datastatus, ismain, changesource",
                new QFilter[]{dataStatusFilter, adminOrgIdFilter, effDtFilter});
    }

    /**
     * 查询台账负责人标签
     */
    @Override
    public DynamicObject[] queryChargeTag(List<QueryTagParam> queryTagParamList){
        // The database filter here is coarse, so the rows are refined in memory below.
        DynamicObject[] chargePersons = queryChargePerson(queryTagParamList);

        // Groups the requested days under an employee+department key such as "5+9". Each day
        // becomes a closed one-day range, and a pair requested several times collects several
        // ranges under one key.
        Map<String, List<LocalDateRange>> personAndDepVsLocalDateRange = queryTagParamList.stream()
            .collect(Collectors.groupingBy(
                queryTagParam -> String.format("%s+%s", queryTagParam.getEmployeeId(), queryTagParam.getDepId()),
                Collectors.mapping(queryTagParam -> LocalDateRange.ofClosed(queryTagParam.getDate(), queryTagParam.getDate()), Collectors.toList())));

        return Arrays.stream(chargePersons).filter(chargePerson -> {
            LocalDateRange dataDateRange = LocalDateRange.of(chargePerson.getDate("effdt"),
                chargePerson.getDate("leffdt"));
            // The key is built the same way from the record itself. A candidate for employee 5 in
            // department 7 can pass the database filter only because another parameter asked about
            // department 7; it then finds no entry here and is dropped.
            String key = String.format("%s+%s", chargePerson.getLong("empposorgrel.employee.id"), chargePerson.getLong("adminorg.id"));
            List<LocalDateRange> inParamDateRangeList = personAndDepVsLocalDateRange.getOrDefault(key, Collections.emptyList());
            // A record is kept when any requested day for its pair overlaps its effdt–leffdt
            // range; a pair with no entry keeps nothing.
            Optional<LocalDateRange> any = inParamDateRangeList.stream().filter(paramDateRange -> paramDateRange.overlaps(dataDateRange)).findAny();
            return any.isPresent();
        }).toArray(DynamicObject[]::new);
    }

    /**
     * 查询人员对应负责人信息
     */
    @Override
    public DynamicObject[] queryChargeByEmployeeIds(List<Long> employeeIds, Date queryDate){
        // Same point-in-time window as queryChargeByOrgIdAndDate, chained into one filter, but
        // matched on employee ids with a fixed field list.
        QFilter effDtFilter = new QFilter("effdt", "<=", queryDate).and("leffdt", ">", queryDate);
        QFilter employeeIdFilter = new QFilter("empposorgrel.employee.id", "in", employeeIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});

        return super.query("id,adminorg, empposorgrel, isagencycharge, effdt, leffdt, datastatus, ismain, changesource",
            new QFilter[]{effDtFilter, employeeIdFilter, dataStatusFilter});
    }

    /**
     * 查询负责人信息
     */
    private DynamicObject[] queryChargePerson(List<QueryTagParam> queryTagParamList){
        // Employee and department ids are collected independently, so the database result covers
        // every combination of them and must be narrowed again by queryChargeTag.
        Set<Long> adminOrgList = queryTagParamList.stream().map(QueryTagParam::getDepId).collect(Collectors.toSet());

        List<Date> dateList = queryTagParamList.stream().map(QueryTagParam::getDate).collect(Collectors.toList());
        Set<Long> employeeIdSet = queryTagParamList.stream().map(QueryTagParam::getEmployeeId).collect(Collectors.toSet());
        // Batch-wide overlap window: with requested days D3 and D8, rows need effdt <= D8 and
        // leffdt >= D3, dropping any that start after the latest day or end before the earliest.
        QFilter effDtFilter = new QFilter("effdt", "<=", getMaxDate(dateList)).and("leffdt", ">=", getMinDate(dateList));
        QFilter employeeIdFilter = new QFilter("empposorgrel.employee.id", "in", employeeIdSet);
        QFilter adminOrgIdFilter = new QFilter("adminorg.id", "in", adminOrgList);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});

        String selectField = "id, ismain, empposorgrel, adminorg, effdt, leffdt";

        return super.query(selectField,
            new QFilter[]{dataStatusFilter, employeeIdFilter, adminOrgIdFilter, effDtFilter});
    }

    /**
     * Returns null for a null or empty list, and the only element of a one-element list.
     */
    public static Date getMinDate(List<Date> dateList) {
        if (dateList == null || dateList.size() <= 0) {
            return null;
        } else if (dateList.size() > 1) {
            // The pairwise reduce keeps the earlier date of each pair; in a list of two or more, a
            // null element throws NullPointerException.
            Optional<Date> minOpt = dateList.stream().reduce((bsed, bsed2) -> bsed.before(bsed2) ? bsed : bsed2);
            return minOpt.get();
        } else {
            return dateList.get(0);
        }
    }

    public static Date getMaxDate(List<Date> dateList) {
        if (dateList == null || dateList.size() <= 0) {
            return null;
        } else if (dateList.size() > 1) {
            // Mirror of getMinDate: after keeps the later date, with the same null, empty and
            // single-element handling.
            Optional<Date> minOpt = dateList.stream().reduce((bsed, bsed2) -> bsed.after(bsed2) ? bsed : bsed2);
            return minOpt.get();
        } else {
            return dateList.get(0);
        }
    }
}
