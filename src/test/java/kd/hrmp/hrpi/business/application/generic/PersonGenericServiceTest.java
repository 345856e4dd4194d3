/*
 * Batch save (G1) and batch delete (G2) of person-model data through the generic person service:
 * rows of several entities per change record, history rows of a known business object as new
 * versions through confirmchange, the validate-only operate, records rejected for an entity
 * outside the person-model configuration or for a row failing the operation's checks, an employee
 * locked by another batch, and a commit that fails and is rolled back.
 */
package kd.hrmp.hrpi.business.application.generic;

import static kd.hrmp.hrpi.business.TestData.day;
import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.business.application.generic.impl.bo.PersonGenericServiceBO;
import kd.hrmp.hrpi.common.generic.response.ErrorResponseData;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;
import kd.hrmp.hrpi.common.generic.response.SuccessResponseData;

class PersonGenericServiceTest {

    /**
     * Compared by equality with the message a failed run returns, both on the whole result and as
     * each failed record's all-fail message.
     */
    private static final String FAILED_RUN = "执行出现异常，详情请查看日志。";
    /**
     * Expected message for an entity that the person-model configuration does not contain; it
     * appears under that entity's key in the record's error map.
     */
    private static final String NOT_CONFIGURED = "人员模型配置信息中不存在该实体编码。";

    /**
     * Runs before every test. The tests compare store snapshots and read rows by fixed ids, so
     * they need the test data and the app and plugin caches cleared first.
     */
    @BeforeEach
    void reset() {
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
    }

    /** An unsaved object of the entity with the given field values. */
    static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Field names and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name. A string shaped like 2024-01-01 becomes a date through day(), so date
        // fields can be written as text, while other strings such as "E1" are set unchanged.
        for (int i = 0; i < fieldValues.length; i += 2) {
            Object value = fieldValues[i + 1];
            object.set((String) fieldValues[i], value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\d")
                ? day((String) value) : value);
        }
        return object;
    }

    /** One change record: its id, then entity number / rows (save) or entity number / ids (delete) pairs. */
    static Map<String, Object> record(long chgRecordId, Object... entityData) {
        // The LinkedHashMap keeps the entities in the order the test lists them.
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < entityData.length; i += 2) {
            Object value = entityData[i + 1];
            // Save rows arrive as DynamicObject[] from rows() and are wrapped in a
            // DynamicObjectCollection; delete ids such as Long[] go in unchanged.
            if (value instanceof DynamicObject[]) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                rows.addAll(Arrays.asList((DynamicObject[]) value));
                value = rows;
            }
            data.put((String) entityData[i], value);
        }
        // chgRecordId is the key that successMap and error use to match the result's entries to
        // their record.
        Map<String, Object> record = new HashMap<>();
        record.put("chgRecordId", chgRecordId);
        record.put("changeReqData", data);
        return record;
    }

    /**
     * Wraps the records in a request from caller hrpi with hrpi_employee as the origin entity.
     * With no records the data list is empty, which the empty-request check relies on.
     */
    @SafeVarargs
    static Map<String, Object> request(String operate, Map<String, Object>... records) {
        Map<String, Object> request = new HashMap<>();
        request.put("caller", "hrpi");
        request.put("operate", operate);
        request.put("originEntityNumber", "hrpi_employee");
        request.put("data", new ArrayList<>(Arrays.asList(records)));
        return request;
    }

    /**
     * Returns its varargs array, so record() receives a DynamicObject[] and turns it into a
     * collection.
     */
    static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }

    /** Employee 2 as a history object: current row 2 and its one version 201 since 2021-01-01. */
    private static void seedEmployeeTwo() {
        // Row 2 points at version 201 through sourcevid. Both rows share boid 2 and the open end
        // 2999-12-31, which is the version the save test splits in two.
        row("hrpi_employee", 2, "boid", 2, "name", "Bob", "iscurrentversion", true, "bsed", "2021-01-01",
            "bsled", "2999-12-31", "datastatus", "1", "sourcevid", 201);
        row("hrpi_employee", 201, "boid", 2, "name", "Bob", "iscurrentversion", false, "bsed", "2021-01-01",
            "bsled", "2999-12-31", "datastatus", "1");
    }

    /**
     * Record 7 creates employee 1 with assignment 21, position relation 31 tied to that
     * assignment, and entry relation 11, listed out of alphabetical order.
     */
    private static Map<String, Object> newEmployeeOne() {
        return record(7, "hrpi_assignment", rows(obj("hrpi_assignment", "id", 21L, "employee", 1L, "isprimary", true)),
            "hrpi_empposorgrel", rows(obj("hrpi_empposorgrel", "id", 31L, "employee", 1L, "assignment", 21L,
                "startdate", "2024-01-01", "enddate", "2999-12-31")),
            "hrpi_employee", rows(obj("hrpi_employee", "id", 1L, "empnumber", "E1", "name", "Ann")),
            "hrpi_empentrel", rows(obj("hrpi_empentrel", "id", 11L, "employee", 1L, "entrydate", "2024-01-01")));
    }

    /**
     * The TreeMap sorts the entity keys, so the toString comparisons do not depend on the order of
     * the service's map. A record without a success entry fails the test with AssertionError.
     */
    private static Map<String, List<Long>> successMap(ResponseResult result, long chgRecordId) {
        return new TreeMap<>(result.getSuccessResponseDataList().stream().filter(data -> data.getChgRecordId() == chgRecordId)
            .findFirst().map(SuccessResponseData::getSuccessMap).orElseThrow(AssertionError::new));
    }

    /**
     * Finds the error entry of one record and fails with AssertionError when that record has none.
     */
    private static ErrorResponseData error(ResponseResult result, long chgRecordId) {
        return result.getErrorResponseDataList().stream().filter(data -> data.getChgRecordID() == chgRecordId)
            .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void saveBatchStoresNewRowsAndPlacesHistoryRowsAsVersions() {
        seedEmployeeTwo();
        // Record 7 only adds rows. Record 8 updates history row 2 with a start date of 2024-01-01
        // and adds hrpi_percre row 41.
        ResponseResult result = IPersonGenericService.getInstance().saveBatch(request("hr_entry", newEmployeeOne(),
            record(8, "hrpi_employee", rows(obj("hrpi_employee", "id", 2L, "boid", 2L, "name", "Robert", "bsed", "2024-01-01")),
                "hrpi_percre", rows(obj("hrpi_percre", "id", 41L, "employee", 2L, "number", "C2")))));

        assertEquals(Boolean.TRUE, result.getSuccess());
        assertTrue(result.getErrorResponseDataList().isEmpty());
        assertEquals("{hrpi_assignment=[21], hrpi_empentrel=[11], hrpi_employee=[1], hrpi_empposorgrel=[31]}",
            successMap(result, 7).toString());
        // The first success entry carries employee id 1, the id of record 7's hrpi_employee row.
        assertEquals(1L, result.getSuccessResponseDataList().get(0).getEmployeeId());
        Map<String, List<Long>> updated = successMap(result, 8);
        assertEquals(Collections.singletonList(41L), updated.get("hrpi_percre"));
        // The id of the new version is known only from record 8's success map.
        long version = updated.get("hrpi_employee").get(0);

        assertEquals("Ann", stored("hrpi_employee", 1).get("name"));
        assertEquals(21L, stored("hrpi_empposorgrel", 31).get("assignment"));
        assertEquals(day("2024-01-01"), stored("hrpi_empentrel", 11).get("entrydate"));
        assertEquals("C2", stored("hrpi_percre", 41).get("number"));
        // The update of employee 2 is a new version from 2024-01-01; the old one ends the day before
        // and the current row follows the version in force.
        Map<String, Object> newVersion = stored("hrpi_employee", version);
        assertEquals(Arrays.asList(2L, "Robert", false, day("2024-01-01"), "1"), Arrays.asList(newVersion.get("boid"),
            newVersion.get("name"), newVersion.get("iscurrentversion"), newVersion.get("bsed"), newVersion.get("datastatus")));
        // Worked: the new version begins 2024-01-01, so version 201 now ends 2023-12-31 and its
        // datastatus moves from "1" to "2".
        assertEquals(day("2023-12-31"), stored("hrpi_employee", 201).get("bsled"));
        assertEquals("2", stored("hrpi_employee", 201).get("datastatus"));
        assertEquals(Arrays.asList("Robert", version), Arrays.asList(stored("hrpi_employee", 2).get("name"),
            stored("hrpi_employee", 2).get("sourcevid")));
    }

    @Test
    void validateOnlyEmptyRequestsAndUnconfiguredEntitiesWriteNothingOfTheirRecords() {
        IPersonGenericService service = IPersonGenericService.getInstance();
        // A request with no records is rejected as a whole, with the empty-request message.
        ResponseResult empty = service.saveBatch(request("hr_entry"));
        assertEquals(Boolean.FALSE, empty.getSuccess());
        assertEquals("请求数据集为空。", empty.getMessage());

        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        // The validate-only operate answers with a null success flag and no per-record entries.
        // The snapshot shows that nothing was written.
        ResponseResult validated = service.saveBatch(request("hr_hrdmvalidatetag_of_datasource", newEmployeeOne()));
        assertNull(validated.getSuccess());
        assertTrue(validated.getErrorResponseDataList().isEmpty() && validated.getSuccessResponseDataList().isEmpty());
        assertEquals(before, EntityStore.get().snapshot());

        // hrpi_devconfig has no employee mode; hrpi_contractinfo is configured but always left out.
        ResponseResult result = service.saveBatch(request("hr_entry", newEmployeeOne(),
            record(9, "hrpi_employee", rows(obj("hrpi_employee", "id", 3L, "name", "Cid")),
                "hrpi_devconfig", rows(obj("hrpi_devconfig", "id", 51L))),
            record(10, "hrpi_empentrel", rows(obj("hrpi_empentrel", "id", 14L, "employee", 4L)),
                "hrpi_contractinfo", rows(obj("hrpi_contractinfo", "id", 52L)))));
        // Records 9 and 10 are rejected as a whole while record 7 saves, so the batch as a whole
        // still succeeds.
        assertEquals(Boolean.TRUE, result.getSuccess());
        assertEquals(NOT_CONFIGURED, error(result, 9).getErrorMap().get("hrpi_devconfig").getErrorMsg());
        // A rejected record's employee id is read from its rows: 3 from record 9's hrpi_employee
        // row id, and 4 from the employee field of record 10's entry relation.
        assertEquals(3L, error(result, 9).getEmployeeId());
        assertEquals(Collections.singleton("hrpi_contractinfo"), error(result, 10).getErrorMap().keySet());
        assertEquals(4L, error(result, 10).getEmployeeId());
        assertEquals(1, result.getSuccessResponseDataList().size());
        assertEquals("Ann", stored("hrpi_employee", 1).get("name"));
        // The rejection also covers the record's configured rows: employee 3 and entry relation 14
        // are not stored.
        assertNull(stored("hrpi_employee", 3));
        assertNull(stored("hrpi_empentrel", 14));
        assertNull(stored("hrpi_devconfig", 51));

        // Ranks of entities not named in the table come from their employee mode.
        assertEquals(Arrays.asList(1300, 2600, 9999), Arrays.asList(PersonGenericServiceBO.getInd("hrpi_emptutor"),
            PersonGenericServiceBO.getInd("hrpi_empjobrel"), PersonGenericServiceBO.getInd("hrpi_devconfig")));
    }

    @Test
    void employeeLockedByAnotherBatchStopsTheWholeBatch() {
        seedEmployeeTwo();
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        // The lock key is BatchOperateExecutor_ followed by the employee id. Holding employee 2's
        // key here makes the batch find that employee busy.
        DLock other = DLock.create("BatchOperateExecutor_2");
        // tryLock(0) does not wait, so this fails at once if the key is already held.
        assertTrue(other.tryLock(0));
        try {
            KDBizException thrown = assertThrows(KDBizException.class, () -> IPersonGenericService.getInstance()
                .saveBatch(request("hr_entry", newEmployeeOne(),
                    record(8, "hrpi_employee", rows(obj("hrpi_employee", "id", 2L, "boid", 2L, "name", "Robert"))))));
            assertEquals("员工2正在变更中，请稍后重试。", thrown.getMessage());
        } finally {
            // Released in finally, so a failed assertion does not leave the key held for later
            // tests.
            other.unlock();
        }
        // The batch threw before anything remained written; the snapshot matches the one taken
        // before.
        assertEquals(before, EntityStore.get().snapshot());
        // The lock taken for employee 1 was given back.
        DLock first = DLock.create("BatchOperateExecutor_1");
        assertTrue(first.tryLock(0));
        first.unlock();
    }

    @Test
    void failingCommitRollsBackTheRowsAlreadyWritten() {
        // Employee 1 is well formed, with current row 1 and version 101 from 2021-01-01.
        row("hrpi_employee", 1, "boid", 1, "name", "Ann", "iscurrentversion", true, "bsed", "2021-01-01",
            "bsled", "2999-12-31", "datastatus", "1");
        row("hrpi_employee", 101, "boid", 1, "name", "Ann", "bsed", "2021-01-01", "bsled", "2999-12-31", "datastatus", "1");
        // A stored version of employee 2 without a start date: placing a new version fails at commit,
        // after employee 1's version has been placed; the checks before the commit pass.
        row("hrpi_employee", 2, "boid", 2, "name", "Bob", "iscurrentversion", true, "datastatus", "1");
        row("hrpi_employee", 202, "boid", 2, "name", "Bob", "bsled", "2999-12-31", "datastatus", "1");
        // Both records update with bsed 2024-01-01. The later comparison with this snapshot shows
        // that employee 1's placed version was undone as well.
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();

        ResponseResult result = IPersonGenericService.getInstance().saveBatch(request("hr_entry",
            record(7, "hrpi_employee", rows(obj("hrpi_employee", "id", 1L, "boid", 1L, "name", "Anna", "bsed", "2024-01-01"))),
            record(8, "hrpi_employee", rows(obj("hrpi_employee", "id", 2L, "boid", 2L, "name", "Robert", "bsed", "2024-01-01")))));

        // One failing commit fails the whole run. There are no success entries and one error entry
        // for each record, including record 7, whose own rows were valid.
        assertEquals(Boolean.FALSE, result.getSuccess());
        assertEquals(FAILED_RUN, result.getMessage());
        assertTrue(result.getSuccessResponseDataList().isEmpty());
        assertEquals(2, result.getErrorResponseDataList().size());
        assertTrue(error(result, 7).isAllFail());
        assertEquals(FAILED_RUN, error(result, 7).getAllFailMsg());
        assertEquals(before, EntityStore.get().snapshot());
    }

    @Test
    void deleteBatchRemovesTheRowsOfRecordsThatPassTheChecks() {
        // Row 12 belongs to employee 2 and is the only row that record 8 would remove.
        row("hrpi_employee", 1, "name", "Ann");
        row("hrpi_empentrel", 11, "employee", 1);
        row("hrpi_empentrel", 12, "employee", 2);
        row("hrpi_assignment", 21, "employee", 1);
        row("hrpi_empposorgrel", 31, "employee", 1, "assignment", 21);
        // The same service, looked up by interface name through ServiceFactory instead of
        // getInstance.
        IPersonGenericService service = (IPersonGenericService) ServiceFactory.getService("IPersonGenericService");

        ResponseResult result = service.deleteBatch(request("hr_quit",
            record(7, "hrpi_employee", new Long[] {1L}, "hrpi_empentrel", new Long[] {11L},
                "hrpi_empposorgrel", new Long[] {31L}, "hrpi_assignment", new Long[] {21L}),
            record(8, "hrpi_empentrel", new Long[] {12L}, "hrpi_percre", new Long[] {999L})));

        // Record 8 names a missing hrpi_percre id, so that record fails. Record 7 removes all four
        // of its rows and the batch succeeds.
        assertEquals(Boolean.TRUE, result.getSuccess());
        assertEquals("{hrpi_assignment=[21], hrpi_empentrel=[11], hrpi_employee=[1], hrpi_empposorgrel=[31]}",
            successMap(result, 7).toString());
        // A missing row's error sits in the entity's entry error map under the requested id, 999.
        assertEquals("No hrpi_percre row has the id 999.",
            error(result, 8).getErrorMap().get("hrpi_percre").getEntryErrorMap().get(999L));
        assertNull(stored("hrpi_employee", 1));
        assertNull(stored("hrpi_empentrel", 11));
        assertNull(stored("hrpi_assignment", 21));
        assertNull(stored("hrpi_empposorgrel", 31));
        // Record 8 failed the checks: its existing row stays.
        assertEquals(2L, stored("hrpi_empentrel", 12).get("employee"));
    }
}
