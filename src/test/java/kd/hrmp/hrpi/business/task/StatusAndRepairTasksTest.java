/*
 * Scheduled tasks run as the platform runs them (execute(RequestContext, Map)) over the
 * in-memory store: the business-status refresh of reporting relations (BusinessStatusEnum by date:
 * waiting, effective, expired) and the person-data repair passes of every type and mode.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;

/**
 * Runs BusinessStatusUpdateTask and HRPIModelRenovateTask through execute(RequestContext, Map) on
 * the in-memory store and checks the stored rows they change. run() turns alternating key and
 * value strings into the parameter map, and value() reads one stored field. redundantLog() lets
 * each test compare the repairs a run logged as one order-free set. reset() clears the store, app
 * cache and plugin proxy first. Several tests compare whole store snapshots to show that a run
 * wrote nothing.
 */
class StatusAndRepairTasksTest {

    @BeforeEach
    void reset() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
    }

    static String day(int offset) {
        // Gives relative dates as yyyy-MM-dd strings; for example day(-1) is yesterday.
        return LocalDate.now().plusDays(offset).toString();
    }

    static void run(AbstractTask task, String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Reads arguments in pairs; an odd count would fail on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        task.execute(RequestContext.get(), params);
    }

    static Object value(String entity, long id, String field) {
        return stored(entity, id).get(field);
    }

    /** "dataid opname fieldkey before>after" of each redundant-log row, sorted. */
    static Set<String> redundantLog() {
        // A TreeSet orders the entries and drops identical ones, so assertions do not depend on
        // write order.
        return EntityStore.get().rows("hrpi_redundantlog").stream()
            .map(r -> r.get("dataid") + " " + r.get("opname") + " " + r.get("fieldkey") + " " + r.get("beforevalue") + ">"
                + r.get("aftervalue"))
            .collect(Collectors.toCollection(TreeSet::new));
    }

    // ---- BusinessStatusUpdateTask ----

    @Test
    void businessStatusTaskRefreshesDueReportingRelationsByDate() {
        row("hrpi_employee", 1, "empnumber", "E001", "iscurrentversion", true);
        row("hrpi_employee", 2, "empnumber", "E002", "iscurrentversion", true);
        // Nothing due: neither a not-yet-started waiting row nor a running effective row is touched.
        row("hrpi_empsuprel", 14, "employee", 2, "businessstatus", "1", "startdate", day(-30), "enddate", day(1));
        row("hrpi_empsuprel", 15, "employee", 2, "businessstatus", "0", "startdate", day(1), "enddate", "2999-12-31");
        // Taken before the run; an equal snapshot afterwards shows the task wrote nothing while no
        // row is due.
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        run(new BusinessStatusUpdateTask());
        assertEquals(before, EntityStore.get().snapshot());

        // A waiting row that starts today becomes effective, "1".
        row("hrpi_empsuprel", 11, "employee", 1, "businessstatus", "0", "startdate", day(0), "enddate", "2999-12-31");
        // A waiting row whose whole range is past moves straight to expired, "2".
        row("hrpi_empsuprel", 12, "employee", 1, "businessstatus", "0", "startdate", day(-60), "enddate", day(-1));
        // An effective row ending today already counts as expired.
        row("hrpi_empsuprel", 13, "employee", 2, "businessstatus", "1", "startdate", day(-60), "enddate", day(0));
        // An effective row whose start lies ahead again is waiting; one without start date is left out.
        row("hrpi_empsuprel", 16, "employee", 2, "businessstatus", "1", "startdate", day(5), "enddate", day(-1));
        // With no startdate the row is skipped, even though its end is past.
        row("hrpi_empsuprel", 17, "employee", 2, "businessstatus", "1", "enddate", day(-1));
        run(new BusinessStatusUpdateTask());

        assertEquals("1", value("hrpi_empsuprel", 11, "businessstatus"));
        assertEquals("2", value("hrpi_empsuprel", 12, "businessstatus"));
        assertEquals("2", value("hrpi_empsuprel", 13, "businessstatus"));
        assertEquals("1", value("hrpi_empsuprel", 14, "businessstatus"));
        assertEquals("0", value("hrpi_empsuprel", 15, "businessstatus"));
        assertEquals("0", value("hrpi_empsuprel", 16, "businessstatus"));
        assertEquals("1", value("hrpi_empsuprel", 17, "businessstatus"));
        // Saved as reporting relations (the employee service's save keeps each row's own entity).
        assertEquals(2L, value("hrpi_empsuprel", 13, "employee"));
        // The save adds no rows to hrpi_employee, and the lookup of id 11 shows relation 11 did
        // not land there.
        assertEquals(2, EntityStore.get().rows("hrpi_employee").size());
        assertNull(stored("hrpi_employee", 11));
    }

    // ---- HRPIModelRenovateTask ----

    @Test
    void modelRenovateTypeTwoMarksLatestRecordAndStagePerEntry() {
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "iscurrentversion", true);
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "iscurrentversion", true);
        // Employee 1 has two stages: 501 covers the entries dated 2020-01-01 and 503 covers the
        // entry of 2023-05-01.
        row("hrpi_empstage", 501, "employee", 1, "entrydate", "2020-01-01", "enddate", "2022-12-31");
        row("hrpi_empstage", 503, "employee", 1, "entrydate", "2023-05-01", "enddate", "2999-12-31");
        // 601 and 602 share stage 501's entry date; the later one, 602, should carry the latest
        // flag, so the flag moves off 601.
        row("hrpi_empentrel", 601, "employee", 1, "entrydate", "2020-01-01", "startdate", "2020-01-01",
            "enddate", "2021-12-31", "empstagelatestrecord", true, "empstage", 501);
        row("hrpi_empentrel", 602, "employee", 1, "entrydate", "2020-01-01", "startdate", "2022-01-01",
            "enddate", "2022-12-31");
        row("hrpi_empentrel", 604, "employee", 1, "entrydate", "2023-05-01", "startdate", "2023-05-01",
            "enddate", "2999-12-31");
        row("hrpi_empentrel", 605, "employee", 2, "entrydate", "2021-03-01", "startdate", "2021-03-01",
            "enddate", "2999-12-31");

        // Mode 3 with empnumber limits the pass to E001, so 605 of employee 2 stays unflagged.
        run(new HRPIModelRenovateTask(), "model", "3", "type", "2", "empnumber", "E001");

        assertEquals(false, value("hrpi_empentrel", 601, "empstagelatestrecord"));
        assertEquals(true, value("hrpi_empentrel", 602, "empstagelatestrecord"));
        assertEquals(501L, value("hrpi_empentrel", 602, "empstage"));
        assertEquals(true, value("hrpi_empentrel", 604, "empstagelatestrecord"));
        assertEquals(503L, value("hrpi_empentrel", 604, "empstage"));
        assertEquals(false, value("hrpi_empentrel", 605, "empstagelatestrecord"));
        // Booleans are logged as 1 and 0 and an empty stage as null; 601's stage, already 501,
        // adds no entry.
        assertEquals(Set.of("601 save empstagelatestrecord 1>0", "602 save empstagelatestrecord 0>1",
            "602 save empstage null>501", "604 save empstagelatestrecord 0>1", "604 save empstage null>503"),
            redundantLog());
    }

    @Test
    void modelRenovateModesChooseTheEmployees() {
        // Status 1010 is marked as trial, so relations with it should get istrial true.
        row("hbss_laborrelstatus", 1010, "number", "1010", "istrial", true);
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "iscurrentversion", true, "modifytime", day(-1));
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "iscurrentversion", true, "modifytime", day(-10));
        row("hrpi_employee", 3, "boid", 3, "empnumber", "E003", "iscurrentversion", false, "modifytime", day(-1));
        row("hrpi_empentrel", 611, "employee", 1, "laborrelstatus", 1010);
        row("hrpi_empentrel", 612, "employee", 2, "laborrelstatus", 1010);
        row("hrpi_empentrel", 613, "employee", 3, "laborrelstatus", 1010);
        // Taken so the next three runs can be shown to change nothing.
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();

        // Mode 3 without numbers, with an unknown or a non-current number; type 3 has no pass.
        run(new HRPIModelRenovateTask(), "model", "3", "type", "6");
        // E404 matches no employee, and E003 is not the current version.
        run(new HRPIModelRenovateTask(), "model", "3", "type", "6", "empnumber", "E404;E003");
        run(new HRPIModelRenovateTask(), "model", "1", "type", "3");
        assertEquals(before, EntityStore.get().snapshot());

        // No model: incremental over the last 3 days.
        run(new HRPIModelRenovateTask(), "type", "6;9");
        // Incremental mode picks employee 1, modified yesterday, but not employee 2, modified ten
        // days ago.
        assertEquals(true, value("hrpi_empentrel", 611, "istrial"));
        assertEquals(false, value("hrpi_empentrel", 612, "istrial"));
        assertEquals(Set.of("611 save istrial 0>1"), redundantLog());

        // Mode 2 with range 20 reaches back 20 days and so picks employee 2; employee 3 stays out
        // as a non-current version.
        run(new HRPIModelRenovateTask(), "model", "2", "type", "6", "range", "20");
        assertEquals(true, value("hrpi_empentrel", 612, "istrial"));
        assertEquals(false, value("hrpi_empentrel", 613, "istrial"));

        // Runs over rows already repaired add no log entries, so the log keeps only the two
        // earlier changes.
        run(new HRPIModelRenovateTask(), "model", "3", "type", "6", "empnumber", "E002;E001");
        run(new HRPIModelRenovateTask(), "model", "1", "type", "6");
        assertEquals(false, value("hrpi_empentrel", 613, "istrial"));
        assertEquals(2, redundantLog().size());

        // A non-numeric range fails with NumberFormatException.
        assertThrows(NumberFormatException.class,
            () -> run(new HRPIModelRenovateTask(), "model", "2", "type", "6", "range", "x"));
    }

    @Test
    void modelRenovateRepairsStatusTrialPeriodsAndAssignments() {
        row("hbss_laborrelstatus", 1005, "number", "1005");
        row("hbss_laborrelstatus", 1010, "number", "1010", "istrial", true);
        for (long id = 1; id <= 4; id++) {
            row("hrpi_employee", id, "boid", id, "empnumber", "E00" + id, "iscurrentversion", true);
        }
        // Type 5: employee 1 has two trial periods with the same start; the earliest created stays.
        row("hrpi_trialperiod", 701, "employee", 1, "trialstartdate", "2022-01-01", "createtime", "2022-01-05");
        // 702 was created before 701 with the same start, so 702 is kept and 701 is deleted.
        row("hrpi_trialperiod", 702, "employee", 1, "trialstartdate", "2022-01-01", "createtime", "2022-01-02");
        row("hrpi_trialperiod", 703, "employee", 1, "trialstartdate", "2023-01-01", "createtime", "2022-01-09");
        row("hrpi_trialperiod", 704, "employee", 2, "trialstartdate", "2022-01-01", "createtime", "2022-01-09");
        // Type 4: employee 3 is on a trial without real end, employee 4's latest trial has ended.
        row("hrpi_empentrel", 631, "employee", 3, "laborrelstatus", 1010, "entrydate", "2022-01-01",
            "startdate", "2022-01-01", "enddate", "2999-12-31");
        // Employee 3's trial has status "10" and no realendate, and the type 4 pass sets relation
        // 631's laborrelstatus from 1010 to 1005.
        row("hrpi_trialperiod", 731, "employee", 3, "trialstatus", "10", "startdate", "2022-01-01",
            "trialstartdate", "2022-01-01", "createtime", "2022-01-01");
        row("hrpi_empentrel", 641, "employee", 4, "laborrelstatus", 1010, "entrydate", "2022-01-01",
            "startdate", "2022-01-01", "enddate", "2999-12-31", "ishired", true);
        row("hrpi_trialperiod", 741, "employee", 4, "trialstatus", "20", "startdate", "2022-01-01",
            "trialstartdate", "2022-01-01", "createtime", "2022-01-01");
        // Employee 4's latest trial, 742, ends for real on 2022-06-30. Relation 641 keeps 1010,
        // and a new relation row is added from 2022-01-01 to 2022-06-29 with status 1005 and
        // ishired true.
        row("hrpi_trialperiod", 742, "employee", 4, "trialstatus", "30", "startdate", "2022-03-01",
            "trialstartdate", "2022-03-01", "realendate", "2022-06-30", "createtime", "2022-03-01");
        // Type 7: employee 1's current effective primary assignment change row names assignment 801.
        row("hrpi_assignment", 801, "employee", 1, "isprimary", true);
        // A current, primary row with status "1"; employee 1's assignment field is expected to
        // become 801 from it.
        row("hrpi_assignmentmag", 901, "assignment", 801, "employee", 1, "isprimary", true, "iscurrentdata", true,
            "assignmentstatus", "1", "startdate", "2020-01-01");

        run(new HRPIModelRenovateTask(), "model", "1", "type", "4;5;7");

        assertNull(stored("hrpi_trialperiod", 701));
        assertTrue(stored("hrpi_trialperiod", 702) != null && stored("hrpi_trialperiod", 703) != null
            && stored("hrpi_trialperiod", 704) != null);
        assertEquals(1005L, value("hrpi_empentrel", 631, "laborrelstatus"));
        assertEquals(1010L, value("hrpi_empentrel", 641, "laborrelstatus"));
        // New rows are told apart by ids above 1000, since every seeded relation id is below.
        List<Map<String, Object>> added = EntityStore.get().rows("hrpi_empentrel").stream()
            .filter(r -> ((Long) r.get("id")) > 1000).collect(Collectors.toList());
        assertEquals(1, added.size());
        assertEquals(4L, added.get(0).get("employee"));
        assertEquals(1005L, added.get(0).get("laborrelstatus"));
        assertEquals(LocalDate.parse("2022-06-29"), toDay(added.get(0).get("enddate")));
        assertEquals(LocalDate.parse("2022-01-01"), toDay(added.get(0).get("startdate")));
        assertEquals(true, added.get(0).get("ishired"));
        assertEquals(801L, value("hrpi_employee", 1, "assignment"));
        // Employee 2 has no assignment change row, so its assignment reads 0.
        assertEquals(0L, value("hrpi_employee", 2, "assignment"));
        Set<String> log = redundantLog();
        assertTrue(log.contains("631 save laborrelstatus 1010>1005"), log::toString);
        // An insert is logged as saveandnew, with a null field and null values.
        assertTrue(log.contains(added.get(0).get("id") + " saveandnew null null>null"), log::toString);
        // A deletion is logged with a null fieldkey and a before value that starts with a brace.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("701 delete null {")), log::toString);
        // Exactly three entries: the status change, the insert and the deletion; employee 1's new
        // assignment adds none.
        assertEquals(3, log.size());
    }

    static LocalDate toDay(Object date) {
        // Goes through java.sql.Date so the stored value's time of day is dropped.
        return new java.sql.Date(((java.util.Date) date).getTime()).toLocalDate();
    }

    @Test
    void modelRenovateTypeOneLinksConfiguredAttachmentsToTheirStage() {
        // The config lists fields as entity.field; the entry without a dot must not break the run.
        row("hrpi_devconfig", 1, "businesskey", "custom_emp_stage_match_config",
            "largebusinessvalue_tag", "[{\"field\":\"hrpi_trialperiod.trialstartdate\"},{\"field\":\"nodot\"}]");
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "iscurrentversion", true);
        row("hrpi_empstage", 501, "employee", 1, "entrydate", "2020-01-01", "enddate", "2999-12-31");
        row("hrpi_empentrel", 601, "employee", 1, "entrydate", "2020-01-01", "startdate", "2020-01-01",
            "enddate", "2999-12-31", "empstage", 501);
        // The trial start 2020-01-01 falls in stage 501's range 2020-01-01..2999-12-31, so type 1
        // sets its empstage to 501; 601 also gets the latest flag, and no stage row is added.
        row("hrpi_trialperiod", 701, "employee", 1, "trialstartdate", "2020-01-01");

        run(new HRPIModelRenovateTask(), "model", "1", "type", "1");

        assertEquals(501L, value("hrpi_trialperiod", 701, "empstage"));
        assertEquals(true, value("hrpi_empentrel", 601, "empstagelatestrecord"));
        assertEquals(1, EntityStore.get().rows("hrpi_empstage").size());
    }
}
