/*
 * Scheduled tasks run as the platform runs them, execute(RequestContext, Map): the version-id
 * refresh of position relations, the service-length refresh, the age refresh, the employee to
 * user sync (by ids, by numbers, all, and the resend of failed sync log rows) and the contract
 * status move.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;

/**
 * Runs five scheduled tasks through execute(RequestContext, Map) against the in-memory store and
 * checks the rows they leave. reset() clears the store, the app cache, the plugin proxy and the
 * recorded workflow events before each test, so no state carries over. Each test then seeds rows
 * with row(), fills a parameter map and reads results back with stored() or EntityStore rows.
 * Dates are built relative to TODAY through day(years, days). num and dec turn absent or
 * differently typed stored numbers into comparable long and double values.
 */
class RefreshAndUserSyncTasksTest {

    /**
     * Read once, so every relative date in seed rows and expectations comes from the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @BeforeEach
    void reset() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        // The sync tests read the first triggered event and count them, which needs events from
        // earlier tests gone.
        EventServiceHelper.triggeredEvents().clear();
    }

    // ---- UpdateEmpPosOrgRelVidTask ----

    @Test
    void updateEmpPosOrgRelVidTaskFillsVersionIdsOfSelectedRows() {
        // org 100, position 200 and job 300 are current; 1001 and 2001 their versions up to 2024.
        row("haos_adminorghrf7", 100, "boid", 100, "bsed", "2000-01-01", "bsled", "2999-12-31");
        // Version 1001 of org 100 and version 2001 of position 200 are valid on 2024-12-31; job
        // 300 has no dated version, so 300 itself is expected for it.
        row("haos_adminorghrf7", 1001, "boid", 100, "bsed", "2020-01-01", "bsled", "2024-12-31");
        row("hbpm_positionhr", 200, "boid", 200, "bsed", "2000-01-01", "bsled", "2999-12-31");
        row("hbpm_positionhr", 2001, "boid", 200, "bsed", "2021-01-01", "bsled", "2024-12-31");
        row("hbjm_jobhr", 300, "boid", 300, "bsed", "2000-01-01", "bsled", "2999-12-31");
        // ended, adminorgvid = adminorg: selected; ended, another adminorgvid: not selected
        rel(501, "2024-12-31", 100);
        // 503 ended on 2024-12-31 but already names version 1001 as adminorgvid.
        rel(503, "2024-12-31", 1001);
        // running with adminorgvid 0: selected; running with adminorgvid = adminorg: not selected
        rel(502, "2999-12-31", 0);
        // 504 is running and already has adminorgvid equal to adminorg 100.
        rel(504, "2999-12-31", 100);
        // A deleted row with no vid values, expected to stay at 0 in every field.
        row("hrpi_empposorgrel", 505, "adminorg", 100, "position", 200, "job", 300, "enddate", "2024-12-31",
            "isdeleted", true);

        Map<String, Object> param = new HashMap<>();
        // With "TRUE" only the selected rows are filled: 501 gets the versions valid on its end
        // date (1001, 2001, 300) and 502 gets the current ones (100, 200, 300).
        param.put("isAll", "TRUE");
        new UpdateEmpPosOrgRelVidTask().execute(RequestContext.get(), param);

        assertVids(501, 1001, 2001, 300);
        assertVids(502, 100, 200, 300);
        // Rows the first run did not select keep their values, and missing vids read as 0 through
        // num().
        assertVids(503, 1001, 0, 0);
        assertVids(504, 100, 0, 0);

        // With "true", 503 and 504 also get their position and job versions while their
        // adminorgvid stays as stored; the deleted 505 still stays at 0.
        param.put("isAll", "true");
        new UpdateEmpPosOrgRelVidTask().execute(RequestContext.get(), param);

        assertVids(503, 1001, 2001, 300);
        assertVids(504, 100, 200, 300);
        assertVids(505, 0, 0, 0);
    }

    private static void rel(long id, String enddate, long adminorgvid) {
        row("hrpi_empposorgrel", id, "adminorg", 100, "position", 200, "job", 300, "enddate", enddate,
            "adminorgvid", adminorgvid);
    }

    private static void assertVids(long relId, long adminorgvid, long positionvid, long jobvid) {
        Map<String, Object> rel = stored("hrpi_empposorgrel", relId);
        // Compares the three vids as one list, labelled with the relation id, so a failure shows
        // all of them.
        assertEquals(List.of(adminorgvid, positionvid, jobvid),
            List.of(num(rel.get("adminorgvid")), num(rel.get("positionvid")), num(rel.get("jobvid"))), "rel " + relId);
    }

    // ---- PerserlenDataRefreshTask ----

    @Test
    void perserlenDataRefreshTaskRecomputesPrimaryRecordsOfCurrentEmployees() {
        seedServiceLengths();

        // Row 700 shows how each figure is built. Joincomdate six years back plus adjustcomtime
        // 0.5 gives comsercount 6.5, and joincomsercount stays 6.0. Comserviceadjyear 1 gives
        // comserviceyear 7.0. Joinworktime ten years back gives workyear 10.0, and with
        // adjustworkage −0.5 socialworkage 9.5.
        new PerserlenDataRefreshTask().execute(RequestContext.get(), new HashMap<>());

        // each figure from its own start field and adjustment
        assertFigures(700, 6.5, 6.0, 7.0, 9.5, 10.0);
        // ended a year ago; no joinworktime: the failed work-age figures become 0
        assertFigures(702, 2.0, 2.0, 2.0, 0, 0);
        // part-time assignment, and an employee without a current employment relation
        assertEquals(9.9, dec("hrpi_perserlen", 701, "comsercount"), 1e-9);
        // Neither row is recomputed: 701 belongs to the non-primary assignment 402, and employee 3
        // has no current empentrel row.
        assertEquals(1.1, dec("hrpi_perserlen", 703, "comsercount"), 1e-9);
    }

    @Test
    void perserlenDataRefreshTaskByEmpNumbersTouchesOnlyThoseEmployees() {
        seedServiceLengths();
        Map<String, Object> param = new HashMap<>();
        // E999 matches no employee, so nothing is recomputed and row 702 keeps its seeded
        // socialworkage 5.
        param.put("empnumbers", "E999");
        new PerserlenDataRefreshTask().execute(RequestContext.get(), param);
        assertEquals(5.0, dec("hrpi_perserlen", 702, "socialworkage"), 1e-9);

        // Unknown numbers in the list are skipped. E002's row is recomputed, while employee 1's
        // row 700 stays without comsercount, which reads as 0.
        param.put("empnumbers", "E002,E999");
        new PerserlenDataRefreshTask().execute(RequestContext.get(), param);

        assertFigures(702, 2.0, 2.0, 2.0, 0, 0);
        assertEquals(0, dec("hrpi_perserlen", 700, "comsercount"), 1e-9);
    }

    private static void seedServiceLengths() {
        row("hrpi_employee", 1, "empnumber", "E001");
        row("hrpi_employee", 2, "empnumber", "E002");
        row("hrpi_employee", 3, "empnumber", "E003");
        row("hrpi_assignment", 400, "employee", 1, "isprimary", true);
        row("hrpi_assignment", 401, "employee", 2, "isprimary", true);
        row("hrpi_assignment", 402, "employee", 1, "isprimary", false);
        row("hrpi_assignment", 403, "employee", 3, "isprimary", true);
        row("hrpi_empentrel", 600, "employee", 1, "iscurrentdata", true);
        row("hrpi_empentrel", 601, "employee", 2, "iscurrentdata", true);
        row("hrpi_empentrel", 602, "employee", 3, "iscurrentdata", false);
        row("hrpi_empstage", 450, "employee", 2, "departdate", day(-1, 0));
        row("hrpi_perserlen", 700, "employee", 1, "assignment", 400, "startdate", day(-6, 0), "joincomdate", day(-6, 0),
            "joinworktime", day(-10, 0), "enddate", "2999-12-31", "iscontinueserviceyear", true,
            "adjustcomtime", 0.5, "comserviceadjyear", 1, "adjustworkage", -0.5);
        row("hrpi_perserlen", 701, "employee", 1, "assignment", 402, "startdate", day(-6, 0), "joincomdate", day(-6, 0),
            "enddate", "2999-12-31", "comsercount", 9.9);
        // Starting three years back and ending one year back gives 2.0 for each service count;
        // with no joinworktime the seeded work-age values of 5 drop to 0.
        row("hrpi_perserlen", 702, "employee", 2, "assignment", 401, "empstage", 450, "startdate", day(-3, 0),
            "joincomdate", day(-3, 0), "enddate", day(-1, 0), "socialworkage", 5, "workyear", 5);
        row("hrpi_perserlen", 703, "employee", 3, "assignment", 403, "startdate", day(-6, 0), "joincomdate", day(-6, 0),
            "enddate", "2999-12-31", "comsercount", 1.1);
    }

    private static void assertFigures(long id, double comsercount, double joincomsercount, double comserviceyear,
        double socialworkage, double workyear) {
        // Checks the five figures in a fixed order with a 1e-9 tolerance and names the failing row
        // and field.
        String[] fields = {"comsercount", "joincomsercount", "comserviceyear", "socialworkage", "workyear"};
        double[] expected = {comsercount, joincomsercount, comserviceyear, socialworkage, workyear};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], dec("hrpi_perserlen", id, fields[i]), 1e-9, id + "." + fields[i]);
        }
    }

    // ---- AgeDataRefreshTask ----

    @Test
    void ageDataRefreshTaskStoresFullYearsOfEffectiveEmployees() {
        // A run over an empty store must finish without error.
        new AgeDataRefreshTask().execute(RequestContext.get(), new HashMap<>());

        // A birthday exactly 30 years ago counts as 30 full years.
        row("hrpi_employee", 1, "datastatus", "1", "birthday", TODAY.minusYears(30).toString(), "age", 0);
        // birthday tomorrow: one year fewer
        row("hrpi_employee", 2, "datastatus", "1", "birthday", TODAY.minusYears(40).plusDays(1).toString(), "age", 40);
        // With no birthday the age stays 7; row 4 has datastatus "0" and row 5 is deleted, so both
        // keep the seeded 5.
        row("hrpi_employee", 3, "datastatus", "1", "age", 7);
        row("hrpi_employee", 4, "datastatus", "0", "birthday", "1990-01-01", "age", 5);
        row("hrpi_employee", 5, "datastatus", "1", "birthday", "1990-01-01", "age", 5, "isdeleted", true);

        new AgeDataRefreshTask().execute(RequestContext.get(), new HashMap<>());

        // Expected ages in id order: 30, then 39 for the birthday still a day away, then the three
        // untouched values.
        assertEquals(List.of(30L, 39L, 7L, 5L, 5L), List.of(1L, 2L, 3L, 4L, 5L).stream()
            .map(id -> num(stored("hrpi_employee", id).get("age"))).collect(Collectors.toList()));
    }

    // ---- SyncSysUserTask ----

    @Test
    void syncSysUserTaskSyncsEmployeesByIdsAndByNumbers() {
        seedEmployees();
        Map<String, Object> param = new HashMap<>();
        // Ids may carry spaces and empty entries. 3000000003 is not listed, so E003 gets no user
        // in this run.
        param.put("employeeids", "3000000001, 3000000002,,3000000004");
        new SyncSysUserTask().execute(RequestContext.get(), param);

        assertEquals("Ann Lee", user("E001").get("name"));
        // A synced user is stored as enabled, "1".
        assertEquals("1", user("E002").get("enable"));
        // no current employment relation
        assertNull(user("E004"));
        // The person-user relation links E002's new user back to employee 3000000002.
        assertEquals(3000000002L, num(personUserRel(num(user("E002").get("id"))).get("employee")));
        // the task keeps no log of its own requests
        assertTrue(EntityStore.get().rows("hrpi_synclog").isEmpty());
        // The first event's JSON data carries the source "task" and one content entry per synced
        // employee, here employees 1 and 2, since E004 is skipped.
        JSONObject data = JSON.parseObject(EventServiceHelper.triggeredEvents().get(0).getContent()).getJSONObject("data");
        assertEquals("task", data.getString("source"));
        assertEquals(2, data.getJSONArray("content").size());

        param.clear();
        param.put("empnumbers", "E003");
        // A second run by number adds E003's user, making three users in all.
        new SyncSysUserTask().execute(RequestContext.get(), param);
        assertEquals("Cy Wu", user("E003").get("name"));
        assertEquals(3, EntityStore.get().rows("bos_user").size());
    }

    @Test
    void syncSysUserTaskRefreshAllPagesCurrentEmployeesAndIgnoresIds() {
        seedEmployees();
        // an old version of employee 1
        row("hrpi_employee", 3000000009L, "boid", 3000000001L, "empnumber", "E009", "name", "Old", "globalperson", 10,
            "iscurrentversion", false, "datastatus", "1");
        row("hrpi_empentrel", 609, "employee", 3000000009L, "iscurrentdata", true);
        Map<String, Object> param = new HashMap<>();
        param.put("refreshall", "1");
        param.put("employeeids", "3000000002");
        // With refreshall set, employeeids is ignored and all three current employees with current
        // relations are synced.
        param.put("batchcount", "2");
        new SyncSysUserTask().execute(RequestContext.get(), param);

        assertEquals(List.of("E001", "E002", "E003"), EntityStore.get().rows("bos_user").stream()
            .map(u -> (String) u.get("number")).sorted().collect(Collectors.toList()));
        // pages of two: 2 + 1 employees
        assertEquals(2, EventServiceHelper.triggeredEvents().size());

        // A non-numeric batchcount surfaces from execute as NumberFormatException.
        param.put("batchcount", "many");
        assertThrows(NumberFormatException.class, () -> new SyncSysUserTask().execute(RequestContext.get(), param));
    }

    @Test
    void syncSysUserTaskWithoutIdsOrNumbersResendsFailedLogRows() {
        seedEmployees();
        row("hrpi_employee", 3000000005L, "boid", 3000000005L, "empnumber", "E005", "name", "", "globalperson", 50,
            "iscurrentversion", true, "datastatus", "1");
        // A failed log row for E003 from an earlier try; its employee is valid, so the resend
        // succeeds.
        row("hrpi_synclog", 801, "number", "E003", "status", "0", "trytime", 1, "rtparam", "The name of user E003 is empty.",
            "param", "{\"chgRecordId\":0,\"employeeId\":3000000003}");
        // E005's employee has an empty name, so resending it fails again.
        row("hrpi_synclog", 802, "number", "E005", "status", "0", "trytime", 2,
            "param", "{\"chgRecordId\":0,\"employeeId\":3000000005}");
        // Rows of status "1" are not picked up.
        row("hrpi_synclog", 803, "number", "E001", "status", "1", "param", "{\"chgRecordId\":0,\"employeeId\":3000000001}");
        // blank parameters count as none
        Map<String, Object> param = new HashMap<>();
        // Empty and comma-only values count as no ids or numbers, so the task falls back to
        // resending log rows of status "0".
        param.put("employeeids", "");
        param.put("empnumbers", " , ");
        new SyncSysUserTask().execute(RequestContext.get(), param);

        assertEquals("Cy Wu", user("E003").get("name"));
        // A successful resend sets status "1" and clears rtparam, which may be stored as null or
        // as empty.
        Map<String, Object> resent = stored("hrpi_synclog", 801);
        assertEquals("1", resent.get("status"));
        assertTrue(resent.get("rtparam") == null || "".equals(resent.get("rtparam")));
        Map<String, Object> failed = stored("hrpi_synclog", 802);
        assertEquals("0", failed.get("status"));
        // A failed resend keeps status "0", raises trytime from 2 to 3 and stores the error text.
        assertEquals(3L, num(failed.get("trytime")));
        assertEquals("The name of user E005 is empty.", failed.get("rtparam"));
        // rows of status 1 are not resent
        assertNull(user("E001"));
    }

    /** Three current employees with current employment relations, one without, and the user settings. */
    private static void seedEmployees() {
        // Each entry is index, employee number and name. Index n gives employee id 3000000000 + n,
        // globalperson n × 10 and empentrel 600 + n.
        String[][] people = {{"1", "E001", "Ann Lee"}, {"2", "E002", "Bo Chen"}, {"3", "E003", "Cy Wu"}, {"4", "E004", "Di Ma"}};
        for (String[] person : people) {
            int n = Integer.parseInt(person[0]);
            long id = 3000000000L + n;
            row("hrpi_globalperson", n * 10, "number", "P00" + n);
            row("hrpi_employee", id, "boid", id, "empnumber", person[1], "name", person[2], "globalperson", n * 10,
                "iscurrentversion", true, "datastatus", "1");
            // Employee 4's relation is not current, which keeps it out of every sync.
            row("hrpi_empentrel", 600 + n, "employee", id, "ishired", true, "iscurrentdata", n != 4);
        }
        // Stores "false" under the hrpi_hired_disable business key.
        row("hrpi_devconfig", 900, "businesskey", "hrpi_hired_disable", "businessvalue", "false");
    }

    private static Map<String, Object> user(String number) {
        // Looks users up by number and returns null when none was created.
        return EntityStore.get().rows("bos_user").stream().filter(u -> number.equals(u.get("number"))).findFirst().orElse(null);
    }

    private static Map<String, Object> personUserRel(long userId) {
        // Compares through num() so Long and Integer user ids match alike.
        return EntityStore.get().rows("hrpi_personuserrel").stream().filter(r -> num(r.get("user")) == userId)
            .findFirst().orElse(null);
    }

    // ---- ContractStatusTask ----

    @Test
    void contractStatusTaskMovesContractsByDates() {
        // A run over an empty store must finish without error.
        new ContractStatusTask().execute(RequestContext.get(), new HashMap<>());

        // A status "2" row starting today moves to "1".
        contract(800, "2", day(0, 0), "2099-12-31", "2099-12-31", 0);
        // pending, started and ended: both steps in one run
        contract(801, "2", day(-2, 0), day(0, -1), "2099-12-31", 0);
        // A status "1" row with planenddate today moves to "3", although its enddate is far ahead.
        contract(802, "1", day(-2, 0), "2099-12-31", day(0, 0), 0);
        // 803 starts tomorrow and stays "2". 804 has a nonzero contractid and is left as it is.
        // 805's end is tomorrow, so it stays "1".
        contract(803, "2", day(0, 1), "2099-12-31", null, 0);
        contract(804, "2", day(-2, 0), "2099-12-31", null, 55);
        contract(805, "1", day(-2, 0), day(0, 1), null, 0);

        new ContractStatusTask().execute(RequestContext.get(), new HashMap<>());

        // Expected statuses in id order, 800 to 805.
        assertEquals(List.of("1", "3", "3", "2", "2", "1"), List.of(800L, 801L, 802L, 803L, 804L, 805L).stream()
            .map(id -> (String) stored("hrpi_contractinfo", id).get("contractstatus")).collect(Collectors.toList()));
    }

    private static void contract(long id, String status, String start, String end, String planEnd, long contractId) {
        row("hrpi_contractinfo", id, "contractstatus", status, "startdate", start, "enddate", end, "planenddate", planEnd,
            "contractid", contractId);
    }

    // ---- helpers ----

    private static String day(int years, int days) {
        // Shifts TODAY by whole years, then days; for example day(-2, 0) is two years ago and
        // day(0, -1) is yesterday.
        return TODAY.plusYears(years).plusDays(days).toString();
    }

    private static long num(Object value) {
        // An absent field reads as 0, so unset vid and age fields compare as 0.
        return value == null ? 0L : ((Number) value).longValue();
    }

    private static double dec(String entity, long id, String field) {
        Object value = stored(entity, id).get(field);
        // Going through BigDecimal of the text lets Integer, Double and BigDecimal values all
        // compare as doubles.
        return value == null ? 0 : new BigDecimal(value.toString()).doubleValue();
    }
}
