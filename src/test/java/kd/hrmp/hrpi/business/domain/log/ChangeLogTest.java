/*
 * Change logs: the redundant-data log writes one hrpi_redundantlog row per changed field; the
 * operation log compares records with their stored (or versioned) state and writes one
 * hrpi_operatelog row per changed record; the change-record binder keeps black-listed fields out
 * of the serialized record.
 */
package kd.hrmp.hrpi.business.domain.log;

import static kd.hrmp.hrpi.business.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDataEntitySerializer;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.dto.HrpiCustomDataEntityBinder;
import kd.hrmp.hrpi.business.domain.log.service.LogHandlerHelper;
import kd.hrmp.hrpi.business.domain.log.service.OperateLogHandler;
import kd.hrmp.hrpi.business.domain.log.service.RedundantLogHandler;
import kd.hrmp.hrpi.common.model.log.LogEntityModifyInfo;
import kd.hrmp.hrpi.common.model.log.LogFieldModifyInfo;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

/**
 * Covers three handlers: RedundantLogHandler writing field logs, OperateLogHandler and
 * LogHandlerHelper building and storing record diffs, and the change-record serializer with a
 * field black-list.
 */
class ChangeLogTest {

    private static final HRBaseServiceHelper CONTACT = new HRBaseServiceHelper("hrpi_percontact");

    @BeforeEach
    void seed() {
        TestData.reset();
        HRAppCache.clearAll();
        // User 1, named Admin, is the user the logs are expected to carry as userid 1 and username
        // Admin.
        row("bos_user", 1, "name", "Admin");
        // Employee 1 is the current version and points at version 9 through sourcevid. Both rows
        // share boid 1 and hold name Ann.
        row("hrpi_employee", 1, "boid", 1, "name", "Ann", "iscurrentversion", true, "sourcevid", 9);
        row("hrpi_employee", 9, "boid", 1, "name", "Ann", "iscurrentversion", false);
        row("hrpi_employee", 2, "boid", 2, "name", "Bob", "iscurrentversion", true);
        row("hrpi_percontact", 301, "employee", 1, "phone", "111", "peremail", "a@x.cn");
        row("hrpi_percontact", 302, "employee", 2, "phone", "222", "peremail", "b@x.cn");
    }

    /**
     * Loads a fresh copy from the store, so edits on it leave the stored state intact for
     * comparison.
     */
    private static DynamicObject contact(long id) {
        return CONTACT.loadDynamicObject(new QFilter("id", "=", id));
    }

    /**
     * Raw stored rows of an entity, used to count and inspect log rows.
     */
    private static List<Map<String, Object>> rows(String entity) {
        return EntityStore.get().rows(entity);
    }

    /**
     * Formats each field change as name:old->new, comma-joined in the order getFields returns
     * them.
     */
    private static String changes(LogEntityModifyInfo info) {
        return info.getFields().stream()
            .map(f -> f.getFieldName() + ":" + f.getOldValue() + "->" + f.getNewValue())
            .collect(Collectors.joining(","));
    }

    @Test
    void redundantLogWritesOneRowPerChangedField() {
        List<RedundantLogModifyInfo> infos = new ArrayList<>();
        // The first change has a date before, a null after and a description.
        infos.add(new RedundantLogHandler.RedundantLogModifyInfoBuilder().buildFieldKey("entrydate")
            .buildBeforeValue(java.sql.Date.valueOf("2020-01-01")).buildAfterValue(null).buildDataid(55L)
            .buildDesc("repair").build());
        // The second change has Long values and no description.
        infos.add(new RedundantLogHandler.RedundantLogModifyInfoBuilder().buildFieldKey("empstage")
            .buildBeforeValue(7L).buildAfterValue(8L).buildDataid(56L).build());
        RedundantLogHandler.writeLog("hrpi_empentrel", "update", infos);

        List<Map<String, Object>> logs = rows("hrpi_redundantlog");
        assertEquals(2, logs.size());
        // Picked by dataid so the checks do not rely on row order.
        Map<String, Object> first = logs.stream().filter(r -> Long.valueOf(55L).equals(r.get("dataid"))).findFirst().get();
        assertEquals("entrydate", first.get("fieldkey"));
        // A date is written with a zero time part, a null after-value as an empty string, and
        // Longs as their decimal text.
        assertEquals("2020-01-01 00:00:00", first.get("beforevalue"));
        assertEquals("", first.get("aftervalue"));
        assertEquals("hrpi_empentrel", first.get("entitynumber"));
        assertEquals("update", first.get("opname"));
        assertEquals("Admin", first.get("username"));
        assertEquals("repair", first.get("opdesc"));
        assertTrue(logs.stream().anyMatch(r -> "7".equals(r.get("beforevalue")) && "8".equals(r.get("aftervalue"))));

        // An empty list adds no rows, so the count stays 2.
        RedundantLogHandler.writeLog("hrpi_empentrel", "update", new ArrayList<>());
        assertEquals(2, rows("hrpi_redundantlog").size());
    }

    @Test
    void operationLogRecordsTheChangedFieldsOfModifiedRecords() {
        DynamicObject changed = contact(301);
        changed.set("phone", "999");
        DynamicObject unchanged = contact(302);
        OperateLogHandler handler = new OperateLogHandler();
        // The result is keyed by record id as a string. Unchanged record 302 gets no entry.
        Map<String, LogEntityModifyInfo> content = handler.buildModifyContent("save",
            new DynamicObject[] {changed, unchanged}, null);

        assertEquals(Set.of("301"), content.keySet());
        assertEquals("modify", content.get("301").getFlag());
        assertEquals("phone:111->999", changes(content.get("301")));

        handler.setModifyInfoMap(content);
        // batchInsertLog writes from the map set just above. The comma list names the fields
        // joined into bizcustomval: employee id 1 and the new phone 999 give "1,999".
        handler.batchInsertLog(List.of(changed, unchanged), "employee,phone");
        List<Map<String, Object>> logs = rows("hrpi_operatelog");
        assertEquals(1, logs.size());
        Map<String, Object> log = logs.get(0);
        assertEquals(301L, log.get("opobjid"));
        assertEquals("hrpi_percontact", log.get("entitynumber"));
        assertEquals("modify", log.get("opname"));
        assertEquals(1L, log.get("userid"));
        assertEquals("Admin", log.get("username"));
        assertEquals("1,999", log.get("bizcustomval"));
        assertTrue((Long) log.get("eventid") != 0L);
        // modifycontent holds the entity diff as JSON, including each field's new value.
        JSONObject stored = JSON.parseObject((String) log.get("modifycontent"));
        assertEquals("999", stored.getJSONArray("fields").getJSONObject(0).getString("newValue"));

        // an empty change map writes nothing
        new OperateLogHandler().batchInsertLog(List.of(changed), "phone");
        // The count stays 1.
        assertEquals(1, rows("hrpi_operatelog").size());
    }

    @Test
    void newDeletedVersionedAndAuditedRecordsAreComparedAsTheirCaseNeeds() {
        // delete: every stored value goes to null
        LogEntityModifyInfo deleted = LogHandlerHelper.buildModifyContent("delete",
            new DynamicObject[] {contact(302)}, null, null).get("302");
        assertEquals("delete", deleted.getFlag());
        Map<String, LogFieldModifyInfo> byField = deleted.getFields().stream()
            .collect(Collectors.toMap(LogFieldModifyInfo::getFieldName, f -> f));
        assertEquals("222", byField.get("phone").getOldValue());
        // The employee field is logged by its name Bob rather than by id 2.
        assertEquals(null, byField.get("phone").getNewValue());
        assertEquals("Bob", byField.get("employee").getOldValue());

        // new: no old state, the filled fields are logged as new
        DynamicObject added = CONTACT.generateEmptyDynamicObject();
        // Id 303 has no stored row, so there is no old state to compare with.
        added.set("id", 303L);
        added.set("phone", "333");
        LogEntityModifyInfo created = LogHandlerHelper.buildModifyContent("save", new DynamicObject[] {added}, null, null)
            .get("303");
        assertEquals("new", created.getFlag());
        // Only checks that the phone change is present; other filled fields may be listed too.
        assertTrue(changes(created).contains("phone:null->333"));

        // a history-modelled record is compared with the version its current row points to
        DynamicObject version = new HRBaseServiceHelper("hrpi_employee").generateEmptyDynamicObject();
        // Id 10 has no stored row; through boid 1 its name is compared with Ann and logged as a
        // modification.
        version.set("id", 10L);
        version.set("boid", 1L);
        version.set("name", "Anne");
        LogEntityModifyInfo versioned = LogHandlerHelper.buildModifyContent("save", new DynamicObject[] {version}, null,
            null).get("10");
        assertEquals("modify", versioned.getFlag());
        assertTrue(changes(versioned).contains("name:Ann->Anne"));

        // audit fields: new records are skipped, the named fields and the ignore list leave the comparison
        DynamicObject both = contact(301);
        both.set("phone", "999");
        // Two fields change here, phone and email, so the cases below can show which one is left.
        both.set("peremail", "c@x.cn");
        assertTrue(LogHandlerHelper.buildModifyContent("save", new DynamicObject[] {added}, null, "phone").isEmpty());
        // Naming peremail as the audit field leaves only the phone change.
        assertEquals("phone:111->999",
            changes(LogHandlerHelper.buildModifyContent("save", new DynamicObject[] {both}, null, "peremail").get("301")));
        // A devconfig row under chg_record_ignore_fields lists phone. The cache is cleared so that
        // row is read instead of an earlier lookup, and with phone ignored as well no change
        // remains.
        row("hrpi_devconfig", 1, "businesskey", "chg_record_ignore_fields", "businessvalue", "phone");
        HRAppCache.clearAll();
        assertTrue(LogHandlerHelper.buildModifyContent("save", new DynamicObject[] {both}, null, "peremail").isEmpty());
    }

    @Test
    void changeRecordBinderLeavesBlackListedFieldsOut() {
        DynamicObject record = contact(301);
        // Serialized without a binder, phone is present.
        JSONObject all = JSON.parseObject(CustomDataEntitySerializer.serializerToString(record));
        // The binder receives the black-list of phone and employee.
        JSONObject filtered = JSON.parseObject(CustomDataEntitySerializer.serializerToString(record,
            new HrpiCustomDataEntityBinder(Set.of("phone", "employee"))));

        assertEquals("111", all.getString("phone"));
        assertFalse(filtered.containsKey("phone") || filtered.containsKey("employee"));
        assertEquals("a@x.cn", filtered.getString("peremail"));
        // The id is still serialized when other fields are left out.
        assertEquals(301L, filtered.getLongValue("id"));
    }
}
