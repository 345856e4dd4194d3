/*
 * The employee application service (EM1-EM10) called as its callers call it, through
 * IEmployeeApplicationService.getInstance(): number checks, the duplicate-person check over HR
 * records and platform users, hire state, entry dates, user mapping, queries, saves, soft delete,
 * restoring a former employee record and re-pointing the primary assignment.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;

/**
 * Each test works on two seeded employees: Ann (id and boid 1, P001/E001, global person 10 "G10")
 * and Bob (2, P002/E002, 20 "G20"), both primary, current and not deleted.
 */
class EmployeeServiceTest {

    /**
     * Obtained through getInstance, as callers obtain it; the rows it reads are reseeded before
     * each test.
     */
    private final IEmployeeApplicationService service = IEmployeeApplicationService.getInstance();

    @BeforeEach
    void seed() {
        // Clears stored rows and caches so each test starts with only the rows added here.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hrpi_globalperson", 10, "number", "G10");
        row("hrpi_globalperson", 20, "number", "G20");
        employee(1, "P001", "E001", "Ann", 10);
        employee(2, "P002", "E002", "Bob", 20);
    }

    /**
     * createtime is built by appending the id to "2024-01-0", so it forms a valid date only for
     * ids 1 to 9.
     */
    private static void employee(long id, String number, String empNumber, String name, long globalPerson) {
        row("hrpi_employee", id, "boid", id, "number", number, "empnumber", empNumber, "name", name,
            "globalperson", globalPerson, "isprimary", true, "iscurrentversion", true, "datastatus", "1",
            "isdeleted", false, "createtime", "2024-01-0" + id);
    }

    /**
     * Builds an unsaved employee holding only boid and the two numbers, as input to the number
     * checks; callers pass boid 0 for an object without one.
     */
    private static DynamicObject employeeObject(long boid, String number, String empNumber) {
        DynamicObject employee = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_employee"));
        employee.set("boid", boid);
        employee.set("number", number);
        employee.set("empnumber", empNumber);
        return employee;
    }

    /**
     * LinkedHashMap keeps the key order; checkEmployeeByOpt writes result, checkhr and checkbos
     * back into this same map, which the test then reads.
     */
    private static Map<String, Object> check(String number, String name, String phone, String email) {
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("number", number);
        check.put("name", name);
        check.put("phone", phone);
        check.put("email", email);
        return check;
    }

    /**
     * Boxes the given ids into a mutable HashSet.
     */
    private static Set<Long> ids(long... ids) {
        return Arrays.stream(ids).boxed().collect(Collectors.toCollection(HashSet::new));
    }

    /** EM1: conflicting numbers (per boid, per number, against stored records) and lookup by empnumber. */
    @Test
    void numberUniquenessAndLookupByEmpNumber() {
        // P002 is stored under boid 2 but offered with boid 0, and N1 and N2 are two numbers
        // offered for the same boid 3, so all three conflict; P001 under its own boid 1 does not.
        Set<String> conflicts = service.validateNumberUnique(Arrays.asList(employeeObject(1, "P001", "E001"),
            employeeObject(0, "P002", "E009"), employeeObject(3, "N1", "E003"), employeeObject(3, "N2", "E003")));
        assertEquals(new HashSet<>(Arrays.asList("P002", "N1", "N2")), conflicts);
        // An empty input gives an empty set.
        assertTrue(service.validateNumberUnique(new ArrayList<>()).isEmpty());

        // Only empnumber matters for this lookup; E404 matches nothing, and the found row carries
        // the global person's number as well.
        DynamicObject[] found = service.queryEmployeeByEmpNumber(Arrays.asList(employeeObject(0, "", "E002"),
            employeeObject(0, "", "E404")));
        assertEquals(1, found.length);
        assertEquals(2L, found[0].getLong("id"));
        assertEquals("Bob", found[0].getString("name"));
        assertEquals("G20", found[0].getString("globalperson.number"));
    }

    /** EM2: HR records and platform users (SQL on the user tables plus bos_user) checked together. */
    @Test
    void duplicatePersonCheckAgainstHrAndPlatformUsers() {
        // Platform users: U1 and U2 are enabled and not forbidden, U3 is forbidden.
        row("bos_user", 501, "number", "U1", "name", "Ann", "phone", "13800000001", "email", "ann@x", "enable", "1",
            "isforbidden", false);
        row("bos_user", 502, "number", "U2", "name", "Bob", "phone", "13800000002", "email", "bob@x", "enable", "1",
            "isforbidden", false);
        row("bos_user", 503, "number", "U3", "name", "Cy", "phone", "13800000003", "enable", "1", "isforbidden", true);
        // Ann is hired and Bob is not; the contact rows give Ann phone ...0009 and email a1@x, Bob
        // phone ...0008.
        row("hrpi_empentrel", 31, "employee", 1, "ishired", true, "iscurrentdata", true);
        row("hrpi_empentrel", 32, "employee", 2, "ishired", false, "iscurrentdata", true);
        row("hrpi_percontact", 41, "employee", 1, "phone", "13800000009", "peremail", "a1@x");
        row("hrpi_percontact", 42, "employee", 2, "phone", "13800000008");

        // ownUser agrees with user U1 in every field, the phone included although written with a
        // +86- prefix, and is reported without a clash.
        Map<String, Object> ownUser = check("U1", "Ann", "+86-13800000001", "ann@x");
        // clash takes Ann's empnumber E001 and email a1@x, and user U2's phone.
        Map<String, Object> clash = check("E001", "Zed", "13800000002", "a1@x");
        Map<String, Object> forbiddenOnly = check("U3", "Cy", "13800000003", null);
        Map<String, Object> notHired = check("E002", "Bob", "13800000008", null);
        List<Map<String, Object>> result = service.checkEmployeeByOpt(
            new ArrayList<>(Arrays.asList(ownUser, clash, forbiddenOnly, notHired)), "0");
        // All four maps come back, each filled in place.
        assertEquals(4, result.size());
        assertEquals(Boolean.TRUE, ownUser.get("result"));
        assertEquals(Collections.emptyList(), ownUser.get("checkbos"));

        assertEquals(Boolean.FALSE, clash.get("result"));
        List<?> bos = (List<?>) clash.get("checkbos");
        assertEquals(1, bos.size());
        // isforbidden comes back as the string "0" for U2, whose isforbidden is false.
        assertEquals(Map.of("repeatkey", "phone", "repeatname", "Bob", "repeatnumber", "U2", "isforbidden", "0"),
            bos.get(0));
        Set<Object> hrKeys = ((List<?>) clash.get("checkhr")).stream().map(m -> ((Map<?, ?>) m).get("repeatkey"))
            .collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("email", "number")), hrKeys);
        // The HR clash reports Ann's number P001, not the empnumber E001 that matched.
        assertEquals("P001", ((Map<?, ?>) ((List<?>) clash.get("checkhr")).get(0)).get("repeatnumber"));

        // a forbidden user is no clash, nor an employee who is not hired
        assertEquals(Boolean.TRUE, forbiddenOnly.get("result"));
        // notHired matches Bob's empnumber and contact phone, but Bob's entry relation is not
        // hired.
        assertEquals(Boolean.TRUE, notHired.get("result"));

        // HR only: the platform side is not looked at
        Map<String, Object> hrOnly = check("E009", "Zed", "13800000002", null);
        // Query type "2" skips users, so U2's phone in hrOnly raises no clash.
        service.checkEmployeeByOpt(new ArrayList<>(Collections.singletonList(hrOnly)), "2");
        assertEquals(Boolean.TRUE, hrOnly.get("result"));
        assertEquals(Collections.emptyList(), hrOnly.get("checkbos"));
        // platform only: the clash with user U2's phone
        Map<String, Object> bosOnly = check("E001", "Zed", "13800000002", null);
        // Query type "1" checks users only, so the E001 clash with Ann is not reported and checkhr
        // stays empty.
        service.checkEmployeeByOpt(new ArrayList<>(Collections.singletonList(bosOnly)), "1");
        assertEquals(Boolean.FALSE, bosOnly.get("result"));
        assertEquals(Collections.emptyList(), bosOnly.get("checkhr"));

        // An empty list fails, and so does the unknown query type "7", with the message checked
        // below.
        assertThrows(KDBizException.class, () -> service.checkEmployeeByOpt(new ArrayList<>(), "0"));
        KDBizException wrongType = assertThrows(KDBizException.class,
            () -> service.checkEmployeeByOpt(new ArrayList<>(Collections.singletonList(check("A", "B", null, null))), "7"));
        assertEquals("not support queryType", wrongType.getMessage());
    }

    /** EM3 and EM4: hired by id and by employee number; earliest entry date. */
    @Test
    void hireStateAndFirstEntryDate() {
        // Ann has a current relation from 2020 and an older one from 2018; Bob's only relation is
        // hired but not current.
        row("hrpi_empentrel", 31, "employee", 1, "ishired", true, "iscurrentdata", true, "entrydate", "2020-05-01");
        row("hrpi_empentrel", 32, "employee", 1, "ishired", false, "iscurrentdata", false, "entrydate", "2018-03-01");
        row("hrpi_empentrel", 33, "employee", 2, "ishired", true, "iscurrentdata", false, "entrydate", "2019-07-01");

        // Only the current relation counts: Bob's hired but not current relation makes him not
        // hired, and id 3 without rows maps to false.
        Map<Long, Boolean> byId = service.checkEmployeeIsHired(ids(1, 2, 3));
        assertEquals(Map.of(1L, true, 2L, false, 3L, false), byId);
        assertTrue(service.checkEmployeeIsHired(new HashSet<>()).isEmpty());
        // The same check by empnumber; E404 matches no employee and maps to false.
        Map<String, Boolean> byNumber = service.checkEmployeeIsHiredByEmpNumber(new HashSet<>(Arrays.asList("E001", "E002", "E404")));
        assertEquals(Map.of("E001", true, "E002", false, "E404", false), byNumber);

        // The earliest entrydate over all of an employee's relations, current or not, is taken:
        // 2018-03-01 for Ann.
        Map<Long, java.util.Date> first = service.queryFirstEnterDate(ids(1, 2));
        assertEquals("2018-03-01", HRDateTimeUtils.format(first.get(1L), "yyyy-MM-dd"));
        assertEquals("2019-07-01", HRDateTimeUtils.format(first.get(2L), "yyyy-MM-dd"));
    }

    /** EM5: employees of users (newest relation wins, disabled ones ignored), users of employees. */
    @SuppressWarnings("unchecked")
    @Test
    void employeeUserMapping() {
        // User 501 is linked to Ann (2024-01-01) and Bob (2024-06-01); user 502 only to Bob,
        // through a disabled relation.
        row("bos_user", 501, "number", "U1");
        row("bos_user", 502, "number", "U2");
        row("hrpi_personuserrel", 61, "employee", 1, "user", 501, "enable", "1", "createtime", "2024-01-01");
        row("hrpi_personuserrel", 62, "employee", 2, "user", 501, "enable", "1", "createtime", "2024-06-01");
        row("hrpi_personuserrel", 63, "employee", 2, "user", 502, "enable", "0", "createtime", "2024-07-01");
        row("hrpi_empposorgrel", 71, "employee", 2, "assignment", 81, "isdeleted", false);
        row("hrpi_empposorgrel", 72, "employee", 2, "assignment", 82, "isdeleted", true);

        // With "1" the data is a single map, holding Bob from user 501's newest relation.
        HrApiResponse<?> single = service.queryEmployeeByUserIds(Arrays.asList(501L, 502L), "employee,user", "1");
        assertEquals(2L, ((Map<String, Object>) single.getData()).get("employee"));
        // With "0" each user maps to one map; 502 has only a disabled relation and is left out.
        HrApiResponse<?> many = service.queryEmployeeByUserIds(Arrays.asList(501L, 502L), "employee,user", "0");
        Map<Long, Map<String, Object>> byUser = (Map<Long, Map<String, Object>>) many.getData();
        assertEquals(Collections.singleton(501L), byUser.keySet());
        assertEquals(2L, byUser.get(501L).get("employee"));
        // A user without any relation still gets a successful response.
        assertTrue(service.queryEmployeeByUserIds(Collections.singletonList(999L), "employee", "1").isSuccess());

        // Per user, lists of employees, relations and assignments; relation 72 is deleted and left
        // out, so only 71 and 81 appear.
        Map<Long, Map<String, Object>> relations = service.getEmployeeByUserIds(Arrays.asList(501L, 502L));
        assertEquals(Map.of(501L, Map.of("employee", List.of(2L), "empposorgrel", List.of(71L), "assignment", List.of(81L))),
            relations);

        // Ann and Bob have three relations between them, the disabled one included.
        assertEquals(3, service.queryUsersByEmployeeIds(Arrays.asList(1L, 2L), "user").size());
        assertThrows(KDBizException.class, () -> service.queryUsersByEmployeeIds(new ArrayList<>(), "user"));
        // Ann gives user 501; employee 3 has no relation and adds nothing.
        assertEquals(Arrays.asList(501L), service.getSysUserId(Arrays.asList(1L, 3L)));
        assertEquals(Map.of(1L, 501L), service.getSysUserIdMapByEmployeeIds(ids(1)));
        // An empty id set gives an empty map.
        assertTrue(service.getSysUserIdMapByEmployeeIds(new HashSet<>()).isEmpty());
    }

    /** EM6: employee with its current primary relation as one map; queries by id, filters and data set. */
    @Test
    void employeeQueries() {
        row("haos_adminorghrf7", 100, "number", "ORG1", "name", "Head office");
        // Ann gets two primary relations; only 71 is current, so its startdate 2020-01-01 is the
        // one reported.
        row("hrpi_empposorgrel", 71, "employee", 1, "adminorg", 100, "startdate", "2020-01-01", "isprimary", true,
            "iscurrentdata", true, "ismaxtimeseqrecord", true);
        row("hrpi_empposorgrel", 72, "employee", 1, "adminorg", 100, "startdate", "2019-01-01", "isprimary", true,
            "iscurrentdata", false, "ismaxtimeseqrecord", true);
        // Employee 3 is marked deleted and does not appear in queryEmployeeInfos below.
        row("hrpi_employee", 3, "boid", 3, "empnumber", "E003", "isdeleted", true);

        // Bob has no relation, yet his map is returned, with a null startdate.
        List<Map<String, Object>> employees = service.queryEmployees(Arrays.asList(1L, 2L));
        Map<Object, Map<String, Object>> byName = employees.stream().collect(Collectors.toMap(m -> m.get("name"), m -> m));
        assertEquals(2, employees.size());
        assertEquals("E001", byName.get("Ann").get("empnumber"));
        assertEquals("2020-01-01", HRDateTimeUtils.format((java.util.Date) byName.get("Ann").get("startdate"), "yyyy-MM-dd"));
        assertEquals(null, byName.get("Bob").get("startdate"));
        assertTrue(service.queryEmployees(new ArrayList<>()).isEmpty());

        assertEquals("Bob", service.queryEmployee("name", 2L)[0].getString("name"));
        assertEquals("E001", service.queryEmployeeInfoById(1L, "empnumber").getString("empnumber"));
        Map<Long, DynamicObject> infos = service.queryEmployeeInfos(Arrays.asList(1L, 2L, 3L), "id,name");
        assertEquals(ids(1, 2), infos.keySet());
        assertTrue(service.queryEmployeeInfos(Collections.singletonList(404L), "id").isEmpty());
        // The filter reaches the global person's number through the globalperson field.
        DynamicObject[] loaded = service.loadDynamicObjectArray(new QFilter[] {new QFilter("globalperson.number", "=", "G20")});
        assertEquals(1, loaded.length);
        assertEquals("P002", loaded[0].getString("number"));
        // Ordered by empnumber descending with limit 1, the set holds only E002;
        // try-with-resources closes it.
        try (DataSet dataSet = service.queryDataSet("em6", "id,empnumber", new QFilter[] {new QFilter("id", "in", ids(1, 2))},
            "empnumber desc", 1)) {
            assertEquals("E002", dataSet.next().get("empnumber"));
            assertFalse(dataSet.hasNext());
        }
    }

    /** EM7 and EM8: saving a collection; soft-deleting one version marks every version of its boid. */
    @Test
    void saveAndSoftDeleteAllVersions() {
        // An employee collection with no parent object.
        DynamicObjectCollection toSave = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_employee"), null);
        // Loaded with only id and age; after the save the stored name is still Ann, so fields not
        // loaded keep their stored values.
        DynamicObject changed = service.queryEmployee("id,age", 1L)[0];
        changed.set("age", 34);
        toSave.add(changed);
        Object[] saved = service.save(toSave);
        assertEquals(1, saved.length);
        assertEquals(34, ((Number) stored("hrpi_employee", 1).get("age")).intValue());
        assertEquals("Ann", stored("hrpi_employee", 1).get("name").toString());

        // Boid 5 has three versions: historical 51 and 52 and current 5.
        row("hrpi_employee", 51, "boid", 5, "empnumber", "E005", "iscurrentversion", false, "isdeleted", false);
        row("hrpi_employee", 52, "boid", 5, "empnumber", "E005", "iscurrentversion", false, "isdeleted", false);
        row("hrpi_employee", 5, "boid", 5, "empnumber", "E005", "iscurrentversion", true, "isdeleted", false);
        // Deleting only the historical version 51 marks all three rows of boid 5, while Ann's row
        // is untouched.
        service.deleteEmployee(new DynamicObject[] {service.queryEmployee("id", 51L)[0]});
        for (long id : new long[] {5, 51, 52}) {
            assertEquals(Boolean.TRUE, stored("hrpi_employee", id).get("isdeleted"));
        }
        assertEquals(Boolean.FALSE, stored("hrpi_employee", 1).get("isdeleted"));
        // An object with no id set changes nothing: Bob's row is still not deleted.
        service.deleteEmployee(new DynamicObject[] {employeeObject(0, "X", "X")});
        assertEquals(Boolean.FALSE, stored("hrpi_employee", 2).get("isdeleted"));
    }

    /** EM9: the former record of a primary employee becomes primary again through a new version. */
    @Test
    void restoreFormerEmployeeAsPrimary() {
        // Boid 6 has current version 6 and historical version 61, both non-primary; employee 7 is
        // primary, deleted and names 6 as its oldemployee.
        row("hrpi_employee", 6, "boid", 6, "number", "P006", "empnumber", "E006", "name", "Old", "isprimary", false,
            "iscurrentversion", true, "datastatus", "1", "bsed", "2015-01-01", "bsled", "2999-12-31", "isdeleted", false);
        row("hrpi_employee", 61, "boid", 6, "number", "P006", "empnumber", "E006", "name", "Old", "isprimary", false,
            "iscurrentversion", false, "datastatus", "1", "bsed", "2015-01-01", "bsled", "2999-12-31", "isdeleted", false);
        row("hrpi_employee", 7, "boid", 7, "empnumber", "E007", "isprimary", true, "oldemployee", 6, "iscurrentversion", true,
            "isdeleted", true);
        // Row count taken before, to show the next call adds no version.
        int before = EntityStore.get().rows("hrpi_employee").size();

        // Neither Ann, set to non-primary, nor Bob, who names no oldemployee, leads to a new row.
        DynamicObject notPrimary = service.queryEmployee("id,isprimary", 1L)[0];
        notPrimary.set("isprimary", false);
        service.updateOldEmployeePrimaryEmployee(new DynamicObject[] {notPrimary, service.queryEmployee("id,isprimary", 2L)[0]});
        assertEquals(before, EntityStore.get().rows("hrpi_employee").size());

        // Only id and isprimary are set; employee 6 is reached through the stored oldemployee of
        // employee 7.
        DynamicObject primary = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_employee"));
        primary.set("id", 7L);
        primary.set("isprimary", true);
        service.updateOldEmployeePrimaryEmployee(new DynamicObject[] {primary});

        // The historical rows of boid 6: the old 61 and one newly added version.
        List<Map<String, Object>> versions = EntityStore.get().rows("hrpi_employee").stream()
            .filter(r -> Long.valueOf(6L).equals(r.get("boid")) && Boolean.FALSE.equals(r.get("iscurrentversion")))
            .collect(Collectors.toList());
        assertEquals(2, versions.size());
        // The new version is primary, starts today and has datastatus "1"; 61 gets datastatus "2",
        // and current row 6 becomes primary and points at the new version through sourcevid.
        Map<String, Object> today = versions.stream().filter(r -> !Long.valueOf(61L).equals(r.get("id"))).findFirst().get();
        assertEquals(Boolean.TRUE, today.get("isprimary"));
        assertEquals(HRDateTimeUtils.format(new java.util.Date(), "yyyy-MM-dd"),
            HRDateTimeUtils.format((java.util.Date) today.get("bsed"), "yyyy-MM-dd"));
        assertEquals("1", today.get("datastatus"));
        assertEquals("2", stored("hrpi_employee", 61).get("datastatus"));
        assertEquals(Boolean.TRUE, stored("hrpi_employee", 6).get("isprimary"));
        assertEquals(today.get("id"), stored("hrpi_employee", 6).get("sourcevid"));
    }

    /** EM10: the current effective primary assignment, else the latest valid one, else the latest. */
    @Test
    void repointPrimaryAssignment() {
        // Employee 8 starts with assignment 800; rows 91 to 97 are the candidate assignments of
        // employees 1, 2 and 8.
        row("hrpi_employee", 8, "boid", 8, "empnumber", "E008", "assignment", 800, "iscurrentversion", true);
        row("hrpi_assignmentmag", 91, "employee", 1, "assignment", 801, "isprimary", true, "iscurrentdata", true,
            "assignmentstatus", "1", "startdate", "2019-01-01");
        row("hrpi_assignmentmag", 92, "employee", 1, "assignment", 802, "isprimary", true, "iscurrentdata", false,
            "assignmentstatus", "1", "startdate", "2021-01-01");
        row("hrpi_assignmentmag", 93, "employee", 2, "assignment", 803, "isprimary", true, "iscurrentdata", false,
            "assignmentstatus", "1", "startdate", "2018-01-01");
        row("hrpi_assignmentmag", 94, "employee", 2, "assignment", 804, "isprimary", true, "iscurrentdata", true,
            "assignmentstatus", "0", "startdate", "2022-01-01");
        row("hrpi_assignmentmag", 95, "employee", 2, "assignment", 805, "isprimary", false, "iscurrentdata", true,
            "assignmentstatus", "1", "startdate", "2023-01-01");
        row("hrpi_assignmentmag", 96, "employee", 8, "assignment", 806, "isprimary", true, "iscurrentdata", true,
            "assignmentstatus", "0", "startdate", "2020-01-01");
        row("hrpi_assignmentmag", 97, "employee", 8, "assignment", 807, "isprimary", true, "iscurrentdata", false,
            "assignmentstatus", "0", "startdate", "2021-01-01");

        // Ann gets 801, primary, current and status "1". Bob has no such row, so his only primary
        // status "1" row 803 wins over 804 (status "0") and non-primary 805. Employee 8 has no
        // valid row, so 807, starting 2021, is the latest.
        service.updateEmployeeAssignment(ids(1, 2, 8));
        assertEquals(801L, stored("hrpi_employee", 1).get("assignment"));
        assertEquals(803L, stored("hrpi_employee", 2).get("assignment"));
        assertEquals(807L, stored("hrpi_employee", 8).get("assignment"));

        // An empty set changes nothing, shown by comparing Ann's row before and after.
        Map<String, Object> before = new HashMap<>(stored("hrpi_employee", 1));
        service.updateEmployeeAssignment(new HashSet<>());
        assertEquals(before, stored("hrpi_employee", 1));
    }
}
