/*
 * The no-gap, no-overlap handler keeps one assignment's position relations a gapless line: a new
 * row trims or splits the row it lands in, or covers whole rows; a modified row pulls its
 * neighbours along; a deleted row's time goes to the row before it. Rows come in the groups
 * EmpPosOrgRelTimeLineServiceUtil builds from the store, as the platform hands them over.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.infrastructure.timeline.dao.TimelineEntityConf;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelDynamicObject;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelOpAffectRows;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelTimelineDataGroup;
import kd.hrmp.hrpi.business.infrastructure.timeline.util.EmpPosOrgRelTimeLineServiceUtil;

/**
 * Tests EmpPosOrgRelNoIntervalNoOverlapHandler on an in-memory store that seed() refills before
 * each test. Assignment 11 holds rows 101–103 and assignment 12 holds rows 201–203, each a gapless
 * line from 2020-01-01 to 2999-12-31; assignment 13 has no rows. Each test builds objects with
 * newRel or loaded and groups them through groups() as the service does. It passes the groups to
 * saveBatch, deleteBatch or modifyAffectRows, then checks both what comes back and the raw stored
 * rows. With needSave true the handler writes the neighbours it moves but not the incoming rows;
 * with false the shown case leaves the store as it was.
 */
class EmpPosOrgRelTimelineHandlerTest {

    private static final String ENTITY = "hrpi_empposorgrel";
    /**
     * The same grouping field set goes to the handler config and to the group builder, so rows
     * split into one line per assignment; the untouched row 203 in the first test depends on that.
     */
    private static final Set<String> KEY = Collections.singleton("assignment");
    /**
     * Creates empty relation objects and loads stored ones for the same entity the seed rows use.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    @BeforeEach
    void seed() {
        TestData.reset();
        // Reference rows that the seeded postype 1010 and orgtype 1010 values point at.
        row("haos_otclassify", 1010);
        row("hbss_postcategory", 1010);
        row("hbss_postype", 1010, "postcategory", 1010);
        row("hrpi_employee", 1, "empnumber", "E001");
        row("hrpi_employee", 2, "empnumber", "E002");
        row("hrpi_assignment", 11, "employee", 1, "orgtype", 1010);
        row("hrpi_assignment", 12, "employee", 2, "orgtype", 1010);
        // Assignment 13 belongs to employee 2 but gets no relation rows, so the rejection test can
        // use it as an empty line.
        row("hrpi_assignment", 13, "employee", 2, "orgtype", 1010);
        // Assignment 11's line is 2020-01-01..2020-12-31, 2021-01-01..2021-01-31 and
        // 2021-02-01..2999-12-31, each start the day after the previous end.
        rel(101, 11, "2020-01-01", "2020-12-31");
        rel(102, 11, "2021-01-01", "2021-01-31");
        rel(103, 11, "2021-02-01", "2999-12-31");
        // Assignment 12's first break is at 2020-06-30, which lets the spanning row in the split
        // test cover 202 whole.
        rel(201, 12, "2020-01-01", "2020-06-30");
        rel(202, 12, "2020-07-01", "2020-12-31");
        rel(203, 12, "2021-01-01", "2999-12-31");
    }

    private static void rel(long id, long assignment, String start, String end) {
        // The employee id is derived as assignment − 10, so assignment 11 points at employee 1 and
        // assignment 12 at employee 2, matching the seeded employees.
        row(ENTITY, id, "assignment", assignment, "employee", assignment - 10, "postype", 1010, "isprimary", true,
            "startdate", start, "enddate", end, "isdeleted", false);
    }

    private static EmpPosOrgRelNoIntervalNoOverlapHandler handler(boolean needSave) {
        // The third constructor argument stays false in every test; only needSave varies, deciding
        // whether changed neighbours reach the store.
        return new EmpPosOrgRelNoIntervalNoOverlapHandler(ENTITY,
            new TimelineEntityConf(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP, KEY), false, needSave);
    }

    private static DynamicObject newRel(long assignment, String start, String end) {
        // A freshly generated object has no stored row yet; the first test shows saveBatch assigns
        // it an id without storing it.
        DynamicObject rel = HELPER.generateEmptyDynamicObject();
        rel.set("assignment", assignment);
        rel.set("employee", assignment - 10);
        rel.set("postype", 1010L);
        rel.set("isprimary", true);
        rel.set("startdate", date(start));
        rel.set("enddate", date(end));
        return rel;
    }

    private static DynamicObject loaded(long id) {
        // Returns a separate copy of the stored row, so setting fields on it leaves the store
        // unchanged until a save; the modification test relies on that.
        return HELPER.loadDynamicObject(new QFilter("id", "=", id));
    }

    private static List<EmpPosOrgRelTimelineDataGroup> groups(DynamicObject... rows) {
        // Uses the same utility as the service, so each group's timeline rows come from the store.
        return EmpPosOrgRelTimeLineServiceUtil.buildTimeLineDataGroups(ENTITY, KEY, List.of(rows));
    }

    private static Date date(String text) {
        // java.sql.Date.valueOf parses yyyy-MM-dd; a null text stays null.
        return text == null ? null : java.sql.Date.valueOf(text);
    }

    private static String day(Date value) {
        // Formats back to yyyy-MM-dd so assertions compare plain strings.
        return value == null ? null : new java.sql.Date(value.getTime()).toString();
    }

    private static String storedDate(long id, String field) {
        // Reads the raw stored row rather than any object the handler returned.
        return day((Date) stored(ENTITY, id).get(field));
    }

    /** A change record's dates: before/after start, before/after end. */
    private static String change(TimelineHandlerResult.DataChangeInfo info) {
        // For the trimmed row 103 the string is "103 2021-02-01 2021-02-01 2999-12-31 2021-06-30":
        // the start is unchanged and the end moved.
        return info.getId() + " " + day(info.getBeforeStartDate()) + " " + day(info.getAfterStartDate()) + " "
            + day(info.getBeforeEndDate()) + " " + day(info.getAfterEndDate());
    }

    @Test
    void newRowAtTheEndTrimsTheOpenRowAndIsNotSavedByTheHandler() throws Exception {
        // Starts 2021-07-01 inside the open row 103, so 103 must end the day before, 2021-06-30.
        DynamicObject added = newRel(11, "2021-07-01", "2999-12-31");
        TimelineHandlerResult result = handler(true).saveBatch(groups(added));

        assertEquals(List.of(), result.getErrorMsgList());
        assertEquals(1, result.getEndDateChanges().size());
        assertEquals("103 2021-02-01 2021-02-01 2999-12-31 2021-06-30", change(result.getEndDateChanges().get(0)));
        assertEquals("2021-06-30", storedDate(103, "enddate"));
        // The trimmed row is also stored with timeseq 1 and ismaxtimeseqrecord true.
        assertEquals(1, stored(ENTITY, 103).get("timeseq"));
        assertEquals(true, stored(ENTITY, 103).get("ismaxtimeseqrecord"));
        // The new row has an id but is absent from the store; the handler only hands it back in
        // getNewOrModifyDataList for the caller to save.
        assertTrue(added.getLong("id") != 0L);
        assertNull(stored(ENTITY, added.getLong("id")));
        assertTrue(result.getNewOrModifyDataList().contains(added));
        // the other assignment's line is untouched
        assertEquals("2999-12-31", storedDate(203, "enddate"));
    }

    @Test
    void newRowInsideARowSplitsItAndOneSpanningRowsCoversThem() throws Exception {
        // Lies strictly inside 101 (2020-01-01..2020-12-31), so 101 keeps 2020-01-01..2020-02-29
        // (2020 is a leap year) and a copy takes 2020-06-01..2020-12-31.
        DynamicObject inside = newRel(11, "2020-03-01", "2020-05-31");
        // Runs 2020-05-01..2021-03-31 on assignment 12. It covers 202 (2020-07-01..2020-12-31)
        // entirely, cuts 201 to 2020-04-30 and moves 203's start to 2021-04-01.
        DynamicObject spanning = newRel(12, "2020-05-01", "2021-03-31");
        TimelineHandlerResult result = handler(true).saveBatch(groups(inside, spanning));

        assertEquals(List.of(), result.getErrorMsgList());
        // split: 101 ends before the new row, a copy of it carries on after it
        assertEquals("2020-02-29", storedDate(101, "enddate"));
        assertEquals(2, result.getPartitionChanges().size());
        // Finds the copy as the only row with an id above 1000, relying on seeded ids staying
        // below that and generated ones above it.
        List<java.util.Map<String, Object>> copies = kd.bos.orm.store.EntityStore.get().rows(ENTITY).stream()
            .filter(r -> (Long) r.get("id") > 1000L).collect(java.util.stream.Collectors.toList());
        assertEquals(1, copies.size());
        long copyId = (Long) copies.get(0).get("id");
        assertEquals("2020-06-01", storedDate(copyId, "startdate"));
        assertEquals("2020-12-31", storedDate(copyId, "enddate"));
        assertEquals(11L, copies.get(0).get("assignment"));
        // cover: 202 lies inside the new row and is flagged deleted; its neighbours give way
        assertEquals(List.of(202L), result.getRemoveIds());
        // A covered row's change record shows its dates unchanged before and after.
        assertEquals("202 2020-07-01 2020-07-01 2020-12-31 2020-12-31", change(result.getCovers().get(0)));
        assertEquals(true, stored(ENTITY, 202).get("isdeleted"));
        assertEquals("2020-04-30", storedDate(201, "enddate"));
        assertEquals("2021-04-01", storedDate(203, "startdate"));
        assertEquals("2999-12-31", storedDate(203, "enddate"));
    }

    @Test
    void modifiedRowPullsItsNeighboursAndLogsEndDateChangesOfThePreviousRow() throws Exception {
        // 102 starts later: 101 is stretched to meet it (handleDateShorten)
        DynamicObject later = loaded(102);
        // Moving 102's start from 2021-01-01 to 2021-01-15 stretches 101's end from 2020-12-31 to
        // 2021-01-14.
        later.set("startdate", date("2021-01-15"));
        // 202 shrinks to its last day: the continuity pass stretches 201 up to it
        DynamicObject oneDay = loaded(202);
        // 202 now starts on its last day, 2020-12-31, so 201's end moves from 2020-06-30 to
        // 2020-12-30.
        oneDay.set("startdate", date("2020-12-31"));
        TimelineHandlerResult result = handler(true).saveBatch(groups(later, oneDay));

        assertEquals(List.of(), result.getErrorMsgList());
        // Only the previous rows' ends move, so neither group records a start-date change.
        assertEquals(List.of(), result.getStartDateChanges());
        List<String> ends = new java.util.ArrayList<>();
        for (TimelineHandlerResult.DataChangeInfo info : result.getEndDateChanges()) {
            ends.add(change(info));
        }
        // Sorted so the assertion does not depend on the order the two groups are handled in.
        Collections.sort(ends);
        assertEquals(List.of("101 2020-01-01 2020-01-01 2020-12-31 2021-01-14",
            "201 2020-01-01 2020-01-01 2020-06-30 2020-12-30"), ends);
        assertEquals("2021-01-14", storedDate(101, "enddate"));
        assertEquals("2020-12-30", storedDate(201, "enddate"));
        // the edited rows themselves are the caller's to save
        assertEquals("2021-01-01", storedDate(102, "startdate"));
        // Both edited rows keep their stored starts because the handler does not save the incoming
        // objects.
        assertEquals("2020-07-01", storedDate(202, "startdate"));
    }

    @Test
    void deletedRowLeavesItsTimeToTheRowBefore() throws Exception {
        DynamicObject middle = loaded(102);
        DynamicObject last = loaded(203);
        // 102 sits between 101 and 103; 203 is the open last row of assignment 12.
        TimelineHandlerResult result = handler(true).deleteBatch(groups(middle, last));

        assertEquals(Set.of(102L, 203L), Set.copyOf(result.getRemoveIds()));
        // The handler flags the passed objects as deleted in memory, while the store keeps
        // isdeleted false for them.
        assertTrue(middle.getBoolean("isdeleted") && last.getBoolean("isdeleted"));
        // 101 takes over 102's range and now ends where 102 ended, 2021-01-31.
        assertEquals("2021-01-31", storedDate(101, "enddate"));
        // With the last row gone, 202 takes the open end 2999-12-31 and is stored as the current
        // row.
        assertEquals("2999-12-31", storedDate(202, "enddate"));
        assertEquals(true, stored(ENTITY, 202).get("iscurrentdata"));
        assertEquals(2, result.getEndDateChanges().size());
        // the deleted rows are the caller's to write
        assertEquals(false, stored(ENTITY, 102).get("isdeleted"));

        // Empty input gives empty results, not an error, for both operations.
        assertTrue(handler(true).deleteBatch(List.of()).getRemoveIds().isEmpty());
        assertTrue(handler(true).saveBatch(List.of()).getNewOrModifyDataList().isEmpty());
    }

    @Test
    void withoutSaveTheAffectedRowsComeBackAndTheStoreStays() {
        // The same spanning row as in the split test, run with needSave false.
        EmpPosOrgRelOpAffectRows rows = handler(false).modifyAffectRows(groups(newRel(12, "2020-05-01", "2021-03-31")));

        assertEquals(List.of(202L), rows.getRemoveList().stream().map(dy -> dy.getLong("id")).collect(java.util.stream.Collectors.toList()));
        // The save list holds both shifted neighbours, 201 and 203, and 201 already ends
        // 2020-04-30 in memory.
        assertEquals(Set.of(201L, 203L), rows.getSaveList().stream().map(dy -> dy.getLong("id")).collect(java.util.stream.Collectors.toSet()));
        assertEquals("2020-04-30", day(rows.getSaveList().stream().filter(dy -> dy.getLong("id") == 201L)
            .findFirst().get().getDate("enddate")));
        // Neither the cover nor the trim reached the store.
        assertEquals(false, stored(ENTITY, 202).get("isdeleted"));
        assertEquals("2020-06-30", storedDate(201, "enddate"));
    }

    @Test
    void rowsThatWouldBreakTheLineAreRejectedWithAMessage() {
        // earlier than the line's first start
        TimelineHandlerResult early = handler(true).saveBatch(groups(newRel(11, "2019-06-01", "2019-12-31")));
        // The expected message carries the line's first start, 2020-01-01.
        assertEquals(List.of("新增数据不可早于最早startdate2020-01-01。"), early.getErrorMsgList());
        // the first row of an empty primary line must be open-ended
        TimelineHandlerResult first = handler(true).saveBatch(groups(newRel(13, "2020-01-01", "2021-12-31")));
        // Assignment 13 has no rows, and a first row ending 2021-12-31 is refused.
        assertEquals(List.of("第一条数据的enddate只能为2999-12-31。"), first.getErrorMsgList());
        // two new rows with a gap between them
        DynamicObject before = newRel(13, "2020-01-01", "2020-05-31");
        // before ends 2020-05-31 and after starts 2020-07-01, leaving June 2020 uncovered. The
        // message names 2020-06-30, the day before after's start, and only before is reported as
        // failed.
        DynamicObject after = newRel(13, "2020-07-01", "2999-12-31");
        TimelineHandlerResult gap = handler(true).saveBatch(groups(before, after));
        assertEquals(List.of("enddate必须晚于等于2020-06-30。"), gap.getErrorMsgList());
        assertEquals(List.of(before), gap.getFailDataList());
        // a modified start on or before the previous row's start
        DynamicObject moved = loaded(102);
        // 102's new start equals 101's start, which would leave 101 no days.
        moved.set("startdate", date("2020-01-01"));
        TimelineHandlerResult modify = handler(true).saveBatch(groups(moved));
        assertEquals(List.of("startdate不可早于等于2020-01-01。"), modify.getErrorMsgList());
        // A rejected group changes nothing: 101 and 102 keep their dates and the store still holds
        // the six seeded rows.
        assertEquals("2020-12-31", storedDate(101, "enddate"));
        assertEquals("2021-01-01", storedDate(102, "startdate"));
        assertEquals(6, kd.bos.orm.store.EntityStore.get().rows(ENTITY).size());

        // a row to be covered that the delete operation refuses (it was never stored)
        DynamicObject unstored = newRel(13, "2020-01-01", "2020-06-30");
        // Id 901 is set by hand, but no row with it is stored.
        unstored.set("id", 901L);
        // The group is built by hand so its timeline can hold the unstored row. The new row
        // 2020-01-01..2020-12-31 covers that row fully, so the handler tries to delete it.
        EmpPosOrgRelTimelineDataGroup group = new EmpPosOrgRelTimelineDataGroup();
        group.getDataList().add(new EmpPosOrgRelDynamicObject(newRel(13, "2020-01-01", "2020-12-31")));
        group.getTimeLineDys().add(new EmpPosOrgRelDynamicObject(unstored));
        TimelineHandlerResult refused = handler(true).saveBatch(List.of(group));
        // The delete's error text for the missing id reaches the result's messages, and no id is
        // reported removed.
        assertEquals(List.of("No hrpi_empposorgrel row has the id 901."), refused.getErrorMsgList());
        assertTrue(refused.getRemoveIds().isEmpty());
    }
}
