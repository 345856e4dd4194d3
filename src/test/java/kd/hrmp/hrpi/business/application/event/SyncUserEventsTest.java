/*
 * The business-event plug-ins that sync employees to platform users, called as the platform
 * calls them, handleEvent(KDBizEvent): the person-change event with employee ids, and the
 * change-record event filtered by the configured change entities (with the rollback of a revoked
 * onboarding).
 */
package kd.hrmp.hrpi.business.application.event;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;

class SyncUserEventsTest {

    /**
     * These ids are above Integer.MAX_VALUE, so fastjson parses them from the event text as Long.
     * The test with id 7 covers ids it parses as Integer.
     */
    private static final long ANN = 3000000001L;
    private static final long BO = 3000000002L;
    private static final long CY = 3000000003L;

    @BeforeEach
    void seed() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        EventServiceHelper.triggeredEvents().clear();
        employee(ANN, "E001", "Ann Lee");
        employee(BO, "E002", "Bo Chen");
        // no name: the user service refuses the user
        employee(CY, "E003", "");
        // hrpi_hired_disable is false in every test here.
        row("hrpi_devconfig", 900, "businesskey", "hrpi_hired_disable", "businessvalue", "false");
    }

    /**
     * Seeds a current employee with its global person and a current hired hrpi_empentrel row. The
     * other ids are offsets of the employee id, so ANN (3000000001) gets global person 1, numbered
     * P-E001, and hrpi_empentrel 1001.
     */
    private static void employee(long id, String number, String name) {
        row("hrpi_globalperson", id - 3000000000L, "number", "P-" + number);
        row("hrpi_employee", id, "boid", id, "empnumber", number, "name", name, "globalperson", id - 3000000000L,
            "iscurrentversion", true, "datastatus", "1");
        row("hrpi_empentrel", id - 2999999000L, "employee", id, "ishired", true, "iscurrentdata", true);
    }

    // ---- ChangePersonSyncBosUserEventServicePlugin ----

    @Test
    void changePersonEventSyncsTheEmployeesOfItsFirstElement() {
        // The first element lists ANN, BO and ANN again. The second lists CY, whose empty name
        // would make the sync throw.
        Object returned = new ChangePersonSyncBosUserEventServicePlugin().handleEvent(
            new KDBizEvent("[{\"data\":[" + ANN + "," + BO + "," + ANN + "]},{\"data\":[" + CY + "]}]"));

        // No exception and only E001 and E002 show that the second element is not read, and that
        // the repeated ANN yields a single user.
        assertNull(returned);
        assertEquals(List.of("E001", "E002"), userNumbers());
        // The hrpi_personuserrel row of E001's user points back to ANN.
        assertEquals(ANN, ((Number) EntityStore.get().rows("hrpi_personuserrel").stream()
            .filter(r -> userId("E001") == ((Number) r.get("user")).longValue()).findFirst().get().get("employee")).longValue());
        List<Map<String, Object>> logs = EntityStore.get().rows("hrpi_synclog");
        // One log per synced employee, each with sync type add and status 1.
        assertEquals(List.of("E001:add:1", "E002:add:1"), logs.stream()
            .map(l -> l.get("number") + ":" + l.get("synctype") + ":" + l.get("status")).sorted().collect(Collectors.toList()));
        // Without a change record, the logged param carries chgRecordId 0.
        assertTrue(logs.stream().anyMatch(l -> ("{\"chgRecordId\":0,\"employeeId\":" + BO + "}").equals(l.get("param"))));
        // One hrpi_employee.syncBosUser event goes out, with source chg and one content entry per
        // synced employee.
        assertEquals("hrpi_employee.syncBosUser", EventServiceHelper.triggeredEvents().get(0).getEventNumber());
        JSONObject data = JSON.parseObject(EventServiceHelper.triggeredEvents().get(0).getContent()).getJSONObject("data");
        assertEquals("chg", data.getString("source"));
        assertEquals(2, data.getJSONArray("content").size());
    }

    @Test
    void changePersonEventTakesIdsThatTheParserReadsAsIntegers() {
        // Employee 7 is seeded with small ids, which fastjson reads as Integer rather than Long.
        row("hrpi_globalperson", 7, "number", "P-E007");
        row("hrpi_employee", 7, "boid", 7, "empnumber", "E007", "name", "Dee Wu", "globalperson", 7,
            "iscurrentversion", true, "datastatus", "1");
        row("hrpi_empentrel", 7, "employee", 7, "ishired", true, "iscurrentdata", true);

        assertNull(new ChangePersonSyncBosUserEventServicePlugin().handleEvent(new KDBizEvent("[{\"data\":[7]}]")));

        assertEquals(List.of("E007"), userNumbers());
    }

    @Test
    void changePersonEventThrowsTheFailureAndIgnoresEmptySources() {
        ChangePersonSyncBosUserEventServicePlugin plugin = new ChangePersonSyncBosUserEventServicePlugin();
        // An empty array and an element with an empty data list return without writing a log.
        assertNull(plugin.handleEvent(new KDBizEvent("[]")));
        assertNull(plugin.handleEvent(new KDBizEvent("[{\"data\":[]}]")));
        assertTrue(EntityStore.get().rows("hrpi_synclog").isEmpty());

        // CY fails for its empty name. The KDBizException message begins with that failure,
        // followed by the SyncSysUser text with CY's id.
        KDBizException failure = assertThrows(KDBizException.class,
            () -> plugin.handleEvent(new KDBizEvent("[{\"data\":[" + ANN + "," + CY + "]}]")));

        assertTrue(failure.getMessage().startsWith("The name of user E003 is empty.SyncSysUser[employeeId=" + CY),
            failure.getMessage());
        // the other employee is synced and both outcomes are logged
        assertEquals(List.of("E001"), userNumbers());
        // The failed sync is logged with status 0 and the failure text as rtparam.
        Map<String, Object> failedLog = EntityStore.get().rows("hrpi_synclog").stream()
            .filter(l -> "E003".equals(l.get("number"))).findFirst().get();
        assertEquals("0", failedLog.get("status"));
        assertEquals("The name of user E003 is empty.", failedLog.get("rtparam"));
    }

    // ---- SyncBosUserEvent ----

    @Test
    void syncBosUserEventSyncsEmployeesOfChangesToConfiguredEntities() {
        // Entity 41 is hrpi_empposorgrel and 42 is hrpi_percre. Record 700 (ANN) changes both,
        // record 701 (BO) changes only hrpi_percre, and record 799 does not exist.
        row("bos_entityobject", 41, "number", "hrpi_empposorgrel");
        row("bos_entityobject", 42, "number", "hrpi_percre");
        row("hpfs_chgrecord", 700, "employee", ANN, "entryentity", List.of(Map.of("id", 7001, "chgentity", 42),
            Map.of("id", 7002, "chgentity", 41)));
        row("hpfs_chgrecord", 701, "employee", BO, "entryentity", List.of(Map.of("id", 7011, "chgentity", 42)));
        SyncBosUserEvent plugin = new SyncBosUserEvent();
        String source = "[{\"businesskey\":700},{\"businesskey\":701},{\"businesskey\":799}]";

        // Variables without CHG_ENTITY_CONFIG_KEY sync nobody.
        assertNull(plugin.handleEvent(new KDBizEvent(source, "{}")));
        assertTrue(userNumbers().isEmpty());

        // The configured entities include hrpi_empposorgrel, so only record 700 qualifies and ANN
        // gets user E001. Record 701 and the missing 799 are passed over.
        assertNull(plugin.handleEvent(new KDBizEvent(source, "{\"CHG_ENTITY_CONFIG_KEY\":\"hrpi_employee | hrpi_empposorgrel\"}")));

        assertEquals(List.of("E001"), userNumbers());
        // The log param names record 700 and ANN.
        assertEquals("{\"chgRecordId\":700,\"employeeId\":" + ANN + "}",
            EntityStore.get().rows("hrpi_synclog").get(0).get("param"));
        // The outgoing event content pairs the record id with the id of the user just created.
        JSONObject content = JSON.parseObject(EventServiceHelper.triggeredEvents().get(0).getContent())
            .getJSONObject("data").getJSONArray("content").getJSONObject(0);
        assertEquals(700L, content.getLongValue("chgRecordId"));
        assertEquals(userId("E001"), content.getLongValue("userId"));

        // the configuration is kept from the first event that had one
        assertNull(plugin.handleEvent(new KDBizEvent("[{\"businesskey\":701}]", "{\"CHG_ENTITY_CONFIG_KEY\":\"hrpi_percre\"}")));
        // BO still has no user, although record 701 changes hrpi_percre.
        assertEquals(List.of("E001"), userNumbers());
    }

    @Test
    void syncBosUserEventDisablesUsersOfRevokedOnboardingAndThrowsFailures() {
        row("bos_entityobject", 41, "number", "hrpi_empposorgrel");
        // Category 61 belongs to change event ONBRD, and record 710 carries that category.
        row("hpfs_chgevent", 1010, "number", "ONBRD");
        row("hpfs_chgcategory", 61, "chgevent", 1010);
        row("hpfs_chgrecord", 700, "employee", ANN, "entryentity", List.of(Map.of("id", 7001, "chgentity", 41)));
        row("hpfs_chgrecord", 702, "employee", CY, "entryentity", List.of(Map.of("id", 7021, "chgentity", 41)));
        // record 710 revokes the onboarding record 700
        row("hpfs_chgrecord", 710, "employee", ANN, "recordrevoked", 700, "chgcategory", 61);
        // E001 already has user 90, enabled, not forbidden and linked to ANN.
        row("bos_user", 90, "number", "E001", "name", "Ann Lee", "enable", "1", "isforbidden", false);
        row("hrpi_personuserrel", 91, "employee", ANN, "user", 90, "enable", "1");
        String variables = "{\"CHG_ENTITY_CONFIG_KEY\":\"hrpi_empposorgrel\"}";

        assertNull(new SyncBosUserEvent().handleEvent(new KDBizEvent("[{\"businesskey\":700}]", variables)));

        // Because record 700 was revoked, handling it disables user 90: enable becomes "0" and
        // isforbidden becomes true.
        assertEquals("0", stored("bos_user", 90).get("enable"));
        assertEquals(Boolean.TRUE, stored("bos_user", 90).get("isforbidden"));

        // Record 702 (CY) fails for the empty name.
        KDBizException failure = assertThrows(KDBizException.class,
            () -> new SyncBosUserEvent().handleEvent(new KDBizEvent("[{\"businesskey\":702}]", variables)));
        // The message is exactly the failure text, without the SyncSysUser suffix the
        // person-change event adds.
        assertEquals("The name of user E003 is empty.", failure.getMessage());
    }

    /**
     * Returns the numbers of all platform users, sorted so comparisons don't depend on store
     * order.
     */
    private static List<String> userNumbers() {
        return EntityStore.get().rows("bos_user").stream().map(u -> (String) u.get("number")).sorted()
            .collect(Collectors.toList());
    }

    /**
     * Returns the id of the user with that number, or 0 when there is none.
     */
    private static long userId(String number) {
        return EntityStore.get().rows("bos_user").stream().filter(u -> number.equals(u.get("number")))
            .mapToLong(u -> ((Number) u.get("id")).longValue()).findFirst().orElse(0L);
    }
}
