/*
 * Revising an entry or departure date through
 * IReviseEntryDepartDateApplicationService.getInstance(): the date fields of the employee's records
 * still holding the old date follow the new one, a change record is written, and the changed rows
 * are saved through the generic person service.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.service.IReviseEntryDepartDateApplicationService;

/**
 * Each test starts from the rows seeded below and calls reviseEntryDepartDate with the record
 * being revised, its old date and its new date, then reads the stored rows back to see which date
 * fields moved.
 */
class ReviseEntryDepartDateServiceTest {

    /**
     * JUnit's default lifecycle builds a new test instance for each test method, so this field is
     * fetched again for every test.
     */
    private final IReviseEntryDepartDateApplicationService service = IReviseEntryDepartDateApplicationService.getInstance();

    @BeforeEach
    void seed() {
        // The store, the application cache and the plugin registrations are all reset, so a config
        // row, cached value or plugin from one test does not reach the next.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        // Employee 1's bsed equals the entry date: the entry revision expects it to follow the new
        // date, and the departure revision expects it to stay.
        row("hrpi_employee", 1, "boid", 1, "number", "P001", "empnumber", "E001", "name", "Ann", "isprimary", true,
            "iscurrentversion", true, "datastatus", "1", "isdeleted", false, "bsed", "2020-01-01", "bsled", "2999-12-31");
        // Stage 71 is the link that most of the rows below share with the revised relation.
        row("hrpi_empstage", 71, "employee", 1, "entrydate", "2020-01-01");
        row("hrpi_empentrel", 31, "employee", 1, "empstage", 71, "startdate", "2020-01-01", "entrydate", "2020-01-01",
            "enddate", "2999-12-31", "ishired", true, "iscurrentdata", true);
        // Relation 41 starts on the entry date and is expected to move.
        row("hrpi_empposorgrel", 41, "employee", 1, "empstage", 71, "startdate", "2020-01-01", "enddate", "2021-05-31",
            "isdeleted", false, "isprimary", true);
        // Relation 42 starts on 2021-06-01, not the old date, so it stays; this shows that only
        // fields equal to the old date are changed.
        row("hrpi_empposorgrel", 42, "employee", 1, "empstage", 71, "startdate", "2021-06-01", "enddate", "2999-12-31",
            "isdeleted", false, "isprimary", true);
        // No trialstartdate is set, and the entry revision expects it to be filled with the new
        // date: an empty field counts like one on the old date.
        row("hrpi_trialperiod", 51, "employee", 1, "empstage", 71);
        // The 2018 firstjoincomdate and the open enddate differ from the old date and stay;
        // joincomdate and startdate move.
        row("hrpi_perserlen", 61, "employee", 1, "empstage", 71, "firstjoincomdate", "2018-01-01", "joincomdate",
            "2020-01-01", "startdate", "2020-01-01", "enddate", "2999-12-31");
        // The cadre row has no empstage and is linked to the employee only.
        row("hrpi_empcadre", 81, "employee", 1, "startdate", "2020-01-01");
    }

    private static Date date(String text) {
        // java.sql.Date.valueOf takes yyyy-[m]m-[d]d text and throws IllegalArgumentException
        // otherwise; the result is a java.util.Date.
        return java.sql.Date.valueOf(text);
    }

    private static String day(long id, String entity, String field) {
        // The stored value is cast to Date and formatted back to yyyy-MM-dd, so the asserts
        // compare whole days and ignore any time part.
        return HRDateTimeUtils.format((Date) stored(entity, id).get(field), "yyyy-MM-dd");
    }

    private static DynamicObject load(String entity, long id) {
        // The service is given a loaded DynamicObject, not an id.
        return new HRBaseServiceHelper(entity).loadOne(id);
    }

    /** A later entry date moves every field still on the old date (or empty) and writes a change record. */
    @Test
    void reviseEntryDateCascades() {
        OperationResult result = new OperationResult();
        // The entry date moves 14 days later, from 2020-01-01 to 2020-01-15.
        service.reviseEntryDepartDate(result, load("hrpi_empentrel", 31), date("2020-01-01"), date("2020-01-15"));
        assertTrue(result.isSuccess(), result.getMessage());

        assertEquals("2020-01-15", day(31, "hrpi_empentrel", "startdate"));
        assertEquals("2020-01-15", day(31, "hrpi_empentrel", "entrydate"));
        assertEquals("2020-01-15", day(41, "hrpi_empposorgrel", "startdate"));
        assertEquals("2021-06-01", day(42, "hrpi_empposorgrel", "startdate"));
        assertEquals("2020-01-15", day(51, "hrpi_trialperiod", "trialstartdate"));
        // These fields were not on 2020-01-01, so they keep their values.
        assertEquals("2018-01-01", day(61, "hrpi_perserlen", "firstjoincomdate"));
        assertEquals("2020-01-15", day(61, "hrpi_perserlen", "joincomdate"));
        assertEquals("2020-01-15", day(61, "hrpi_perserlen", "startdate"));
        assertEquals("2999-12-31", day(61, "hrpi_perserlen", "enddate"));
        assertEquals("2020-01-15", day(81, "hrpi_empcadre", "startdate"));
        assertEquals("2020-01-15", day(1, "hrpi_employee", "bsed"));

        List<Map<String, Object>> records = EntityStore.get().rows("hpfs_chgrecord");
        assertEquals(1, records.size());
        Map<String, Object> record = records.get(0);
        // The expected action and category ids are compared as Long values.
        assertEquals(201240L, record.get("chgaction"));
        assertEquals(1240L, record.get("chgcategory"));
        assertEquals("hrpi_empentrel", record.get("billsource"));
        assertEquals(1L, record.get("employee"));
        // The number is the employee's empnumber (E001), not its number field (P001).
        assertEquals("E001", record.get("number"));
    }

    /** A configured rule adds an entity; one the generic service rejects fails the revision and rolls it back. */
    @Test
    void configuredRulesAndFailedSaveRollsBack() {
        // The config row holds a JSON list of extra entity rules; this rule adds hrpi_rotationinfo
        // with startdate as an entry date field.
        row("hrpi_devconfig", 1, "businesskey", "entry_term_date_change_entity", "businessvalue",
            "[{\"matchType\":\"3\",\"entityNumber\":\"hrpi_rotationinfo\",\"matchEntryDateFields\":[\"startdate\"],"
                + "\"matchExitDateFields\":[]}]");
        // The rotation row has no empstage and is linked by employee only, yet the revision below
        // still moves it.
        row("hrpi_rotationinfo", 95, "employee", 1, "startdate", "2020-01-01");
        service.reviseEntryDepartDate(new OperationResult(), load("hrpi_empentrel", 31), date("2020-01-01"), date("2020-01-10"));
        assertEquals("2020-01-10", day(95, "hrpi_rotationinfo", "startdate"));
        assertEquals("2020-01-10", day(31, "hrpi_empentrel", "startdate"));

        // The cache is cleared so that the replaced config row is read; otherwise the rotation
        // rule would still apply.
        HRAppCache.clearAll();
        row("hrpi_devconfig", 1, "businesskey", "entry_term_date_change_entity", "businessvalue",
            "[{\"matchType\":\"1\",\"entityNumber\":\"hrpi_contractinfo\",\"matchEntryDateFields\":[\"startdate\"],"
                + "\"matchExitDateFields\":[]}]");
        // Contract 96 starts on 2020-01-10, the old date of the second revision, so it is picked
        // up and handed to the generic save.
        row("hrpi_contractinfo", 96, "employee", 1, "empstage", 71, "startdate", "2020-01-10");
        OperationResult result = new OperationResult();
        // The call runs inside a required transaction. The asserts then expect relation 31 and
        // contract 96 to keep 2020-01-10 and no second change record to be written.
        try (TXHandle tx = TX.required()) {
            service.reviseEntryDepartDate(result, load("hrpi_empentrel", 31), date("2020-01-10"), date("2020-01-20"));
        }
        assertFalse(result.isSuccess());
        // The message is a heading line followed by the entity's display name and the error from
        // the generic person service.
        assertEquals("修订失败\nLabour contract：人员模型配置信息中不存在该实体编码。", result.getMessage());
        assertEquals("2020-01-10", day(31, "hrpi_empentrel", "startdate"));
        assertEquals("2020-01-10", day(96, "hrpi_contractinfo", "startdate"));
        assertEquals(1, EntityStore.get().rows("hpfs_chgrecord").size());
    }

    /** Revising a departure date moves the departure fields and the start dates on the day after it. */
    @Test
    void reviseDepartDateMovesDayAfter() {
        // Termination 91 departs on 2022-03-31, and its startdate is the day after, 2022-04-01.
        row("hrpi_terminationinfo", 91, "employee", 1, "empstage", 71, "departdate", "2022-03-31", "startdate",
            "2022-04-01", "enddate", "2999-12-31", "iscurrentdata", true);
        row("hrpi_empentrel", 32, "employee", 1, "empstage", 71, "startdate", "2022-04-01", "entrydate", "2020-01-01",
            "enddate", "2999-12-31", "ishired", false, "iscurrentdata", true);
        // Relation 42 is given again, now ending on the departure date, and cadre row 81 is given
        // an end on that date as well.
        row("hrpi_empposorgrel", 42, "employee", 1, "empstage", 71, "startdate", "2021-06-01", "enddate", "2022-03-31",
            "isdeleted", false, "isprimary", true);
        row("hrpi_empcadre", 81, "employee", 1, "startdate", "2020-01-01", "enddate", "2022-03-31");

        OperationResult result = new OperationResult();
        // The departure moves from 2022-03-31 to 2022-02-28, so dates on the day after move from
        // 2022-04-01 to 2022-03-01 (2022 is no leap year).
        service.reviseEntryDepartDate(result, load("hrpi_terminationinfo", 91), date("2022-03-31"), date("2022-02-28"));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("2022-02-28", day(91, "hrpi_terminationinfo", "departdate"));
        assertEquals("2022-03-01", day(91, "hrpi_terminationinfo", "startdate"));
        assertEquals("2022-03-01", day(32, "hrpi_empentrel", "startdate"));
        // Relation 31 starts on the entry date, not the day after the departure, so it stays, and
        // so does bsed.
        assertEquals("2020-01-01", day(31, "hrpi_empentrel", "startdate"));
        assertEquals("2022-02-28", day(81, "hrpi_empcadre", "enddate"));
        assertEquals("2020-01-01", day(1, "hrpi_employee", "bsed"));
        assertEquals("hrpi_terminationinfo", EntityStore.get().rows("hpfs_chgrecord").get(0).get("billsource"));
    }

    /** The same day, or no record on the old date, changes nothing and writes no change record. */
    @Test
    void sameDayOrNothingToMoveIsANoOp() {
        OperationResult result = new OperationResult();
        // Equal old and new dates: nothing is expected to change.
        service.reviseEntryDepartDate(result, load("hrpi_empentrel", 31), date("2020-01-01"), date("2020-01-01"));
        // The trial period now has a start date other than the old date, so it gives no match.
        row("hrpi_trialperiod", 51, "employee", 1, "empstage", 71, "trialstartdate", "2019-01-01");
        DynamicObject other = load("hrpi_empentrel", 31);
        // The copy loses its stage and points to employee 404, which has no rows, so no record
        // holds the old date.
        other.set("empstage", null);
        other.set("employee", 404L);
        service.reviseEntryDepartDate(result, other, date("2020-01-01"), date("2020-02-01"));
        assertTrue(result.isSuccess());
        // A null message shows that neither call added anything to the result.
        assertNull(result.getMessage());
        assertTrue(EntityStore.get().rows("hpfs_chgrecord").isEmpty());
        assertEquals("2020-01-01", day(31, "hrpi_empentrel", "startdate"));
    }
}
