/*
 * Public domain operations no application service wraps: developer parameters (cached), the
 * timeline change log, extra employee, employment-relation, stage, position-relation,
 * job-history, assignment-change and termination queries, the plain per-entity services, and the
 * mirror of position relations into the summary entity.
 */
package kd.hrmp.hrpi.business.domain;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentMagDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IContractInfoDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpJobRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.ITerminationInfoDomainService;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.IChgActionDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.IChgRecordDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.IChgRecordEntryDomainService;
import kd.hrmp.hrpi.business.domain.config.IDevParamConfigDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpStageDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeTaxCNDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerAddressDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerContactDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerEduExpDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerRegionDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPersonUserRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.EmployeeDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.emporgrelall.service.EmporgrelallSyncDataHelper;
import kd.hrmp.hrpi.business.domain.impl.DevParamConfigRepository;
import kd.hrmp.hrpi.business.infrastructure.client.changerecord.service.ITimeChgRecordDomainService;

/**
 * Each test starts from the store and app cache that seed rebuilds, then adds the rows it needs,
 * so no test sees another test's rows or cached values.
 */
class DomainOperationsTest {

    /**
     * Three users are seeded, and user 3 is forbidden. Employee 2 has two versions under boid 2:
     * id 2 is current, and id 3 is a non-current version with datastatus 2. Most employee queries
     * return only id 2, while the ForDeleted query returns both.
     */
    @BeforeEach
    void seed() {
        TestData.reset();
        // Developer parameters are served from the app cache, so without this clear a value cached
        // by an earlier test would answer instead of the seeded row.
        HRAppCache.clearAll();
        row("bos_user", 1, "name", "Admin", "number", "U1", "phone", "130", "enable", "1", "isforbidden", false);
        row("bos_user", 2, "name", "Ann", "number", "U2", "phone", "131", "enable", "1", "isforbidden", false);
        row("bos_user", 3, "name", "Bob", "number", "U3", "phone", "132", "enable", "1", "isforbidden", true);
        row("hrpi_globalperson", 61, "number", "G1");
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "name", "Ann", "globalperson", 61,
            "iscurrentversion", true, "datastatus", "1");
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "name", "Bob", "iscurrentversion", true,
            "datastatus", "1");
        // Same empnumber as id 2, so number lookups show whether a query keeps to current
        // versions: E002 matches ids 2 and 3 in the store.
        row("hrpi_employee", 3, "boid", 2, "empnumber", "E002", "name", "Bob (old)", "iscurrentversion", false,
            "datastatus", "2");
        row("hrpi_assignment", 11, "employee", 1);
        row("hrpi_assignment", 12, "employee", 2);
    }

    /**
     * Collects one field per row into a set, so order and duplicates are ignored. The field can be
     * a dotted path such as employee.id.
     */
    private static Set<Long> ids(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(dy -> dy.getLong(field)).collect(Collectors.toSet());
    }

    /**
     * Builds a java.sql.Date, which is a java.util.Date, from text in yyyy-mm-dd form, so it can
     * be compared with stored dates and passed where a Date is expected.
     */
    private static Date day(String text) {
        return java.sql.Date.valueOf(text);
    }

    @Test
    void developerParametersAreReadThroughTheAppCache() {
        // The trailing comma matters: the single-value query returns "a,b," as stored, while the
        // list query splits on commas and yields only ["a", "b"], with no empty last piece.
        row("hrpi_devconfig", 1, "businesskey", "find_parent", "businessvalue", "a,b,");
        // The stage config is JSON kept in the large-value field; getEmpStageConfig parses it into
        // a list of maps, read below by their "stage" key.
        row("hrpi_devconfig", 2, "businesskey", "custom_emp_stage_match_config",
            "largebusinessvalue_tag", "[{\"stage\":\"1010\"},{\"stage\":\"1020\"}]");
        IDevParamConfigDomainService service = IDevParamConfigDomainService.getInstance();
        assertEquals("a,b,", service.queryBusinessValueByBusinessKey("find_parent"));
        assertEquals(List.of("a", "b"), service.queryBusinessValueListByBusinessKey("find_parent"));
        assertEquals("a,b,", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("find_parent"));
        // An unknown key yields an empty string, not null.
        assertEquals("", service.queryBusinessValueByBusinessKey("no_such_key"));

        // the cached value stands until the cache is cleared
        DynamicObject config = DevParamConfigRepository.loadConfigByBusinessKey("find_parent");
        // The update reaches the store, as the next assertion shows, but the service still answers
        // "a,b," from the cache until clearAll runs.
        config.set("businessvalue", "c");
        DevParamConfigRepository.updateDevParamConfig(new DynamicObject[] {config});
        assertEquals("c", stored("hrpi_devconfig", 1).get("businessvalue"));
        assertEquals("a,b,", service.queryBusinessValueByBusinessKey("find_parent"));
        HRAppCache.clearAll();
        // After the clear, the read misses the cache and loads "c" from the store.
        assertEquals("c", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("find_parent"));

        assertEquals(List.of("1010", "1020"), DevParamConfigRepository.getEmpStageConfig().stream()
            .map(map -> map.get("stage")).collect(Collectors.toList()));
        // Only two of the three keys exist ("x" has no row), so two configs come back.
        assertEquals(2, DevParamConfigRepository.listDevParamConfig("businesskey",
            new QFilter("businesskey", "in", List.of("find_parent", "custom_emp_stage_match_config", "x"))).length);
        // The stage config becomes empty with no cache clear in between, so getEmpStageConfig
        // reads the store on each call rather than through the app cache.
        EntityStore.get().delete("hrpi_devconfig", 2L);
        assertTrue(DevParamConfigRepository.getEmpStageConfig().isEmpty());
    }

    @Test
    void timelineChangeLogIsFoundByEmployeeEntityAndCurrentUser() {
        // Log rows hold the employee id as text in bizcustomval, the entity in entitynumber and
        // the author in userid.
        row("hbp_timelinelog", 1, "bizcustomval", "1", "entitynumber", "hrpi_empposorgrel", "userid", 1);
        row("hbp_timelinelog", 2, "bizcustomval", "1", "entitynumber", "hrpi_empjobrel", "userid", 1);
        row("hbp_timelinelog", 3, "bizcustomval", "2", "entitynumber", "hrpi_empposorgrel", "userid", 2);
        ITimeChgRecordDomainService service = ITimeChgRecordDomainService.getInstance();
        List<String> entities = List.of("hrpi_empposorgrel", "hrpi_empjobrel");

        // A user id of 0 applies no user filter, so employee 1's two logs by user 1 count.
        assertTrue(service.queryExistLog(entities, 1L, 0L));
        // Employee 2's only log, row 3, was written by user 2 and is found because 0 adds no user
        // condition.
        assertTrue(service.queryExistLog(entities, 2L, 0L));
        // a user id narrows to the current user (1), who made no log of employee 2
        assertFalse(service.queryExistLog(entities, 2L, 5L));
        // The entity list decides the match: no log names hrpi_empentrel.
        assertFalse(service.queryExistLog(List.of("hrpi_empentrel"), 1L, 0L));
        // A nonzero user id (7) still returns user 1's logs, consistent with narrowing to the
        // current user. The "id desc" order gives [2, 1].
        DynamicObject[] logs = service.querySortLog("id,entitynumber", entities, 1L, 7L, "id desc");
        assertEquals(List.of(2L, 1L), Arrays.stream(logs).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void employeeQueriesByNumberUserGlobalPersonAndPlatformUser() {
        IEmployeeDomainService service = IEmployeeDomainService.getInstance();
        // E009 matches nothing, and the old version id 3 is left out although it shares E002.
        DynamicObject[] byNumber = service.queryEmployeeByEmpNumbers("id,name", Set.of("E002", "E009"));
        assertEquals(Set.of(2L), ids(byNumber, "id"));
        // The ForDeleted query finds both versions of E002, the current id 2 and the datastatus 2
        // id 3.
        assertEquals(Set.of(2L, 3L), ids(service.queryEmployeeForDeleted("id",
            new QFilter[] {new QFilter("empnumber", "=", "E002")}), "id"));
        // Only employee 1 has a global person, so employee 2 gets no entry in the map.
        assertEquals(Map.of(1L, 61L), service.queryEmployeeGlobalPersonIds(
            new QFilter[] {new QFilter("id", "in", List.of(1L, 2L))}));

        row("hrpi_personuserrel", 41, "employee", 1, "user", 2);
        row("hrpi_personuserrel", 42, "employee", 2, "user", 3);
        // With null as the field list the row still carries createtime, so null selects more than
        // the filtered fields.
        DynamicObject[] rels = service.queryUserIdsByEmployeeIds(null,
            new QFilter[] {new QFilter("employee", "in", List.of(2L))});
        assertEquals(1, rels.length);
        assertEquals(3L, rels[0].getLong("user"));
        assertTrue(rels[0].containsProperty("createtime"));
        assertEquals(Set.of(1L), ids(service.queryEmployeeByUserIds("employee",
            new QFilter[] {new QFilter("user", "=", 2L)}), "employee"));

        // Only relation 31 is both hired and current; 32 is current but not hired.
        row("hrpi_empentrel", 31, "employee", 1, "ishired", true, "iscurrentdata", true);
        row("hrpi_empentrel", 32, "employee", 2, "ishired", false, "iscurrentdata", true);
        EmployeeDomainServiceImpl impl = (EmployeeDomainServiceImpl) service;
        // On-board employees are those whose relation is hired, so employee 2 drops out. Results
        // are read through the employee.id path.
        assertEquals(Set.of(1L), ids(impl.getOnBoardEmployee(Set.of(1L, 2L)), "employee.id"));
        // Only the current version (id 2) is returned for E002, not the old id 3.
        assertEquals(Set.of(2L), ids(impl.getAllEmployee(new QFilter("empnumber", "=", "E002")), "id"));
        assertEquals("131", EmployeeDomainServiceImpl.getBosUserInfo(
            new QFilter[] {new QFilter("number", "=", "U2")})[0].getString("phone"));

        // SQL on the user tables: enabled, not forbidden users with the numbers (and names) given
        List<Map<String, Object>> users = EmployeeDomainServiceImpl.getBosUserByTermSql("fnumber",
            List.of("U1", "U2", "U3"), "ftruename", List.of("Ann", "Bob"));
        assertEquals(1, users.size());
        assertEquals(2L, ((Number) users.get(0).get("id")).longValue());
        assertEquals("U2", users.get(0).get("number"));
        // Empty number and name lists give an empty list, not an error.
        assertTrue(EmployeeDomainServiceImpl.getBosUserByTermSql("fnumber", List.of(), "ftruename", List.of()).isEmpty());
    }

    @Test
    void employmentRelationsAndStagesByDateAndFlags() {
        row("hbss_laborrelstatus", 71, "name", "Trial", "istrial", true);
        row("hbss_laborrelstatus", 72, "name", "Regular", "istrial", false);
        row("hrpi_empentrel", 31, "employee", 1, "ishired", true, "iscurrentdata", true, "laborrelstatus", 71,
            "startdate", "2020-01-01", "enddate", "2999-12-31");
        row("hrpi_empentrel", 32, "employee", 2, "ishired", true, "iscurrentdata", true, "laborrelstatus", 72,
            "startdate", "2021-01-01", "enddate", "2999-12-31");
        row("hrpi_empentrel", 33, "employee", 2, "ishired", false, "iscurrentdata", false, "laborrelstatus", 72,
            "startdate", "2019-01-01", "enddate", "2021-01-01");
        IEmpEntRelDomainService service = IEmpEntRelDomainService.getInstance();

        // On 2020-06-01 relation 31 covers employee 1. Employee 2's relation 32 starts in 2021.
        // Row 33 spans the day yet is left out; it is the only one with both ishired and
        // iscurrentdata false.
        DynamicObject[] onDay = service.queryEmpEntRels(List.of(1L, 2L), day("2020-06-01"));
        assertEquals(Set.of(1L), ids(onDay, "employee.id"));
        // The reference path is resolved, so the status name Trial comes back with the relation.
        assertEquals("Trial", onDay[0].getString("laborrelstatus.name"));
        assertEquals(Set.of(1L), ids(service.queryIsHiredEmpEntRels(Set.of(1L, 2L), day("2020-06-01")), "employee.id"));
        // An empty id set yields null rather than an empty array.
        assertNull(service.queryIsHiredEmpEntRels(Set.of(), day("2020-06-01")));
        // History is included: both 32 and 33 belong to employee 2.
        assertEquals(2, service.getEmpEntRelByEmployeeIdList(List.of(2L)).size());
        // Employee 2 counts as hired through relation 32. Id 0 has no rows and gives false.
        assertTrue(service.isEmployeeHired(2L));
        assertFalse(service.isEmployeeHired(0L));
        // Employee 1's current relation uses status 71, whose istrial flag is true; employee 2's
        // status 72 is not a trial status.
        assertTrue(service.isEmployeeInTrialPeriod(1L));
        assertFalse(service.isEmployeeInTrialPeriod(2L));

        row("hrpi_empstage", 51, "employee", 1, "entrydate", "2015-01-01", "departdate", "2016-12-31");
        row("hrpi_empstage", 52, "employee", 1, "entrydate", "2020-01-01");
        row("hrpi_empstage", 53, "employee", 2, "entrydate", "2021-01-01");
        IEmpStageDomainService stages = IEmpStageDomainService.getInstance();
        // On 2020-01-01 stage 52, which starts that day, is not picked but 51 is; a day later 52
        // wins. So only stages entered before the given date qualify, and the latest of those is
        // returned.
        assertEquals(51L, stages.getLatestEmpStageByDate(1L, day("2020-01-01")).getLong("id"));
        assertEquals(52L, stages.getLatestEmpStageByDate(1L, day("2020-01-02")).getLong("id"));
        // Employee 2's only stage starts in 2021, after the date, so the result is null rather
        // than an empty object.
        assertNull(stages.getLatestEmpStageByDate(2L, day("2020-01-01")));
        assertEquals(2, stages.getEmpStageByEmployeeIdList(List.of(1L)).size());
    }

    @Test
    void positionRelationsWithAndWithoutDeletedRows() {
        row("hrpi_empposorgrel", 101, "employee", 1, "assignment", 11, "isprimary", true, "iscurrentdata", false,
            "isseqlatestrecord", true, "startdate", "2020-01-01", "enddate", "2020-12-31", "number", "R1");
        row("hrpi_empposorgrel", 102, "employee", 1, "assignment", 11, "isprimary", true, "iscurrentdata", true,
            "isseqlatestrecord", true, "startdate", "2021-01-01", "enddate", "2999-12-31", "number", "R2");
        // Row 103 is logically deleted, so ordinary queries skip it while ForDeleted and
        // WithDeleted calls return it.
        row("hrpi_empposorgrel", 103, "employee", 1, "assignment", 11, "isdeleted", true, "iscurrentdata", true,
            "startdate", "2021-01-01", "enddate", "2999-12-31", "number", "R3");
        row("hrpi_empposorgrel", 201, "employee", 2, "assignment", 12, "isquitassignment", true,
            "isseqlatestrecord", false, "startdate", "2020-01-01", "enddate", "2999-12-31", "number", "R4");
        IEmpPosOrgRelDomainService service = IEmpPosOrgRelDomainService.getInstance();

        // Row 101 is primary but not current, so the current primary row 102 is returned for
        // assignment 11.
        assertEquals(102L, service.queryPrimaryEmpPosOrgRel(11L, "id,number").getLong("id"));
        // On 2020-12-30 only 101 spans the day for employee 1. Row 201 spans it too but is left
        // out; it is the only row marked isquitassignment.
        assertEquals(Set.of(101L), ids(service.queryEmpPosOrgRelByEmployee(List.of(1L, 2L), day("2020-12-30")), "id"));
        // Without a date both of employee 1's non-deleted rows come back; 201 is still left out
        // and 103 stays hidden.
        assertEquals(Set.of(101L, 102L), ids(service.queryEmpPosOrgRelByEmployee(List.of(1L, 2L)), "id"));
        // Asking by id does not bring back the deleted 103.
        assertEquals(Set.of(101L, 102L), ids(service.queryEmpPosOrgRels(List.of(101L, 102L, 103L)), "id"));
        assertEquals(1L, service.queryEmpPosOrgRelsByDate(List.of(101L))[0].getLong("employee.id"));
        assertEquals("E001", service.queryOriginalArray(new QFilter[] {new QFilter("id", "=", 102L)})[0]
            .getString("employee.empnumber"));
        assertEquals(Set.of(101L, 102L, 103L), ids(service.queryEmpPosOrgRelForDeleted("id",
            new QFilter[] {new QFilter("assignment", "=", 11L)}), "id"));
        assertEquals(Set.of(103L), ids(service.loadEmpPosOrgRelWithDeleted(Set.of(103L)), "id"));
        // 201 is a quit assignment, so assignment 12 contributes nothing.
        assertEquals(Set.of(101L, 102L), ids(service.queryNotQuitEmpPosOrgRelByAssignmentIdList("id",
            List.of(11L, 12L)), "id"));
    }

    @Test
    void currentJobHistoryEffectiveAssignmentChangesAndTerminations() {
        row("hrpi_empjobrel", 501, "employee", 1, "assignment", 11, "iscurrentdata", false, "primaryempjobrel", true);
        row("hrpi_empjobrel", 502, "employee", 1, "assignment", 11, "iscurrentdata", true, "primaryempjobrel", true);
        row("hrpi_empjobrel", 503, "employee", 2, "assignment", 12, "iscurrentdata", true, "primaryempjobrel", false);
        IEmpJobRelDomainService jobs = IEmpJobRelDomainService.getInstance();
        // An empty field list still returns a row with its id. Row 502 is the current one of
        // assignment 11, and 501 is not current.
        assertEquals(502L, jobs.queryCurrentdata(11L, "").getLong("id"));
        // By assignment only current data matters: 503 is returned though it is not the primary
        // job relation.
        assertEquals(503L, jobs.queryCurrentdata(12L, "id,assignment").getLong("id"));
        // By employee the result also requires primaryempjobrel, so employee 2's current but
        // non-primary 503 is left out.
        assertEquals(Set.of(502L), ids(jobs.queryCurrentdataByEmployeeIds("id", List.of(1L, 2L)), "id"));
        // Null fields behave like "id" here.
        assertEquals(Set.of(502L), ids(jobs.queryCurrentdataByEmployeeIds(null, List.of(1L, 2L)), "id"));

        row("hrpi_assignmentmag", 601, "assignment", 11, "assignmentstatus", "1");
        row("hrpi_assignmentmag", 602, "assignment", 11, "assignmentstatus", "0");
        row("hrpi_assignmentmag", 603, "assignment", 12, "assignmentstatus", "1");
        // Effective means assignmentstatus "1": 602 is "0", and 603 belongs to assignment 12,
        // which was not asked for.
        assertEquals(Set.of(601L), ids(IAssignmentMagDomainService.getInstance()
            .queryEffectByAssignmentIdList("id,assignmentstatus", List.of(11L)), "id"));

        row("hrpi_terminationinfo", 701, "employee", 2, "departdate", "2022-03-31");
        ITerminationInfoDomainService terminations = ITerminationInfoDomainService.getInstance();
        // Employees without a termination row add nothing, so employee 1 is silently absent.
        List<DynamicObject> found = terminations.getTerminateInfoByEmployeeIdList(List.of(1L, 2L));
        assertEquals(1, found.size());
        assertEquals(day("2022-03-31"), found.get(0).getDate("departdate"));
        // With no matches the result is an empty list, not null.
        assertTrue(terminations.getTerminateInfoByEmployeeIdList(List.of(1L)).isEmpty());
    }

    @Test
    void plainServicesWorkOnTheirOwnEntities() {
        // A LinkedHashMap keeps the entities in insertion order, and the entity name passed to
        // each assertion names the failing service.
        Map<String, Supplier<? extends IHRBaseDomainService>> services = new LinkedHashMap<>();
        services.put("hrpi_assignment", IAssignmentDomainService::getInstance);
        services.put("hrpi_contractinfo", IContractInfoDomainService::getInstance);
        services.put("hrpi_perserlen", IPerSerLenDomainService::getInstance);
        services.put("hrpi_employeetaxcn", IEmployeeTaxCNDomainService::getInstance);
        services.put("hrpi_peraddress", IPerAddressDomainService::getInstance);
        services.put("hrpi_percontact", IPerContactDomainService::getInstance);
        services.put("hrpi_percre", IPerCreDomainService::getInstance);
        services.put("hrpi_pereduexp", IPerEduExpDomainService::getInstance);
        services.put("hrpi_perregion", IPerRegionDomainService::getInstance);
        services.put("hrpi_personuserrel", IPersonUserRelDomainService::getInstance);
        services.put("hrpi_trialperiod", ITrialperiodDomainService::getInstance);
        services.put("hpfs_chgaction", IChgActionDomainService::getInstance);
        services.put("hpfs_chgrecord", IChgRecordDomainService::getInstance);
        services.put("hpfs_chgrecordentry", IChgRecordEntryDomainService::getInstance);
        // Each service gets the same round trip: create an empty object, save it, load it, query
        // it by id, then delete it by filter and check the row is gone.
        services.forEach((entity, instance) -> {
            IHRBaseDomainService service = instance.get();
            DynamicObject created = service.generateEmptyDynamicObject();
            // The empty object must be typed by the service's own entity, which ties each
            // interface to its entity number.
            assertEquals(entity, created.getDataEntityType().getName());
            service.save(new DynamicObject[] {created});
            // The id is read from the object that was passed to save, so save writes the new id
            // back into it.
            long id = created.getLong("id");
            assertTrue(stored(entity, id) != null, entity);
            assertEquals(id, service.load(id).getLong("id"), entity);
            QFilter[] byId = {new QFilter("id", "=", id)};
            assertEquals(1, service.queryByRequireNew("id", byId).length, entity);
            service.deleteByFilter(byId);
            assertNull(stored(entity, id), entity);
        });
    }

    @Test
    void positionRelationsAreMirroredIntoTheSummaryByNumber() {
        row("haos_adminorghrf7", 71, "name", "Sales");
        row("haos_adminorghrf7", 72, "name", "Finance");
        row("hrpi_empposorgrel", 101, "number", "R1", "employee", 1, "assignment", 11, "adminorg", 71,
            "startdate", "2020-01-01", "enddate", "2999-12-31", "isprimary", true);
        row("hrpi_empposorgrel", 102, "number", "R2", "employee", 2, "assignment", 12, "adminorg", 72,
            "startdate", "2021-01-01", "enddate", "2999-12-31");
        HRBaseServiceHelper source = new HRBaseServiceHelper("hrpi_empposorgrel");
        DynamicObject first = source.loadOne(101L);

        // The first sync creates a summary row with its own id, not 101. It copies number,
        // employee, assignment, dates and isprimary, and stores adminorg as the organisation's
        // localized name map.
        EmporgrelallSyncDataHelper.syncData(first);
        List<Map<String, Object>> mirrored = EntityStore.get().rows("hrpi_emporgrelall");
        assertEquals(1, mirrored.size());
        Map<String, Object> row = mirrored.get(0);
        long mirrorId = (Long) row.get("id");
        assertTrue(mirrorId != 101L);
        assertEquals("R1", row.get("number"));
        assertEquals(1L, row.get("employee"));
        assertEquals(11L, row.get("assignment"));
        assertEquals("Sales", ((Map<?, ?>) row.get("adminorg")).get("zh_CN"));
        assertEquals(day("2020-01-01"), row.get("startdate"));
        assertEquals(true, row.get("isprimary"));
        // unchanged: nothing to write
        assertNull(EmporgrelallSyncDataHelper.buildDynamicObject(source.loadOne(101L)));

        // batch: a changed row is updated in place, a new number is added, a deleted one removed
        first.set("adminorg", 72L);
        first.set("enddate", day("2022-12-31"));
        DynamicObject second = source.loadOne(102L);
        // First has number R1, which is already mirrored, and second has R2, which is new. One row
        // is updated and one is added, giving two rows.
        EmporgrelallSyncDataHelper.syncData(new DynamicObject[] {first, second});
        assertEquals(2, EntityStore.get().rows("hrpi_emporgrelall").size());
        // The summary row keeps mirrorId, so matching is by number and the update happens in
        // place.
        Map<String, Object> updated = stored("hrpi_emporgrelall", mirrorId);
        assertEquals("Finance", ((Map<?, ?>) updated.get("adminorg")).get("zh_CN"));
        assertEquals(day("2022-12-31"), updated.get("enddate"));
        // Marking the source deleted makes the next sync remove its summary row, leaving only
        // R2's.
        first.set("isdeleted", true);
        EmporgrelallSyncDataHelper.syncData(new DynamicObject[] {first});
        assertNull(stored("hrpi_emporgrelall", mirrorId));
        assertEquals(1, EntityStore.get().rows("hrpi_emporgrelall").size());

        // Two nulls compare equal, while a value and null do not.
        assertTrue(EmporgrelallSyncDataHelper.compareValues(null, null));
        assertFalse(EmporgrelallSyncDataHelper.compareValues("a", null));
    }
}
