/*
 * The smaller person-information services called through their interfaces' getInstance():
 * credential checks and batch maps (EA1, EA2), the person-model configuration (MC1), tax records
 * (TX1-TX3), the operation-log lookups (NC1), major credential and identity number (PC1, PC2),
 * highest degree (PE1) and the trial-period dates (TP1).
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.service.IEmployeeAttApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeModelConfigApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeTaxCNApplicationService;
import kd.hrmp.hrpi.business.application.service.INoTimeChgRecordApplicationService;
import kd.hrmp.hrpi.business.application.service.IPerCreApplicationService;
import kd.hrmp.hrpi.business.application.service.IPerEduExpApplicationService;
import kd.hrmp.hrpi.business.application.service.ITrialperiodApplicationService;
import kd.hrmp.hrpi.common.constants.dto.EmployeeModelConfigDTO;

class PersonInfoServicesTest {

    /**
     * Employees 1 (Ann, assignment 801) and 2 (Bob, assignment 802) are current versions.
     * Credential types 1010 and 1020 give credentials a name to resolve.
     */
    @BeforeEach
    void seed() {
        // Cleared before seeding so that no row or cached result from another test reaches this
        // one.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hrpi_employee", 1, "boid", 1, "number", "P001", "empnumber", "E001", "name", "Ann", "assignment", 801,
            "iscurrentversion", true, "datastatus", "1");
        row("hrpi_employee", 2, "boid", 2, "number", "P002", "empnumber", "E002", "name", "Bob", "assignment", 802,
            "iscurrentversion", true, "datastatus", "1");
        row("hbss_credentialstype", 1010, "number", "1010", "name", "Resident ID");
        row("hbss_credentialstype", 1020, "number", "1020", "name", "Passport");
    }

    /**
     * Removes the user id that NC1 sets as a system property. System properties outlive the test,
     * so later tests in the same JVM would otherwise run as user 7.
     */
    @AfterEach
    void user() {
        System.clearProperty("hrpi.userid");
    }

    private static Date date(String text) {
        return java.sql.Date.valueOf(text);
    }

    private static String day(Object date) {
        // Compared as yyyy-MM-dd text so that only the calendar day is checked, whatever Date
        // subclass or time of day the service returns.
        return HRDateTimeUtils.format((Date) date, "yyyy-MM-dd");
    }

    private static Set<Long> ids(Long... ids) {
        // Built as a set so key-set comparisons ignore order.
        return new HashSet<>(Arrays.asList(ids));
    }

    /** EA1: credential count, holders of a credential number who are on board, another credential of a type. */
    @Test
    void credentialChecks() {
        IEmployeeAttApplicationService service = IEmployeeAttApplicationService.getInstance();
        // Number X1 is held twice: by Ann's credential 11 under type 1010 and by Bob's credential
        // 22 under type 1020.
        row("hrpi_percre", 11, "employee", 1, "credentialstype", 1010, "number", "X1");
        row("hrpi_percre", 12, "employee", 1, "credentialstype", 1020, "number", "PP1");
        row("hrpi_percre", 21, "employee", 2, "credentialstype", 1010, "number", "X2");
        row("hrpi_percre", 22, "employee", 2, "credentialstype", 1020, "number", "X1");
        // Ann is hired and Bob is not, and that decides who counts as on board.
        row("hrpi_empentrel", 31, "employee", 1, "ishired", true, "iscurrentdata", true);
        row("hrpi_empentrel", 32, "employee", 2, "ishired", false, "iscurrentdata", true);

        // Both of Ann's credentials count. An unknown employee gives 0, not an error.
        assertEquals(2, service.countCreByEmployeeId(1L));
        assertEquals(0, service.countCreByEmployeeId(9L));

        // 99 names no stored credential, so Ann's credential 11 with the same type and number
        // counts as another record and she is returned.
        DynamicObject[] holders = service.getOnBoardEmployeesIfPkIdNotInDB(99L, 1010L, "X1");
        assertEquals(1, holders.length);
        assertEquals("E001", holders[0].getString("empnumber"));
        assertEquals("Ann", holders[0].getString("name"));
        // any type: employee 2 also holds X1 but is not hired; the record itself holding it -> none
        assertEquals(1, service.getOnBoardEmployeesIfPkIdNotInDB(99L, 0L, "X1").length);
        assertEquals(0, service.getOnBoardEmployeesIfPkIdNotInDB(11L, 1010L, "X1").length);
        // X2 is held only by Bob, who is not hired.
        assertEquals(0, service.getOnBoardEmployeesIfPkIdNotInDB(99L, 1010L, "X2").length);
        // A null type with a number nobody holds gives an empty array, not null.
        assertEquals(0, service.getOnBoardEmployeesIfPkIdNotInDB(99L, null, "nobody").length);

        // Ann has type-1010 credential 11, a record other than 99, so another credential of that
        // type exists.
        assertTrue(service.isExistsByCredentialstype(99L, 1L, 1010L));
        // Passing 11 itself leaves Ann no other type-1010 credential.
        assertFalse(service.isExistsByCredentialstype(11L, 1L, 1010L));
        // All-null arguments give false.
        assertFalse(service.isExistsByCredentialstype(null, null, null));
    }

    /** EA2: current relation, contact and major credential per employee. */
    @Test
    void batchMapsOfRelationContactAndMajorCredential() {
        IEmployeeAttApplicationService service = IEmployeeAttApplicationService.getInstance();
        // Ann has an old and a current entry relation and Bob has none. Only Bob has a contact
        // row, and only Ann has credentials.
        row("hrpi_empentrel", 31, "employee", 1, "entrydate", "2020-01-01", "iscurrentdata", false);
        row("hrpi_empentrel", 32, "employee", 1, "entrydate", "2021-01-01", "iscurrentdata", true);
        row("hrpi_percontact", 41, "employee", 2, "phone", "13800000002");
        row("hrpi_percre", 11, "employee", 1, "number", "X1", "ismajor", false);
        row("hrpi_percre", 12, "employee", 1, "number", "X2", "ismajor", true);

        // Only the current relation is kept per employee, and an employee without one gets no key.
        Map<Long, DynamicObject> rels = service.queryEmpEntRelsMap(Arrays.asList(1L, 2L), "employee,entrydate");
        assertEquals(Collections.singleton(1L), rels.keySet());
        assertEquals("2021-01-01", day(rels.get(1L).getDate("entrydate")));
        Map<Long, DynamicObject> contacts = service.queryPerContactsMap(Arrays.asList(1L, 2L), "employee,phone");
        assertEquals("13800000002", contacts.get(2L).getString("phone"));
        assertEquals(1, contacts.size());
        // Keyed to the credential marked major, X2, not to the first one stored.
        Map<Long, DynamicObject> cres = service.queryPrimaryPerCresMap(Arrays.asList(1L, 2L), "employee,number");
        assertEquals("X2", cres.get(1L).getString("number"));
        // Bob has no credential, so asking for him alone yields an empty map.
        assertTrue(service.queryPrimaryPerCresMap(Collections.singletonList(2L), "employee,number").isEmpty());
    }

    /** MC1: the person-model configuration read off the forms of the module's app. */
    @Test
    void personModelConfiguration() {
        IEmployeeModelConfigApplicationService service = IEmployeeModelConfigApplicationService.getInstance();
        // Collectors.toMap throws on a duplicate key, so this line also fails if any entity number
        // is listed twice.
        Map<String, EmployeeModelConfigDTO> all = service.listAllConfig().stream()
            .collect(Collectors.toMap(EmployeeModelConfigDTO::getEntityNumber, dto -> dto));
        // An employee-level, single-row timeline entity with no logical delete that links through
        // its employee field.
        EmployeeModelConfigDTO entRel = all.get("hrpi_empentrel");
        assertEquals("employee_attach", entRel.getEmployeeModel());
        assertEquals("employee", entRel.getEmployeeField());
        assertEquals("1", entRel.getSingleRow());
        assertEquals("timeline", entRel.getModelType());
        assertEquals(Boolean.FALSE, entRel.getLogicDelete());
        // An assignment-level entity that links by its assignment field, has no employee field and
        // uses logical delete.
        EmployeeModelConfigDTO posRel = all.get("hrpi_empposorgrel");
        assertEquals("assignment_attach", posRel.getEmployeeModel());
        assertEquals("assignment", posRel.getAssignmentField());
        assertNull(posRel.getEmployeeField());
        assertEquals(Boolean.TRUE, posRel.getLogicDelete());
        assertEquals("employee", all.get("hrpi_employee").getEmployeeModel());
        assertEquals("history", all.get("hrpi_employee").getModelType());
        assertEquals("assignment", all.get("hrpi_assignment").getEmployeeModel());
        // Neither log entity is part of the model, and every entity listed carries the hrpi_
        // prefix.
        assertFalse(all.containsKey("hrpi_operatelog"));
        assertFalse(all.containsKey("hpfs_chgrecord"));
        assertFalse(all.keySet().stream().anyMatch(number -> !number.startsWith("hrpi_")));

        // The single lookup must agree with the listing, and comparing versions ties both to the
        // same configuration.
        assertEquals(entRel.getVersion(), service.queryConfigByEntityNumber("hrpi_empentrel").getVersion());
        // An unknown entity gives null.
        assertNull(service.queryConfigByEntityNumber("hrpi_nosuchentity"));
        List<Map<String, Object>> maps = service.queryConfigByEntityNumberList(
            Arrays.asList("hrpi_percre", "hrpi_nosuchentity", "hrpi_operatelog"));
        // Three numbers are asked for and two maps come back. The first follows the request order,
        // and the second has no employee model.
        assertEquals(2, maps.size());
        assertEquals("hrpi_percre", maps.get(0).get("entityNumber"));
        // In map form the single-row flag is text, 0 here, and the model type of this entity is
        // base.
        assertEquals("0", maps.get(0).get("isSingleRow"));
        assertEquals("base", maps.get(0).get("modelType"));
        assertNull(maps.get(1).get("employeeModel"));
        // An empty request gives an empty list.
        assertTrue(service.queryConfigByEntityNumberList(new ArrayList<>()).isEmpty());
    }

    /** TX1 and TX2: the uniqueness parameter; tax context per employee and main relation per assignment. */
    @Test
    void taxContextAndMainRelation() {
        IEmployeeTaxCNApplicationService service = IEmployeeTaxCNApplicationService.getInstance();
        // With no custom parameter stored the answer is true. The row added next switches it off,
        // and the test expects the second call to see it.
        assertTrue(service.isAssignmentUnique());
        row("bos_customparam", 1, "paramkey", "swc_hrpi_employeetaxcn_isassigmentunique", "paramvalue", "false");
        assertFalse(service.isAssignmentUnique());

        // Ann has a major type-1010 credential, a contact, a highest degree, entry relations in
        // 2015 and 2019, and a 2017 departure on a termination row valid from 2018-01-01 to
        // 2019-05-31.
        row("hrpi_percre", 11, "employee", 1, "credentialstype", 1010, "number", "X1", "ismajor", true);
        row("hrpi_percre", 12, "employee", 1, "credentialstype", 1020, "number", "PP1", "ismajor", false);
        row("hrpi_percontact", 41, "employee", 1, "phone", "13800000001", "peremail", "ann@x");
        row("hbss_education", 5, "number", "MSC");
        row("hrpi_pereduexp", 51, "employee", 1, "education", 5, "ishighestdegree", true);
        row("hrpi_empentrel", 31, "employee", 1, "entrydate", "2015-03-01", "startdate", "2015-03-01", "enddate", "2017-12-31");
        row("hrpi_empentrel", 32, "employee", 1, "entrydate", "2019-06-01", "startdate", "2019-06-01", "enddate", "2999-12-31");
        row("hrpi_terminationinfo", 61, "employee", 1, "departdate", "2017-12-31", "startdate", "2018-01-01", "enddate", "2019-05-31");

        // The request asks for Ann over 2017-01-01 to 2019-12-31, for Bob without dates, and
        // includes an empty map that names no employee.
        Map<String, Object> span = new HashMap<>();
        span.put("employee", 1L);
        span.put("startdate", date("2017-01-01"));
        span.put("enddate", date("2019-12-31"));
        Map<String, Object> other = new HashMap<>();
        other.put("employee", 2L);
        Map<String, Object> none = new HashMap<>();
        Map<Long, Map<String, Object>> info = service.queryEmployeeInfoForTaxCN(Arrays.asList(span, other, none));
        // The empty map adds no key.
        assertEquals(ids(1L, 2L), info.keySet());
        Map<String, Object> ann = info.get(1L);
        // The assignment comes from the employee row. The credential data comes from the major
        // credential only, with the type name looked up in hbss_credentialstype.
        assertEquals(801L, ann.get("assignment"));
        assertEquals("X1", ann.get("percrenumber"));
        assertEquals(1010L, ann.get("credentialstype"));
        assertEquals("Resident ID", ann.get("credentialstypename"));
        assertEquals("13800000001", ann.get("phone"));
        // The email comes from the contact's peremail field.
        assertEquals("ann@x", ann.get("email"));
        assertEquals(5L, ann.get("education"));
        // The 2015 entry is expected rather than the 2019 one, together with the 2017 departure
        // from termination 61.
        assertEquals("2015-03-01", day(ann.get("empdate")));
        assertEquals("2017-12-31", day(ann.get("quitdate")));
        // Bob still gets his assignment. With no degree his education is null, and with no dates
        // or relations his map has no empdate key at all rather than a null value.
        assertEquals(802L, info.get(2L).get("assignment"));
        assertNull(info.get(2L).get("education"));
        assertFalse(info.get(2L).containsKey("empdate"));
        // The request holds only the empty map, so nothing is returned.
        assertTrue(service.queryEmployeeInfoForTaxCN(Collections.singletonList(none)).isEmpty());

        // On assignment 801, relation 71 runs to 2018-12-31, then 72 from 2019, and 73 covers the
        // same dates but is deleted. Relation 74 on 802 is not primary.
        row("hrpi_empposorgrel", 71, "assignment", 801, "adminorg", 100, "isprimary", true, "isdeleted", false,
            "startdate", "2015-03-01", "enddate", "2018-12-31", "timeseq", 1);
        row("hrpi_empposorgrel", 72, "assignment", 801, "adminorg", 200, "isprimary", true, "isdeleted", false,
            "startdate", "2019-01-01", "enddate", "2999-12-31", "timeseq", 2);
        row("hrpi_empposorgrel", 73, "assignment", 801, "adminorg", 300, "isprimary", true, "isdeleted", true,
            "startdate", "2019-01-01", "enddate", "2999-12-31", "timeseq", 3);
        row("hrpi_empposorgrel", 74, "assignment", 802, "adminorg", 400, "isprimary", false, "isdeleted", false,
            "startdate", "2019-01-01", "enddate", "2999-12-31", "timeseq", 1);
        Map<String, Object> at2018 = new HashMap<>();
        at2018.put("assignment", 801L);
        at2018.put("enddate", date("2018-06-30"));
        Map<String, Object> partTime = new HashMap<>();
        partTime.put("assignment", 802L);
        partTime.put("enddate", date("2020-01-01"));
        // 801 at 2018-06-30 falls in relation 71. 802 has only a non-primary relation and drops
        // out, as does the empty map.
        Map<Long, Map<String, Object>> main = service.queryMainEmpPosOrgRelMap(Arrays.asList(at2018, partTime, none));
        assertEquals(Map.of(801L, Map.of("empposorgrel", 71L, "adminorg", 100L)), main);
        // The same map is reused with a 2020 date, and 72 wins because 73 covers the same time but
        // is deleted.
        at2018.put("enddate", date("2020-06-30"));
        assertEquals(Map.of("empposorgrel", 72L, "adminorg", 200L),
            service.queryMainEmpPosOrgRelMap(Collections.singletonList(at2018)).get(801L));
    }

    /** TX3: existing tax records by employee, by assignment (in force only) and by employee and tax unit. */
    @Test
    void existingTaxRecords() {
        IEmployeeTaxCNApplicationService service = IEmployeeTaxCNApplicationService.getInstance();
        row("hbss_taxunit", 901, "number", "TU1", "name", "Tax unit 1");
        // Ann has records 11 (status 1, 2019) and 12 (status 0, 2021) under unit 901. Bob has 13
        // under unit 902, which has no unit row.
        row("hrpi_employeetaxcn", 11, "employee", 1, "assignment", 801, "taxunit", 901, "taxstatus", "1", "startdate", "2019-01-01");
        row("hrpi_employeetaxcn", 12, "employee", 1, "assignment", 801, "taxunit", 901, "taxstatus", "0", "startdate", "2021-01-01");
        row("hrpi_employeetaxcn", 13, "employee", 2, "assignment", 802, "taxunit", 902, "taxstatus", "1", "startdate", "2020-01-01");

        // The second set lists ids to leave out. Dropping 13 leaves Bob with nothing, so only Ann
        // remains.
        Map<Long, List<DynamicObject>> byEmployee = service.queryExistEmployeeTaxCNByEmployeeId(ids(1L, 2L), ids(13L));
        assertEquals(Collections.singleton(1L), byEmployee.keySet());
        // The newest start date comes first: 12 from 2021 before 11 from 2019.
        assertEquals(Arrays.asList(12L, 11L), byEmployee.get(1L).stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
        // Id 0 excludes nothing. Per assignment only status-1 records remain, so 801 keeps 11
        // alone.
        Map<Long, List<DynamicObject>> byAssignment = service.queryExistEmployeeTaxCNByAssigmentId(ids(801L, 802L), ids(0L));
        assertEquals(1, byAssignment.get(801L).size());
        // The tax unit's name is read through the reference from the hbss_taxunit row.
        assertEquals("Tax unit 1", byAssignment.get(801L).get(0).getString("taxunit.name"));
        // Bob's record 13 counts even though its unit 902 has no row.
        assertEquals(1, byAssignment.get(802L).size());
        // Keys join employee and unit as employee_unit, and status is not filtered here. Both of
        // Ann's records fall under 1_901, and Bob's unit 902 was not asked for.
        Map<String, List<DynamicObject>> byUnit = service.queryExistEmployeeTaxCNByEmployeeIdAndTaxUnitId(ids(1L, 2L), ids(901L));
        assertEquals(Collections.singleton("1_901"), byUnit.keySet());
        assertEquals(2, byUnit.get("1_901").size());
        // An empty employee set or an empty unit set gives an empty map.
        assertTrue(service.queryExistEmployeeTaxCNByEmployeeId(new HashSet<>(), ids(1L)).isEmpty());
        assertTrue(service.queryExistEmployeeTaxCNByEmployeeIdAndTaxUnitId(ids(1L), new HashSet<>()).isEmpty());
    }

    /** NC1: operation logs of an employee, by entity, optionally only those of the current user. */
    @Test
    void operationLogLookups() {
        INoTimeChgRecordApplicationService service = INoTimeChgRecordApplicationService.getInstance();
        // The current user is read from this property. With 7 set, log 1 is the current user's,
        // and logs 2 and 3 belong to user 8.
        System.setProperty("hrpi.userid", "7");
        // bizcustomval holds the employee id as text, and log 4 belongs to employee 2.
        row("hrpi_operatelog", 1, "bizcustomval", "1", "entitynumber", "hrpi_percre", "userid", 7, "opdate", "2024-01-02");
        row("hrpi_operatelog", 2, "bizcustomval", "1", "entitynumber", "hrpi_percre", "userid", 8, "opdate", "2024-01-01");
        row("hrpi_operatelog", 3, "bizcustomval", "1", "entitynumber", "hrpi_percontact", "userid", 8, "opdate", "2024-01-03");
        row("hrpi_operatelog", 4, "bizcustomval", "2", "entitynumber", "hrpi_percre", "userid", 7, "opdate", "2024-01-04");

        // A last argument of 0 means any user, and Ann has two percre logs.
        assertTrue(service.queryExistLog(Arrays.asList("hrpi_percre"), 1L, 0L));
        // A nonzero value such as 99 or 5 names no user in these rows, yet it keeps only the logs
        // of user 7, the current one.
        assertTrue(service.queryExistLog(Arrays.asList("hrpi_percre"), 1L, 99L));
        // Ann's only percontact log is user 8's, so none is left for the current user.
        assertFalse(service.queryExistLog(Arrays.asList("hrpi_percontact"), 1L, 99L));
        // Employee 3 has no logs.
        assertFalse(service.queryExistLog(Arrays.asList("hrpi_percre"), 3L, 0L));

        // Both entities, all users, newest first: 3 (01-03), 1 (01-02), 2 (01-01).
        DynamicObject[] all = service.querySortLog("id,opdate", Arrays.asList("hrpi_percre", "hrpi_percontact"), 1L, 0L, "opdate desc");
        assertEquals(Arrays.asList(3L, 1L, 2L), Arrays.stream(all).map(d -> d.getLong("id")).collect(Collectors.toList()));
        // Restricted to the current user, only log 1 remains.
        DynamicObject[] mine = service.querySortLog("id", Arrays.asList("hrpi_percre", "hrpi_percontact"), 1L, 5L, "opdate");
        assertEquals(1, mine.length);
        assertEquals(1L, mine[0].getLong("id"));
    }

    /** PC1, PC2 and PE1: one major credential and one highest degree per employee; identity numbers. */
    @Test
    void majorCredentialHighestDegreeAndIdentityNumber() {
        // Ann has two major credentials, and Bob has one major and one that is not.
        row("hrpi_percre", 11, "employee", 1, "number", "X1", "ismajor", true);
        row("hrpi_percre", 12, "employee", 1, "number", "X2", "ismajor", true);
        row("hrpi_percre", 21, "employee", 2, "number", "Y1", "ismajor", true);
        row("hrpi_percre", 22, "employee", 2, "number", "Y2", "ismajor", false);
        // Maps each employee to the credential that keeps its major flag, and a null value keeps
        // none.
        Map<Long, Long> keep = new HashMap<>();
        keep.put(1L, 12L);
        keep.put(2L, null);
        IPerCreApplicationService.getInstance().setIsMajorWithOthers(keep);
        // Credential 11 loses its flag while 12 keeps it, and 21 loses it too because Bob's entry
        // is null.
        assertEquals(Boolean.FALSE, stored("hrpi_percre", 11).get("ismajor"));
        assertEquals(Boolean.TRUE, stored("hrpi_percre", 12).get("ismajor"));
        assertEquals(Boolean.FALSE, stored("hrpi_percre", 21).get("ismajor"));
        // Only the flag is written, and the number stays as stored.
        assertEquals("X1", stored("hrpi_percre", 11).get("number"));
        // An employee with no credentials is expected to pass without an error.
        IPerCreApplicationService.getInstance().setIsMajorWithOthers(Collections.singletonMap(9L, 1L));

        // Ann has two highest degrees and Bob one.
        row("hrpi_pereduexp", 51, "employee", 1, "ishighestdegree", true);
        row("hrpi_pereduexp", 52, "employee", 1, "ishighestdegree", true);
        row("hrpi_pereduexp", 53, "employee", 2, "ishighestdegree", true);
        // Only Ann is listed, so 51 is cleared and 52 kept, while Bob's 53, absent from the map,
        // stays untouched.
        IPerEduExpApplicationService.getInstance().setIsHighestDegreeWithOthers(Collections.singletonMap(1L, 52L));
        assertEquals(Boolean.FALSE, stored("hrpi_pereduexp", 51).get("ishighestdegree"));
        assertEquals(Boolean.TRUE, stored("hrpi_pereduexp", 52).get("ishighestdegree"));
        assertEquals(Boolean.TRUE, stored("hrpi_pereduexp", 53).get("ishighestdegree"));

        // Country 86 is stored with number CN, and 404 has no row.
        row("bos_country", 86, "number", "CN");
        IPerCreApplicationService service = IPerCreApplicationService.getInstance();
        // The two 18-character numbers differ only in their last character, and only the first is
        // accepted.
        assertTrue(service.validIdentityCardNo(86L, "11010519491231002X", "1010"));
        assertFalse(service.validIdentityCardNo(86L, "110105194912310021", "1010"));
        // An empty number is rejected, and so is a number for a country with no row.
        assertFalse(service.validIdentityCardNo(86L, "", "1010"));
        assertFalse(service.validIdentityCardNo(404L, "A123", "1010"));
    }

    /** TP1: earliest entry date per employee, current departure date per assignment. */
    @Test
    void trialPeriodDates() {
        ITrialperiodApplicationService service = ITrialperiodApplicationService.getInstance();
        // Ann has two entry relations, the later one first. Bob has one and employee 3 none.
        row("hrpi_empentrel", 31, "employee", 1, "entrydate", "2021-01-01");
        row("hrpi_empentrel", 32, "employee", 1, "entrydate", "2018-04-01");
        row("hrpi_empentrel", 33, "employee", 2, "entrydate", "2020-02-02");
        // Assignment 801 has an old and a current termination, and 802 has none.
        row("hrpi_terminationinfo", 61, "assignment", 801, "departdate", "2019-01-01", "iscurrentdata", false);
        row("hrpi_terminationinfo", 62, "assignment", 801, "departdate", "2022-05-31", "iscurrentdata", true);

        // The earliest entry date wins, 2018-04-01 for Ann, and employee 3 gets no key.
        Map<Long, Date> entry = service.getEmpEntrelDateByEmpIds(Arrays.asList(1L, 2L, 3L));
        assertEquals(ids(1L, 2L), entry.keySet());
        assertEquals("2018-04-01", day(entry.get(1L)));
        assertEquals("2020-02-02", day(entry.get(2L)));
        // Only the current termination counts, giving 2022-05-31, and 802 is left out.
        Map<Long, Date> depart = service.getEmpDepartDateByAssignment(Arrays.asList(801L, 802L));
        assertEquals(Collections.singleton(801L), depart.keySet());
        assertEquals("2022-05-31", day(depart.get(801L)));
        // Asking only for an assignment without a termination gives an empty map.
        assertTrue(service.getEmpDepartDateByAssignment(Collections.singletonList(802L)).isEmpty());
    }
}
