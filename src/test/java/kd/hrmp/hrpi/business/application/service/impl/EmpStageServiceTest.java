/*
 * Employment-stage services as their callers call them (IEmpStageApplicationService through
 * getInstance): the stage in force on a date, the configured attachment entities, the stage link
 * recomputed on attachment records, stages rebuilt from employment relations with their change
 * log, the latest-record flag per stage, and relation status from trial periods.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.service.IEmpStageApplicationService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;

/**
 * Each test starts from three employees and adds its own stage, relation and config rows. Results
 * are read from the stored rows and from hrpi_redundantlog, the change log the services write.
 */
class EmpStageServiceTest {

    /**
     * This config has five entries. Four name an entity and its date field as entity.field, and
     * the last has no dot, which getEmpStageConfigMaps is expected to drop.
     */
    private static final String CONFIG = "[{\"field\":\"hrpi_perserlen.startdate\"},{\"field\":\"hrpi_empposorgrel.startdate\"},"
        + "{\"field\":\"hrpi_assignmentmag.startdate\"},{\"field\":\"hrpi_empentrel.startdate\"},{\"field\":\"nodot\"}]";

    private final IEmpStageApplicationService service = IEmpStageApplicationService.getInstance();

    @BeforeEach
    void seed() {
        // Stored rows and caches are cleared before seeding, so a config row or a stage link
        // written in one test is not seen by the next.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hrpi_employee", 1, "empnumber", "E001", "name", "Ann");
        row("hrpi_employee", 2, "empnumber", "E002", "name", "Bob");
        row("hrpi_employee", 3, "empnumber", "E003", "name", "Cid");
    }

    /** Employee 1: stage 601 from 2020 to 2021, stage 602 from 2023 on, with their relations. */
    private static void twoStages() {
        // Stage 601 runs to 2022-12-31 although its departure is 2021-12-31, so a date in 2022
        // still falls in 601.
        row("hrpi_empstage", 601, "employee", 1, "entrydate", "2020-01-01", "enddate", "2022-12-31", "departdate", "2021-12-31");
        row("hrpi_empstage", 602, "employee", 1, "entrydate", "2023-01-01", "enddate", "2999-12-31");
        row("hrpi_empentrel", 81, "employee", 1, "entrydate", "2020-01-01", "startdate", "2020-01-01", "empstage", 601,
            "empstagelatestrecord", true);
        row("hrpi_empentrel", 82, "employee", 1, "entrydate", "2023-01-01", "startdate", "2023-01-01", "empstage", 602,
            "empstagelatestrecord", true);
        // The termination record is linked to stage 601, matching its departure date.
        row("hrpi_terminationinfo", 301, "employee", 1, "departdate", "2021-12-31", "empstage", 601);
    }

    /**
     * Selects the change-log rows for one entity number and field key; the tests count these to
     * see which changes were logged.
     */
    private static List<Map<String, Object>> logs(String entity, String field) {
        return EntityStore.get().rows("hrpi_redundantlog").stream()
            .filter(raw -> entity.equals(raw.get("entitynumber")) && field.equals(raw.get("fieldkey"))).collect(Collectors.toList());
    }

    @Test
    void stageOnADateWithAndWithoutFallback() {
        twoStages();
        row("hrpi_empstage", 603, "employee", 2, "entrydate", "2020-01-01", "enddate", "2020-12-31");
        row("hrpi_empstage", 604, "employee", 3, "entrydate", "2018-01-01", "enddate", "2018-12-31");
        row("hrpi_empstage", 605, "employee", 3, "entrydate", "2020-01-01", "enddate", "2999-12-31");

        // The date 2022-06-01 lies after 601's departure but before its end date, and 601 is
        // returned, so the end date bounds the stage.
        assertEquals(601L, service.getEmpStageByDate(Date.valueOf("2022-06-01"), 1L).getLong("id"));
        assertEquals(602L, service.getEmpStageByDate(Date.valueOf("2023-01-01"), 1L).getLong("id"));
        // Between stages: the nearest later one; before all: the first; after all: the last.
        assertEquals(605L, service.getEmpStageByDate(Date.valueOf("2019-06-01"), 3L).getLong("id"));
        assertEquals(604L, service.getEmpStageByDate(Date.valueOf("2017-06-01"), 3L).getLong("id"));
        // Employee 2's only stage ended in 2020, and a date in 2024 still maps to it.
        assertEquals(603L, service.getEmpStageByDate(Date.valueOf("2024-06-01"), 2L).getLong("id"));
        assertNull(service.getEmpStageByDate(Date.valueOf("2024-06-01"), 99L));

        assertEquals(602L, service.getStandardEmpStageByDate(Date.valueOf("2023-02-01"), 1L).getLong("id"));
        // In employee 3's gap between 2018 and 2020, the standard form gives null instead of the
        // nearer later stage. Yet, like the other form, it returns employee 2's last stage for a
        // date past its end.
        assertNull(service.getStandardEmpStageByDate(Date.valueOf("2019-06-01"), 3L));
        assertEquals(603L, service.getStandardEmpStageByDate(Date.valueOf("2024-06-01"), 2L).getLong("id"));
        assertNull(service.getStandardEmpStageByDate(Date.valueOf("2024-06-01"), 99L));
    }

    @Test
    void configuredEntitiesComeFromTheDevParameter() {
        // With no config row, and with a config holding an empty JSON array, the map is empty.
        assertTrue(service.getEmpStageConfigMaps().isEmpty());
        row("hrpi_devconfig", 701, "businesskey", "custom_emp_stage_match_config", "largebusinessvalue_tag", "[]");
        assertTrue(service.getEmpStageConfigMaps().isEmpty());

        // This uses the same id, 701, so the row is written again with the full config.
        row("hrpi_devconfig", 701, "businesskey", "custom_emp_stage_match_config", "largebusinessvalue_tag", CONFIG);
        Map<String, String> expected = new HashMap<>();
        Arrays.asList("hrpi_perserlen", "hrpi_empposorgrel", "hrpi_assignmentmag", "hrpi_empentrel").forEach(e -> expected.put(e, "startdate"));
        // The entity is the part before the dot and the field is the part after it; "nodot" yields
        // no entry.
        assertEquals(expected, service.getEmpStageConfigMaps());
        // The support set holds the configured entities except hrpi_empentrel.
        assertEquals(new HashSet<>(Arrays.asList("hrpi_perserlen", "hrpi_empposorgrel", "hrpi_assignmentmag")),
            service.getSupportEntityNames());
    }

    @Test
    void attachmentRecordsTakeTheStageOfTheirDate() {
        twoStages();
        row("hrpi_devconfig", 701, "businesskey", "custom_emp_stage_match_config", "largebusinessvalue_tag", CONFIG);
        // Record 71 has no stage, 72 is linked to 601 though its date lies in 602, and 73 predates
        // every stage.
        row("hrpi_perserlen", 71, "employee", 1, "startdate", "2020-06-01");
        row("hrpi_perserlen", 72, "employee", 1, "startdate", "2023-06-01", "empstage", 601);
        row("hrpi_perserlen", 73, "employee", 1, "startdate", "2019-01-01", "empstage", 601);
        // Quitting relation: its stage comes from the open relation before it on the assignment.
        row("hrpi_empposorgrel", 21, "employee", 1, "assignment", 11, "startdate", "2021-01-01", "empstage", 601);
        row("hrpi_empposorgrel", 22, "employee", 1, "assignment", 11, "startdate", "2023-03-01", "isquitassignment", true);
        row("hrpi_assignment", 11, "employee", 1, "empstage", 601);
        row("hrpi_assignmentmag", 201, "employee", 1, "assignment", 11, "startdate", "2023-06-01", "enddate", "2999-12-31",
            "assignmentstatus", "1");
        row("hrpi_trialperiod", 91, "employee", 1, "startdate", "2023-06-01");

        // Expected: 71 gets 601 and 72 moves to 602. Record 73 falls back to the first stage, 601,
        // which it already holds, so only 71 and 72 are logged.
        service.saveEmpStage(new HRBaseServiceHelper("hrpi_perserlen").loadDynamicObjectArray(new QFilter[0]));
        assertEquals(Arrays.asList(601L, 602L, 601L), Arrays.asList(stored("hrpi_perserlen", 71).get("empstage"),
            stored("hrpi_perserlen", 72).get("empstage"), stored("hrpi_perserlen", 73).get("empstage")));
        List<Map<String, Object>> logged = logs("hrpi_perserlen", "empstage");
        assertEquals(2, logged.size());
        Map<String, Object> movedLog = logged.stream().filter(raw -> Long.valueOf(72).equals(raw.get("dataid"))).findFirst().get();
        assertEquals("601", movedLog.get("beforevalue"));
        assertEquals("602", movedLog.get("aftervalue"));
        // The log's opdesc holds the employee number of the record's employee.
        assertEquals("E001", movedLog.get("opdesc"));

        // By employee over every configured entity; a not configured entity is left alone.
        service.syncAttachEmpStage(Collections.singletonList(1L));
        // By its date alone, relation 22 would fall in 602; the expected 601 is relation 21's
        // stage.
        assertEquals(601L, stored("hrpi_empposorgrel", 22).get("empstage"));
        // Record 201 starts 2023-06-01 and gets 602. Assignment 11, linked to 601, is also moved
        // to 602.
        assertEquals(602L, stored("hrpi_assignmentmag", 201).get("empstage"));
        assertEquals(602L, stored("hrpi_assignment", 11).get("empstage"));
        // With every attachment row already right, an assignment whose stage differs is still
        // corrected, and its change is logged.
        row("hrpi_assignment", 11, "employee", 1, "empstage", 601);
        service.syncAttachEmpStage(Collections.singletonList(1L));
        assertEquals(602L, stored("hrpi_assignment", 11).get("empstage"));
        // There are two assignment logs, one from each sync, since each moved assignment 11 from
        // 601 to 602.
        assertEquals(2, logs("hrpi_assignment", "empstage").size());
        // hrpi_trialperiod is not in CONFIG, and its stored link still reads 0 after addEmpStage.
        service.addEmpStage(new HRBaseServiceHelper("hrpi_trialperiod").loadDynamicObject(new QFilter[0]));
        assertEquals(0L, stored("hrpi_trialperiod", 91).get("empstage"));
        // Calculation only: the stages themselves are not written.
        assertEquals(2, EntityStore.get().rows("hrpi_empstage").size());
        // An empty array is expected to return without writing anything or failing.
        service.saveEmpStage(new DynamicObject[0]);
    }

    @Test
    void stagesRebuiltFromRelationsWithTheirChangeLog() {
        // Employee 1: no stored stage, two entry dates, one departure in the first window and one
        // before the first entry.
        row("hrpi_terminationinfo", 300, "employee", 1, "departdate", "2019-06-30");
        // Relations 81 and 82 share the entry date 2020-01-01 and 83 enters on 2023-01-01, so
        // employee 1 has two windows.
        row("hrpi_empentrel", 81, "employee", 1, "entrydate", "2020-01-01", "startdate", "2020-01-01");
        row("hrpi_empentrel", 82, "employee", 1, "entrydate", "2020-01-01", "startdate", "2021-01-01", "empstagelatestrecord", true);
        row("hrpi_empentrel", 83, "employee", 1, "entrydate", "2023-01-01", "startdate", "2023-01-01");
        row("hrpi_terminationinfo", 301, "employee", 1, "departdate", "2022-06-30");
        // Employee 2: one stored stage and one relation: the stage follows the relation.
        row("hrpi_empstage", 604, "employee", 2, "entrydate", "2019-01-01", "enddate", "2019-12-31");
        row("hrpi_empentrel", 84, "employee", 2, "entrydate", "2019-02-01", "startdate", "2019-02-01");
        // Employee 3: of two stages on one entry date the first is kept; a stage whose entry date no
        // longer occurs is deleted.
        row("hrpi_empstage", 605, "employee", 3, "entrydate", "2019-01-01", "enddate", "2999-12-31");
        row("hrpi_empstage", 606, "employee", 3, "entrydate", "2019-01-01", "enddate", "2999-12-31");
        row("hrpi_empstage", 607, "employee", 3, "entrydate", "2018-01-01", "enddate", "2018-12-31");
        row("hrpi_empentrel", 85, "employee", 3, "entrydate", "2019-01-01", "startdate", "2019-01-01", "empstage", 606,
            "empstagelatestrecord", true);

        // Employee 1 appears twice in the list, yet the checks below find one stage per window and
        // no duplicates.
        service.checkEmpStage(Arrays.asList(1L, 2L, 3L, 1L));

        List<Map<String, Object>> stages = EntityStore.get().rows("hrpi_empstage").stream()
            .filter(raw -> Long.valueOf(1).equals(raw.get("employee")))
            .sorted((a, b) -> ((java.util.Date) a.get("entrydate")).compareTo((java.util.Date) b.get("entrydate")))
            .collect(Collectors.toList());
        assertEquals(2, stages.size());
        Map<String, Object> first = stages.get(0);
        Map<String, Object> second = stages.get(1);
        // The departure 2022-06-30 lies in the first window and becomes its departdate, while
        // 2019-06-30, before the first entry, is not used. The first stage ends 2022-12-31, the
        // day before the second entry.
        assertEquals(Date.valueOf("2022-06-30"), first.get("departdate"));
        assertEquals(Date.valueOf("2022-12-31"), first.get("enddate"));
        assertNull(second.get("departdate"));
        // The open last stage ends on the system maximum date and has no departure.
        assertEquals(HRDateTimeUtils.getSysMaxDate(), second.get("enddate"));
        Object firstId = first.get("id");
        Object secondId = second.get("id");
        assertEquals(Arrays.asList(firstId, firstId, secondId), Arrays.asList(stored("hrpi_empentrel", 81).get("empstage"),
            stored("hrpi_empentrel", 82).get("empstage"), stored("hrpi_empentrel", 83).get("empstage")));
        // Within the first stage, 82 starts later than 81 and alone carries the latest flag.
        // Relation 83 is alone in the second stage.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(stored("hrpi_empentrel", 81).get("empstagelatestrecord"),
            stored("hrpi_empentrel", 82).get("empstagelatestrecord"), stored("hrpi_empentrel", 83).get("empstagelatestrecord")));
        assertEquals(firstId, stored("hrpi_terminationinfo", 301).get("empstage"));

        // Stage 604 keeps its id but takes the relation's entry date 2019-02-01 and the maximum
        // end date.
        assertEquals(Date.valueOf("2019-02-01"), stored("hrpi_empstage", 604).get("entrydate"));
        assertEquals(HRDateTimeUtils.getSysMaxDate(), stored("hrpi_empstage", 604).get("enddate"));
        assertEquals(Boolean.TRUE, stored("hrpi_empentrel", 84).get("empstagelatestrecord"));
        assertNotNull(stored("hrpi_empstage", 605));
        // Stage 606 is the second stage on 2019-01-01, and 607's entry date 2018-01-01 occurs in
        // no relation. Both are deleted, and relation 85 is relinked from 606 to 605.
        assertNull(stored("hrpi_empstage", 606));
        assertNull(stored("hrpi_empstage", 607));
        assertEquals(605L, stored("hrpi_empentrel", 85).get("empstage"));

        // The change log holds the new stages, the moved dates, the links and the deletion.
        List<Map<String, Object>> added = logs("hrpi_empstage", "entrydate").stream()
            .filter(raw -> "add".equals(raw.get("opname"))).collect(Collectors.toList());
        assertEquals(new HashSet<>(Arrays.asList(firstId, secondId)), added.stream().map(raw -> raw.get("dataid")).collect(Collectors.toSet()));
        // The opdesc of an added stage holds employee 1's number, E001.
        assertEquals("E001", added.get(0).get("opdesc"));
        assertEquals(1, logs("hrpi_empstage", "entrydate").stream().filter(raw -> Long.valueOf(604).equals(raw.get("dataid"))).count());
        assertEquals(4, logs("hrpi_empentrel", "empstage_id").size());
        assertEquals(2, logs("hrpi_terminationinfo", "empstage_id").size());
        assertEquals(new HashSet<>(Arrays.asList(606L, 607L)), EntityStore.get().rows("hrpi_redundantlog").stream()
            .filter(raw -> "delete".equals(raw.get("opname"))).map(raw -> raw.get("dataid")).collect(Collectors.toSet()));

        // A second run finds nothing to change.
        int logCount = EntityStore.get().rows("hrpi_redundantlog").size();
        // After the rebuild the stored data already match, so a rerun writes no log row.
        service.checkEmpStage(Arrays.asList(1L, 3L));
        assertEquals(logCount, EntityStore.get().rows("hrpi_redundantlog").size());
    }

    @Test
    void latestRecordPerStageAndRelink() {
        twoStages();
        // Relation 83 starts 2024-01-01 but is linked to 601; relation 82 is linked to 602 and
        // carries the latest flag.
        row("hrpi_empentrel", 83, "employee", 1, "entrydate", "2023-01-01", "startdate", "2024-01-01", "empstage", 601);
        List<DynamicObject> rels = new ArrayList<>(Arrays.asList(IEmpEntRelDomainService.getInstance()
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", Arrays.asList(83L, 82L))})));
        DynamicObject stage = new HRBaseServiceHelper("hrpi_empstage").loadDynamicObject(new QFilter[] {new QFilter("id", "=", 602L)});

        // Expected: 83, the later relation, is relinked to 602 and takes the latest flag from 82.
        // One stage link and two flag changes are logged.
        service.processEmpEntRelLatestRecord(rels, stage);

        assertEquals(Boolean.FALSE, stored("hrpi_empentrel", 82).get("empstagelatestrecord"));
        assertEquals(Boolean.TRUE, stored("hrpi_empentrel", 83).get("empstagelatestrecord"));
        assertEquals(602L, stored("hrpi_empentrel", 83).get("empstage"));
        assertEquals(1, logs("hrpi_empentrel", "empstage").size());
        assertEquals(2, logs("hrpi_empentrel", "empstagelatestrecord").size());

        // The collecting form saves nothing itself, but still logs; an unchanged list collects nothing.
        row("hrpi_empentrel", 84, "employee", 1, "startdate", "2025-01-01");
        List<DynamicObject> more = new ArrayList<>(Arrays.asList(IEmpEntRelDomainService.getInstance()
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", Arrays.asList(83L, 84L))})));
        List<DynamicObject> toUpdate = new ArrayList<>();
        service.processEmpEntRelLatestRecord(more, null, toUpdate);
        assertEquals(new HashSet<>(Arrays.asList(83L, 84L)), toUpdate.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
        // Relation 83's stored flag is still true, so the collecting form did not write it, while
        // the flag log grew from 2 to 4.
        assertEquals(Boolean.TRUE, stored("hrpi_empentrel", 83).get("empstagelatestrecord"));
        assertEquals(4, logs("hrpi_empentrel", "empstagelatestrecord").size());
        toUpdate.clear();
        // The objects in more were already changed by the first call, so a second call on them
        // finds nothing to collect.
        service.processEmpEntRelLatestRecord(more, null, toUpdate);
        assertTrue(toUpdate.isEmpty());
    }

    @Test
    void relationStatusFollowsTrialPeriods() {
        // Two labor relation statuses, known by number; the relations below hold their ids, 1010
        // and 1005.
        row("hbss_laborrelstatus", 1010, "number", "1010");
        row("hbss_laborrelstatus", 1005, "number", "1005");
        // Employee 1: one running trial (status 10) -> in service.
        row("hrpi_empentrel", 81, "employee", 1, "laborrelstatus", 1010, "entrydate", "2024-01-01", "startdate", "2024-01-01",
            "enddate", "2999-12-31");
        row("hrpi_trialperiod", 91, "employee", 1, "trialstartdate", "2024-01-01", "startdate", "2024-01-01", "trialstatus", "10");
        // Employee 2: the latest of two trials ended (status 30) -> a new in-service relation.
        row("hrpi_empentrel", 82, "employee", 2, "laborrelstatus", 1010, "entrydate", "2024-01-01", "startdate", "2024-01-01",
            "enddate", "2999-12-31", "enterprise", 0, "ishired", true);
        row("hrpi_trialperiod", 92, "employee", 2, "trialstartdate", "2024-01-01", "startdate", "2024-01-01", "trialstatus", "20");
        row("hrpi_trialperiod", 93, "employee", 2, "trialstartdate", "2024-03-01", "startdate", "2024-03-01", "trialstatus", "30",
            "realendate", "2024-07-01");
        // Employee 3: not on trial status, and a trial outside the relation's span.
        row("hrpi_empentrel", 83, "employee", 3, "laborrelstatus", 1005, "startdate", "2024-01-01", "enddate", "2999-12-31");
        row("hrpi_trialperiod", 94, "employee", 3, "trialstartdate", "2024-01-01", "startdate", "2024-01-01", "trialstatus", "10");

        service.updateEmpEntRelStatus(Arrays.asList(1L, 2L, 3L));

        // Relation 81 is expected to change in place from 1010 to 1005.
        assertEquals(1005L, stored("hrpi_empentrel", 81).get("laborrelstatus"));
        // Employee 2's relation 82 keeps 1010, and a new relation with status 1005 is added beside
        // it.
        assertEquals(1010L, stored("hrpi_empentrel", 82).get("laborrelstatus"));
        List<Map<String, Object>> added = EntityStore.get().rows("hrpi_empentrel").stream()
            .filter(raw -> Long.valueOf(2).equals(raw.get("employee")) && !Long.valueOf(82).equals(raw.get("id"))).collect(Collectors.toList());
        assertEquals(1, added.size());
        assertEquals(1005L, added.get(0).get("laborrelstatus"));
        assertEquals(Date.valueOf("2024-01-01"), added.get(0).get("startdate"));
        // The new relation runs from 82's start, 2024-01-01, to 2024-06-30, the day before trial
        // 93's realendate of 2024-07-01, and it carries ishired true like 82.
        assertEquals(Date.valueOf("2024-06-30"), added.get(0).get("enddate"));
        assertEquals(Boolean.TRUE, added.get(0).get("ishired"));
        assertNotEquals(82L, added.get(0).get("id"));
        // Employee 3's relation is already at 1005 and stays there, even though its trial is at
        // status 10.
        assertEquals(1005L, stored("hrpi_empentrel", 83).get("laborrelstatus"));
        // One status change, for 81, is logged, and the added relation is logged once as
        // saveandnew.
        assertEquals(1, logs("hrpi_empentrel", "laborrelstatus").size());
        assertEquals(1, EntityStore.get().rows("hrpi_redundantlog").stream().filter(raw -> "saveandnew".equals(raw.get("opname"))).count());

        // An employee with no relations is expected to pass without error.
        service.updateEmpEntRelStatus(Collections.singletonList(99L));
    }
}
