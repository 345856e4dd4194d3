/*
 * Assignment services as their callers call them (IAssignmentApplicationService and
 * IAssignmentAttApplicationService through getInstance, the former also through the module's
 * ServiceFactory): change rows saved or only validated, primary assignments worked out and stored,
 * overlapping primary periods, default assignments, soft delete, lookups, card data, job history,
 * service length and the termination check.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.business.application.service.IAssignmentApplicationService;
import kd.hrmp.hrpi.business.application.service.IAssignmentAttApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.sdk.hr.hrpi.common.utils.EmployeeBatchOperationContext;

/**
 * Every test reads and writes the in-memory store kept by TestData, so seed wipes it before each
 * test. Employees 1 (Ann) and 2 (Bob) are the people that every assignment, change row and card in
 * the tests points at.
 */
class AssignmentServicesTest {

    /**
     * JUnit makes a new test instance for each test method by default, so this instance is fetched
     * again for every test rather than shared between them.
     */
    private final IAssignmentApplicationService service = IAssignmentApplicationService.getInstance();

    @BeforeEach
    void seed() {
        // The store reset comes first and the two cache clears follow, so cached lookups or plugin
        // state from an earlier test cannot answer for rows this test seeds.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hrpi_employee", 1, "empnumber", "E001", "name", "Ann", "boid", 1, "iscurrentversion", true);
        row("hrpi_employee", 2, "empnumber", "E002", "name", "Bob", "boid", 2, "iscurrentversion", true);
    }

    @AfterEach
    void clearContext() {
        // EmployeeBatchOperationContext is set through a static call, so clearing it after each
        // test keeps one test's batch from reaching the next, even when a test fails before its
        // own clear.
        EmployeeBatchOperationContext.clear();
    }

    /**
     * Reads one assignment through the domain service with an id filter and takes element zero, so
     * it throws if no row matches; only pass ids that the test seeded.
     */
    private static DynamicObject load(long assignmentId) {
        return IAssignmentDomainService.getInstance().loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", assignmentId)})[0];
    }

    /**
     * Builds an unsaved assignment whose id is left unset, so the services treat it as new;
     * several tests then check that an id was written back into this same object.
     */
    private static DynamicObject newAssignment(long employeeId, String startDate, boolean primary, String status) {
        DynamicObject assignment = IAssignmentDomainService.getInstance().generateEmptyDynamicObject();
        assignment.set("employee", employeeId);
        assignment.set("startdate", Date.valueOf(startDate));
        assignment.set("isprimary", primary);
        assignment.set("assignmentstatus", status);
        return assignment;
    }

    /**
     * Reads raw change rows straight from the store, bypassing the services. The Long.valueOf
     * comparison matches only stored values that are Long, so an Integer in the "assignment"
     * column would never match.
     */
    private static List<Map<String, Object>> magRowsOf(long assignmentId) {
        return EntityStore.get().rows("hrpi_assignmentmag").stream()
            .filter(raw -> Long.valueOf(assignmentId).equals(raw.get("assignment"))).collect(Collectors.toList());
    }

    /**
     * Changes 11's sort code on its existing start day, adds a new assignment for employee 2, then
     * moves 11's start, and finally validates without saving.
     */
    @Test
    void saveWritesOneChangeRowPerAssignmentAndValidateWritesNone() {
        row("hrpi_assignment", 11, "employee", 1, "startdate", "2023-01-01", "isprimary", true, "assignmentstatus", "1");
        row("hrpi_assignmentmag", 101, "assignment", 11, "employee", 1, "startdate", "2023-01-01", "enddate", "2999-12-31",
            "iscurrentdata", true, "sortcode", "old");
        DynamicObject same = load(11);
        same.set("sortcode", "new");
        DynamicObject fresh = newAssignment(2, "2024-03-01", true, "1");
        OperateOption option = OperateOption.create();
        // Passes a chgRecordId variable as a JSON string keyed by assignment id; a later assertion
        // requires the variable to read exactly this string after the save.
        option.setVariableValue("chgRecordId", "{\"11\":900}");

        // Goes through the ServiceFactory lookup by name, while the rest of the tests use
        // getInstance, so both ways callers reach the service are covered.
        IAssignmentApplicationService byFactory = (IAssignmentApplicationService) ServiceFactory.getService("IAssignmentApplicationService");
        // One existing and one unsaved assignment are saved together, so the change rows for both
        // come back in a single result map.
        Map<String, Object> result = byFactory.localInvokeOperationSave(new DynamicObject[] {same, fresh}, option);

        assertTrue(((OperationResult) result.get("result")).isSuccess());
        // Same start day: the current change row is overwritten in place.
        assertEquals(1, magRowsOf(11).size());
        assertEquals("new", stored("hrpi_assignmentmag", 101).get("sortcode"));
        // New assignment: an id is generated and a new change row points at it, open-ended.
        long freshId = fresh.getLong("id");
        assertNotEquals(0L, freshId);
        List<Map<String, Object>> freshRows = magRowsOf(freshId);
        assertEquals(1, freshRows.size());
        assertEquals(2L, freshRows.get(0).get("employee"));
        assertEquals(HRDateTimeUtils.getSysMaxDate(), freshRows.get(0).get("enddate"));
        @SuppressWarnings("unchecked")
        Map<Long, List<DynamicObject>> rel = (Map<Long, List<DynamicObject>>) result.get("assignment_mg_rel");
        assertEquals(new HashSet<>(Arrays.asList(11L, freshId)), rel.keySet());
        assertEquals(101L, rel.get(11L).get(0).getLong("id"));
        // The change row data list has two entries, one for each saved assignment.
        assertEquals(2, ((List<?>) result.get("assignmentmg_data")).size());
        // The caller's option is left as it was.
        assertEquals("{\"11\":900}", option.getVariables().get("chgRecordId"));

        // Another start day: a second change row instead of an overwrite.
        DynamicObject moved = load(11);
        // The start moves from 2023-01-01 to 2023-06-01, which makes the save add a row; row 101
        // keeps its own start day, as checked below.
        moved.set("startdate", Date.valueOf("2023-06-01"));
        service.localInvokeOperationSave(new DynamicObject[] {moved}, OperateOption.create());
        assertEquals(2, magRowsOf(11).size());
        assertEquals(Date.valueOf("2023-01-01"), stored("hrpi_assignmentmag", 101).get("startdate"));

        // Validate only: the operation passes, nothing is stored, yet the input gets its id.
        int before = EntityStore.get().rows("hrpi_assignmentmag").size();
        DynamicObject checked = newAssignment(1, "2025-01-01", false, "1");
        // The validate entry point takes only the array and no option, unlike the save.
        Map<String, Object> validated = service.localInvokeOperationValidate(new DynamicObject[] {checked});
        assertTrue(((OperationResult) validated.get("result")).isSuccess());
        assertNotEquals(0L, checked.getLong("id"));
        assertEquals(before, EntityStore.get().rows("hrpi_assignmentmag").size());
    }

    @Test
    void primaryAssignmentPrefersUnsavedThenLaterStartAndSkipsInvalid() {
        row("hrpi_assignment", 11, "employee", 1, "startdate", "2020-01-01", "isprimary", true, "assignmentstatus", "1");
        row("hrpi_assignment", 12, "employee", 1, "startdate", "2021-01-01", "isprimary", false, "assignmentstatus", "1");
        row("hrpi_assignment", 13, "employee", 2, "startdate", "2020-01-01", "isprimary", true, "assignmentstatus", "1");
        row("hrpi_assignment", 14, "employee", 2, "startdate", "2022-01-01", "isprimary", true, "assignmentstatus", "1");

        // Stored rows only: employee 1 keeps 11, employee 2 takes the later 14.
        Set<Long> returned = service.savePrimaryAssignment(new DynamicObject[] {load(12), load(13)});
        assertTrue(returned.isEmpty());
        assertEquals(11L, stored("hrpi_employee", 1).get("assignment"));
        assertEquals(14L, stored("hrpi_employee", 2).get("assignment"));

        // An unsaved primary wins over the stored one, even with an earlier start; in memory only.
        DynamicObject partTime = load(12);
        DynamicObject unsaved = newAssignment(1, "2019-01-01", true, "1");
        // The unsaved primary comes first in the array. It gets an id, and both objects point at
        // it through primaryassignment_id, while the stored employee row still holds 11.
        service.setPrimaryAssignment(new DynamicObject[] {unsaved, partTime});
        long unsavedId = unsaved.getLong("id");
        assertNotEquals(0L, unsavedId);
        assertEquals(unsavedId, unsaved.getLong("primaryassignment_id"));
        assertEquals(unsavedId, partTime.getLong("primaryassignment_id"));
        assertEquals(11L, stored("hrpi_employee", 1).get("assignment"));

        // An invalid unsaved primary is no candidate, so the part-time one points at stored 11.
        DynamicObject invalid = newAssignment(1, "2024-01-01", true, "0");
        // A freshly loaded copy is used, so the primary id set by the previous call on partTime
        // cannot carry over into this check.
        DynamicObject partTimeAgain = load(12);
        service.setPrimaryAssignment(new DynamicObject[] {invalid, partTimeAgain});
        assertEquals(11L, partTimeAgain.getLong("primaryassignment_id"));
    }

    /**
     * Builds a change row input from entity metadata with no id and no assignmentstatus, so only
     * employee, assignment, primary flag and period matter for the overlap check.
     */
    private static DynamicObject magInput(long employeeId, long assignmentId, boolean primary, String start, String end) {
        DynamicObject mag = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_assignmentmag"));
        mag.set("employee", employeeId);
        mag.set("assignment", assignmentId);
        mag.set("isprimary", primary);
        mag.set("startdate", Date.valueOf(start));
        mag.set("enddate", Date.valueOf(end));
        return mag;
    }

    /**
     * Overlap is checked between input change rows and stored change rows of the same employee.
     * Both period ends count as shared days, as the assertions below show.
     */
    @Test
    void overlapCountsSharedDaysAgainstStoredPrimaryRowsOnly() {
        row("hrpi_assignmentmag", 201, "employee", 1, "assignment", 15, "isprimary", true, "assignmentstatus", "1",
            "startdate", "2024-06-30", "enddate", "2999-12-31");
        row("hrpi_assignmentmag", 202, "employee", 2, "assignment", 16, "isprimary", true, "assignmentstatus", "1",
            "startdate", "2024-04-01", "enddate", "2999-12-31");
        // Overlapping, but not effective: not counted.
        row("hrpi_assignmentmag", 203, "employee", 2, "assignment", 17, "isprimary", true, "assignmentstatus", "0",
            "startdate", "2024-01-01", "enddate", "2999-12-31");

        Set<DynamicObject> input = new HashSet<>(Arrays.asList(
            magInput(1, 11, true, "2024-01-01", "2024-06-30"),
            magInput(2, 12, true, "2024-01-01", "2024-03-31"),
            // The same assignment is never compared with itself.
            magInput(2, 16, true, "2024-04-01", "2024-12-31"),
            // Part-time input is ignored.
            magInput(2, 18, false, "2024-05-01", "2024-05-31")));
        // Employee 1 is flagged because its input period and stored row 201 share the single day
        // 2024-06-30. Employee 2 is not: the input for assignment 12 ends 2024-03-31, and stored
        // 202 starts 2024-04-01.
        assertEquals(Collections.singleton(1L), service.hasOverlapEmployeeIds(input));

        // Adds a one-day period on 2024-03-31. The other rows of employee 2 covering that day are
        // the input for assignment 12 and the non-effective stored row 203.
        input.add(magInput(2, 19, true, "2024-03-31", "2024-03-31"));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), service.hasOverlapEmployeeIds(input));
        // An empty input set gives an empty result.
        assertTrue(service.hasOverlapEmployeeIds(new HashSet<>()).isEmpty());
    }

    @Test
    void defaultAssignmentOnlyWhenTheEmployeeHasExactlyOne() {
        row("hrpi_assignment", 11, "employee", 1, "isprimary", true);
        // Row 10 is marked deleted, so employee 1 has only one live candidate, assignment 11.
        row("hrpi_assignment", 10, "employee", 1, "isprimary", true, "isdeleted", true);
        row("hrpi_assignment", 12, "employee", 2, "isprimary", true);
        // The service-length objects carry either an employee or an assignment but never both; the
        // service fills in whichever side is missing.
        DynamicObject byEmployee = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_perserlen"));
        byEmployee.set("employee", 1L);
        DynamicObject byAssignment = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_perserlen"));
        byAssignment.set("assignment", 12L);
        DynamicObject twoCandidates = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_perserlen"));
        twoCandidates.set("employee", 2L);
        // The batch context adds an unsaved assignment for employee 2, so together with stored 12
        // that employee has two candidates.
        DynamicObjectCollection batch = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_assignment"), null);
        batch.add(newAssignment(2, "2024-01-01", false, "1"));
        Map<String, DynamicObjectCollection> context = new HashMap<>();
        context.put("hrpi_assignment", batch);
        EmployeeBatchOperationContext.set(context);

        service.setDefaultAssignment(new DynamicObject[] {byEmployee, byAssignment, twoCandidates});

        // Assignment 11 is chosen because deleted row 10 does not count as a second candidate.
        assertEquals(11L, byEmployee.getLong("assignment.id"));
        // The employee is taken from assignment 12's stored row, and the given assignment is kept
        // even though employee 2 has two candidates in the batch.
        assertEquals(2L, byAssignment.getLong("employee.id"));
        assertEquals(12L, byAssignment.getLong("assignment.id"));
        // A reference id of zero means no default assignment was set.
        assertEquals(0L, twoCandidates.getLong("assignment.id"));

        // Without the batch's new assignment the stored one is the only candidate.
        EmployeeBatchOperationContext.clear();
        // The same object is reused after the context is cleared; stored 12 is now employee 2's
        // only candidate.
        service.setDefaultAssignment(new DynamicObject[] {twoCandidates});
        assertEquals(12L, twoCandidates.getLong("assignment.id"));
    }

    @Test
    void deleteAssignmentSetsTheFlagAndHidesTheRow() {
        row("hrpi_assignment", 11, "employee", 1, "isprimary", true);
        row("hrpi_assignment", 12, "employee", 1, "isprimary", false);
        // Id 99 has no stored row; the assertion below shows that deleting it creates none.
        DynamicObject unknown = newAssignment(1, "2024-01-01", true, "1");
        unknown.set("id", 99L);

        service.deleteAssignment(new DynamicObject[] {load(11), unknown});

        assertEquals(Boolean.TRUE, stored("hrpi_assignment", 11).get("isdeleted"));
        assertEquals(Boolean.FALSE, stored("hrpi_assignment", 12).get("isdeleted"));
        assertNull(stored("hrpi_assignment", 99));
        // A query by employee no longer returns the deleted 11, so the delete flag alone hides the
        // row from this lookup.
        DynamicObject[] left = service.queryAssignmentByEmp(Collections.singleton(1L));
        assertEquals(1, left.length);
        assertEquals(12L, left[0].getLong("id"));
    }

    @Test
    void lookupsAnswerByAssignmentId() {
        row("hrpi_assignment", 11, "employee", 1, "startdate", "2023-01-01", "isprimary", true);
        row("hrpi_assignment", 12, "employee", 1, "startdate", "2024-02-01", "isprimary", false, "primaryassignment", 11);
        row("hrpi_assignment", 13, "employee", 2, "startdate", "2022-01-01", "isprimary", true, "isdeleted", true);
        row("hrpi_terminationinfo", 301, "assignment", 11, "employee", 1, "departdate", "2024-05-31");

        // Assignment 13 is deleted and 99 does not exist, so only 11 and 12 come back.
        Map<Long, java.util.Date> starts = service.queryStartDateById(new HashSet<>(Arrays.asList(11L, 12L, 13L, 99L)));
        assertEquals(2, starts.size());
        assertEquals(Date.valueOf("2024-02-01"), starts.get(12L));

        // The property string selects a reference path as well. Both assignments belong to
        // employee 1, so the set of employee numbers collapses to one.
        DynamicObject[] infos = service.queryAssignmentInfos(Arrays.asList(11L, 12L), "id,employee.empnumber");
        assertEquals(new HashSet<>(Arrays.asList("E001")),
            Arrays.stream(infos).map(info -> info.getString("employee.empnumber")).collect(Collectors.toSet()));

        // Assignment 13 of employee 2 is deleted, so the two employees give two rows rather than
        // three.
        DynamicObject[] byEmployee = service.queryAssignmentByEmp(new HashSet<>(Arrays.asList(1L, 2L)));
        assertEquals(2, byEmployee.length);
        DynamicObject partTime = Arrays.stream(byEmployee).filter(dy -> dy.getLong("id") == 12L).findFirst().get();
        // The primaryassignment reference of part-time 12 is loaded, pointing at 11 as seeded.
        assertEquals(11L, partTime.getLong("primaryassignment.id"));

        // A null id and an unknown id both give null rather than throwing.
        assertEquals(Long.valueOf(1L), service.queryEmployeeIdByAssignmentId(12L));
        assertNull(service.queryEmployeeIdByAssignmentId(null));
        assertNull(service.queryEmployeeIdByAssignmentId(99L));

        // Only assignments with a termination row appear, each mapped to that row's depart date.
        Map<Long, java.util.Date> departs = service.getTerminationDate(new HashSet<>(Arrays.asList(11L, 12L)));
        assertEquals(Collections.singletonMap(11L, Date.valueOf("2024-05-31")), departs);
    }

    @Test
    void cardFieldsPerAssignmentAndPerPositionRelation() {
        // Names are maps holding only a zh_CN entry, and the card fields below show that text.
        row("bos_country", 7, "name", Collections.singletonMap("zh_CN", "China"), "number", "CN");
        row("hbss_workplace", 61, "name", Collections.singletonMap("zh_CN", "Shanghai"), "number", "W1", "country", 7);
        row("haos_adminorghrf7", 31, "name", Collections.singletonMap("zh_CN", "Sales"), "number", "D31");
        row("hbpm_positionhr", 41, "name", Collections.singletonMap("zh_CN", "Rep"), "number", "P41");
        // Position 42 is flagged as leader; the only charge person row points at org 31 and
        // relation 22.
        row("hbpm_positionhr", 42, "name", Collections.singletonMap("zh_CN", "Head"), "number", "P42", "isleader", true);
        row("hbjm_jobhr", 51, "name", Collections.singletonMap("zh_CN", "Seller"), "number", "J51");
        row("hrpi_assignment", 11, "employee", 1, "isprimary", true, "adminorg", 31, "country", 7);
        row("hrpi_assignment", 12, "employee", 2, "isprimary", true);
        row("hrpi_empposorgrel", 21, "employee", 1, "assignment", 11, "adminorg", 31, "position", 41, "job", 51,
            "workplace", 61, "isprimary", true, "iscurrentdata", true, "orgrelseq", 1);
        row("hrpi_empposorgrel", 22, "employee", 2, "assignment", 12, "adminorg", 31, "position", 42, "isprimary", false,
            "iscurrentdata", true, "orgrelseq", 2);
        row("haos_chargeperson", 401, "adminorg", 31, "empposorgrel", 22, "ismain", "1", "datastatus", "1",
            "effdt", "2000-01-01", "leffdt", "2999-12-31");
        row("hrpi_perserlen", 71, "employee", 1, "assignment", 11, "comserviceyear", new BigDecimal("2.5"));
        row("hrpi_empentrel", 81, "employee", 1, "entrydate", "2023-01-01", "startdate", "2023-01-01", "ishired", true,
            "iscurrentdata", true);
        row("hrpi_percontact", 91, "employee", 1, "phone", "123");

        // Unknown id 99 gets no entry in the result.
        Map<Long, Map<String, Object>> cards = service.queryCardFields(Arrays.asList(11L, 12L, 99L));

        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), cards.keySet());
        Map<String, Object> ann = cards.get(11L);
        assertEquals("Ann", ann.get("name"));
        assertEquals("images/pc/emotion/default_person_82_82.png", ann.get("headsculpture"));
        assertEquals("Sales", ann.get("affiliateadminorg"));
        assertEquals(21L, ann.get("empposorgrel_id"));
        assertEquals("Rep", ann.get("position"));
        // The job field on the card carries the job's number, J51, not its name.
        assertEquals("J51", ann.get("job_number"));
        assertEquals("Shanghai", ann.get("location"));
        assertEquals("China", ann.get("location_country"));
        // compareTo is used so that a different scale, such as 2.50, still matches.
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) ann.get("comserviceyear")));
        assertEquals(Date.valueOf("2023-01-01"), ann.get("entrydate"));
        assertEquals("123", ann.get("phone"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> charge = (List<Map<String, Object>>) ann.get("chargeinfo");
        // Ann's relation 21 is in org 31, the only org with a charge person row.
        assertEquals(1, charge.size());
        // Bob's assignment has no primary relation: no relation keys and no chargeinfo.
        Map<String, Object> bob = cards.get(12L);
        assertEquals("Bob", bob.get("name"));
        assertFalse(bob.containsKey("empposorgrel_id"));
        assertFalse(bob.containsKey("chargeinfo"));

        // The lookup by relation includes non-primary relation 22, which the lookup by assignment
        // leaves out for Bob.
        Map<Long, Map<String, Object>> byRel = service.queryCardFieldsByEmpPosOrgRel(Arrays.asList(21L, 22L));
        assertEquals("Ann", byRel.get(21L).get("name"));
        assertEquals("Head", byRel.get(22L).get("position"));
        assertEquals(Boolean.FALSE, byRel.get(22L).get("isprimary"));
        assertTrue(byRel.containsKey(22L) && byRel.get(22L).containsKey("chargeinfo"));
        // An unknown relation id gives an empty map rather than an entry.
        assertTrue(service.queryCardFieldsByEmpPosOrgRel(Collections.singletonList(99L)).isEmpty());
    }

    @Test
    void currentJobHistoryServiceLengthAndTermination() {
        IAssignmentAttApplicationService att = IAssignmentAttApplicationService.getInstance();
        row("hrpi_empjobrel", 501, "assignment", 11, "employee", 1, "iscurrentdata", false, "startdate", "2022-01-01");
        row("hrpi_empjobrel", 502, "assignment", 11, "employee", 1, "iscurrentdata", true, "startdate", "2023-01-01");
        row("hrpi_perserlen", 71, "assignment", 11, "employee", 1, "workyear", new BigDecimal("3.0"));
        row("hrpi_perserlen", 72, "assignment", 12, "employee", 2, "workyear", new BigDecimal("1.5"));
        row("hrpi_empentrel", 81, "employee", 1, "ishired", true, "iscurrentdata", true);
        row("hrpi_empentrel", 82, "employee", 2, "ishired", true, "iscurrentdata", false);

        // An empty field string returns the whole row. Of 11's two job rows, only 502 is current,
        // so it wins even though 501 exists.
        DynamicObject whole = att.queryCurrentEmpjobrel(11L, "");
        assertEquals(502L, whole.getLong("id"));
        assertEquals(Date.valueOf("2023-01-01"), att.queryCurrentEmpjobrel(11L, "startdate").getDate("startdate"));
        // Assignment 12 has no job row at all, so the result is null.
        assertNull(att.queryCurrentEmpjobrel(12L, "startdate"));

        // Assignment 13 has no service length row, so it has no key in the result.
        Map<Long, DynamicObject> serLens = att.queryPerSerLensMap(Arrays.asList(11L, 12L, 13L), "assignment,workyear");
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), serLens.keySet());
        assertEquals(0, new BigDecimal("1.5").compareTo(serLens.get(12L).getBigDecimal("workyear")));
        assertTrue(att.queryPerSerLensMap(Collections.singletonList(99L), "assignment").isEmpty());

        // Employee 1 has a current hired entry row and counts as not terminated; employee 2's only
        // hired row is not current, and employee 0 has none, so both count as terminated.
        assertFalse(att.isEmployeeTerminated(1L));
        assertTrue(att.isEmployeeTerminated(2L));
        assertTrue(att.isEmployeeTerminated(0L));
    }
}
