/*
 * The entry application saves field maps through the generic batch save and discards position
 * relations by flagging them deleted; the employee information query answers by field value with
 * the versions in force on a date or the current rows.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.business.application.service.IApplyApplication;
import kd.hrmp.hrpi.business.application.service.IEmployeeInfoQueryService;
import kd.hrmp.hrpi.common.generic.response.SuccessResponseData;

class ApplyAndInfoQueryServiceTest {

    /**
     * Clears the test data and caches before seeding, so rows changed by one test do not reach the
     * next.
     */
    @BeforeEach
    void seed() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        // Employee 1 has current row 1 and versions 11 and 12; employee 2 has only a current row;
        // employee 1 has two position relations.
        row("hrpi_globalperson", 10, "number", "P001");
        row("hrpi_employee", 1, "boid", 1, "empnumber", "E001", "name", "Ann Lee", "globalperson", 10,
            "iscurrentversion", true, "datastatus", "1");
        // Version 11 was in force from 2020-01-01 to 2022-12-31 with datastatus "2". Version 12
        // runs from 2023-01-01 with "1".
        row("hrpi_employee", 11, "boid", 1, "empnumber", "E001", "name", "Ann Old", "globalperson", 10,
            "iscurrentversion", false, "datastatus", "2", "bsed", "2020-01-01", "bsled", "2022-12-31");
        row("hrpi_employee", 12, "boid", 1, "empnumber", "E001", "name", "Ann Lee", "globalperson", 10,
            "iscurrentversion", false, "datastatus", "1", "bsed", "2023-01-01", "bsled", "2999-12-31");
        // Employee 2 has no version rows and no globalperson. Date queries therefore skip it, and
        // the current-row query gives null for globalperson.
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "name", "Bo Chen", "iscurrentversion", true);
        // Relation 500 ends 2022-12-31 and 501 runs on; the discard test flags only 500.
        row("hrpi_empposorgrel", 500, "employee", 1, "startdate", "2020-01-01", "enddate", "2022-12-31");
        row("hrpi_empposorgrel", 501, "employee", 1, "startdate", "2023-01-01", "enddate", "2999-12-31");
    }

    /**
     * Field name and value pairs, kept in the given order; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> fields(Object... fieldValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            map.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Long> savedIds(Map<String, Object> result, String entity) {
        // The result map holds the batch save's success entries under "successData". All rows of
        // one call are found in the first entry, with ids in input order.
        return ((List<SuccessResponseData>) result.get("successData")).get(0).getSuccessMap().get(entity);
    }

    @Test
    void addEmployeeSavesNewEmployeesThroughTheBatchSave() {
        // The unknown field nosuchfield does not stop the second row from being saved.
        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(Arrays.asList(
            fields("empnumber", "E003", "name", "Cy Wu", "globalperson", 10L, "birthday", "1991-02-03"),
            fields("empnumber", "E004", "name", "Di Ho", "nosuchfield", "x")));

        assertEquals(Boolean.TRUE, result.get("success"));
        List<Long> ids = savedIds(result, "hrpi_employee");
        assertEquals(2, ids.size());
        Map<String, Object> first = stored("hrpi_employee", ids.get(0));
        assertEquals("E003", first.get("empnumber"));
        assertEquals(10L, first.get("globalperson"));
        // The birthday string is stored as a java.sql.Date. A new employee's boid equals its own
        // new id.
        assertEquals(Date.valueOf("1991-02-03"), first.get("birthday"));
        assertEquals(ids.get(0), first.get("boid"));
        assertEquals("Di Ho", stored("hrpi_employee", ids.get(1)).get("name"));
    }

    @Test
    void employeeTypeGoesOnlyOnRowsWhoseEntityHasOneAndLeavesAGivenTypeAlone() {
        IApplyApplication service = IApplyApplication.getInstance();
        // The last argument "1010" becomes laborreltype 1010L only on the first row, which gives
        // none. The second row keeps its own 1020.
        Map<String, Object> result = service.saveEmpentrels(Arrays.asList(
            fields("employee", 1L, "startdate", "2023-01-01", "ishired", true),
            fields("employee", 2L, "laborreltype", 1020L, "startdate", "2023-02-01")), "1010");
        assertEquals(Boolean.TRUE, result.get("success"));
        List<Long> ids = savedIds(result, "hrpi_empentrel");
        assertEquals(1010L, stored("hrpi_empentrel", ids.get(0)).get("laborreltype"));
        assertEquals(Boolean.TRUE, stored("hrpi_empentrel", ids.get(0)).get("ishired"));
        assertEquals(1020L, stored("hrpi_empentrel", ids.get(1)).get("laborreltype"));

        // Position relations have no labour relation type: the type changes nothing there.
        result = service.saveEmpOrgrels(Collections.singletonList(
            fields("employee", 2L, "startdate", "2024-01-01", "isprimary", true)), "1010");
        long relId = savedIds(result, "hrpi_empposorgrel").get(0);
        assertEquals(2L, stored("hrpi_empposorgrel", relId).get("employee"));
        assertEquals(Boolean.TRUE, stored("hrpi_empposorgrel", relId).get("isprimary"));

        // A row with a stored id saves onto that row; one without gets a new row.
        result = service.savePersonInfo(Arrays.asList(fields("id", 10L, "number", "P001X"), fields("number", "P009")));
        // Worked: the first row's stored id 10 comes back as its saved id, and the second row gets
        // a new id. The store ends with two globalperson rows, not three.
        assertEquals(Arrays.asList(10L, savedIds(result, "hrpi_globalperson").get(1)), savedIds(result, "hrpi_globalperson"));
        assertEquals("P001X", stored("hrpi_globalperson", 10L).get("number"));
        assertEquals(2, EntityStore.get().rows("hrpi_globalperson").size());
    }

    @Test
    void anEmptyListIsAnsweredAsAnEmptyRequestAndWritesNothing() {
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        // Gives the same empty-request answer as the generic batch save, even with an employee
        // type given; a null list also fails.
        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(Collections.emptyList(), "1010");
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("请求数据集为空。", result.get("message"));
        assertEquals(Boolean.FALSE, IApplyApplication.getInstance().saveEmpentrels(null).get("success"));
        assertEquals(before, EntityStore.get().snapshot());
    }

    @Test
    void discardEmpExpFlagsTheRelationDeletedOnce() {
        IApplyApplication service = IApplyApplication.getInstance();
        // The id is passed as an int and comes back as 500L.
        Map<String, Object> result = service.discardEmpExp(fields("id", 500));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(500L, result.get("id"));
        assertEquals(Boolean.TRUE, stored("hrpi_empposorgrel", 500L).get("isdeleted"));
        // Flagging keeps the row; relation 501 stays unflagged.
        assertEquals(Boolean.FALSE, stored("hrpi_empposorgrel", 501L).get("isdeleted"));

        // Already discarded, not stored, or no id: nothing to discard.
        assertEquals(Boolean.FALSE, service.discardEmpExp(fields("id", "500")).get("success"));
        assertEquals(Boolean.FALSE, service.discardEmpExp(fields("id", 999L)).get("success"));
        assertEquals(Boolean.FALSE, service.discardEmpExp(new HashMap<>()).get("success"));
        // No discard call removed a row; both relations are still stored.
        assertEquals(2, EntityStore.get().rows("hrpi_empposorgrel").size());
    }

    @Test
    void queryEmployeeInfoAnswersWithTheVersionInForceOnTheDate() {
        // Looked up by interface name through ServiceFactory.
        IEmployeeInfoQueryService service = (IEmployeeInfoQueryService) ServiceFactory.getService("IEmployeeInfoQueryService");
        // globalperson.number is read through the globalperson reference, to row 10.
        Set<String> properties = new LinkedHashSet<>(Arrays.asList("id", "name", "globalperson", "globalperson.number"));
        Map<String, Map<String, Object>> result = service.queryEmployeeInfo("empnumber", Arrays.asList("E001", "E002"),
            properties, Date.valueOf("2021-06-30"));
        // On 2021-06-30 only version 11 of employee 1 is in force (2020-01-01 to 2022-12-31), even
        // with datastatus "2". Employee 2 has no versions, so only E001 answers.
        assertEquals(1, result.size());
        Map<String, Object> ann = result.get("E001");
        assertEquals(11L, ann.get("id"));
        assertEquals("Ann Old", ann.get("name"));
        assertEquals(10L, ann.get("globalperson"));
        assertEquals("P001", ann.get("globalperson.number"));
        // The answer holds exactly the requested properties, compared as sets.
        assertEquals(properties, ann.keySet());
        // A version counts as in force on its own start day, so 2023-01-01 picks version 12. The
        // answer is keyed by the queried value "1".
        assertEquals(12L, service.queryEmployeeInfo("boid", Collections.singletonList("1"), properties,
            Date.valueOf("2023-01-01")).get("1").get("id"));

        // Without a date the current rows answer.
        result = service.queryEmployeeInfo("empnumber", Arrays.asList("E001", "E002"), properties, null);
        assertEquals(1L, result.get("E001").get("id"));
        assertEquals("Bo Chen", result.get("E002").get("name"));
        assertNull(result.get("E002").get("globalperson"));
    }

    @Test
    void queryEmployeeInfoLeavesOutDeletedAndDiscardedRowsAndAnswersEmptyInput() {
        IEmployeeInfoQueryService service = (IEmployeeInfoQueryService) ServiceFactory.getService("IEmployeeInfoQueryService");
        // Replaces current row 2 with a deleted row, and version 12 with one whose datastatus is
        // "-1".
        row("hrpi_employee", 2, "boid", 2, "empnumber", "E002", "iscurrentversion", true, "isdeleted", true);
        row("hrpi_employee", 12, "boid", 1, "empnumber", "E001", "iscurrentversion", false, "datastatus", "-1",
            "bsed", "2023-01-01", "bsled", "2999-12-31");
        Set<String> properties = Collections.singleton("name");
        // On 2024-01-01 only version 12 would be in force for E001, and its datastatus "-1" leaves
        // it out. E002 has no versions.
        assertTrue(service.queryEmployeeInfo("empnumber", Arrays.asList("E001", "E002"), properties,
            Date.valueOf("2024-01-01")).isEmpty());
        // Without a date, deleted row 2 is skipped and only E001's current row answers.
        assertEquals(Collections.singleton("E001"),
            service.queryEmployeeInfo("empnumber", Arrays.asList("E001", "E002"), properties, null).keySet());
        // An empty field name or an empty value list gives an empty answer.
        assertTrue(service.queryEmployeeInfo("", Collections.singletonList("E001"), properties, null).isEmpty());
        assertTrue(service.queryEmployeeInfo("empnumber", Collections.emptyList(), properties, null).isEmpty());
        // With null properties E001 still answers, but without an empnumber key.
        assertFalse(service.queryEmployeeInfo("empnumber", Collections.singletonList("E001"), null, null).get("E001")
            .containsKey("empnumber"));
    }
}
