/*
 * Charge persons and superiors through IEmpSupRelApplicationService as its callers use it, and
 * the charge-record and reporting-relation domain services underneath, on
 * an organisation chart of three organisations with heads, positions and six employees.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.service.IEmpSupRelApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpSupRelDomainService;
import kd.hrmp.hrpi.business.domain.charge.service.IChargeDomainService;
import kd.hrmp.hrpi.common.enums.RelationType;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * Each test works on the chart seeded in seed, whose ids follow fixed offsets: employee i has
 * relation 10+i, entry relation 20+i and assignment 50+i, so Bob (2) is relation 12 and Eve (5)
 * relation 15.
 */
class EmpSupRelServiceTest {

    /**
     * End date of every open-ended seeded row; relations, entry relations, charge records and
     * reporting records all run up to it, so any test date from 2020 on finds them in force.
     */
    static final String OPEN = "2999-12-31";

    /**
     * Obtained through getInstance, as callers obtain it; the rows it reads are reseeded before
     * each test.
     */
    private final IEmpSupRelApplicationService service = IEmpSupRelApplicationService.getInstance();

    /**
     * Head office 100 with sales 200 and development 300 under it. Ann heads 100 (CEO), Bob heads
     * 200 (sales manager over Cid), Dan heads 300 (dev lead over Eve; his position has no parent,
     * 300 cooperates upwards with 100), Fay is a deputy head of 300 without a position. Eve's
     * recorded reporting relation points at Bob.
     */
    static void seedOrgChart() {
        // Clears stored rows and both caches first so that values cached during an earlier test do
        // not carry over into this one.
        TestData.reset();
        HRAppCache.clearAll();
        HRPluginProxy.clear();
        row("haos_adminorghrf7", 100, "name", "Head office", "number", "HQ", "bsed", "2000-01-01");
        row("haos_adminorghrf7", 200, "name", "Sales", "number", "SAL", "parentorg", 100, "bsed", "2000-01-01");
        row("haos_adminorghrf7", 300, "name", "Development", "number", "DEV", "parentorg", 100, "bsed", "2000-01-01");
        row("haos_orgteamcooprel", 601, "orgteam", 300, "cooporgteam", 100, "cooptype", 1010, "startdate", "2000-01-01");
        row("hbjm_jobhr", 10, "name", "Manager", "number", "J10");
        row("hbjm_jobhr", 20, "name", "Engineer", "number", "J20");
        // Positions form the tree 1000 -> 2000 -> 2001 and a separate tree 3000 -> 3001; later
        // tests expect each position's superior to be the holder of its parent, and none for 1000
        // or 3000's tree root.
        row("hbpm_positionhr", 1000, "name", "CEO", "number", "P1000", "adminorg", 100, "bsed", "2000-01-01");
        row("hbpm_positionhr", 2000, "name", "Sales manager", "number", "P2000", "adminorg", 200, "parent", 1000, "bsed", "2000-01-01");
        row("hbpm_positionhr", 2001, "name", "Sales rep", "number", "P2001", "adminorg", 200, "parent", 2000, "bsed", "2000-01-01");
        row("hbpm_positionhr", 3000, "name", "Dev lead", "number", "P3000", "adminorg", 300, "bsed", "2000-01-01");
        row("hbpm_positionhr", 3001, "name", "Developer", "number", "P3001", "adminorg", 300, "parent", 3000, "bsed", "2000-01-01");
        // These lookup names come back in the flattened result maps, e.g. laborreltype "Full-time"
        // and laborrelstatus "Employed" for Bob in chargePersonsOfOrganisations.
        row("hbss_laborreltype", 1, "name", "Full-time");
        row("hbss_laborrelstatus", 1, "name", "Employed");
        row("hbss_reporttype", 1010, "name", "Solid line");
        row("hbss_postype", 1, "name", "Primary post");
        // Index i-1 of names and rels belongs to employee i; each rels row is {org, position,
        // job}, and position 0 is how Fay is seeded without a position.
        String[] names = {"Ann", "Bob", "Cid", "Dan", "Eve", "Fay"};
        long[][] rels = {{100, 1000, 10}, {200, 2000, 10}, {200, 2001, 20}, {300, 3000, 10}, {300, 3001, 20}, {300, 0, 20}};
        // For i = 2 this seeds Bob as employee 2 with assignment 52, relation 12 in org 200 on
        // position 2000 with job 10, and entry relation 22 that is hired and current from
        // 2020-01-01.
        for (int i = 1; i <= 6; i++) {
            employee(i, names[i - 1]);
            relation(10 + i, i, rels[i - 1][0], rels[i - 1][1], rels[i - 1][2]);
            row("hrpi_empentrel", 20 + i, "employee", i, "ishired", true, "iscurrentdata", true, "startdate", "2020-01-01",
                "enddate", OPEN, "laborreltype", 1, "laborrelstatus", 1);
        }
        // Charge records point at relations, not employees: 501 -> relation 11 (Ann), 502 -> 12
        // (Bob) and 503 -> 14 (Dan) are main, 504 -> 16 (Fay) has ismain "0".
        charge(501, 100, 11, "1");
        charge(502, 200, 12, "1");
        charge(503, 300, 14, "1");
        charge(504, 300, 16, "0");
        // Seeded in every test so the find_parent setting is present with the value "false".
        row("hrpi_devconfig", 801, "businesskey", "find_parent", "businessvalue", "false");
        // Eve's reporting record: her relation 15 reports to relation 12, which is Bob's, with
        // report type 1010.
        row("hrpi_empsuprel", 901, "employee", 5, "assignment", 55, "empposorgrel", 15, "superiorempposorgrel", 12,
            "reporttype", 1010, "startdate", "2020-01-01", "enddate", OPEN);
    }

    /**
     * boid equals id and both numbers are zero-padded, so id 2 gives "E002" for empnumber and
     * number; assignment and globalperson are offset by 50 and 70.
     */
    static void employee(long id, String name) {
        row("hrpi_employee", id, "boid", id, "empnumber", String.format("E%03d", id), "number", String.format("E%03d", id),
            "name", name, "iscurrentversion", true, "datastatus", "1", "assignment", 50 + id, "globalperson", 70 + id);
    }

    /**
     * Every relation is seeded primary, current and latest in its sequence, numbered "R" plus its
     * id, so relation 12 is "R12".
     */
    static void relation(long id, long employee, long org, long position, long job) {
        row("hrpi_empposorgrel", id, "number", "R" + id, "employee", employee, "assignment", 50 + employee, "adminorg", org,
            "position", position, "job", job, "postype", 1, "isprimary", true, "iscurrentdata", true,
            "isseqlatestrecord", true, "startdate", "2020-01-01", "enddate", OPEN);
    }

    /**
     * isMain is the string "1" or "0"; each record runs from 2020-01-01 to OPEN with datastatus
     * "1" until a test changes it with update.
     */
    static void charge(long id, long org, long relation, String isMain) {
        row("haos_chargeperson", id, "adminorg", org, "empposorgrel", relation, "ismain", isMain, "effdt", "2020-01-01",
            "leffdt", OPEN, "datastatus", "1");
    }

    /** Changes some fields of a stored row. */
    static void update(String entity, long id, Object... fieldValues) {
        // fieldValues must alternate field name and value, so it needs an even number of entries.
        Map<String, Object> plain = new HashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            plain.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Starts from a copy of the stored row so that fields not named keep their stored values.
        Map<String, Object> raw = new HashMap<>(TestData.stored(entity, id));
        // The named values pass through RowMapper.fromPlain with the entity's type, and only the
        // keys named in plain are taken from its result into the copy.
        Map<String, Object> changed = RowMapper.fromPlain(EntityMetadataCache.getDataEntityType(entity), plain);
        plain.keySet().forEach(field -> raw.put(field, changed.get(field)));
        // Puts the merged row back into the entity store that the services query.
        EntityStore.get().put(entity, raw);
    }

    /**
     * java.sql.Date.valueOf needs the form yyyy-MM-dd and gives a java.util.Date, the type the
     * services take.
     */
    static Date date(String day) {
        return java.sql.Date.valueOf(day);
    }

    /** The superiors' employee ids per key, in order. */
    static Map<Long, List<Long>> superiorIds(Map<Long, List<Map<String, Object>>> superiors) {
        Map<Long, List<Long>> ids = new HashMap<>();
        // Keeps each list's order; a map without "employee.id" contributes null to its list.
        superiors.forEach((key, list) -> ids.put(key, list.stream().map(m -> (Long) m.get("employee.id")).collect(Collectors.toList())));
        return ids;
    }

    @BeforeEach
    void seed() {
        // Every test starts from the full chart, so a test may add or change rows without
        // affecting the others.
        seedOrgChart();
    }

    @Test
    void chargePersonsOfOrganisations() {
        // The result is keyed by org id, with one list of flattened maps per org.
        Map<Long, List<Map<String, Object>>> heads = service.queryChargePersonByOrgId(Arrays.asList(200L, 300L), null);
        assertEquals(new TreeSet<>(Arrays.asList(200L, 300L)), new TreeSet<>(heads.keySet()));
        // Each map mixes the charge record's own id 502 with fields reached through its relation
        // 12: employee, org, position, job, relation number and labour data.
        Map<String, Object> bob = heads.get(200L).get(0);
        assertEquals(502L, bob.get("id"));
        assertEquals(2L, bob.get("employee.id"));
        assertEquals("Bob", bob.get("name"));
        assertEquals("E002", bob.get("number"));
        assertEquals("Sales", bob.get("adminorg.name"));
        assertEquals("Sales manager", bob.get("position.name"));
        assertEquals("J10", bob.get("job.number"));
        assertEquals(12L, bob.get("empposrel"));
        assertEquals("R12", bob.get("empposorgrel.number"));
        assertEquals("Full-time", bob.get("laborreltype"));
        assertEquals("Employed", bob.get("laborrelstatus"));
        // Development returns both its records, Dan's main one and Fay's non-main one, so this
        // query does not drop non-main heads.
        assertEquals(Arrays.asList(4L, 6L), heads.get(300L).stream().map(m -> (Long) m.get("employee")).sorted().collect(Collectors.toList()));

        // Unlike queryChargePersonByOrgId this returns one flat list; the names are sorted so the
        // check does not depend on result order.
        List<Map<String, Object>> flat = service.queryMainChargeInfoByOrg(Arrays.asList(100L, 200L), null);
        assertEquals(Arrays.asList("Ann", "Bob"), flat.stream().map(m -> (String) m.get("name")).sorted().collect(Collectors.toList()));
        // businessstatus is read from the first map only, whichever org it belongs to.
        assertEquals("1", flat.get(0).get("businessstatus"));

        // the mistake the code checks for: an empty or oversized org list
        assertThrows(KDBizException.class, () -> service.queryChargePersonByOrgId(Collections.emptyList(), null));
        // The list holds 5001 copies of the same id and still fails, so the limit counts entries,
        // not distinct ids.
        assertThrows(KDBizException.class, () -> service.queryMainChargeInfoByOrg(new ArrayList<>(Collections.nCopies(5001, 100L)), null));
    }

    @Test
    void chargeRecordKeepsItsPositionAndJobWhenTheRelationIsNotLoaded() {
        // Ann's relation is deleted: its row is hidden from the relation queries, the charge record
        // still names position and job through it
        update("hrpi_empposorgrel", 11, "isdeleted", true);
        // Ann's map is still returned, so the charge record is found even though its relation row
        // is marked deleted.
        Map<String, Object> ann = service.queryChargePersonByOrgId(Collections.singletonList(100L), null).get(100L).get(0);
        assertFalse(ann.containsKey("empposrel"));
        assertEquals(1000L, ann.get("position.id"));
        assertEquals("CEO", ann.get("position.name"));
        assertEquals("P1000", ann.get("position.number"));
        assertEquals("Manager", ann.get("job.name"));
        assertEquals("J10", ann.get("job.number"));
    }

    @Test
    void chargePersonsByOrganisationAndDate() {
        // Record 505 makes Cid a second head of sales until 2022-01-01, so only earlier dates see
        // two heads.
        charge(505, 200, 13, "1");
        update("haos_chargeperson", 505, "leffdt", "2022-01-01");
        List<Map<String, Object>> params = new ArrayList<>();
        // The entries mix date forms: a String, a Date, an empty string (taken as today, as the
        // key check shows) and a null org, which is left out of the result.
        params.add(param(200L, "2021-06-01"));
        params.add(param(200L, date("2023-06-01")));
        params.add(param(300L, ""));
        params.add(param(null, "2021-06-01"));
        Map<String, List<Map<String, Object>>> heads = service.queryChargePersonByOrgIdAndDate(params);
        // Keys join the org id and the yyyy-MM-dd date with an underscore, e.g. "200_2021-06-01";
        // today is formatted the same way to build the expected key.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(new TreeSet<>(Arrays.asList("200_2021-06-01", "200_2023-06-01", "300_" + today)), new TreeSet<>(heads.keySet()));
        // 2021-06-01 lies inside 505's range, so Bob and Cid both head sales then; on 2023-06-01
        // only Bob does.
        assertEquals(Arrays.asList(2L, 3L), heads.get("200_2021-06-01").stream().map(m -> (Long) m.get("employee.id")).sorted()
            .collect(Collectors.toList()));
        assertEquals(Collections.singletonList("Bob"), heads.get("200_2023-06-01").stream().map(m -> m.get("name")).collect(Collectors.toList()));
        assertEquals(2, heads.get("300_" + today).size());
        // Maps from this date-based query leave out laborreltype, unlike those from
        // queryChargePersonByOrgId.
        assertFalse(heads.get("200_2023-06-01").get(0).containsKey("laborreltype"));

        // An empty parameter list yields null, while an org without charge records yields an empty
        // map.
        assertNull(service.queryChargePersonByOrgIdAndDate(Collections.emptyList()));
        assertTrue(service.queryChargePersonByOrgIdAndDate(Collections.singletonList(param(999L, "2021-06-01"))).isEmpty());
    }

    /**
     * Builds one query entry under the keys orgid and date; day is stored as given, whether
     * String, Date or empty.
     */
    private static Map<String, Object> param(Long org, Object day) {
        Map<String, Object> param = new HashMap<>();
        param.put("orgid", org);
        param.put("date", day);
        return param;
    }

    @Test
    void chargePersonsOfPositionRelationsAndChargeRolesOfEmployees() {
        // Cid's own head is Bob; Bob heads his own organisation, so his head is the parent's head Ann
        Map<Long, List<Map<String, Object>>> byRelation = service.queryChargePersonByEmpPosId(Arrays.asList(13L, 12L, 99L), null);
        // 13 is Cid's relation and 12 Bob's; 99 matches no relation and still gets its own empty
        // list.
        assertEquals(Collections.singletonList(2L), byRelation.get(13L).stream().map(m -> m.get("employee")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(1L), byRelation.get(12L).stream().map(m -> m.get("employee")).collect(Collectors.toList()));
        assertTrue(byRelation.get(99L).isEmpty());
        // 501 entries already fail here, far fewer than the 5001 used for the org queries.
        assertThrows(KDBizException.class, () -> service.queryChargePersonByEmpPosId(new ArrayList<>(Collections.nCopies(501, 13L)), null));

        // Employee ids reach charge records through their relations; Cid has none and is left out
        // of the keys.
        Map<Long, List<Map<String, Object>>> roles = service.queryChargeByEmployeeIds(Arrays.asList(4L, 6L, 3L), date("2024-01-01"));
        assertEquals(new TreeSet<>(Arrays.asList(4L, 6L)), new TreeSet<>(roles.keySet()));
        assertEquals(503L, roles.get(4L).get(0).get("id"));
        assertEquals("0", roles.get(6L).get(0).get("ismain"));
        // 2019-01-01 comes before every record's effdt of 2020-01-01, so Dan holds no charge then.
        assertTrue(service.queryChargeByEmployeeIds(Collections.singletonList(4L), date("2019-01-01")).isEmpty());
        // A null id list fails instead of returning an empty map.
        assertThrows(KDBizException.class, () -> service.queryChargeByEmployeeIds(null, null));
    }

    @Test
    void superiorLevelHeadsByOrganisationAndByPosition() {
        // until 2024 Gus headed the head office
        employee(7, "Gus");
        // Gus gets relation 17 on the CEO position; charge 500 makes him head of 100 until
        // 2024-01-01, and Ann's 501 is moved to begin that day, so the two never overlap.
        relation(17, 7, 100, 1000, 10);
        update("hrpi_empposorgrel", 17, "enddate", "2024-01-01");
        charge(500, 100, 17, "1");
        update("haos_chargeperson", 500, "leffdt", "2024-01-01");
        update("haos_chargeperson", 501, "effdt", "2024-01-01");

        // 200 and 300 both have 100 as parent, and only one map, Ann's, comes back for the two
        // orgs; queryadminorg names one of them.
        List<Map<String, Object>> now = service.querySuperiorByOrg(Arrays.asList(200L, 300L), null);
        assertEquals(Collections.singletonList("Ann"), now.stream().map(m -> m.get("name")).collect(Collectors.toList()));
        assertTrue(Arrays.asList(200L, 300L).contains(now.get(0).get("queryadminorg")));
        // On 2022-06-01 record 500 is in force, so Gus is the superior for sales.
        List<Map<String, Object>> then = service.querySuperiorByOrg(Collections.singletonList(200L), date("2022-06-01"));
        assertEquals(Collections.singletonList("Gus"), then.stream().map(m -> m.get("name")).collect(Collectors.toList()));
        assertEquals(200L, then.get(0).get("queryadminorg"));
        // Head office has no parent org, so no superior is found for it.
        assertTrue(service.querySuperiorByOrg(Collections.singletonList(100L), null).isEmpty());

        // Expected holders of the parent positions: 2001 -> 2000 (Bob), 3001 -> 3000 (Dan), 2000
        // -> 1000 (Ann).
        Map<Long, List<Long>> byPosition = superiorIds(service.querySuperiorByPosition(Arrays.asList(2001L, 3001L, 2000L), null));
        assertEquals(Collections.singletonList(2L), byPosition.get(2001L));
        assertEquals(Collections.singletonList(4L), byPosition.get(3001L));
        assertEquals(Collections.singletonList(1L), byPosition.get(2000L));
        // empposorgrel in these maps is the superior's relation, R14 for Dan, not a relation of
        // the queried position.
        Map<String, Object> dan = service.querySuperiorByPosition(Collections.singletonList(3001L), null).get(3001L).get(0);
        assertEquals("Dev lead", dan.get("superiorempposorgrel.position.name"));
        assertEquals("R14", dan.get("empposorgrel.number"));
        // the CEO position has no parent; a holder who is no longer hired is no superior
        assertTrue(service.querySuperiorByPosition(Collections.singletonList(1000L), null).isEmpty());
        // Entry relation 21 is Ann's; once she is no longer hired, position 2000 has no superior.
        update("hrpi_empentrel", 21, "ishired", false);
        assertTrue(service.querySuperiorByPosition(Collections.singletonList(2000L), null).isEmpty());
    }

    @Test
    void workflowParticipantsForEachRelationType() {
        // Links employee i to user 8000+i, so expected user ids read back as employees: 8002 is
        // Bob and 8001 Ann.
        for (long i = 1; i <= 6; i++) {
            row("hrpi_personuserrel", 700 + i, "employee", i, "user", 8000 + i);
        }
        Map<String, Object> byOrg = new HashMap<>();
        byOrg.put("adminorg", Collections.singletonList(200L));
        // byOrg names sales: LEADER returns its head Bob, SUPERIOR_LEADER the head of its parent
        // org, Ann.
        assertEquals(Collections.singletonList(8002L), service.queryEmpSupRel(Collections.singletonList(1L), "bill", "node", byOrg, RelationType.LEADER));
        assertEquals(Collections.singletonList(8001L), service.queryEmpSupRel(Collections.singletonList(1L), "bill", "node", byOrg, RelationType.SUPERIOR_LEADER));

        Map<String, Object> byEmployee = new HashMap<>();
        // Cid has no reporting record of his own, yet SUPERIOR gives Bob's user and
        // INDIRECT_SUPERIOR Ann's.
        byEmployee.put("employee", Collections.singletonList(3L));
        byEmployee.put("date", "2024-06-01");
        assertEquals(Collections.singletonList(8002L), service.queryEmpSupRel(Collections.singletonList(3L), "bill", "node", byEmployee, RelationType.SUPERIOR));
        assertEquals(Collections.singletonList(8001L), service.queryEmpSupRel(Collections.singletonList(3L), "bill", "node", byEmployee, RelationType.INDIRECT_SUPERIOR));
        Map<String, Object> byRelation = new HashMap<>();
        // empposorgrelquery selects by relation; relation 15 is Eve's, whose reporting record
        // points at Bob's relation 12.
        byRelation.put("empposorgrelquery", Collections.singletonList(15L));
        assertEquals(Collections.singletonList(8002L), service.queryEmpSupRel(Collections.singletonList(5L), "bill", "node", byRelation, RelationType.SUPERIOR));

        // An empty employee list, or a parameter map with none of the keys used above, yields an
        // empty list.
        assertTrue(service.queryEmpSupRel(Collections.emptyList(), "bill", "node", byEmployee, RelationType.SUPERIOR).isEmpty());
        assertTrue(service.queryEmpSupRel(Collections.singletonList(3L), "bill", "node", new HashMap<>(), RelationType.SUPERIOR).isEmpty());
    }

    @Test
    void rawReportingRelationQueries() {
        // A second record in which Cid's relation 13 also reports to Bob's relation 12.
        row("hrpi_empsuprel", 902, "employee", 3, "assignment", 53, "empposorgrel", 13, "superiorempposorgrel", 12,
            "reporttype", 1010, "startdate", "2020-01-01", "enddate", OPEN);
        QFilter[] toBob = {new QFilter("superiorempposorgrel.employee.name", "=", "Bob")};
        // Sorted by employee name descending with a limit of 1, so of Eve and Cid only Eve
        // remains.
        DataSet dataSet = service.queryDataSet("test", "id,employee.name", toBob, "employee.name desc", 1);
        List<String> names = new ArrayList<>();
        dataSet.forEach(r -> names.add(String.valueOf(r.get("employee.name"))));
        assertEquals(Collections.singletonList("Eve"), names);
        // query takes no limit and returns both records that report to Bob.
        DynamicObject[] rows = service.query("id,employee", toBob);
        assertEquals(new TreeSet<>(Arrays.asList(901L, 902L)), Arrays.stream(rows).map(d -> d.getLong("id")).collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    void chargeRecordQueries() {
        IChargeDomainService charges = IChargeDomainService.getInstance();
        // Fay's record 504 gets datastatus "0" and drops out of every query below, leaving 503 as
        // development's only record.
        update("haos_chargeperson", 504, "datastatus", "0");
        charge(505, 200, 13, "0");
        // Cid's non-main record 505 now covers 2025-01-01 up to 2026-01-01.
        update("haos_chargeperson", 505, "effdt", "2025-01-01", "leffdt", "2026-01-01");

        // On 2025-06-01 records 502, 503 and 505 are all in force.
        DynamicObject[] at2025 = charges.queryChargeByOrgIdAndDate("id,empposorgrel.employee.name", Arrays.asList(200L, 300L), date("2025-06-01"));
        assertEquals(new TreeSet<>(Arrays.asList(502L, 503L, 505L)), ids(at2025));
        // On 2026-01-01, 505's leffdt, this query no longer returns it; a null field list is
        // accepted too.
        assertEquals(new TreeSet<>(Arrays.asList(502L, 503L)), ids(charges.queryChargeByOrgIdAndDate(null, Arrays.asList(200L, 300L), date("2026-01-01"))));
        // queryChargeManByOrgIdAndDate still returns 505 on its leffdt and drops it only a day
        // later, so its end bound differs from queryChargeByOrgIdAndDate's.
        assertEquals(new TreeSet<>(Arrays.asList(502L, 505L)), ids(charges.queryChargeManByOrgIdAndDate(Collections.singleton(200L), date("2026-01-01"))));
        assertEquals(new TreeSet<>(Collections.singletonList(502L)), ids(charges.queryChargeManByOrgIdAndDate(Collections.singleton(200L), date("2026-01-02"))));
        // Cid's 505 is in force on 2025-12-31; Fay's only record 504 is left out because of its
        // datastatus.
        assertEquals(new TreeSet<>(Collections.singletonList(505L)), ids(charges.queryChargeByEmployeeIds(Arrays.asList(3L, 6L), date("2025-12-31"))));

        // a tag holds for a day its record covers: from effdt up to the day before leffdt
        assertEquals(new TreeSet<>(Collections.singletonList(505L)), ids(charges.queryChargeTag(Arrays.asList(tag(3, 200, "2025-01-01"), tag(3, 300, "2025-06-01")))));
        // 2026-01-01 is 505's leffdt, so the tag misses.
        assertTrue(charges.queryChargeTag(Collections.singletonList(tag(3, 200, "2026-01-01"))).length == 0);
        // 2024-12-31 is before 505's effdt, so this tag misses too.
        assertTrue(charges.queryChargeTag(Collections.singletonList(tag(3, 200, "2024-12-31"))).length == 0);
        // Tags for different employees in one call each match their own record.
        assertEquals(new TreeSet<>(Arrays.asList(502L, 503L)), ids(charges.queryChargeTag(Arrays.asList(tag(2, 200, "2024-06-01"), tag(4, 300, "2030-06-01")))));
    }

    /**
     * Fills employee, department (the org id) and date of one tag; day must be in yyyy-MM-dd form
     * for date().
     */
    private static QueryTagParam tag(long employee, long org, String day) {
        QueryTagParam param = new QueryTagParam();
        param.setEmployeeId(employee);
        param.setDepId(org);
        param.setDate(date(day));
        return param;
    }

    /**
     * Collects ids into a sorted set so that comparisons ignore order and duplicates.
     */
    private static TreeSet<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(d -> d.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void reportingRelationOperations() {
        IEmpSupRelDomainService relations = IEmpSupRelDomainService.getInstance();
        // Record 902 is an earlier, closed reporting line from Eve's relation 15 to Dan's relation
        // 14, covering 2018-01-01 to 2019-12-31.
        row("hrpi_empsuprel", 902, "employee", 5, "assignment", 55, "empposorgrel", 15, "superiorempposorgrel", 14,
            "reporttype", 1010, "startdate", "2018-01-01", "enddate", "2019-12-31");
        // On 2024-06-01 only 901 applies to Eve; Cid has no record and is left out of the keys.
        Map<Long, List<Map<String, Object>>> byEmployee = relations.getPerSuperior("employee", Arrays.asList(5L, 3L), date("2024-06-01"));
        assertEquals(Collections.singleton(5L), byEmployee.keySet());
        // The fields describe the superior: employee Bob, and empposorgrel here is Bob's relation
        // 12.
        Map<String, Object> bob = byEmployee.get(5L).get(0);
        assertEquals(2L, bob.get("employee.id"));
        assertEquals("E002", bob.get("employee.number"));
        assertEquals("Sales", bob.get("superioradminorg.name"));
        assertEquals("Sales manager", bob.get("superiorempposorgrel.position.name"));
        assertEquals(12L, bob.get("empposorgrel.id"));
        assertEquals("R12", bob.get("empposorgrel.number"));
        assertEquals(1010L, bob.get("reporttype.id"));
        // On 2019-12-31, 902's end date, it still applies, so the end date is included and
        // relation 15 reports to Dan.
        assertEquals(Collections.singletonList(4L), superiorIds(relations.getPerSuperior("empposorgrel", Collections.singletonList(15L), date("2019-12-31"))).get(15L));
        // Querying by assignment finds nothing for Eve's assignment 55, even on a date when 901
        // applies.
        assertTrue(relations.getPerSuperior("assignment", Collections.singletonList(55L), date("2024-06-01")).isEmpty());
        assertTrue(relations.getPerSuperior("employee", Collections.emptyList(), date("2024-06-01")).isEmpty());

        // The candidate carries the fields getOverlapEmpSupRel is given: assignment, both
        // relations, report type and the date range.
        DynamicObject candidate = relations.generateEmptyDynamicObject();
        candidate.set("assignment", 55L);
        candidate.set("empposorgrel", 15L);
        candidate.set("superiorempposorgrel", 14L);
        candidate.set("reporttype", 1010L);
        candidate.set("startdate", date("2019-06-01"));
        candidate.set("enddate", date("2020-06-01"));
        // 2019-06-01 to 2020-06-01 overlaps 902, which ends 2019-12-31 with the same superior
        // relation 14; 901 has superior 12 and is not returned.
        assertEquals(new TreeSet<>(Collections.singletonList(902L)), ids(relations.getOverlapEmpSupRel(candidate)));
        candidate.set("startdate", date("2020-01-01"));
        // Starting on 2020-01-01 the range no longer meets 902, so nothing overlaps.
        assertEquals(0, relations.getOverlapEmpSupRel(candidate).length);
        candidate.set("superiorempposorgrel", 12L);
        candidate.set("enddate", null);
        // With superior 12 and no end date the candidate overlaps 901, which stays open until
        // OPEN.
        assertEquals(new TreeSet<>(Collections.singletonList(901L)), ids(relations.getOverlapEmpSupRel(candidate)));
        candidate.set("assignment", null);
        // Without an assignment nothing is found, even though the other fields still match 901.
        assertEquals(0, relations.getOverlapEmpSupRel(candidate).length);
    }
}
