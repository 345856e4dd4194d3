/*
 * Scheduled tasks run as the platform runs them (execute(RequestContext, Map)) over the
 * in-memory store: the position-relation summary sync (incremental, by employee, full; gate off),
 * the sort-code refresh from registered providers, and the service-length refresh.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static kd.hrmp.hrpi.business.task.StatusAndRepairTasksTest.day;
import static kd.hrmp.hrpi.business.task.StatusAndRepairTasksTest.run;
import static kd.hrmp.hrpi.business.task.StatusAndRepairTasksTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import customer.SortCodeProviders;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;

/**
 * Each test seeds rows in the in-memory store, runs a task through the run helper shared with
 * StatusAndRepairTasksTest, then reads the stored rows back to check what the task wrote.
 */
class SummaryAndSortCodeTasksTest {

    /**
     * getName of a nested class gives its binary name, with '$' before the inner class name, so
     * these strings match the classname column written in the register rows below.
     */
    private static final String ORG = SortCodeProviders.OrgNumber.class.getName();
    private static final String EMP = SortCodeProviders.EmpNumber.class.getName();

    /**
     * Runs before every test so that store rows, cached app settings and plugin proxies left by
     * one test cannot change the outcome of the next.
     */
    @BeforeEach
    void reset() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
    }

    // ---- EmporgrelallSyncTask ----

    private static void seedRelations() {
        // Fixture: two current employees with one assignment each; relations 401 and 402 are live,
        // 403 is deleted, and 404 has no number; summaries 901 and 903 already exist for R002
        // (with a stale org) and for the deleted R003.
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "iscurrentversion", true);
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "iscurrentversion", true);
        row("hrpi_assignment", 801, "employee", 1);
        row("hrpi_assignment", 802, "employee", 2);
        row("haos_adminorghrf7", 100, "number", "ORG1", "name", "Head office");
        row("haos_adminorghrf7", 101, "number", "SALES01", "name", "Sales");
        row("hbpm_positionhr", 200, "number", "POS1", "name", "Clerk");
        row("hrpi_empposorgrel", 401, "number", "R001", "employee", 1, "assignment", 801, "adminorg", 100,
            "position", 200, "startdate", "2020-01-01", "isprimary", true, "modifytime", day(-1));
        row("hrpi_empposorgrel", 402, "number", "R002", "employee", 2, "assignment", 802, "adminorg", 101,
            "startdate", "2021-01-01", "modifytime", day(-10));
        row("hrpi_empposorgrel", 403, "number", "R003", "employee", 2, "isdeleted", true, "modifytime", day(-1));
        row("hrpi_empposorgrel", 404, "employee", 1, "adminorg", 100, "modifytime", day(-1));
        row("hrpi_emporgrelall", 901, "number", "R002", "employee", 2, "adminorg", "Old");
        row("hrpi_emporgrelall", 903, "number", "R003", "employee", 2);
    }

    /**
     * Filters by number and returns null both when no summary has that number and when several do,
     * so a duplicate also fails the callers' checks.
     */
    private static Map<String, Object> summary(String number) {
        List<Map<String, Object>> rows = EntityStore.get().rows("hrpi_emporgrelall").stream()
            .filter(r -> number.equals(r.get("number"))).collect(Collectors.toList());
        return rows.size() == 1 ? rows.get(0) : null;
    }

    @Test
    void emporgrelallSyncMirrorsRelationsByNumber() {
        seedRelations();
        // Switches the sync on; emporgrelallSyncScopesAndGate shows that runs write nothing
        // without this row or with it set to "false".
        row("hrpi_devconfig", 1, "businesskey", "enable.empostorgrelall.sync", "businessvalue", "true");

        // The parameterless run creates R001 with names resolved into zh_CN maps, drops 903 for
        // the deleted R003 and writes nothing for numberless 404, leaving two rows; 901 keeps
        // "Old", so R002's day(-10) modifytime lies outside this run's scope.
        run(new EmporgrelallSyncTask());
        Map<String, Object> r001 = summary("R001");
        assertEquals(1L, r001.get("employee"));
        assertEquals(801L, r001.get("assignment"));
        assertEquals(Map.of("zh_CN", "Head office"), r001.get("adminorg"));
        assertEquals(Map.of("zh_CN", "Clerk"), r001.get("position"));
        assertEquals(true, r001.get("isprimary"));
        assertNull(stored("hrpi_emporgrelall", 903));
        assertEquals(Map.of("zh_CN", "Old"), value("hrpi_emporgrelall", 901, "adminorg"));
        assertEquals(2, EntityStore.get().rows("hrpi_emporgrelall").size());

        // A 20-day incremental window reaches back past R002's day(-10) modifytime, so 901 now
        // takes Sales and assignment 802.
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "INCRE_SYNC", "DAYS", "20");
        assertEquals(Map.of("zh_CN", "Sales"), value("hrpi_emporgrelall", 901, "adminorg"));
        assertEquals(802L, value("hrpi_emporgrelall", 901, "assignment"));

        // Nothing differs any more: a full run writes nothing.
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        // Everything was synced above, so a full run must leave the whole store snapshot equal.
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "ALL_SYNC");
        assertEquals(before, EntityStore.get().snapshot());

        // Pages of one row still reach every relation.
        row("hrpi_empposorgrel", 401, "number", "R001", "employee", 1, "adminorg", 101, "modifytime", "2000-01-01");
        row("hrpi_empposorgrel", 402, "number", "R002", "employee", 2, "adminorg", 100, "modifytime", "2000-01-01");
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "ALL_SYNC", "BATCH_COUNT", "1");
        assertEquals(Map.of("zh_CN", "Sales"), summary("R001").get("adminorg"));
        // The rewritten relation 401 has no assignment, and the summary reads back 0L rather than
        // null.
        assertEquals(0L, summary("R001").get("assignment"));
        assertEquals(Map.of("zh_CN", "Head office"), value("hrpi_emporgrelall", 901, "adminorg"));
    }

    @Test
    void emporgrelallSyncScopesAndGate() {
        seedRelations();
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        // Four runs that must write nothing: one with no switch row, one with the switch "false",
        // then CONDITION_SYNC without EMPLOYEE_IDS, then the unrecognised type FULL.
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "ALL_SYNC");
        row("hrpi_devconfig", 1, "businesskey", "enable.empostorgrelall.sync", "businessvalue", "false");
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "ALL_SYNC");
        row("hrpi_devconfig", 1, "businesskey", "enable.empostorgrelall.sync", "businessvalue", "true");
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "CONDITION_SYNC");
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "FULL");
        // Only the switch row itself changed, so the expected snapshot takes it before the
        // comparison.
        before.put("hrpi_devconfig", EntityStore.get().snapshot().get("hrpi_devconfig"));
        assertEquals(before, EntityStore.get().snapshot());

        // Scoped to employee 2, the run deletes 903 and refreshes 901 but still creates no summary
        // for employee 1's R001.
        run(new EmporgrelallSyncTask(), "SYNC_TYPE", "CONDITION_SYNC", "EMPLOYEE_IDS", "2");
        assertNull(summary("R001"));
        assertNull(stored("hrpi_emporgrelall", 903));
        assertEquals(Map.of("zh_CN", "Sales"), value("hrpi_emporgrelall", 901, "adminorg"));

        // The ids are not trimmed after splitting, so "1, 2" with a space fails number parsing
        // instead of syncing both employees.
        assertThrows(NumberFormatException.class,
            () -> run(new EmporgrelallSyncTask(), "SYNC_TYPE", "CONDITION_SYNC", "EMPLOYEE_IDS", "1, 2"));
    }

    // ---- SyncSortCodeTask ----

    @Test
    void syncSortCodeJoinsRegisteredProvidersAndCopiesToEmployees() {
        // Type "2" registers OrgNumber for assignments; type "1" registers OrgNumber at index 1
        // and EmpNumber at index 2 for relations, joined in index order although row 2 comes
        // first; disabled row 4 is never loaded, and type "3" row 5 adds nothing to either code.
        row("hrpi_sortcoderegister", 1, "providertype", "2", "index", 1, "classname", ORG, "enable", true);
        row("hrpi_sortcoderegister", 2, "providertype", "1", "index", 2, "classname", EMP, "enable", true);
        row("hrpi_sortcoderegister", 3, "providertype", "1", "index", 1, "classname", ORG, "enable", true);
        row("hrpi_sortcoderegister", 4, "providertype", "1", "index", 0, "classname", "no.such.Provider", "enable", false);
        row("hrpi_sortcoderegister", 5, "providertype", "3", "index", 0, "classname", EMP, "enable", true);
        row("haos_adminorghrf7", 100, "number", "ORG1");
        row("haos_adminorghrf7", 101, "number", "SALES01");
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "iscurrentversion", true, "assignment", 801);
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "iscurrentversion", true, "assignment", 802);
        row("hrpi_employee", 3, "boid", 1, "empnumber", "E001", "iscurrentversion", false, "assignment", 801,
            "sortcode", "old");
        row("hrpi_assignment", 801, "employee", 1, "adminorg", 100);
        row("hrpi_assignment", 802, "employee", 2, "sortcode", "keep");
        row("hrpi_empposorgrel", 401, "employee", 1, "adminorg", 101);
        row("hrpi_empposorgrel", 402, "employee", 2);
        row("hrpi_empposorgrel", 403, "adminorg", 100);

        run(new SyncSortCodeTask());

        // Org codes are cut or padded to 4 with '0': ORG1 stays, and 802 has no org, so the
        // default "Z" becomes Z000 and replaces "keep".
        assertEquals("ORG1", value("hrpi_assignment", 801, "sortcode"));
        assertEquals("Z000", value("hrpi_assignment", 802, "sortcode"));
        // SALES01 is cut to SALE, E001 is padded to E00100, and the parts are joined with '|'.
        assertEquals("SALE|E00100", value("hrpi_empposorgrel", 401, "sortcode"));
        assertEquals("Z000|E00200", value("hrpi_empposorgrel", 402, "sortcode"));
        // 403 has no employee and EmpNumber has no default, so its part is six spaces.
        assertEquals("ORG1|      ", value("hrpi_empposorgrel", 403, "sortcode"));
        // Current employee versions copy their assignment's code, while non-current version 3 has
        // "old" replaced by a single space.
        assertEquals("ORG1", value("hrpi_employee", 1, "sortcode"));
        assertEquals("Z000", value("hrpi_employee", 2, "sortcode"));
        assertEquals(" ", value("hrpi_employee", 3, "sortcode"));

        // Without relation providers the relation pass keeps the stored codes.
        row("hrpi_sortcoderegister", 2, "providertype", "1", "index", 2, "classname", EMP, "enable", false);
        row("hrpi_sortcoderegister", 3, "providertype", "1", "index", 1, "classname", ORG, "enable", false);
        row("hrpi_assignment", 801, "employee", 1, "adminorg", 101);
        row("hrpi_empposorgrel", 401, "employee", 1, "adminorg", 100, "sortcode", "SALE|E00100");
        run(new SyncSortCodeTask());
        assertEquals("SALE", value("hrpi_assignment", 801, "sortcode"));
        assertEquals("SALE", value("hrpi_employee", 1, "sortcode"));
        assertEquals("SALE|E00100", value("hrpi_empposorgrel", 401, "sortcode"));
    }

    // ---- EmpposorgrelDataRefreshTask ----

    @Test
    void empposorgrelRefreshSetsServiceLengthInDays() {
        // On an empty store the refresh must change nothing.
        Map<String, Map<Long, Map<String, Object>>> empty = EntityStore.get().snapshot();
        run(new EmpposorgrelDataRefreshTask());
        assertEquals(empty, EntityStore.get().snapshot());

        // Worked cases: 10 days since start gives 10; 402 from day(-100) to day(-40) gives 60 and
        // overwrites 3; a future start, no start, a deleted row and a start of today all give 0.
        row("hrpi_empposorgrel", 401, "employee", 1, "startdate", day(-10));
        row("hrpi_empposorgrel", 402, "employee", 1, "startdate", day(-100), "enddate", day(-40), "servicelength", 3);
        row("hrpi_empposorgrel", 403, "employee", 2, "startdate", day(5));
        row("hrpi_empposorgrel", 404, "employee", 2, "enddate", day(5));
        row("hrpi_empposorgrel", 405, "employee", 2, "startdate", day(-10), "isdeleted", true);
        row("hrpi_empposorgrel", 406, "employee", 2, "startdate", day(-10), "enddate", "2999-12-31", "servicelength", 10);
        row("hrpi_empposorgrel", 407, "employee", 2, "startdate", day(0));
        // 406 already holds the right length of 10, and assertSame shows the refresh does not
        // replace that row.
        Map<String, Object> unchanged = stored("hrpi_empposorgrel", 406);

        run(new EmpposorgrelDataRefreshTask());

        assertEquals(10, value("hrpi_empposorgrel", 401, "servicelength"));
        assertEquals(60, value("hrpi_empposorgrel", 402, "servicelength"));
        assertEquals(0, value("hrpi_empposorgrel", 403, "servicelength"));
        assertEquals(0, value("hrpi_empposorgrel", 404, "servicelength"));
        assertEquals(0, value("hrpi_empposorgrel", 405, "servicelength"));
        assertSame(unchanged, stored("hrpi_empposorgrel", 406));
        assertEquals(0, value("hrpi_empposorgrel", 407, "servicelength"));
        // The rewritten row still holds its employee reference, read back as 1L.
        assertEquals(1L, value("hrpi_empposorgrel", 402, "employee"));
    }
}
