/*
 * Hired-employee initialisation: the data-migration request built from stored initialisation
 * records, saved through the generic batch save as its callers do, and the batch results read
 * back: per-employee messages of a validate-only run, errors and success ids of a real run.
 */
package kd.hrmp.hrpi.business.domain.init;

import static kd.hrmp.hrpi.business.TestData.day;
import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.business.application.generic.IPersonGenericService;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;

/**
 * Each test builds the data-migration request from stored initialisation records. The tests then
 * either inspect it, or save it through IPersonGenericService.saveBatch and parse the batch result
 * back through the domain service.
 */
class EmployeeInitDomainServiceTest {

    @BeforeEach
    void seed() {
        // HRAppCache and the plugin proxy are cleared along with the store, so no cached lookup or
        // registered plugin from an earlier test takes part.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hbss_postcategory", 1010);
        row("hbss_postype", 1, "postcategory", 1010);
        // Labour-relation status 1 is flagged hired and 2 is not; the first init record uses 1 and
        // the second uses 2.
        row("hbss_laborrelstatus", 1, "ishired", true);
        row("hbss_laborrelstatus", 2, "ishired", false);
        // Two post states: a run with no post-state argument puts 51 on the row added after
        // leaving, while the second test passes "52" and expects 52 there.
        row("hbss_poststate", 51, "orinumber", "1020_S");
        row("hbss_poststate", 52, "orinumber", "1030_S");
        // Change action 61 and business field 71 are read back on the saved rows: 61 on the row
        // after leaving, 71 as the assignment's business type.
        row("hpfs_chgaction", 61, "number", "101230_S");
        row("hbss_bussinessfield", 71, "orinumber", "103010_S");
        // Org 400 owns both admin orgs, and the saved assignment's org is expected to be 400 for
        // admin org 301.
        row("bos_org", 400);
        row("haos_adminorghrf7", 300, "org", 400);
        row("haos_adminorghrf7", 301, "org", 400);
        // Credential C2 of type 5 already belongs to global person 77.
        row("hrpi_globalperson", 77);
        row("hrpi_employee", 9, "globalperson", 77);
        row("hrpi_percre", 90, "employee", 9, "number", "C2", "credentialstype", 5);
        // Ann is hired and moved from org 300 to 301; Bob left on 2023-06-30.
        row("hrpi_employeehired_init", 1001, "empnumber", "E1", "name", "Ann", "credentialnumber", "C1",
            "credentialstype", 5, "laborrelstatus", 1, "entrydate", "2020-01-01", "emp_entryentity", Arrays.asList(
                entry("2022-01-01", "2999-12-31", 301), entry("2020-01-01", "2021-12-31", 300)));
        row("hrpi_employeehired_init", 1002, "empnumber", "E2", "name", "Bob", "credentialnumber", "C2",
            "credentialstype", 5, "laborrelstatus", 2, "entrydate", "2021-01-01", "departdate", "2023-06-30",
            "emp_entryentity", Collections.singletonList(entry("2021-01-01", "2023-06-30", 300)));
    }

    /**
     * Every experience entry is primary and of post type 1, which belongs to post category 1010.
     */
    private static Map<String, Object> entry(String start, String end, long adminOrg) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("postype", 1);
        entry.put("emp_isprimary", true);
        entry.put("emp_startdate", start);
        entry.put("emp_enddate", end);
        entry.put("adminorg", adminOrg);
        return entry;
    }

    /**
     * The request's "data" list is read by position in the order the ids are given here, so index
     * 0 is the first id.
     */
    private static DynamicObject[] initRecords(Object... ids) {
        return new HRBaseServiceHelper("hrpi_employeehired_init").loadDynamicObjectArray(ids);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObjectCollection> changeReqData(Map<String, Object> request, int index) {
        return (Map<String, DynamicObjectCollection>) ((List<Map<String, Object>>) request.get("data")).get(index).get("changeReqData");
    }

    /**
     * Finds the first row whose field equals the value, then returns its raw stored map, or null
     * when no row matches.
     */
    private static Map<String, Object> storedOf(String entity, String field, Object value) {
        DynamicObject row = new HRBaseServiceHelper(entity).queryOne("id", new QFilter[] {
            new QFilter(field, "=", value)});
        return row == null ? null : stored(entity, row.getLong("id"));
    }

    @Test
    void buildsTheMigrationRequestThatTheBatchSaveStores() {
        IEmployeeInitDomainService service = IEmployeeInitDomainService.getInstance();
        // The null third argument gives no post-state override, so the default post state 51 is
        // used.
        Map<String, Object> request = service.buildEmployeeInitDataMigrationParam(initRecords(1001L, 1002L), "hr_init", null);

        assertEquals(Arrays.asList("dataMigration", false, "hr_init", "hrpi_employeehired_init"), Arrays.asList(
            request.get("caller"), request.get("mustAllSuccess"), request.get("operate"), request.get("originEntityNumber")));
        // A TreeSet sorts the entity numbers, so the check does not depend on the map's key order.
        assertEquals("[hrpi_assignment, hrpi_assignmentmag, hrpi_empentrel, hrpi_employee, hrpi_empposorgrel, "
            + "hrpi_globalperson, hrpi_percontact, hrpi_percre]", new TreeSet<>(changeReqData(request, 0).keySet()).toString());
        // Bob's credential finds person 77, so no new person; his departure adds a termination.
        assertEquals("[hrpi_assignment, hrpi_assignmentmag, hrpi_empentrel, hrpi_employee, hrpi_empposorgrel, "
            + "hrpi_percontact, hrpi_percre, hrpi_terminationinfo]", new TreeSet<>(changeReqData(request, 1).keySet()).toString());

        // Saved the way callers do it, through the generic batch save; parseSaveBatchResult then
        // copies the outcome into a fresh OperationResult.
        ResponseResult result = IPersonGenericService.getInstance().saveBatch(request);
        OperationResult operation = new OperationResult();
        service.parseSaveBatchResult(result, operation);
        assertTrue(operation.isSuccess());
        // Success ids are the init record ids, and the saved employees below are stored under
        // those same ids 1001 and 1002.
        assertEquals(Arrays.asList(1001L, 1002L), operation.getSuccessPkIds());

        Map<String, Object> ann = stored("hrpi_employee", 1001);
        assertEquals(Arrays.asList("E1", "Ann", day("2020-01-01")), Arrays.asList(ann.get("empnumber"), ann.get("name"), ann.get("bsed")));
        // The new global person is numbered with the employee number E1.
        assertEquals("E1", stored("hrpi_globalperson", (Long) ann.get("globalperson")).get("number"));
        Map<String, Object> assignment = storedOf("hrpi_assignment", "employee", 1001L);
        // Start is the entry date, admin org 301 comes from the newer entry, org 400 comes from
        // that admin org, and business type is 71.
        assertEquals(Arrays.asList(day("2020-01-01"), 301L, 400L, 71L, true), Arrays.asList(assignment.get("startdate"),
            assignment.get("adminorg"), assignment.get("org"), assignment.get("businesstype"), assignment.get("isprimary")));
        // The earlier primary experience becomes the assignment's history.
        Map<String, Object> history = storedOf("hrpi_assignmentmag", "employee", 1001L);
        // The history row ends on 2021-12-31 and points at the assignment saved just above.
        assertEquals(Arrays.asList(300L, day("2021-12-31"), assignment.get("id")),
            Arrays.asList(history.get("adminorg"), history.get("enddate"), history.get("assignment")));

        Map<String, Object> bob = stored("hrpi_employee", 1002);
        // 2023-07-01 is the day after the 2023-06-30 departure, and global person 77 is reused
        // instead of creating a new one.
        assertEquals(Arrays.asList(77L, day("2023-07-01")), Arrays.asList(bob.get("globalperson"), bob.get("bsed")));
        assertEquals(day("2023-07-01"), storedOf("hrpi_empentrel", "employee", 1002L).get("startdate"));
        assertEquals(day("2023-06-30"), storedOf("hrpi_terminationinfo", "employee", 1002L).get("departdate"));
        // His experience is followed by one from the day after he left, in the default post state.
        Map<String, Object> afterLeaving = storedOf("hrpi_empposorgrel", "startdate", day("2023-07-01"));
        assertEquals(Arrays.asList(1002L, 51L, true, 61L), Arrays.asList(afterLeaving.get("employee"),
            afterLeaving.get("posstatus"), afterLeaving.get("isquitassignment"), afterLeaving.get("chgaction")));
    }

    @Test
    void joinPostStateAndCredentialsDecideTheRequestRows() {
        // The same service fetched by name through ServiceFactory, cast to the same interface.
        IEmployeeInitDomainService service = (IEmployeeInitDomainService) ServiceFactory.getService("IEmployeeInitDomainService");
        // Credential C2 now belongs to two different persons; Cid and Dan share a new credential.
        row("hrpi_globalperson", 78);
        row("hrpi_employee", 8, "globalperson", 78);
        row("hrpi_percre", 91, "employee", 8, "number", "C2", "credentialstype", 5);
        row("hrpi_employeehired_init", 1003, "empnumber", "E3", "name", "Cid", "credentialnumber", "C3",
            "credentialstype", 5, "laborrelstatus", 1, "entrydate", "2022-01-01");
        row("hrpi_employeehired_init", 1004, "empnumber", "E4", "name", "Dan", "credentialnumber", "C3",
            "credentialstype", 5, "laborrelstatus", 1, "entrydate", "2022-02-01");
        // Post state 52 is passed as a string id.
        Map<String, Object> request = service.buildEmployeeInitDataMigrationParam(initRecords(1002L, 1003L, 1004L), "hr_init", "52");

        Map<String, DynamicObjectCollection> bob = changeReqData(request, 0);
        // C2 now matches persons 77 and 78, so no global person row is built and the employee's
        // globalperson stays null.
        assertFalse(bob.containsKey("hrpi_globalperson"));
        assertNull(bob.get("hrpi_employee").get(0).getDynamicObject("globalperson"));
        // Index 1 is the row added after leaving, so it carries the passed state 52 instead of 51.
        assertEquals(52L, bob.get("hrpi_empposorgrel").get(1).getLong("posstatus.id"));
        DynamicObject shared = changeReqData(request, 1).get("hrpi_globalperson").get(0);
        assertEquals("E3", shared.getString("number"));
        // Records 1003 and 1004 share credential C3. The second record's employee holds the very
        // object built for the first, numbered E3, so no second global person is built.
        assertSame(shared, changeReqData(request, 2).get("hrpi_employee").get(0).getDynamicObject("globalperson"));
        // Without experiences no assignment is built.
        assertTrue(changeReqData(request, 1).get("hrpi_assignment").isEmpty());

        // Entry rows by start, then end date, an open end last.
        DynamicObject[] rows = new DynamicObject[3];
        // Sorted by newestComparator(false), row 2 (starting 2020) comes first, then row 1
        // (2021-01-01 to 2021-06-30), then row 0 (2021-01-01 with no end).
        String[][] dates = {{"2021-01-01", null}, {"2021-01-01", "2021-06-30"}, {"2020-01-01", "2020-12-31"}};
        for (int i = 0; i < 3; i++) {
            rows[i] = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_empposorgrel"));
            rows[i].set("id", (long) i);
            rows[i].set("startdate", day(dates[i][0]));
            rows[i].set("enddate", dates[i][1] == null ? null : day(dates[i][1]));
        }
        assertEquals(Arrays.asList(2L, 1L, 0L), Arrays.stream(rows).sorted(service.newestComparator(false))
            .map(each -> each.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void readsBackTheBatchResultsPerEmployee() {
        IEmployeeInitDomainService service = IEmployeeInitDomainService.getInstance();
        // Expected error text for the misplaced row, attached to record 1002.
        String message = "Contact information：The row is of entity hrpi_percre, the operation runs on hrpi_percontact.\n";
        for (String operate : Arrays.asList("hr_hrdmvalidatetag_of_datasource", "hr_init")) {
            Map<String, Object> request = service.buildEmployeeInitDataMigrationParam(initRecords(1001L, 1002L), operate, null);
            // A credential row slipped in among Bob's contact rows fails the operation's checks.
            DynamicObject wrong = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_percre"));
            wrong.set("id", 5001L);
            // Index 1 is record 1002, so only the second record carries the bad row.
            changeReqData(request, 1).get("hrpi_percontact").add(wrong);
            ResponseResult result = IPersonGenericService.getInstance().saveBatch(request);

            if (operate.startsWith("hr_hrdm")) {
                // A validate-only run returns no success part. parseValidateBatchResult maps init
                // id 1002 to its message, and nothing is stored, not even for the valid record
                // 1001.
                assertNull(result.getSuccess());
                assertEquals(Collections.singletonMap(1002L, message), service.parseValidateBatchResult(result));
                assertNull(stored("hrpi_employee", 1001));
            } else {
                OperationResult operation = new OperationResult();
                service.parseSaveBatchResult(result, operation);
                // The request has mustAllSuccess false; the real run reports failure yet lists
                // 1001 as saved.
                assertFalse(operation.isSuccess());
                assertEquals(Collections.singletonList(1001L), operation.getSuccessPkIds());
                // The first validate error carries the error level, error code, the failing
                // record's id and the same message.
                assertEquals("[FatalError errorcode_001 pk=1002: " + message + "]",
                    operation.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().toString());
                // Bob's record stays out of the commit; Ann's is saved.
                assertEquals("Ann", stored("hrpi_employee", 1001).get("name"));
                assertNull(stored("hrpi_employee", 1002));
            }
        }
    }
}
