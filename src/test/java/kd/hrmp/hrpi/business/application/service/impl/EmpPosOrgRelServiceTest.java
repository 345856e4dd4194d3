/*
 * Position relation services as their callers call them (IEmpPosOrgRelApplicationService through
 * getInstance and through the module's ServiceFactory): sequence and default values before save,
 * version ids of org/position/job, overlap of primary relations, latest-record flags, org-leader
 * charge records, primary relation queries and the plain queries and save.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;

/**
 * Each test starts from the rows written in seed() and adds its own. The checks read stored rows
 * through TestData.stored or EntityStore, so they see what a service wrote and not only what it
 * set on the objects passed in.
 */
class EmpPosOrgRelServiceTest {

    /**
     * This field comes from getInstance, while the static helpers go through ServiceFactory by
     * interface name. The tests call both, so both lookups have to yield a working service.
     */
    private final IEmpPosOrgRelApplicationService service = IEmpPosOrgRelApplicationService.getInstance();

    @BeforeEach
    void seed() {
        // Stored rows are reset and both caches cleared before any row is written, so a test sees
        // only what seed() and the test itself add.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("hrpi_employee", 1, "empnumber", "E001", "name", "Ann");
        row("hrpi_employee", 2, "empnumber", "E002", "name", "Bob");
        row("haos_otclassify", 1010, "number", "1010");
        // Both assignments are primary and carry org type 1010, the number of the classify row
        // above. The overlap test adds assignment 13 with org type 0 to show that a relation on it
        // is not checked.
        row("hrpi_assignment", 11, "employee", 1, "isprimary", true, "orgtype", 1010);
        row("hrpi_assignment", 12, "employee", 2, "isprimary", true, "orgtype", 1010);
        row("haos_adminorghrf7", 30, "name", Collections.singletonMap("zh_CN", "Group"), "boid", 30);
        // Org 31 names org 30 as its company, and that is the value setDefaultValue is expected to
        // put into a relation's company.
        row("haos_adminorghrf7", 31, "name", Collections.singletonMap("zh_CN", "Sales"), "boid", 31, "belongcompany", 30,
            "bsed", "2023-01-01");
        row("hbjm_jobhr", 51, "name", Collections.singletonMap("zh_CN", "Seller"), "boid", 51, "bsed", "2023-01-01");
        // Position 41 points at job 51, so a relation on position 41 without a job gets job 51.
        // Position 42 below has no job link.
        row("hbpm_positionhr", 41, "name", Collections.singletonMap("zh_CN", "Rep"), "boid", 41, "job", 51, "bsed", "2023-01-01");
        row("hbjm_jobhr", 52, "name", Collections.singletonMap("zh_CN", "Lead"), "boid", 52);
        // The isleader flag makes 42 the leader position that syncAdminOrgLeader and
        // discardAdminOrgLeader react to.
        row("hbpm_positionhr", 42, "name", Collections.singletonMap("zh_CN", "Head"), "boid", 42, "isleader", true);
    }

    /**
     * Builds an unsaved relation holding only id, assignment and primary flag. Id 0 marks a new
     * record; a stored id makes the record an edit of that row, as the overlap and save tests rely
     * on.
     */
    private static DynamicObject rel(long id, long assignmentId, boolean primary) {
        DynamicObject rel = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_empposorgrel"));
        rel.set("id", id);
        rel.set("assignment", assignmentId);
        rel.set("isprimary", primary);
        return rel;
    }

    /**
     * Reads one stored relation by id and takes the first element, so an id with no row ends in an
     * ArrayIndexOutOfBoundsException rather than null.
     */
    private static DynamicObject load(long id) {
        return service().loadEmpPosOrgRel(new QFilter[] {new QFilter("id", "=", id)})[0];
    }

    /**
     * Looks the service up by its interface's simple name; the cast fails if the factory returns
     * another type.
     */
    private static IEmpPosOrgRelApplicationService service() {
        return (IEmpPosOrgRelApplicationService) ServiceFactory.getService("IEmpPosOrgRelApplicationService");
    }

    @Test
    void sequenceAndDefaultsBeforeSave() {
        // Assignment 11 already holds sequences 3 and 1, so its highest stored value is 3.
        row("hrpi_empposorgrel", 21, "assignment", 11, "orgrelseq", 3);
        row("hrpi_empposorgrel", 22, "assignment", 11, "orgrelseq", 1);
        DynamicObject primary = rel(0, 11, true);
        DynamicObject partA = rel(0, 11, false);
        DynamicObject partB = rel(0, 11, false);
        DynamicObject firstPart = rel(0, 12, false);
        DynamicObject kept = rel(0, 12, false);
        kept.set("orgrelseq", 7);
        kept.set("timeseq", 4);

        // Expected trace: the primary relation gets 1. The two part-time ones on assignment 11
        // continue after the stored maximum 3 as 4 and 5. The first part-time one on assignment
        // 12, which has no stored rows, gets 2, leaving 1 to the primary. kept keeps its preset 7
        // and timeseq 4, while the primary gets timeseq 1.
        service().assignSeq(new DynamicObject[] {primary, partA, partB, firstPart, kept});

        assertEquals(Arrays.asList(1, 4, 5, 2, 7), Arrays.asList(primary.getInt("orgrelseq"), partA.getInt("orgrelseq"),
            partB.getInt("orgrelseq"), firstPart.getInt("orgrelseq"), kept.getInt("orgrelseq")));
        assertEquals(1, primary.getInt("timeseq"));
        assertEquals(4, kept.getInt("timeseq"));

        // This relation has org 31 with company 31 set, and position 41 with no job.
        // setDefaultValue is expected to replace the company with org 31's company 30 and to fill
        // job 51 from the position.
        primary.set("adminorg", 31L);
        primary.set("company", 31L);
        primary.set("position", 41L);
        // A job set by hand wins over the position's job 51. A company given without an admin org
        // is expected to be cleared to null.
        kept.set("position", 41L);
        kept.set("job", 52L);
        kept.set("company", 31L);
        service.setDefaultValue(new DynamicObject[] {primary, kept});
        assertEquals(30L, primary.getLong("company.id"));
        assertEquals(51L, primary.getLong("job.id"));
        assertEquals(52L, kept.getLong("job.id"));
        assertNull(kept.getDynamicObject("company"));
    }

    @Test
    void versionIdsFollowTheEndDate() {
        // Versions of org 31, position 41 and job 51 in force until the end of 2022.
        row("haos_adminorghrf7", 131, "boid", 31, "bsed", "2020-01-01", "bsled", "2022-12-31");
        row("hbpm_positionhr", 141, "boid", 41, "bsed", "2020-01-01", "bsled", "2022-12-31");
        row("hbjm_jobhr", 151, "boid", 51, "bsed", "2020-01-01", "bsled", "2022-12-31");
        // Relation 21 ends on 2022-06-30, inside the old versions' span, so it expects version ids
        // 131, 141 and 151. Relations 22 and 23 end in or after 2023 and expect the seeded
        // versions 31, 41 and 51, whose bsed is 2023-01-01.
        row("hrpi_empposorgrel", 21, "assignment", 11, "adminorg", 31, "position", 41, "job", 51, "enddate", "2022-06-30");
        row("hrpi_empposorgrel", 22, "assignment", 12, "adminorg", 31, "position", 41, "job", 51, "enddate", "2999-12-31");
        row("hrpi_empposorgrel", 23, "assignment", 12, "adminorg", 31, "position", 41, "job", 51, "enddate", "2023-06-30");

        // The results are read back from the stored rows by vids, so the method has to write the
        // version ids and not only set them on the loaded objects.
        service.updateEmpPosOrgRelVid(service.loadEmpPosOrgRel(new QFilter[] {new QFilter("id", "in", Arrays.asList(21L, 22L, 23L))}));

        assertEquals(Arrays.asList(131L, 141L, 151L), vids(21));
        assertEquals(Arrays.asList(31L, 41L, 51L), vids(22));
        assertEquals(Arrays.asList(31L, 41L, 51L), vids(23));
    }

    /**
     * Returns the stored adminorgvid, positionvid and jobvid in that order, with null where a key
     * is absent from the row.
     */
    private static List<Object> vids(long id) {
        Map<String, Object> raw = stored("hrpi_empposorgrel", id);
        return Arrays.asList(raw.get("adminorgvid"), raw.get("positionvid"), raw.get("jobvid"));
    }

    /**
     * A null end stores null in enddate rather than a date; the start is always set.
     */
    private static DynamicObject dated(DynamicObject rel, String start, String end) {
        rel.set("startdate", Date.valueOf(start));
        rel.set("enddate", end == null ? null : Date.valueOf(end));
        return rel;
    }

    @Test
    void overlapOfPrimaryRelationsWithinOneAssignment() {
        row("hrpi_empposorgrel", 21, "assignment", 11, "isprimary", true, "startdate", "2023-01-01", "enddate", "2023-12-31");
        row("hrpi_empposorgrel", 22, "assignment", 11, "isprimary", true, "startdate", "2024-01-01", "enddate", "2999-12-31");
        row("hrpi_empposorgrel", 23, "assignment", 11, "isprimary", false, "startdate", "2023-01-01", "enddate", "2999-12-31");
        // Assignment 13 belongs to employee 2 but has org type 0, unlike the 1010 of the seeded
        // assignments.
        row("hrpi_assignment", 13, "employee", 2, "isprimary", true, "orgtype", 0);

        // Edited 22 starts on the last day of 21: both share a day.
        DynamicObject edited = dated(rel(22, 11, true), "2023-12-31", null);
        // Edited 21 ends before 22's new start, so it is fine on its own.
        DynamicObject shortened = dated(rel(21, 11, true), "2023-01-01", "2023-06-30");
        // Neither of these records is expected in the result. Assignment 13 has a different org
        // type, and assignment 12 has no stored primary relations to collide with.
        DynamicObject otherOrgType = dated(rel(0, 13, true), "2020-01-01", null);
        DynamicObject otherAssignment = dated(rel(0, 12, true), "2020-01-01", null);
        // A non-primary record may run beside the primary ones.
        DynamicObject partTime = dated(rel(0, 11, false), "2023-06-01", null);

        // Only edited is expected. Its new start, 2023-12-31, equals stored 21's end, so the two
        // share one day. Its own stored row 22, which it would overlap, is not compared with it.
        Set<DynamicObject> bad = service.validateDateOverlap(new DynamicObject[] {edited, otherOrgType, otherAssignment, partTime});
        assertEquals(Collections.singleton(edited), bad);
        // Sending 21 and 22 together checks the batch's own dates: 21 now ends 2023-06-30 and 22
        // starts 2024-01-01, so nothing is reported.
        assertTrue(service.validateDateOverlap(new DynamicObject[] {shortened, dated(rel(22, 11, true), "2024-01-01", null)}).isEmpty());

        // Two new records overlapping each other are both reported.
        DynamicObject a = dated(rel(0, 12, true), "2020-01-01", "2020-12-31");
        DynamicObject b = dated(rel(0, 12, true), "2020-06-01", "2021-12-31");
        // Their spans share 2020-06-01 to 2020-12-31, and the result is a set holding both.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), service.validateDateOverlap(new DynamicObject[] {a, b}));
    }

    @Test
    void latestFlagsPerAssignmentAndSequenceTimeline() {
        // Timeline 11_1 holds 21 (2023, timeseq 1), 22 (2024, timeseq 1) and the quitting record
        // 23 (2024, timeseq 2). Relation 24 is the only record of 11_2.
        row("hrpi_empposorgrel", 21, "assignment", 11, "orgrelseq", 1, "startdate", "2023-01-01", "timeseq", 1, "islatestrecord", true,
            "isseqlatestrecord", true);
        row("hrpi_empposorgrel", 22, "assignment", 11, "orgrelseq", 1, "startdate", "2024-01-01", "timeseq", 1);
        row("hrpi_empposorgrel", 23, "assignment", 11, "orgrelseq", 1, "startdate", "2024-01-01", "timeseq", 2, "isquitassignment", true);
        row("hrpi_empposorgrel", 24, "assignment", 11, "orgrelseq", 2, "startdate", "2025-01-01", "timeseq", 1);
        // Cross combination 12_1 is not a timeline of the batch and stays as it is.
        row("hrpi_empposorgrel", 25, "assignment", 12, "orgrelseq", 1, "startdate", "2025-01-01", "timeseq", 1);
        row("hrpi_empposorgrel", 26, "assignment", 12, "orgrelseq", 2, "startdate", "2025-01-01", "timeseq", 1);
        // The batch names timeline 11_1 through relation 22 and timeline 12_2 through relation 26;
        // timelines 11_2 and 12_1 are not named.
        DynamicObject touched = rel(22, 11, true);
        touched.set("orgrelseq", 1);
        DynamicObject other = rel(26, 12, false);
        other.set("orgrelseq", 2);

        service.setLatestRecordValue(new DynamicObject[] {touched, other});

        // Latest ignores the quitting record 23; the sequence flag takes it (same day, higher timeseq).
        assertEquals(Arrays.asList(false, true, false), flags("islatestrecord", 21, 22, 23));
        assertEquals(Arrays.asList(false, false, true), flags("isseqlatestrecord", 21, 22, 23));
        // Relation 26, alone in timeline 12_2, takes both flags. Relations 24 and 25 sit in
        // timelines the batch does not name, and both are expected to read false.
        assertEquals(Arrays.asList(false, true), flags("islatestrecord", 24, 26));
        assertEquals(Arrays.asList(false, true), flags("isseqlatestrecord", 25, 26));
        // The passed object for 22 reads false although its stored row now holds true, so the
        // result lives in the stored rows rather than in the objects handed in.
        assertEquals(Boolean.FALSE, touched.get("islatestrecord"));
    }

    /**
     * Reads one stored field for each id, in the order given, with null for a field the row lacks.
     */
    private static List<Object> flags(String field, long... ids) {
        return Arrays.stream(ids).mapToObj(id -> stored("hrpi_empposorgrel", id).get(field)).collect(Collectors.toList());
    }

    /**
     * Finds charge rows whose mulemployee list holds the relation id. The seeded rows only have
     * empposorgrel and no such list, so this returns just the rows the service created.
     */
    private static List<Map<String, Object>> chargeRowsOf(long relId) {
        return EntityStore.get().rows("haos_chargeperson").stream()
            .filter(raw -> raw.get("mulemployee") instanceof List && ((List<?>) raw.get("mulemployee")).contains(relId))
            .collect(Collectors.toList());
    }

    @Test
    void leaderRelationsKeepChargeRecordsInStep() {
        // Relation 21 sits on the ordinary position 41. Relations 22, 23 and 24 sit on the leader
        // position 42, and each has a live charge row with datastatus 1.
        row("hrpi_empposorgrel", 21, "assignment", 11, "adminorg", 31, "position", 41, "startdate", "2023-01-01", "enddate", "2999-12-31");
        row("hrpi_empposorgrel", 22, "assignment", 12, "adminorg", 31, "position", 42, "startdate", "2023-01-01", "enddate", "2999-12-31");
        row("hrpi_empposorgrel", 23, "assignment", 12, "adminorg", 31, "position", 42, "startdate", "2023-01-01", "enddate", "2999-12-31");
        row("hrpi_empposorgrel", 24, "assignment", 12, "adminorg", 31, "position", 42, "startdate", "2023-01-01", "enddate", "2999-12-31");
        row("haos_chargeperson", 402, "adminorg", 31, "empposorgrel", 22, "datastatus", "1", "effdt", "2023-01-01");
        row("haos_chargeperson", 403, "adminorg", 31, "empposorgrel", 23, "datastatus", "1", "effdt", "2023-01-01");
        // Same relation, other org: not this relation's charge row.
        row("haos_chargeperson", 404, "adminorg", 30, "empposorgrel", 23, "datastatus", "1", "effdt", "2023-01-01");
        row("haos_chargeperson", 405, "adminorg", 31, "empposorgrel", 24, "datastatus", "1", "effdt", "2023-01-01");

        DynamicObject becomesLeader = load(21);
        becomesLeader.set("position", 42L);
        DynamicObject stopsLeading = load(22);
        stopsLeading.set("position", 41L);
        DynamicObject movedStart = load(23);
        movedStart.set("startdate", Date.valueOf("2023-03-01"));
        DynamicObject unchanged = load(24);
        DynamicObject quitting = dated(rel(0, 11, false), "2024-01-01", null);
        quitting.set("position", 42L);
        quitting.set("adminorg", 31L);
        quitting.set("isquitassignment", true);

        // Expected results: 21 gains a charge row for org 31 from its start date. 22 leaves
        // position 42, so its row 402 is set to -1. 23's changed start discards row 403 and adds a
        // new row from 2023-03-01. 24 keeps row 405, and the quitting record gets no row.
        service.syncAdminOrgLeader(new DynamicObject[] {becomesLeader, stopsLeading, movedStart, unchanged, quitting});

        assertEquals("-1", stored("haos_chargeperson", 402).get("datastatus"));
        assertEquals(1050L, stored("haos_chargeperson", 402).get("changesource"));
        assertEquals("-1", stored("haos_chargeperson", 403).get("datastatus"));
        assertEquals("1", stored("haos_chargeperson", 404).get("datastatus"));
        assertEquals("1", stored("haos_chargeperson", 405).get("datastatus"));
        List<Map<String, Object>> forBecomes = chargeRowsOf(21);
        assertEquals(1, forBecomes.size());
        assertEquals(31L, forBecomes.get(0).get("adminorg"));
        assertEquals(Date.valueOf("2023-01-01"), forBecomes.get(0).get("effdt"));
        assertEquals("1", forBecomes.get(0).get("ismain"));
        assertEquals(1050L, forBecomes.get(0).get("changesource"));
        assertEquals(Date.valueOf("2023-03-01"), chargeRowsOf(23).get(0).get("effdt"));
        assertTrue(chargeRowsOf(22).isEmpty());
        assertTrue(chargeRowsOf(24).isEmpty());
        // The four seeded charge rows plus the new rows for 21 and 23 make six, which also shows
        // that the quitting leader record added none.
        assertEquals(6, EntityStore.get().rows("haos_chargeperson").size());

        // Discard also finds deleted relations; a stored non-leader (21 is still position 41) and
        // an empty list do nothing.
        row("hrpi_empposorgrel", 24, "assignment", 12, "adminorg", 31, "position", 42, "isdeleted", true);
        row("haos_chargeperson", 406, "adminorg", 31, "empposorgrel", 21, "datastatus", "1");
        service.discardAdminOrgLeader(Arrays.asList(24L, 21L));
        service.discardAdminOrgLeader(Collections.emptyList());
        // These are checked after both discard calls, so the empty list must leave row 405 at -1
        // and row 406 at 1, as the first call set them.
        assertEquals("-1", stored("haos_chargeperson", 405).get("datastatus"));
        assertEquals("1", stored("haos_chargeperson", 406).get("datastatus"));
    }

    @Test
    void primaryRelationQueries() {
        row("hrpi_assignment", 13, "employee", 2, "isprimary", false);
        // For assignment 11, only 21 is both primary and current: 22 is not current and 23 is not
        // primary.
        row("hrpi_empposorgrel", 21, "employee", 1, "assignment", 11, "isprimary", true, "iscurrentdata", true, "orgrelseq", 1);
        row("hrpi_empposorgrel", 22, "employee", 1, "assignment", 11, "isprimary", true, "iscurrentdata", false, "orgrelseq", 1);
        row("hrpi_empposorgrel", 23, "employee", 1, "assignment", 11, "isprimary", false, "iscurrentdata", true, "orgrelseq", 2);
        row("hrpi_empposorgrel", 24, "employee", 2, "assignment", 13, "isprimary", true, "iscurrentdata", true, "orgrelseq", 1);
        row("hrpi_empposorgrel", 25, "employee", 2, "assignment", 12, "isprimary", true, "iscurrentdata", true, "isdeleted", true);

        assertEquals(21L, service.queryPrimaryEmpPosOrgRel(11L, "id,orgrelseq").getLong("id"));
        // Assignment 12's only relation, 25, is deleted, so the query gives null rather than an
        // empty object.
        assertNull(service.queryPrimaryEmpPosOrgRel(12L, "id"));
        // Employee 2's primary relation belongs to a part-time assignment.
        DynamicObject[] byEmployees = service.queryPrimaryEmpPosOrgRelByEmployeeIds(Arrays.asList(1L, 2L), "id");
        // Relation 25, employee 2's other primary relation, is deleted. So only 21 remains, and
        // employee 2 gets no entry.
        assertEquals(Collections.singletonList(21L), Arrays.stream(byEmployees).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        assertEquals(21L, service.queryPrimaryEmpPosOrgRelByEmployeeId(1L, "id").getLong("id"));
        assertNull(service.queryPrimaryEmpPosOrgRelByEmployeeId(2L, "id"));
        // The map is keyed by assignment. Unlike the employee query, it keeps assignment 13 with
        // relation 24. Assignment 12 has no live primary relation and gets no key.
        Map<Long, DynamicObject> byAssignment = service.queryPrimaryEmpPosOrgRelsMap(Arrays.asList(11L, 12L, 13L), "assignment,orgrelseq");
        assertEquals(new HashSet<>(Arrays.asList(11L, 13L)), byAssignment.keySet());
        assertEquals(24L, byAssignment.get(13L).getLong("id"));
        // An assignment with no relations gives an empty map, not null.
        assertTrue(service.queryPrimaryEmpPosOrgRelsMap(Collections.singletonList(99L), "id").isEmpty());
    }

    @Test
    void plainQueriesAndSave() {
        row("hbss_poststatecls", 1020, "number", "1020");
        row("hbss_poststatecls", 1030, "number", "1030");
        // The two post states differ only in their class: 81 is of class 1020 and 82 of class
        // 1030.
        row("hbss_poststate", 81, "poststatecls", 1020);
        row("hbss_poststate", 82, "poststatecls", 1030);
        row("hrpi_empposorgrel", 21, "employee", 1, "assignment", 11, "orgrelseq", 1, "posstatus", 81);
        row("hrpi_empposorgrel", 22, "employee", 1, "assignment", 11, "orgrelseq", 2, "posstatus", 82);
        row("hrpi_empposorgrel", 23, "employee", 2, "assignment", 12, "orgrelseq", 1, "posstatus", 81, "isdeleted", true);
        QFilter[] ofEmployee1 = {new QFilter("employee", "=", 1L)};

        // Both queries for employee 1 count 21 and 22. queryOriginalArray gives the employee field
        // as a plain id readable with getLong.
        assertEquals(2, service.queryEmpposorgrel("id", ofEmployee1).length);
        assertEquals(1L, service.queryOriginalArray("employee", ofEmployee1)[0].getLong("employee"));
        assertEquals(2, service.queryDynamicArray("id", ofEmployee1).length);
        // Assignments 11 and 12 give two rows because 23, the only relation on 12, is deleted.
        // loadEmpPosOrgRel below drops it for the same reason.
        assertEquals(2, service.queryEmpPosOrgRelMapByAssignmentIds("id", Arrays.asList(11L, 12L)).length);
        assertEquals(2, service.loadEmpPosOrgRel(new QFilter[] {new QFilter("assignment", "in", Arrays.asList(11L, 12L))}).length);
        // With deleted rows: 23 is found by id.
        assertEquals(2, service.getEmpPosOrgRelWithDeleted(new HashSet<>(Arrays.asList(21L, 23L))).length);
        // Only 21 is expected: 22's post state is of class 1030 and 23 is deleted, so employee 2
        // has none.
        DynamicObject[] onPosition = service.getOnPositionEmpPosOrgRel(new HashSet<>(Arrays.asList(1L, 2L)));
        assertEquals(Collections.singletonList(21L), Arrays.stream(onPosition).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        // Sorted by orgrelseq descending with a limit of 1, the set holds only 22's sequence 2.
        // The try-with-resources block closes it.
        try (DataSet dataSet = service.queryDataSet("k", "id,orgrelseq", ofEmployee1, "orgrelseq desc", 1)) {
            assertEquals(2, ((Number) dataSet.next().get("orgrelseq")).intValue());
            assertTrue(!dataSet.hasNext());
        }

        DynamicObjectCollection toSave = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_empposorgrel"), null);
        DynamicObject changed = load(21);
        changed.set("orgrelseq", 9);
        toSave.add(changed);
        DynamicObject added = rel(0, 12, false);
        toSave.add(added);
        // Both rows are saved in one call. Relation 21 is updated in place. The added record, with
        // id 0, receives a new non-zero id written back into the object, and the last check uses
        // that id to find its stored row.
        Object[] saved = service.save(toSave);
        assertEquals(2, saved.length);
        assertEquals(9, stored("hrpi_empposorgrel", 21).get("orgrelseq"));
        assertNotEquals(0L, added.getLong("id"));
        assertEquals(12L, stored("hrpi_empposorgrel", added.getLong("id")).get("assignment"));
    }
}
