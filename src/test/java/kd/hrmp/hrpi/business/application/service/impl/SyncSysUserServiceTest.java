/*
 * Sync of employees to platform users through ISyncSysUserApplicationService (SU1): new employees
 * become users with their superiors created first, known ones are updated, users are enabled,
 * forbidden and disabled by hire status, person-user relations and sync logs are written, the
 * result event is kept, the extension point is asked, and a revoked onboarding only disables its
 * users while the rest of its batch syncs.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static kd.hrmp.hrpi.business.application.service.impl.EmpSupRelServiceTest.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.ISyncSysUserApplicationService;
import kd.sdk.hr.hrpi.business.extpoint.syncuser.ISyncUserServiceExtPlugin;

/**
 * Each test syncs a list of SyncSysUser requests and then checks the stored users, person-user
 * relations, sync logs and triggered events.
 */
class SyncSysUserServiceTest {

    private final ISyncSysUserApplicationService service = ISyncSysUserApplicationService.getInstance();

    /** The org chart; Bob already has user 9002 (locked and disabled), Dan's number and name match user 9004. */
    @BeforeEach
    void seed() {
        // The org chart comes from EmpSupRelServiceTest and supplies employees 1 to 6, their
        // relations and their superiors.
        EmpSupRelServiceTest.seedOrgChart();
        // The triggered events list is cleared here because eventData expects exactly one event
        // from the test itself.
        EventServiceHelper.triggeredEvents().clear();
        for (long i = 1; i <= 6; i++) {
            // Each employee i gets primary assignment 50 + i, so employee 3 has assignment 53.
            row("hrpi_assignment", 50 + i, "employee", i, "isprimary", true);
        }
        // With hrpi_hired_disable set to false, an employee who is not hired gets a forbidden but
        // still enabled user; a later test switches it to true.
        row("hrpi_devconfig", 802, "businesskey", "hrpi_hired_disable", "businessvalue", "false");
        for (long i = 1; i <= 4; i++) {
            // Contact type rows 1 to 4 are seeded; Cid's user later gets three contact entries.
            row("bos_user_contacttype", i);
        }
        // Bob's user 9002 starts disabled and forbidden; relation 702 ties it to employee 2, so
        // syncing Bob updates it.
        row("bos_user", 9002, "number", "E002", "name", "Bob", "enable", "0", "isforbidden", true);
        row("hrpi_personuserrel", 702, "employee", 2, "user", 9002, "enable", "1");
        // User 9004 has Dan's number and name but no relation; the second test expects it to be
        // taken over.
        row("bos_user", 9004, "number", "E004", "name", "Dan", "enable", "1");
        // Cid's credential, contact and address rows feed his user's idcard, phone, email and
        // contact entries.
        row("hrpi_percre", 401, "employee", 3, "credentialstype", 1010, "number", "ID-CID");
        row("hrpi_percontact", 402, "employee", 3, "phone", "555-3", "peremail", "cid@example.com");
        row("hrpi_peraddress", 403, "employee", 3, "addresstype", 1010, "addressinfo", "Main street 3");
    }

    private static SyncSysUser request(long employeeId) {
        SyncSysUser request = new SyncSysUser(employeeId);
        // The change record id is the employee id times 100, so employee 3's request carries 300.
        // Looking up results with a fresh request works only if SyncSysUser equality matches on
        // its content.
        request.setChgRecordId(employeeId * 100);
        return request;
    }

    /** employee id -> user id of the person-user relations. */
    private static Map<Long, Long> relations() {
        // A TreeMap keyed by employee id; if one employee had two relations, the later row would
        // overwrite the earlier one.
        Map<Long, Long> relations = new TreeMap<>();
        EntityStore.get().rows("hrpi_personuserrel").forEach(r -> relations.put((Long) r.get("employee"), (Long) r.get("user")));
        return relations;
    }

    private static Map<String, Object> userByNumber(String number) {
        // Returns the first user with that number or null, so callers dereference it only for
        // numbers that exist.
        return EntityStore.get().rows("bos_user").stream().filter(u -> number.equals(u.get("number"))).findFirst().orElse(null);
    }

    private static Map<String, Map<String, Object>> logsByNumber() {
        Map<String, Map<String, Object>> logs = new TreeMap<>();
        // Logs are keyed by number, so a second log for one number would hide the first; the retry
        // test counts rows separately for that reason.
        EntityStore.get().rows("hrpi_synclog").forEach(r -> logs.put((String) r.get("number"), r));
        return logs;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(Map<String, Object> user) {
        // Only the first entryentity row is read; the asserts use its department, post, position,
        // superior and in-charge flag.
        return ((List<Map<String, Object>>) user.get("entryentity")).get(0);
    }

    /** The content of the one result event. */
    private static JSONObject eventData() {
        assertEquals(1, EventServiceHelper.triggeredEvents().size());
        assertEquals("hrpi_employee.syncBosUser", EventServiceHelper.triggeredEvents().get(0).getEventNumber());
        // The event content is JSON text, and its data object holds the source and the synced
        // content entries.
        return JSON.parseObject(EventServiceHelper.triggeredEvents().get(0).getContent()).getJSONObject("data");
    }

    @Test
    @SuppressWarnings("unchecked")
    void newAndKnownEmployeesBecomeUsersWithTheirSuperiorsFirst() {
        // Cid is asked for before Bob, yet Bob's superior Ann is synced too, without being in the
        // request.
        Map<SyncSysUser, Map<String, Object>> result = service.syncEmployeeToSysUser(Arrays.asList(request(3), request(2)));
        assertEquals(Boolean.TRUE, result.get(request(3)).get("success"));
        assertEquals(Boolean.TRUE, result.get(request(2)).get("success"));

        // Ann, the superior of Bob, had no user: she gets one first, with her relation and log
        long ann = (Long) userByNumber("E001").get("id");
        long cid = (Long) userByNumber("E003").get("id");
        // Ann's relation appears although she was never requested.
        Map<Long, Long> expectedRelations = new TreeMap<>();
        expectedRelations.put(1L, ann);
        expectedRelations.put(2L, 9002L);
        expectedRelations.put(3L, cid);
        assertEquals(expectedRelations, relations());

        Map<String, Object> cidUser = stored("bos_user", cid);
        assertEquals("Cid", cidUser.get("name"));
        assertEquals("ID-CID", cidUser.get("idcard"));
        assertEquals("555-3", cidUser.get("phone"));
        assertEquals("cid@example.com", cidUser.get("email"));
        assertEquals("HR", cidUser.get("source"));
        List<Object> contacts = new ArrayList<>();
        ((List<Map<String, Object>>) cidUser.get("contactentity")).forEach(c -> contacts.add(c.get("contact")));
        // The contacts come in the order phone, email, address.
        assertEquals(Arrays.asList("555-3", "cid@example.com", "Main street 3"), contacts);
        Map<String, Object> cidPost = entry(cidUser);
        assertEquals(200L, cidPost.get("dpt"));
        assertEquals(2001L, cidPost.get("post"));
        assertEquals("Engineer", cidPost.get("position"));
        // Cid's superior is Bob's user 9002, since Bob is head over Cid's post.
        assertEquals(9002L, cidPost.get("superior"));
        assertEquals(Boolean.FALSE, cidPost.get("isincharge"));

        // Bob's known user is updated, unlocked and enabled; he is head of sales under Ann
        Map<String, Object> bobUser = stored("bos_user", 9002);
        assertEquals("1", bobUser.get("enable"));
        assertEquals(Boolean.FALSE, bobUser.get("isforbidden"));
        assertEquals("HR", bobUser.get("source"));
        assertEquals(Boolean.TRUE, entry(bobUser).get("isincharge"));
        assertEquals(ann, entry(bobUser).get("superior"));
        // User 9004 was not in this sync and keeps its empty source.
        assertEquals("", stored("bos_user", 9004).get("source"));

        Map<String, Map<String, Object>> logs = logsByNumber();
        assertEquals(Arrays.asList("E001", "E002", "E003"), new ArrayList<>(logs.keySet()));
        // The logs record user creation for Ann and Cid and the update of Bob's existing user.
        assertEquals(Arrays.asList("add", "update", "add"), Arrays.asList(logs.get("E001").get("synctype"), logs.get("E002").get("synctype"),
            logs.get("E003").get("synctype")));
        logs.values().forEach(log -> assertEquals("1", log.get("status")));
        // 300 is Cid's chgRecordId, employee 3 times 100.
        assertEquals(300L, JSON.parseObject((String) logs.get("E003").get("param")).getLongValue("chgRecordId"));

        JSONObject data = eventData();
        assertEquals("chg", data.getString("source"));
        Map<Long, Long> published = new TreeMap<>();
        data.getJSONArray("content").forEach(c -> published.put(((JSONObject) c).getLong("employeeId"), ((JSONObject) c).getLong("userId")));
        // The event lists only the requested employees 2 and 3, not Ann.
        expectedRelations.remove(1L);
        assertEquals(expectedRelations, published);
    }

    @Test
    void matchedUsersAreTakenOverConflictingAndOldUsersDisabled() {
        // User 9005 has Eve's number but the name Eva, so it is not taken over for Eve.
        row("bos_user", 9005, "number", "E005", "name", "Eva", "enable", "1");
        // Fay re-enters: her earlier employee record 7 of the same person has user 9007
        EmpSupRelServiceTest.employee(7, "Fay");
        // Employee 6 is linked to employee 7 through globalperson 77 and oldemployee, which makes
        // 9007 her earlier user.
        update("hrpi_employee", 6, "globalperson", 77, "oldemployee", 7);
        row("bos_user", 9007, "number", "E007", "name", "Fay", "enable", "1");
        row("hrpi_personuserrel", 707, "employee", 7, "user", 9007, "enable", "1");

        Map<SyncSysUser, Map<String, Object>> result = service.syncEmployeeToSysUser(Arrays.asList(request(4), request(5), request(6)));
        result.values().forEach(r -> assertEquals(Boolean.TRUE, r.get("success")));
        // Dan's number and name match user 9004: it is taken over, not created again
        assertEquals(9004L, relations().get(4L));
        assertEquals("HR", stored("bos_user", 9004).get("source"));
        // Eve's number is held by another person's user: that one is disabled, Eve gets her own
        assertEquals("0", stored("bos_user", 9005).get("enable"));
        assertEquals(Boolean.TRUE, stored("bos_user", 9005).get("isforbidden"));
        long eve = relations().get(5L);
        assertEquals("Eve", stored("bos_user", eve).get("name"));
        assertEquals("E005", stored("bos_user", eve).get("number"));
        assertEquals("1", stored("bos_user", eve).get("enable"));
        // Fay's user of her earlier employment is disabled; her new user reports to Dan's
        assertEquals("0", stored("bos_user", 9007).get("enable"));
        long fay = relations().get(6L);
        assertTrue(fay != 9007L);
        // Fay's new user reports to 9004, the user that was taken over for Dan.
        assertEquals(9004L, entry(stored("bos_user", fay)).get("superior"));
    }

    @Test
    void hireStatusForbidsAndDisablesUsers() {
        row("bos_user", 9003, "number", "E003", "name", "Cid", "enable", "1");
        row("hrpi_personuserrel", 703, "employee", 3, "user", 9003, "enable", "1");
        // Cid is no longer hired.
        update("hrpi_empentrel", 23, "ishired", false);
        assertEquals(Boolean.TRUE, service.syncEmployeeToSysUser(Collections.singletonList(request(3))).get(request(3)).get("success"));
        assertEquals(Boolean.TRUE, stored("bos_user", 9003).get("isforbidden"));
        assertEquals("1", stored("bos_user", 9003).get("enable"));

        // Switching the flag and clearing the cache makes the next sync disable the user as well.
        update("hrpi_devconfig", 802, "businessvalue", "true");
        kd.hr.hbp.common.cache.HRAppCache.clearAll();
        service.syncEmployeeToSysUser(Collections.singletonList(request(3)));
        assertEquals("0", stored("bos_user", 9003).get("enable"));
        assertEquals(9003L, relations().get(3L));
        // Each of the two sync calls triggered one event.
        assertEquals(2, EventServiceHelper.triggeredEvents().size());
    }

    @Test
    void mistakesAndFailuresAreReportedAndFailedLogsRetried() {
        // An empty request list returns an empty map and triggers no event.
        assertTrue(service.syncEmployeeToSysUser(Collections.emptyList()).isEmpty());
        assertTrue(EventServiceHelper.triggeredEvents().isEmpty());

        // A request by number alone, E999, matches no employee; the result size of 2 shows it gets
        // no entry.
        SyncSysUser unknownNumber = new SyncSysUser(0L);
        unknownNumber.setNumber("E999");
        // An empty name makes Eve's sync fail.
        update("hrpi_employee", 5, "name", "");
        Map<SyncSysUser, Map<String, Object>> result = service.syncEmployeeToSysUser(Arrays.asList(request(99), unknownNumber, request(5)));
        assertEquals(2, result.size());
        assertEquals("employeeId 99 not exist", result.get(request(99)).get("message"));
        assertEquals(Boolean.FALSE, result.get(request(5)).get("success"));
        assertEquals("The name of user E005 is empty.", result.get(request(5)).get("message"));
        assertNull(relations().get(5L));
        assertEquals("0", logsByNumber().get("E005").get("status"));
        assertEquals("The name of user E005 is empty.", logsByNumber().get("E005").get("rtparam"));
        // No event is triggered when nothing was synced.
        assertTrue(EventServiceHelper.triggeredEvents().isEmpty());

        // retried without logging anew: the failed log row is updated
        service.syncEmployeeToSysUser(Collections.singletonList(request(5)), false);
        // The retry with false updates the existing failed log instead of adding one; it still
        // fails, and trytime is 1.
        assertEquals(1, logsByNumber().get("E005").get("trytime"));
        update("hrpi_employee", 5, "name", "Eve");
        service.syncEmployeeToSysUser(Collections.singletonList(request(5)), false);
        Map<String, Object> log = logsByNumber().get("E005");
        assertEquals("1", log.get("status"));
        // After the successful retry the same log row shows status 1, no rtparam and trytime still
        // 1.
        assertNull(log.get("rtparam"));
        assertEquals(1, log.get("trytime"));
        assertEquals(1, EntityStore.get().rows("hrpi_synclog").stream().filter(r -> "E005".equals(r.get("number"))).count());
        // The retry path reports source task, while the first test's sync reported chg.
        assertEquals("task", eventData().getString("source"));
    }

    @Test
    void revokedOnboardingOnlyDisablesItsUsersWhileTheRestOfTheBatchSyncs() {
        row("bos_user", 9003, "number", "E003", "name", "Cid", "enable", "1");
        row("hrpi_personuserrel", 703, "employee", 3, "user", 9003, "enable", "1");
        row("hpfs_chgevent", 1010);
        row("hpfs_chgcategory", 11, "chgevent", 1010);
        row("hpfs_chgrecord", 300, "employee", 3, "chgcategory", 11);
        // Record 301 revokes record 300, Cid's onboarding under change category 11 of event 1010.
        row("hpfs_chgrecord", 301, "employee", 3, "chgcategory", 11, "recordrevoked", 300);
        Map<SyncSysUser, Map<String, Object>> result = service.syncEmployeeToSysUser(Collections.singletonList(request(3)));
        assertEquals(Boolean.TRUE, result.get(request(3)).get("success"));
        assertEquals("0", stored("bos_user", 9003).get("enable"));
        assertEquals(Boolean.TRUE, stored("bos_user", 9003).get("isforbidden"));
        // Only 9002, 9003 and 9004 exist, so the revoked onboarding created no user and wrote no
        // log.
        assertEquals(3, EntityStore.get().rows("bos_user").size());
        assertTrue(EntityStore.get().rows("hrpi_synclog").isEmpty());
        JSONObject content = eventData().getJSONArray("content").getJSONObject(0);
        assertEquals(9003L, content.getLongValue("userId"));
        // The event carries Cid's existing user and the chgRecordId 300.
        assertEquals(300L, content.getLongValue("chgRecordId"));

        // Dan's onboarding is revoked too, in a batch with an ordinary request for employee 5.
        row("hpfs_chgrecord", 400, "employee", 4, "chgcategory", 11);
        // Record 401 revokes Dan's onboarding record 400.
        row("hpfs_chgrecord", 401, "employee", 4, "chgcategory", 11, "recordrevoked", 400);
        result = service.syncEmployeeToSysUser(Arrays.asList(request(4), request(5)));
        assertEquals("0", stored("bos_user", 9004).get("enable"));
        assertEquals(Boolean.TRUE, result.get(request(5)).get("success"));
        // Employee 5 in the same batch still gets a user and a relation.
        assertEquals(relations().get(5L), userByNumber("E005").get("id"));
    }

    @Test
    void extensionPointAndJobSourceShapeTheUserData() {
        // The job source config set to 2 changes Cid's position text from Engineer to Sales rep.
        row("hpfs_devconfig", 803, "businesskey", "hspm_bos_user_job_source", "businessvalue", "2");
        List<String> asked = new ArrayList<>();
        // The lambda is registered for updateSyncUserParam; it records which employee numbers it
        // is asked about and overwrites the phone in the user data.
        HRPluginProxy.register("kd.sdk.hr.hrpi.business.extpoint.syncuser.ISyncUserServiceExtPlugin#updateSyncUserParam",
            (ISyncUserServiceExtPlugin) args -> {
                asked.add(args.getEmployee().getString("empnumber"));
                args.getUserParam().getDataMap().put("phone", "ext-" + args.getEmployee().getString("name"));
            });
        service.syncEmployeeToSysUser(Collections.singletonList(request(3)));
        // The extension point was asked once, for Cid only.
        assertEquals(Collections.singletonList("E003"), asked);
        Map<String, Object> cid = userByNumber("E003");
        assertEquals("ext-Cid", cid.get("phone"));
        assertEquals("Sales rep", entry(cid).get("position"));
    }
}
