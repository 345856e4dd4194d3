/*
 * The service-length service (SL1-SL3) through IPerSerLenApplicationService.getInstance(): the
 * records of all employees of one person, each kind of service length up to a date (as the
 * refresh task asks for them), and the lengths per date range in yearly or half-yearly steps.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.service.IPerSerLenApplicationService;

class PerSerLenServiceTest {

    /** The fields the refresh task selects before it asks for each figure. */
    private static final String TASK_FIELDS = "id,employee,startdate,enddate,joincomdate,joinworktime,"
        + "iscontinueserviceyear,iscurrentdata,workyear,comsercount,comserviceyear,socialworkage,adjustcomtime,"
        + "comserviceadjyear,adjustworkage,adjustworktime,joincomsercount,adjuestjoincomtime,empstage.departdate";

    /**
     * Looked up once per test instance. Every value the tests depend on lives in TestData and in
     * the caches that seed() clears.
     */
    private final IPerSerLenApplicationService service = IPerSerLenApplicationService.getInstance();

    /**
     * Runs before each test so every test sees the same rows. Employees 1 and 3 share global
     * person 10 and employee 2 stands alone, which lets SL1 tell one person's records apart from
     * another's.
     */
    @BeforeEach
    void seed() {
        // Cleared first because row() adds to TestData, and results held in the app cache or the
        // plugin proxy from an earlier test could otherwise answer in place of the new rows.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "globalperson", 10);
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "globalperson", 20);
        row("hrpi_employee", 3, "boid", 3, "empnumber", "E003", "globalperson", 10);
        // Assignment 803 is employee 3's primary one and 804 a second, non-primary one, so primary
        // filters are expected to drop anything on 804, such as record 13.
        row("hrpi_assignment", 801, "employee", 1, "isprimary", true);
        row("hrpi_assignment", 803, "employee", 3, "isprimary", true);
        row("hrpi_assignment", 804, "employee", 3, "isprimary", false);
        // Stage 71 carries the departure that ends the 2010-2012 period for the group figure.
        // Stage 72 has none, so that period stays open.
        row("hrpi_empstage", 71, "employee", 3, "departdate", "2012-12-31");
        row("hrpi_empstage", 72, "employee", 1);
    }

    private static Date date(String text) {
        // java.sql.Date.valueOf parses yyyy-mm-dd text into a Date at local midnight, and as a
        // java.util.Date subclass it goes straight to the service.
        return java.sql.Date.valueOf(text);
    }

    private static List<Long> ids(DynamicObject[] rows) {
        // Sorted so the assertions hold whatever order the service returns rows in.
        return Arrays.stream(rows).map(d -> d.getLong("id")).sorted().collect(Collectors.toList());
    }

    /** Two periods of one person under two employees: ended 2012 and running since 2014. */
    private static void twoPeriods(boolean secondContinues) {
        // Record 11 is employee 3 on primary assignment 803, from 2010-01-01 to 2012-12-31, with
        // 0.5 year of company adjustment to carry into later periods.
        row("hrpi_perserlen", 11, "employee", 3, "assignment", 803, "empstage", 71, "startdate", "2010-01-01",
            "enddate", "2012-12-31", "joincomdate", "2010-01-01", "joinworktime", "2008-07-01",
            "iscontinueserviceyear", true, "iscurrentdata", false, "comserviceadjyear", "0.5", "adjustworkage", 1,
            "adjustworktime", 2);
        // Record 12 is employee 1 on primary assignment 801 from 2014-01-01 with an open
        // 2999-12-31 end. Its continuation flag comes from the argument, and its 0.25 sits in
        // adjustcomtime, the group adjustment.
        row("hrpi_perserlen", 12, "employee", 1, "assignment", 801, "empstage", 72, "startdate", "2014-01-01",
            "enddate", "2999-12-31", "joincomdate", "2014-01-01", "joinworktime", "2008-07-01",
            "iscontinueserviceyear", secondContinues, "iscurrentdata", true, "adjustcomtime", "0.25",
            "adjustworkage", 1, "adjustworktime", 2);
        // Record 13 sits on non-primary assignment 804 and has no stage, so every primary-filtered
        // query here must leave it out.
        row("hrpi_perserlen", 13, "employee", 3, "assignment", 804, "startdate", "2015-01-01", "enddate", "2999-12-31",
            "joincomdate", "2015-01-01", "iscurrentdata", true);
    }

    /** SL1: primary-assignment records of every employee of the same person. */
    @Test
    void recordsOfAllEmployeesOfOnePerson() {
        twoPeriods(true);
        Map<Long, List<DynamicObject>> byEmployee = service.getPerserlenDysMap(Arrays.asList(1L, 3L, 404L));
        // Keys 1 and 3 only, because 404 matches no employee. Both remaining employees belong to
        // global person 10, so each gets that person's two primary records, 11 and 12, whichever
        // employee owns them.
        assertEquals(2, byEmployee.size());
        assertEquals(Arrays.asList(11L, 12L), ids(byEmployee.get(1L).toArray(new DynamicObject[0])));
        assertEquals(Arrays.asList(11L, 12L), ids(byEmployee.get(3L).toArray(new DynamicObject[0])));
        // Employee 2 has no service-length record at all, so the map is empty rather than holding
        // an empty list.
        assertTrue(service.getPerserlenDysMap(Collections.singletonList(2L)).isEmpty());
        assertTrue(service.getPerserlenDysMap(Collections.singletonList(404L)).isEmpty());

        // The isprimary flag is matched against the text 1, and record 13 on assignment 804 drops
        // out.
        DynamicObject[] primary = service.queryPerserlenDys("id,employee",
            new QFilter[] {new QFilter("employee", "in", Arrays.asList(1L, 3L)), new QFilter("assignment.isprimary", "=", "1")});
        assertEquals(Arrays.asList(11L, 12L), ids(primary));
    }

    /** SL2: each figure up to a date, with carried earlier periods, adjustments and their own end fields. */
    @Test
    void eachServiceLengthUpToADate() {
        twoPeriods(true);
        // TASK_FIELDS includes empstage.departdate, which the group figure needs for its end, so
        // these records carry every field the calc methods below use.
        List<DynamicObject> records = Arrays.asList(service.queryPerserlenDys(TASK_FIELDS,
            new QFilter[] {new QFilter("employee", "in", Arrays.asList(1L, 3L)), new QFilter("assignment.isprimary", "=", "1")}));
        Date end = date("2016-01-01");
        // Only this first call passes a map, and the service writes into it the stored and
        // adjustment fields the figure belongs to. The later calls show that null is accepted.
        Map<String, Object> params = new HashMap<>();
        // company: 2.9988 years (2010-01-01..2012-12-31) + 0.5 carried, 2 years running
        assertEquals(new BigDecimal("5.4"), service.calCompanyWorkAgeByEndDate(records, end, params));
        assertEquals("comserviceyear", params.get("calculateField"));
        assertEquals("comserviceadjyear", params.get("adjustField"));
        // group: ends by the employment stage's departure, adjustment adjustcomtime 0.25
        assertEquals(new BigDecimal("5.2"), service.calComSerAgeByEndDate(records, end, null));
        // The same two periods without any adjustment: 2.9988 + 2 = 4.9988, expected as 4.9.
        assertEquals(new BigDecimal("4.9"), service.calJoinComSerCountByEndDate(records, end, null));
        // social work age and work year: from joinworktime of the latest period (7.5) plus adjustment
        assertEquals(new BigDecimal("8.5"), service.calSocialWorkAgeByEndDate(records, end, null));
        // The same 7.5 plus adjustworktime 2 gives 9.5.
        assertEquals(new BigDecimal("9.5"), service.calWorkYearAgeByEndDate(records, end, null));
        // nothing begun by the date -> 0
        assertEquals(BigDecimal.ZERO, service.calCompanyWorkAgeByEndDate(records, date("2009-01-01"), null));

        // a period not continuing the company service starts again from zero
        twoPeriods(false);
        // Read again by id after the rows were written anew, so the records carry the false
        // continuation flag. Naming 11 and 12 directly leaves 13 out without the primary filter.
        records = Arrays.asList(service.queryPerserlenDys(TASK_FIELDS, new QFilter[] {new QFilter("id", "in", Arrays.asList(11L, 12L))}));
        // Only 2014-01-01 to 2016-01-01 counts, and the earlier period's 2.9988 and its 0.5 are
        // both dropped.
        assertEquals(new BigDecimal("2.0"), service.calCompanyWorkAgeByEndDate(records, end, null));
        // The group figure ignores the flag and stays at 5.2.
        assertEquals(new BigDecimal("5.2"), service.calComSerAgeByEndDate(records, end, null));
    }

    /** SL3: the lengths per range in yearly and half-yearly steps; no dates, no result. */
    @Test
    void serviceLengthPerDateRange() {
        // Record 21 belongs to employee 2 alone, with company start 2010-03-01, work start
        // 2008-03-01 and 0.5 of carried company adjustment. Both starts fall on 03-01, so all
        // three figures change on the same days.
        row("hrpi_perserlen", 21, "employee", 2, "assignment", 801, "startdate", "2010-03-01", "enddate", "2020-01-01",
            "joincomdate", "2010-03-01", "joinworktime", "2008-03-01", "iscontinueserviceyear", true,
            "iscurrentdata", true, "comserviceadjyear", "0.5");
        // With a last argument of 2 the ranges come out yearly, as the keys below show.
        Map<Long, Map<String, Map<String, Double>>> yearly = service.calPerSerLenInfosByDateRange(
            Collections.singletonList(2L), date("2011-01-01"), date("2013-12-31"), new BigDecimal("2"));
        Map<String, Map<String, Double>> ranges = yearly.get(2L);
        // Each range runs from one 03-01 anniversary to the day before the next, clipped to the
        // asked 2011-01-01 and 2013-12-31. The end 2012-02-29 shows that leap days are kept.
        assertEquals(Map.of("2011-01-01~2011-02-28", 1.0, "2011-03-01~2012-02-29", 2.0, "2012-03-01~2013-02-28", 3.0,
            "2013-03-01~2013-12-31", 4.0), ranges.get("comSerCalResult"));
        // Each value is the comSerCalResult value of the same range plus the 0.5 adjustment.
        assertEquals(Map.of("2011-01-01~2011-02-28", 1.5, "2011-03-01~2012-02-29", 2.5, "2012-03-01~2013-02-28", 3.5,
            "2013-03-01~2013-12-31", 4.5), ranges.get("companyWorkAgeCalResult"));
        // Each value is one above the comSerCalResult value of the same range.
        assertEquals(Map.of("2011-01-01~2011-02-28", 2.0, "2011-03-01~2012-02-29", 3.0, "2012-03-01~2013-02-28", 4.0,
            "2013-03-01~2013-12-31", 5.0), ranges.get("socialWorkAgeCalResult"));

        // A last argument of 0.5 splits the ranges on both 03-01 and 09-01.
        Map<String, Double> halfYearly = service.calPerSerLenInfosByDateRange(Collections.singletonList(2L),
            date("2009-01-01"), date("2011-12-31"), BigDecimal.valueOf(0.5)).get(2L).get("comSerCalResult");
        // Everything before the first half-year step, including the year before service began on
        // 2010-03-01, folds into one range worth 0.0.
        assertEquals(Map.of("2009-01-01~2010-08-31", 0.0, "2010-09-01~2011-02-28", 0.5, "2011-03-01~2011-08-31", 1.0,
            "2011-09-01~2011-12-31", 1.5), halfYearly);

        // A current record without end date runs up to today and counts as the latest record.
        row("hrpi_employee", 4, "boid", 4, "empnumber", "E004", "globalperson", 40);
        row("hrpi_assignment", 805, "employee", 4, "isprimary", true);
        // Record 22 ended in 2018 and carries joinworktime 2014-01-01. Record 23 has no end date,
        // is current and carries 2012-01-01.
        row("hrpi_perserlen", 22, "employee", 4, "assignment", 805, "startdate", "2015-01-01", "enddate", "2018-12-31",
            "joincomdate", "2015-01-01", "joinworktime", "2014-01-01");
        row("hrpi_perserlen", 23, "employee", 4, "assignment", 805, "startdate", "2019-01-01", "joincomdate", "2015-01-01",
            "joinworktime", "2012-01-01", "iscurrentdata", true);
        Map<String, Map<String, Double>> open = service.calPerSerLenInfosByDateRange(Collections.singletonList(4L),
            date("2020-01-01"), date("2021-12-31"), BigDecimal.ONE).get(4L);
        // 8.0 on 2020-01-01 is counted from record 23's 2012-01-01, whereas record 22's 2014-01-01
        // would give 6.
        assertEquals(Map.of("2020-01-01~2020-12-31", 8.0, "2021-01-01~2021-12-31", 9.0), open.get("socialWorkAgeCalResult"));
        // Counted from joincomdate 2015-01-01, which both records share, giving six years by
        // 2021-01-01.
        assertEquals(6.0, open.get("comSerCalResult").get("2021-01-01~2021-12-31"));
        // Counted from record 23's own 2019-01-01 start alone, giving two years by 2021-01-01,
        // with record 22's years not added.
        assertEquals(2.0, open.get("companyWorkAgeCalResult").get("2021-01-01~2021-12-31"));

        // A null start date gives an empty map rather than an exception.
        assertTrue(service.calPerSerLenInfosByDateRange(Collections.singletonList(2L), null, date("2013-12-31"),
            BigDecimal.ONE).isEmpty());
        // An employee with no records is left out, so the map is empty.
        assertTrue(service.calPerSerLenInfosByDateRange(Collections.singletonList(404L), date("2011-01-01"),
            date("2013-12-31"), BigDecimal.ONE).isEmpty());
    }
}
