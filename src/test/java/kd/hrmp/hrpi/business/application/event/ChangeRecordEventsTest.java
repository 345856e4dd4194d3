/*
 * Business-event plug-ins called as the platform calls them
 * (handleEvent(KDBizEvent) with the event source as JSON text) over the in-memory store: change
 * records mirrored into the position-relation summary forwards and on rollback, an organisation's
 * company moved onto its position relations, and the version ids of employees' relations.
 */
package kd.hrmp.hrpi.business.application.event;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;

class ChangeRecordEventsTest {

    @BeforeEach
    void reset() {
        // Clears the store, the HR app cache, the plugin proxy and the recorded triggered events,
        // so rows, cached values and events from one test cannot carry into the next. The gate row
        // in hrpi_devconfig, for example, must be seeded by each test that needs it.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        EventServiceHelper.triggeredEvents().clear();
    }

    /**
     * Wraps the source text in a KDBizEvent the way the platform delivers it and returns whatever
     * the plugin returns. Every call in this class expects null or an exception.
     */
    private static Object handle(IEventServicePlugin plugin, String source) {
        return plugin.handleEvent(new KDBizEvent(source));
    }

    /**
     * Maps entity number to id to row, and holds the store's row objects themselves. That is what
     * lets assertSame show later that a row was left in place rather than rewritten.
     */
    private static Map<String, Map<Long, Map<String, Object>>> snapshot() {
        return EntityStore.get().snapshot();
    }

    /**
     * Returns the first hrpi_emporgrelall row with the given number, or null when no row has it.
     * Calling number.equals keeps rows without a number from matching.
     */
    private static Map<String, Object> summary(String number) {
        return EntityStore.get().rows("hrpi_emporgrelall").stream().filter(r -> number.equals(r.get("number")))
            .findFirst().orElse(null);
    }

    // ---- EmpRollbackEventServicePlugin, EmpSyncEventServicePlugin ----

    private static String snapshotJson(String number, long adminOrg, boolean deleted) {
        // Builds the snapshot of relation 401 for employee 1 and assignment 801 as a change record
        // stores it, with the date as "yyyy-MM-dd HH:mm:ss" text. unknownfield is not a relation
        // field, and every source that carries it still ends in a normal return.
        return "{\"id\":401,\"number\":\"" + number + "\",\"employee\":1,\"assignment\":801,\"adminorg\":" + adminOrg
            + ",\"startdate\":\"2020-01-01 00:00:00\",\"isdeleted\":" + deleted + ",\"unknownfield\":1}";
    }

    private static void seedChangeRecords() {
        row("hrpi_employee", 1, "empnumber", "E001");
        row("hrpi_assignment", 801, "employee", 1);
        row("haos_adminorghrf7", 100, "number", "ORG1", "name", "Head office");
        row("haos_adminorghrf7", 101, "number", "ORG2", "name", "Sales");
        row("bos_entityobject", 31, "number", "hrpi_empposorgrel");
        row("bos_entityobject", 32, "number", "hrpi_empentrel");
        // Record 5001: the entry on entity 31 (hrpi_empposorgrel) moves R001 from ORG1 to ORG2.
        // The entry on hrpi_empentrel and the entry with no chgentity carry R009 and R008, which
        // never reach the summary.
        row("hpfs_chgrecord", 5001, "employee", 1, "entryentity", List.of(
            Map.of("chgentity", 31, "dataId", 401, "databefore_tag", snapshotJson("R001", 100, false),
                "dataafter_tag", snapshotJson("R001", 101, false)),
            Map.of("chgentity", 32, "dataafter_tag", snapshotJson("R009", 101, false)),
            Map.of("dataafter_tag", snapshotJson("R008", 101, false))));
        // Record 5002 marks relation 403 (R003) deleted in its after snapshot. The existing
        // summary row 903 below is the one the sync removes.
        row("hpfs_chgrecord", 5002, "employee", 1, "entryentity", List.of(
            Map.of("chgentity", 31, "dataId", 403, "databefore_tag", snapshotJson("R003", 100, false),
                "dataafter_tag", snapshotJson("R003", 100, true))));
        row("hrpi_emporgrelall", 903, "number", "R003", "employee", 1);
    }

    @Test
    void changeRecordEventsMirrorAfterAndBeforeSnapshots() {
        seedChangeRecords();
        // Turns the sync gate on. Without this row both plugins leave the store alone, as the next
        // test shows.
        row("hrpi_devconfig", 1, "businesskey", "enable.empostorgrelall.sync", "businessvalue", "true");
        String source = "[{\"businesskey\":5001},{\"businesskey\":5002}]";

        assertNull(handle(new EmpSyncEventServicePlugin(), source));
        Map<String, Object> r001 = summary("R001");
        // The summary's adminorg holds the after organisation's name as a zh_CN-keyed map: ORG2
        // gives Sales, not the id 101 from the snapshot.
        assertEquals(Map.of("zh_CN", "Sales"), r001.get("adminorg"));
        assertEquals(1L, r001.get("employee"));
        // Employee and assignment come over from the snapshot as Long values.
        assertEquals(801L, r001.get("assignment"));
        // The deleted after snapshot removes R003's existing summary row.
        assertNull(stored("hrpi_emporgrelall", 903));
        // Only R001 remains, since R009 and R008 added nothing.
        assertEquals(1, EntityStore.get().rows("hrpi_emporgrelall").size());

        // The rollback replays the snapshots taken before the change.
        assertNull(handle(new EmpRollbackEventServicePlugin(), source));
        // The rollback writes ORG1's name back from the before snapshot. It writes into the same
        // row, as the unchanged id on the next line shows.
        assertEquals(Map.of("zh_CN", "Head office"), summary("R001").get("adminorg"));
        assertEquals(r001.get("id"), summary("R001").get("id"));
        // R003's before snapshot is not deleted, so the rollback recreates its summary row, which
        // gives two rows.
        assertEquals(1L, summary("R003").get("employee"));
        assertEquals(2, EntityStore.get().rows("hrpi_emporgrelall").size());
    }

    @Test
    void changeRecordEventsDoNothingWithoutGateRecordsOrEntries() {
        seedChangeRecords();
        // The baseline is taken with no gate row in hrpi_devconfig. Both plugins leave it
        // unchanged, for the full source and for an empty array.
        Map<String, Map<Long, Map<String, Object>>> before = snapshot();
        String source = "[{\"businesskey\":5001},{\"businesskey\":5002}]";
        for (IEventServicePlugin plugin : new IEventServicePlugin[] {new EmpSyncEventServicePlugin(),
            new EmpRollbackEventServicePlugin()}) {
            assertNull(handle(plugin, source));
            assertNull(handle(plugin, "[]"));
        }
        // A gate set to false stops the sync as well.
        row("hrpi_devconfig", 1, "businesskey", "enable.empostorgrelall.sync", "businessvalue", "false");
        assertNull(handle(new EmpSyncEventServicePlugin(), source));
        row("hrpi_devconfig", 1, "businesskey", "enable.empostorgrelall.sync", "businessvalue", "true");
        // With the gate on, an unknown record id and an element without businesskey still change
        // nothing.
        assertNull(handle(new EmpSyncEventServicePlugin(), "[{\"businesskey\":404},{}]"));
        // The gate rows written above are the only expected difference, so they are copied into
        // the baseline before comparing.
        before.put("hrpi_devconfig", snapshot().get("hrpi_devconfig"));
        assertEquals(before, snapshot());
        // Text that is not JSON fails with a RuntimeException instead of being ignored.
        assertThrows(RuntimeException.class, () -> handle(new EmpRollbackEventServicePlugin(), "not json"));
    }

    // ---- SyncEmpPosOrgRelCompanyEvent ----

    @Test
    void companyEventMovesRelationsToTheirOrganisationsCompany() {
        // The companies C1 (150) and C2 (151) are rows of the same organisation entity. ORG1 and
        // ORG3 belong to C1, ORG2 to C2, and ORG4 to none.
        row("haos_adminorghrf7", 150, "number", "C1");
        row("haos_adminorghrf7", 151, "number", "C2");
        row("haos_adminorghrf7", 100, "number", "ORG1", "belongcompany", 150);
        row("haos_adminorghrf7", 101, "number", "ORG2", "belongcompany", 151);
        row("haos_adminorghrf7", 102, "number", "ORG3", "belongcompany", 150);
        row("haos_adminorghrf7", 103, "number", "ORG4");
        // Relation 401 has no company, 402 already has the right one and 403 the wrong one; 405 is
        // deleted and 406 sits under ORG4.
        row("hrpi_empposorgrel", 401, "employee", 1, "adminorg", 100, "number", "R1");
        row("hrpi_empposorgrel", 402, "employee", 1, "adminorg", 100, "company", 150);
        row("hrpi_empposorgrel", 403, "employee", 2, "adminorg", 101, "company", 150, "number", "R3");
        row("hrpi_empposorgrel", 404, "employee", 2, "adminorg", 102);
        row("hrpi_empposorgrel", 405, "employee", 2, "adminorg", 100, "isdeleted", true);
        row("hrpi_empposorgrel", 406, "employee", 2, "adminorg", 103, "company", 151);
        Map<String, Map<Long, Map<String, Object>>> before = snapshot();

        assertNull(handle(new SyncEmpPosOrgRelCompanyEvent(), "[]"));
        assertNull(handle(new SyncEmpPosOrgRelCompanyEvent(), "[{\"data\":[]}]"));
        // A boid of 0, a missing boid and 404, which is no organisation id, leave every row as it
        // was.
        assertNull(handle(new SyncEmpPosOrgRelCompanyEvent(), "[{\"data\":[{\"boid\":0},{}]}]"));
        assertNull(handle(new SyncEmpPosOrgRelCompanyEvent(), "[{\"data\":[{\"boid\":404}]}]"));
        assertEquals(before, snapshot());

        // The first element names ORG1, ORG2, ORG4 and a zero boid. ORG3 appears only in the
        // second element.
        assertNull(handle(new SyncEmpPosOrgRelCompanyEvent(),
            "[{\"data\":[{\"boid\":100},{\"boid\":101},{\"boid\":103},{\"boid\":0}]},{\"data\":[{\"boid\":102}]}]"));
        // Relation 401 takes C1 from ORG1, and its other fields, such as number, stay.
        assertEquals(150L, stored("hrpi_empposorgrel", 401).get("company"));
        assertEquals("R1", stored("hrpi_empposorgrel", 401).get("number"));
        // Relation 402 already held C1, so its row is still the baseline object.
        assertSame(before.get("hrpi_empposorgrel").get(402L), stored("hrpi_empposorgrel", 402));
        // Relation 403 moves from C1 to C2, the company of ORG2.
        assertEquals(151L, stored("hrpi_empposorgrel", 403).get("company"));
        assertEquals(2L, stored("hrpi_empposorgrel", 403).get("employee"));
        // Relation 404 keeps the empty company 0 although ORG3 belongs to C1; its organisation is
        // named only in the second element.
        assertEquals(0L, stored("hrpi_empposorgrel", 404).get("company"));
        // The deleted relation 405 under ORG1 is not given C1.
        assertEquals(0L, stored("hrpi_empposorgrel", 405).get("company"));
        // an organisation without a company leaves its relations as they are
        assertEquals(151L, stored("hrpi_empposorgrel", 406).get("company"));
    }

    // ---- UpdateEmpPosOrgRelVidEvent ----

    @Test
    void versionEventSetsVersionIdsOfTheNamedEmployeesRelations() {
        // Organisation 100, position 200 and job 300 each have two versions under one boid. The
        // row whose id equals the boid runs 2020-01-01 to 2999-12-31, and the 1001/2001/3001 row
        // runs 2000-01-01 to 2019-12-31.
        row("haos_adminorghrf7", 100, "boid", 100, "number", "ORG1", "bsed", "2020-01-01", "bsled", "2999-12-31");
        row("haos_adminorghrf7", 1001, "boid", 100, "number", "ORG1", "bsed", "2000-01-01", "bsled", "2019-12-31");
        row("hbpm_positionhr", 200, "boid", 200, "number", "P1", "bsed", "2020-01-01", "bsled", "2999-12-31");
        row("hbpm_positionhr", 2001, "boid", 200, "number", "P1", "bsed", "2000-01-01", "bsled", "2019-12-31");
        row("hbjm_jobhr", 300, "boid", 300, "number", "J1", "bsed", "2020-01-01", "bsled", "2999-12-31");
        row("hbjm_jobhr", 3001, "boid", 300, "number", "J1", "bsed", "2000-01-01", "bsled", "2019-12-31");
        // Relations 401 (ending 2999-12-31) and 402 (ending 2019-06-30) belong to employee 1.
        // Relation 403 belongs to employee 2, who is never named.
        row("hrpi_empposorgrel", 401, "employee", 1, "adminorg", 100, "position", 200, "job", 300,
            "enddate", "2999-12-31", "number", "R1");
        row("hrpi_empposorgrel", 402, "employee", 1, "adminorg", 100, "position", 200, "job", 300,
            "enddate", "2019-06-30");
        row("hrpi_empposorgrel", 403, "employee", 2, "adminorg", 100, "position", 200, "job", 300,
            "enddate", "2999-12-31");
        Map<String, Map<Long, Map<String, Object>>> before = snapshot();

        assertNull(handle(new UpdateEmpPosOrgRelVidEvent(), "[]"));
        assertEquals(before, snapshot());
        // An element without an employee throws a NullPointerException.
        assertThrows(NullPointerException.class, () -> handle(new UpdateEmpPosOrgRelVidEvent(), "[{\"id\":1}]"));

        // Names employee 1 twice, once with a number.
        assertNull(handle(new UpdateEmpPosOrgRelVidEvent(),
            "[{\"employee\":{\"id\":1,\"number\":\"E001\"}},{\"employee\":{\"id\":1}}]"));
        // The end date of 401, 2999-12-31, lies in the current versions, so it gets 100, 200 and
        // 300.
        Map<String, Object> current = stored("hrpi_empposorgrel", 401);
        assertEquals(List.of(100L, 200L, 300L), List.of(current.get("adminorgvid"), current.get("positionvid"),
            current.get("jobvid")));
        assertEquals("R1", current.get("number"));
        // The end date of 402, 2019-06-30, falls within 2000-01-01 to 2019-12-31, so it gets the
        // older versions 1001, 2001 and 3001.
        Map<String, Object> ended = stored("hrpi_empposorgrel", 402);
        assertEquals(List.of(1001L, 2001L, 3001L), List.of(ended.get("adminorgvid"), ended.get("positionvid"),
            ended.get("jobvid")));
        // The relation of employee 2 keeps its baseline row object.
        assertSame(before.get("hrpi_empposorgrel").get(403L), stored("hrpi_empposorgrel", 403));
    }
}
