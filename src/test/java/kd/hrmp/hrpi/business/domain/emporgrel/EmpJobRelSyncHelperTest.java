/*
 * The job-history sync helper finds, for each edited position relation, the job-history row it
 * stood for (same dates, a start inside its old range, or a range holding its old start) and
 * moves that row's dates and job fields along in memory; nothing is written.
 */
package kd.hrmp.hrpi.business.domain.emporgrel;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.emporgrel.service.EmpJobRelSyncHelper;

/**
 * Each test edits position relations loaded from the seeded store in memory, then calls
 * matchAndSync with three inputs: the edited rows, their stored state keyed by id, and the set of
 * ids the user edited. Each test then reads the job-history rows the result says to save.
 */
class EmpJobRelSyncHelperTest {

    /**
     * Serves both the copy a test edits and the stored copy that dbRows builds, so one id is
     * loaded twice in a test.
     */
    private static final HRBaseServiceHelper POS = new HRBaseServiceHelper("hrpi_empposorgrel");

    @BeforeEach
    void seed() {
        // Clears the store before reseeding, so rows added by an earlier test, such as assignment
        // 13, do not carry over.
        TestData.reset();
        row("hrpi_assignment", 11, "employee", 1);
        row("hrpi_assignment", 12, "employee", 2);
        row("haos_adminorghrf7", 71, "name", "Sales");
        row("haos_adminorghrf7", 72, "name", "Finance");
        row("hbjm_jobseq", 81);
        // Job 91 points at job sequence 81, so syncing job 91 onto a job-history row is expected
        // to bring sequence 81 with it.
        row("hbjm_jobhr", 91, "jobseq", 81);
        row("hbjm_jobgrade", 7);
        row("hbjm_joblevel", 8);
        // assignment 11: one job-history row per position row
        pos(101, 11, "2020-01-01", "2020-12-31");
        pos(102, 11, "2021-01-01", "2999-12-31");
        job(501, 11, "2020-01-01", "2020-12-31");
        job(502, 11, "2021-01-01", "2999-12-31");
        // assignment 12: one job-history row for two position rows
        pos(201, 12, "2020-01-01", "2020-06-30");
        pos(202, 12, "2020-07-01", "2999-12-31");
        job(601, 12, "2020-01-01", "2999-12-31");
    }

    /**
     * Every position row gets relation sequence 1 and admin org 71, so a synced field shows up as
     * a change to org 72.
     */
    private static void pos(long id, long assignment, String start, String end) {
        row("hrpi_empposorgrel", id, "assignment", assignment, "orgrelseq", 1, "adminorg", 71, "startdate", start,
            "enddate", end);
    }

    /**
     * Job-history rows copy the same sequence and org, plus grade 7 and level 8, which the import
     * test checks for clearing.
     */
    private static void job(long id, long assignment, String start, String end) {
        row("hrpi_empjobrel", id, "assignment", assignment, "orgrelseq", 1, "adminorg", 71, "jobgrade", 7,
            "joblevel", 8, "startdate", start, "enddate", end);
    }

    private static DynamicObject load(long id) {
        return POS.loadDynamicObject(new QFilter("id", "=", id));
    }

    /**
     * A LinkedHashMap keeps the ids in argument order; the helper looks up the stored state of
     * each edited row here.
     */
    private static Map<Long, DynamicObject> dbRows(long... ids) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (long id : ids) {
            map.put(id, load(id));
        }
        return map;
    }

    /**
     * java.sql.Date prints yyyy-mm-dd in the local zone, so assertions compare calendar days and
     * ignore any time part.
     */
    private static String day(Date date) {
        return new java.sql.Date(date.getTime()).toString();
    }

    /**
     * The option is handed to the helper as given; the import test puts per-row clearFields_<id>
     * entries on it.
     */
    private static EmpJobRelSyncHelper helper(OperateOption option) {
        return new EmpJobRelSyncHelper(IEmpPosOrgRelDomainService.getInstance(), option);
    }

    @Test
    void exactMatchesTakeTheNewDatesAndTheEditedRowsJobFields() {
        DynamicObject first = load(101);
        first.set("enddate", java.sql.Date.valueOf("2021-03-31"));
        first.set("adminorg", 72L);
        first.set("job", 91L);
        DynamicObject second = load(102);
        second.set("startdate", java.sql.Date.valueOf("2021-04-01"));
        second.set("adminorg", 72L);

        EmpJobRelSyncHelper.SyncResult result = helper(OperateOption.create())
            .matchAndSync(List.of(first, second), dbRows(101, 102), Set.of(101L));

        Map<Long, DynamicObject> byId = result.getJobRelToSave().stream()
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // Both job rows come back even though only 101 was marked as edited.
        assertEquals(Set.of(501L, 502L), byId.keySet());
        assertTrue(result.getFailedPosOrgRelIds().isEmpty() && result.getValidationErrors().isEmpty());
        DynamicObject edited = byId.get(501L);
        assertEquals("2021-03-31", day(edited.getDate("enddate")));
        assertEquals(72L, edited.getLong("adminorg.id"));
        assertEquals(91L, edited.getLong("job.id"));
        assertEquals(81L, edited.getLong("jobseq.id"));
        // a row the user did not edit only moves its dates
        DynamicObject moved = byId.get(502L);
        assertEquals("2021-04-01", day(moved.getDate("startdate")));
        // Row 102's org was set to 72, but it is not in the edited set, so 502 keeps org 71 and
        // only takes the new start.
        assertEquals(71L, moved.getLong("adminorg.id"));
        // nothing is written
        assertEquals("2020-12-31", day((Date) stored("hrpi_empjobrel", 501).get("enddate")));
    }

    @Test
    void importRowsClearOnlyTheListedEmptyFieldsPlainRowsClearAll() {
        DynamicObject first = load(101);
        OperateOption option = OperateOption.create();
        option.setVariableValue("clearFields_101", "jobgrade");
        DynamicObject imported = helper(option).matchAndSync(List.of(first), dbRows(101), Set.of(101L))
            .getJobRelToSave().get(0);
        assertNull(imported.getDynamicObject("jobgrade"));
        assertEquals(8L, imported.getLong("joblevel.id"));

        // A fresh load and a fresh option, so nothing from the import run carries into the plain
        // run.
        DynamicObject plain = helper(OperateOption.create()).matchAndSync(List.of(load(101)), dbRows(101), Set.of(101L))
            .getJobRelToSave().get(0);
        assertNull(plain.getDynamicObject("jobgrade"));
        assertNull(plain.getDynamicObject("joblevel"));
    }

    @Test
    void aJobRowSpanningSeveralPositionRowsKeepsItsDates() {
        // 201's old range holds 601's start, and both position rows start inside 601: N:1
        DynamicObject first = load(201);
        first.set("enddate", java.sql.Date.valueOf("2020-05-31"));
        first.set("adminorg", 72L);
        DynamicObject byRange = helper(OperateOption.create())
            .matchAndSync(List.of(first), dbRows(201), Set.of(201L)).getJobRelToSave().get(0);
        assertEquals(601L, byRange.getLong("id"));
        // 201's end moved to 2020-05-31, yet 601 keeps its open end because it also covers 202;
        // only the job fields follow the edit.
        assertEquals("2999-12-31", day(byRange.getDate("enddate")));
        assertEquals(72L, byRange.getLong("adminorg.id"));

        // 202's old start lies inside 601: found the reverse way, fields only
        DynamicObject second = load(202);
        second.set("startdate", java.sql.Date.valueOf("2020-08-01"));
        second.set("adminorg", 72L);
        DynamicObject reverse = helper(OperateOption.create())
            .matchAndSync(List.of(second), dbRows(202), Set.of(202L)).getJobRelToSave().get(0);
        assertEquals(601L, reverse.getLong("id"));
        // 202's start moved to 2020-08-01, but 601 keeps 2020-01-01; only org 72 is copied.
        assertEquals("2020-01-01", day(reverse.getDate("startdate")));
        assertEquals(72L, reverse.getLong("adminorg.id"));
        // not edited by the user: nothing to do
        assertNull(helper(OperateOption.create()).matchAndSync(List.of(load(202)), dbRows(202), Set.of()));
    }

    @Test
    void nothingToSyncGivesNull() {
        EmpJobRelSyncHelper helper = helper(OperateOption.create());
        // With no edited rows the result is null, even though the stored map and the edited-id set
        // are filled.
        assertNull(helper.matchAndSync(List.of(), dbRows(101), Set.of(101L)));
        // Assignment 13 gets a position row but no job-history row, so row 301 finds no match and
        // the result is again null.
        row("hrpi_assignment", 13, "employee", 3);
        pos(301, 13, "2020-01-01", "2999-12-31");
        assertNull(helper.matchAndSync(List.of(load(301)), dbRows(301), Set.of(301L)));
    }
}
