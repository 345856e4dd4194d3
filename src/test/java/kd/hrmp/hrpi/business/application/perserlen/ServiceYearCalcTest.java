/*
 * The five service-year calculators on the hrpi_perserlen records they are handed, the period
 * handler and the single-date handler over stored records, with their checks on
 * the request. Values are months/12 + days/365 cut to four places, the formatted value cut to the
 * result field's one place.
 */
package kd.hrmp.hrpi.business.application.perserlen;

import static kd.hrmp.hrpi.business.TestData.day;
import static kd.hrmp.hrpi.business.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.perserlen.calc.CompanyServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.GroupServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.JoinComSerCountCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.SeniorityServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.WorkYearServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.handler.PeriodDateServiceYearCalcHandler;
import kd.hrmp.hrpi.business.application.perserlen.handler.SingleDateServiceYearCalcHander;
import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcPeriodServiceYearResult;
import kd.sdk.hr.hrpi.common.entity.CalcPeriodServiceYearResultDetail;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearParam;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearPeriodParam;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearQueryParam;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearResult;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearResultDetail;
import kd.sdk.hr.hrpi.common.entity.PeriodDateServiceYearCalcResult;
import kd.sdk.hr.hrpi.common.enums.CalcServiceYearResponseCode;
import kd.sdk.hr.hrpi.common.enums.HRModelType;
import kd.sdk.hr.hrpi.common.enums.ServiceYearQueryModel;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

class ServiceYearCalcTest {

    /**
     * Clears the test data and caches so that records seeded by one test do not reach the next.
     */
    @BeforeEach
    void reset() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
    }

    /** Company periods of assignment 21: A ended, B continues the count and carries an adjustment. */
    private static void seedCompanyPeriods() {
        // Period A ends 2020-08-31. B starts the next day, continues the count and carries an
        // adjustment of 0.25.
        row("hrpi_perserlen", 81, "assignment", 21, "startdate", "2018-03-01", "enddate", "2020-08-31");
        row("hrpi_perserlen", 82, "assignment", 21, "startdate", "2020-09-01", "enddate", "2999-12-31",
            "iscontinueserviceyear", true, "comserviceadjyear", "0.25");
    }

    /** Group periods of assignment 21: A left on 2017-03-31, B has not left; B carries both adjustments. */
    private static void seedGroupPeriods() {
        // Stage 1 carries the departure date 2017-03-31 that ends period A. Stage 2 has none, so B
        // counts up to the date asked for.
        row("hrpi_empstage", 1, "departdate", "2017-03-31");
        row("hrpi_empstage", 2);
        row("hrpi_perserlen", 81, "assignment", 21, "joincomdate", "2015-04-01", "startdate", "2015-04-01",
            "enddate", "2017-03-31", "empstage", 1);
        row("hrpi_perserlen", 82, "assignment", 21, "joincomdate", "2018-01-01", "startdate", "2018-01-01",
            "enddate", "2999-12-31", "empstage", 2, "adjustcomtime", "0.5", "adjuestjoincomtime", "1");
    }

    /** The records of an assignment as the handlers read them. */
    private static List<DynamicObject> records(long assignment) {
        // Records are ordered by startdate, so index 0 is the earliest period. empstage.departdate
        // is selected for the group calculators.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("hrpi_perserlen").query("id,employee,assignment,"
            + "startdate,enddate,joincomdate,joinworktime,iscontinueserviceyear,iscurrentdata,comsercount,comserviceyear,"
            + "socialworkage,adjustcomtime,comserviceadjyear,adjustworkage,adjustworktime,joincomsercount,adjuestjoincomtime,"
            + "empstage.departdate", new QFilter[] {new QFilter("assignment", "=", assignment)}, "startdate")));
    }

    private static CalcResult calc(Class<? extends AbstractServiceYearCalc> type, List<DynamicObject> records, String date) {
        // The records are set on the instance right before each calc, so a result depends only on
        // the list passed in.
        AbstractServiceYearCalc calculator = InstanceGenUtil.getSingletonInstance(type);
        calculator.setServiceYearDynamicObjectList(records);
        return calculator.calc(day(date));
    }

    private static void assertYear(String year, String formatYear, CalcResult result) {
        // The result's toString becomes the failure message when the calculation reports no
        // success.
        assertTrue(result.isSuccess(), result.toString());
        assertEquals(new BigDecimal(year), result.getYear());
        assertEquals(new BigDecimal(formatYear), result.getFormatYear());
    }

    @Test
    void companyServiceYearsAddEndedPeriodsWhileTheCountContinues() {
        // Worked for 2021-01-10: A is 29/12 + 30/365 = 2.41667 + 0.08219, cut to 2.4988. B is 4/12
        // + 9/365 = 0.35799, cut to 0.3579. Adding 0.25 gives 3.1067, and cutting rather than
        // rounding formats it as 3.1.
        seedCompanyPeriods();
        // For 2019-12-31, A from 2018-03-01 gives 21 months and 30 days, 1.75 + 0.08219, cut to
        // 1.8321. B's 0.25 is not added.
        List<DynamicObject> records = records(21);
        // A: 2018-03-01..2020-08-31 = 29 months 30 days = 2.4988; B: 2020-09-01..2021-01-10 = 4 months
        // 9 days = 0.3579, across the turn of the year, plus 0.25.
        assertYear("3.1067", "3.1", calc(CompanyServiceYearCalc.class, records, "2021-01-10"));
        // Before B began, A alone counts, up to the day asked for.
        assertYear("1.8321", "1.8", calc(CompanyServiceYearCalc.class, records, "2019-12-31"));
        // B not continuing the count drops A.
        records.get(1).set("iscontinueserviceyear", false);
        assertYear("0.6079", "0.6", calc(CompanyServiceYearCalc.class, records, "2021-01-10"));
        // No period had begun.
        CalcResult none = calc(CompanyServiceYearCalc.class, records, "2017-12-31");
        // 2017-12-31 is before A's start on 2018-03-01, so there is no success and no year.
        assertFalse(none.isSuccess());
        assertNull(none.getYear());
    }

    @Test
    void groupAndJoinCompanyYearsEndAtDepartureAndApplyTheirOwnAdjustment() {
        seedGroupPeriods();
        // Worked: A runs 2015-04-01 to 2017-03-31, 23/12 + 30/365 = 1.99886, cut to 1.9988. B adds
        // 6, and B's adjustcomtime 0.5 brings it to 8.4988, formatted 8.4.
        List<DynamicObject> records = records(21);
        // A ends at its stage's departdate: 23 months 30 days = 1.9988; B 2018-01-01..2024-01-01 = 6.
        assertYear("8.4988", "8.4", calc(GroupServiceYearCalc.class, records, "2024-01-01"));
        // JoinComSerCountCalc applies B's adjuestjoincomtime 1 in place of 0.5: 7.9988 + 1 =
        // 8.9988.
        assertYear("8.9988", "8.9", calc(JoinComSerCountCalc.class, records, "2024-01-01"));
        // An earlier period without departdate counts as still running: only A, to the date asked for.
        records.get(0).set("empstage", null);
        // 2015-04-01 to 2024-01-01 is 8 years 9 months, 105/12 = 8.75, with no adjustment in the
        // result.
        assertYear("8.7500", "8.7", calc(GroupServiceYearCalc.class, records, "2024-01-01"));
    }

    @Test
    void workAgesCountFromTheLatestPeriodsJoinWorkTime() {
        // Period A's joinworktime and its adjustments of 3 show in none of the results below; B's
        // 2012-03-15, 1.25 and 0.5 do.
        row("hrpi_perserlen", 81, "assignment", 21, "joinworktime", "2010-07-01", "startdate", "2010-07-01",
            "enddate", "2016-04-30", "adjustworkage", "3", "adjustworktime", "3");
        row("hrpi_perserlen", 82, "assignment", 21, "joinworktime", "2012-03-15", "startdate", "2016-05-01",
            "enddate", "2999-12-31", "adjustworkage", "1.25", "adjustworktime", "0.5");
        // Worked: 2012-03-15 to 2024-03-14 is 143 months (to 2024-02-15) and 28 days, 11.91667 +
        // 0.07671, cut to 11.9933. WorkYearServiceYearCalc adds adjustworktime 0.5, giving
        // 12.4933.
        List<DynamicObject> records = records(21);
        // The day before the twelfth anniversary: 143 months 28 days = 11.9933; on it 12.
        assertYear("12.4933", "12.4", calc(WorkYearServiceYearCalc.class, records, "2024-03-14"));
        // On the anniversary the value is 12 + 0.5. SeniorityServiceYearCalc adds adjustworkage
        // 1.25 instead, giving 13.25.
        assertYear("12.5000", "12.5", calc(WorkYearServiceYearCalc.class, records, "2024-03-15"));
        assertYear("13.2500", "13.2", calc(SeniorityServiceYearCalc.class, records, "2024-03-15"));
        // 2010-06-30 is before either period starts, so there is no success.
        assertFalse(calc(SeniorityServiceYearCalc.class, records, "2010-06-30").isSuccess());
    }

    /**
     * Null start or end dates stay null; the rejection cases use this.
     */
    private static CalcServiceYearPeriodParam periodParam(List<Long> ids, HRModelType model, String start, String end,
                                                          ServiceYearType type) {
        CalcServiceYearPeriodParam param = new CalcServiceYearPeriodParam();
        param.setIdList(ids);
        param.setHrModelType(model);
        param.setStartDate(start == null ? null : day(start));
        param.setEndDate(end == null ? null : day(end));
        param.setServiceYearType(type);
        return param;
    }

    private static PeriodDateServiceYearCalcResult period(CalcServiceYearPeriodParam param) {
        // A new handler for each call: the param is set, handle() runs, then the result is read.
        PeriodDateServiceYearCalcHandler handler = new PeriodDateServiceYearCalcHandler();
        handler.setCalcServiceYearPeriodParam(param);
        handler.handle();
        return handler.getPeriodDateServiceYearCalcResult();
    }

    /** "year@yyyy-MM-dd=precise" of one detail line. */
    private static String line(CalcPeriodServiceYearResultDetail detail) {
        // The date is converted in the system zone. stripTrailingZeros prints a whole mark such as
        // 4.0000 as "4"; the precise year keeps four places.
        LocalDate date = detail.getCalcDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return detail.getYear().stripTrailingZeros().toPlainString() + "@" + date + "=" + detail.getPrecisionYear();
    }

    @Test
    void periodHandlerReportsTheBoundsAndTheMarksReachedInBetween() {
        // Group years of an assignment that left on 2023-09-30: the end line stops at the departure.
        row("hrpi_empstage", 5, "departdate", "2023-09-30");
        row("hrpi_perserlen", 81, "assignment", 21, "joincomdate", "2019-06-15", "startdate", "2019-06-15",
            "enddate", "2999-12-31", "empstage", 5);
        // Worked: 2019-06-15 plus 44 months is 2023-02-15, and 14 more days give 3.66667 + 0.03836
        // = 3.7050. Mark 4 is the fourth anniversary. The end line counts only to 2023-09-30, 51
        // months and 15 days: 4.25 + 0.04110 = 4.2910.
        PeriodDateServiceYearCalcResult byAssignment = period(periodParam(Collections.singletonList(21L),
            HRModelType.ASSIGNMENT, "2023-03-01", "2024-02-28", ServiceYearType.COMSERCOUNT));
        assertEquals(Boolean.TRUE, byAssignment.getSuccess());
        CalcPeriodServiceYearResult result = byAssignment.getCalcPeriodServiceYearResultList().get(0);
        assertEquals(21L, result.getParamId());
        assertEquals("3.7@2023-03-01=3.7050 4@2023-06-15=4.0000 4.2@2024-02-28=4.2910",
            result.getCalcPeriodServiceYearResultDetailList().stream().map(ServiceYearCalcTest::line)
                .collect(Collectors.joining(" ")));

        // Social work age by employee, in half years; employee 3 has no primary assignment.
        row("hrpi_assignment", 22, "employee", 1, "isprimary", true);
        // Employee 3's only assignment is not primary, so no result comes back for it. Employee 1
        // is answered through primary assignment 22.
        row("hrpi_assignment", 23, "employee", 3, "isprimary", false);
        row("hrpi_perserlen", 91, "assignment", 22, "employee", 1, "joinworktime", "2012-03-15",
            "startdate", "2012-03-15", "enddate", "2999-12-31");
        // Worked: 2012-03-15 to 2023-01-01 is 129 months and 17 days, 10.75 + 0.04658, cut to
        // 10.7965. To 2023-12-31 it is 141 months and 16 days, cut to 11.7938. The half-year marks
        // 11 and 11.5 fall on 2023-03-15 and 2023-09-15.
        CalcServiceYearPeriodParam param = periodParam(Arrays.asList(1L, 3L), HRModelType.EMPLOYEE, "2023-01-01",
            "2023-12-31", ServiceYearType.SOCIALWORKAGE);
        param.setServiceYearQueryModel(ServiceYearQueryModel.HALF_YEAR);
        List<CalcPeriodServiceYearResult> byEmployee = period(param).getCalcPeriodServiceYearResultList();
        assertEquals(1, byEmployee.size());
        assertEquals(1L, byEmployee.get(0).getParamId());
        assertEquals(22L, byEmployee.get(0).getAssignmentId());
        assertEquals("10.7@2023-01-01=10.7965 11@2023-03-15=11.0000 11.5@2023-09-15=11.5000 11.7@2023-12-31=11.7938",
            byEmployee.get(0).getCalcPeriodServiceYearResultDetailList().stream().map(ServiceYearCalcTest::line)
                .collect(Collectors.joining(" ")));
    }

    @Test
    void periodHandlerRejectsMalformedRequests() {
        List<Long> one = Collections.singletonList(21L);
        // 251 ids, one more than the 250 allowed.
        List<Long> tooMany = LongStream.rangeClosed(1, 251).boxed().collect(Collectors.toList());
        // Each param breaks one rule and is paired with its expected message. 2023-01-01 to
        // 2024-01-07 spans 371 days, one over the limit; 2024-01-06, checked after the loop, spans
        // 370 and passes.
        Object[][] cases = {
            {periodParam(tooMany, HRModelType.ASSIGNMENT, "2023-01-01", "2023-12-31", ServiceYearType.WORKYEAR), "员工数量必须小于等于250个。"},
            {periodParam(one, null, "2023-01-01", "2023-12-31", ServiceYearType.WORKYEAR), "CalcServiceYearPeriodParam.HRModelType EMPLOYEE、ASSIGNMENT、EMPPOSORGREL必须填写一个。"},
            {periodParam(one, HRModelType.ASSIGNMENT, null, "2023-12-31", ServiceYearType.WORKYEAR), "startDate、endDate不能为空。"},
            {periodParam(one, HRModelType.ASSIGNMENT, "2023-01-01", "2024-01-07", ServiceYearType.WORKYEAR), "startDate、endDate日期范围不能超过370天。"},
            {periodParam(one, HRModelType.ASSIGNMENT, "2023-12-31", "2023-01-01", ServiceYearType.WORKYEAR), "开始日期必须早于等于结束日期。"},
            {periodParam(one, HRModelType.ASSIGNMENT, "2023-01-01", "2023-12-31", null), "ServiceYearType必须是SOCIALWORKAGE、COMSERVICEYEAR、WORKYEAR、COMSERCOUNT或JOINCOMSERCOUNT其中之一。"},
        };
        for (Object[] each : cases) {
            // Each case runs through a new handler, so no state carries over between cases.
            PeriodDateServiceYearCalcResult result = period((CalcServiceYearPeriodParam) each[0]);
            assertEquals(Boolean.FALSE, result.getSuccess());
            assertEquals(each[1], result.getMessage());
        }
        // 370 days pass; a missing id list leaves the result undecided.
        assertEquals(Boolean.TRUE, period(periodParam(one, HRModelType.ASSIGNMENT, "2023-01-01", "2024-01-06",
            ServiceYearType.WORKYEAR)).getSuccess());
        assertNull(period(periodParam(null, HRModelType.ASSIGNMENT, "2023-01-01", "2023-12-31", ServiceYearType.WORKYEAR)).getSuccess());
    }

    /**
     * Ids and dates come in pairs, one query entry each. Ids pass through Number, so int literals
     * work.
     */
    private static CalcServiceYearParam singleParam(HRModelType model, ServiceYearType type, Object... idAndDate) {
        List<CalcServiceYearQueryParam> entries = new ArrayList<>();
        for (int i = 0; i < idAndDate.length; i += 2) {
            CalcServiceYearQueryParam entry = new CalcServiceYearQueryParam();
            entry.setId(((Number) idAndDate[i]).longValue());
            entry.setDate(day((String) idAndDate[i + 1]));
            entries.add(entry);
        }
        CalcServiceYearParam param = new CalcServiceYearParam();
        param.setCalcServiceYearQueryParamList(entries);
        param.setHrModelType(model);
        param.setServiceYearType(type);
        return param;
    }

    @Test
    void singleDateHandlerAnswersEachRelationOnItsOwnDate() {
        seedCompanyPeriods();
        // Relation 31 leads to assignment 21, which has the company periods; relation 32 leads to
        // assignment 22, which has none.
        row("hrpi_empposorgrel", 31, "assignment", 21);
        row("hrpi_empposorgrel", 32, "assignment", 22);
        SingleDateServiceYearCalcHander handler = new SingleDateServiceYearCalcHander();
        handler.setCalcServiceYearParam(singleParam(HRModelType.EMPPOSORGREL, ServiceYearType.COMSERVICEYEAR,
            31, "2021-01-10", 32, "2021-01-10"));
        handler.handle();
        CalcServiceYearResult result = handler.getCalcServiceYearResult();
        // Relation 32's assignment has no records: no detail for it.
        assertEquals(1, result.getCalcServiceYearResultDetailList().size());
        CalcServiceYearResultDetail detail = result.getCalcServiceYearResultDetailList().get(0);
        assertEquals(31L, detail.getCalcServiceYearQueryParam().getId());
        assertEquals(day("2021-01-10"), detail.getCalcServiceYearQueryParam().getDate());
        // Matches the company test on 2021-01-10: 2.4988 + 0.3579 + 0.25 = 3.1067.
        assertEquals(new BigDecimal("3.1067"), detail.getYear());
        assertEquals(new BigDecimal("3.1"), detail.getFormatYear());
        assertSame(CalcServiceYearResponseCode.SUCCESS, detail.getCalcServiceYearResponseCode());
        assertEquals(HRModelType.EMPPOSORGREL, result.getHrModelType());
        // The unit map is keyed by relation id and holds the assignment each relation was resolved
        // to.
        assertEquals(21L, handler.getServiceYearCalcUnitMap().get(31L).getAssignmentId());
    }

    @Test
    void singleDateHandlerRejectsMalformedRequests() {
        // 502 slots hold 251 id/date pairs, ids 1 to 251, one over the limit.
        Object[] tooMany = new Object[502];
        for (int i = 0; i < 251; i++) {
            tooMany[2 * i] = i + 1;
            tooMany[2 * i + 1] = "2023-01-01";
        }
        Object[][] cases = {
            {singleParam(HRModelType.ASSIGNMENT, ServiceYearType.COMSERCOUNT, tooMany), "员工数量必须小于等于250个。"},
            {singleParam(null, ServiceYearType.COMSERCOUNT, 21, "2023-01-01"), "CalcServiceYearPeriodParam.HRModelType EMPLOYEE、ASSIGNMENT、EMPPOSORGREL必须填写一个。"},
            {singleParam(HRModelType.ASSIGNMENT, null, 21, "2023-01-01"), "ServiceYearTyp必须是SOCIALWORKAGE、COMSERVICEYEAR或COMSERCOUNT其中之一。"},
        };
        for (Object[] each : cases) {
            SingleDateServiceYearCalcHander handler = new SingleDateServiceYearCalcHander();
            handler.setCalcServiceYearParam((CalcServiceYearParam) each[0]);
            handler.handle();
            assertEquals(Boolean.FALSE, handler.getCalcServiceYearResult().getSuccess());
            assertEquals(each[1], handler.getCalcServiceYearResult().getMessage());
            // A rejected request carries no details.
            assertTrue(handler.getCalcServiceYearResult().getCalcServiceYearResultDetailList().isEmpty());
        }
    }
}
