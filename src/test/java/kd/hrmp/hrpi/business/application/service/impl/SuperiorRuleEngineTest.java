/*
 * Direct superiors through IEmpSupRelApplicationService: each relation is tagged by its charge
 * record, and the rules of its tag answer in turn (recorded reporting relations, parent position,
 * heads of the own department, heads of the superior department); a
 * superior that is another relation of the same person is followed up with find_parent on.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.application.service.impl.EmpSupRelServiceTest.charge;
import static kd.hrmp.hrpi.business.application.service.impl.EmpSupRelServiceTest.date;
import static kd.hrmp.hrpi.business.application.service.impl.EmpSupRelServiceTest.superiorIds;
import static kd.hrmp.hrpi.business.application.service.impl.EmpSupRelServiceTest.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hrpi.business.application.service.IEmpSupRelApplicationService;

class SuperiorRuleEngineTest {

    private final IEmpSupRelApplicationService service = IEmpSupRelApplicationService.getInstance();

    @BeforeEach
    void seed() {
        EmpSupRelServiceTest.seedOrgChart();
    }

    private static Map<Long, List<Long>> expected(long... keyAndSuperior) {
        Map<Long, List<Long>> expected = new HashMap<>();
        for (int i = 0; i < keyAndSuperior.length; i += 2) {
            expected.put(keyAndSuperior[i], Collections.singletonList(keyAndSuperior[i + 1]));
        }
        return expected;
    }

    @Test
    void directSuperiorsOfEmployeesAndOfRelations() {
        // Bob (head, tag 1): parent position, Ann. Cid (tag 2): parent position, Bob. Dan (head,
        // tag 1, position without parent): heads of the superior department, Ann. Eve (tag 2): her
        // recorded relation to Bob wins over her parent position (Dan). Fay (deputy, tag 0, no
        // position): main head of her own department, Dan. Ann has none.
        assertTrue(service.queryDirectSuperior(Collections.singletonList(1L), null).isEmpty());
        // asked together with Dan, whose superior department is hers, Ann still has none
        assertEquals(expected(4, 1), superiorIds(service.queryDirectSuperior(Arrays.asList(1L, 4L), null)));
        Map<Long, List<Map<String, Object>>> superiors = service.queryDirectSuperior(Arrays.asList(2L, 3L, 4L, 5L, 6L), null);
        assertEquals(expected(2, 1, 3, 2, 4, 1, 5, 2, 6, 4), superiorIds(superiors));
        Map<String, Object> bobOfEve = superiors.get(5L).get(0);
        assertEquals("E002", bobOfEve.get("employee.number"));
        assertEquals("Bob", bobOfEve.get("employee.name"));
        assertEquals(12L, bobOfEve.get("empposorgrel.id"));
        assertEquals("R12", bobOfEve.get("empposorgrel.number"));
        assertEquals("R15", bobOfEve.get("queryempposorgrel.number"));
        assertEquals("E005", bobOfEve.get("queryemployee.number"));
        assertEquals("Development", superiors.get(6L).get(0).get("superioradminorg.name"));
        assertEquals("Head office", superiors.get(4L).get(0).get("superioradminorg.name"));

        Map<Long, List<Map<String, Object>>> byRelation = service.queryDirectSuperiorByEmpPosOrgRelId(Arrays.asList(13L, 15L, 99L), date("2024-06-01"));
        assertEquals(expected(13, 2, 15, 2), superiorIds(byRelation));
        assertEquals("R13", byRelation.get(13L).get(0).get("queryempposorgrel.number"));

        assertTrue(service.queryDirectSuperior(Collections.emptyList(), null).isEmpty());
        assertTrue(service.queryDirectSuperior(Collections.singletonList(99L), null).isEmpty());
    }

    @Test
    void rulesSkipWhatDoesNotHoldAtTheDate() {
        // Eve's recorded relation ends on 2023-12-31: from then on her parent position answers (Dan)
        update("hrpi_empsuprel", 901, "enddate", "2023-12-31");
        // Bob is no longer hired: Cid has neither a hired parent-position holder nor a hired head
        update("hrpi_empentrel", 22, "ishired", false);
        // Dan's own head record ends on 2030-01-01: from that day he is no head, his tag is "2",
        // and his department has no other main head
        update("haos_chargeperson", 503, "leffdt", "2030-01-01");
        assertEquals(expected(5, 2, 4, 1), superiorIds(service.queryDirectSuperior(Arrays.asList(3L, 4L, 5L), date("2023-12-31"))));
        assertEquals(expected(5, 4, 4, 1), superiorIds(service.queryDirectSuperior(Arrays.asList(3L, 4L, 5L), date("2029-12-31"))));
        assertEquals(expected(5, 4), superiorIds(service.queryDirectSuperior(Arrays.asList(3L, 4L, 5L), date("2030-01-01"))));
        // a head record starting that very day tags him again
        charge(506, 300, 14, "1");
        update("haos_chargeperson", 506, "effdt", "2030-01-01");
        assertEquals(expected(5, 4, 4, 1), superiorIds(service.queryDirectSuperior(Arrays.asList(3L, 4L, 5L), date("2030-01-01"))));
    }

    @Test
    void superiorThatIsAnotherRelationOfTheSamePersonIsFollowedWithFindParent() {
        // Bob's part-time relation in development reports to his own sales relation
        EmpSupRelServiceTest.relation(18, 2, 300, 3001, 20);
        update("hrpi_empposorgrel", 18, "isprimary", false);
        row("hrpi_empsuprel", 902, "employee", 2, "assignment", 52, "empposorgrel", 18, "superiorempposorgrel", 12,
            "reporttype", 1010, "startdate", "2020-01-01", "enddate", EmpSupRelServiceTest.OPEN);
        assertEquals(expected(18, 2), superiorIds(service.queryDirectSuperiorByEmpPosOrgRelId(Collections.singletonList(18L), null)));

        update("hrpi_devconfig", 801, "businessvalue", "true");
        kd.hr.hbp.common.cache.HRAppCache.clearAll();
        Map<Long, List<Map<String, Object>>> followed = service.queryDirectSuperiorByEmpPosOrgRelId(Collections.singletonList(18L), null);
        assertEquals(expected(18, 1), superiorIds(followed));
        assertEquals(11L, followed.get(18L).get(0).get("empposorgrel.id"));
        // by employee, both of Bob's relations end at Ann, once
        assertEquals(expected(2, 1), superiorIds(service.queryDirectSuperior(Collections.singletonList(2L), null)));
    }

    @Test
    void superiorsByTagOrganisationAndPosition() {
        List<Map<String, Object>> params = Arrays.asList(
            param("2", 3L, 200L, 2001L),
            param("1", 4L, 300L, null),
            param("0", 6L, 300L, null));
        assertEquals(expected(3, 2, 4, 1, 6, 4), superiorIds(service.querySuperiors(params)));
        assertTrue(service.querySuperiors(Collections.singletonList(param(null, 3L, 200L, 2001L))).isEmpty());
        assertTrue(service.querySuperiors(Collections.emptyList()).isEmpty());
    }

    private static Map<String, Object> param(String tag, Long employee, Long org, Long position) {
        Map<String, Object> param = new HashMap<>();
        param.put("tag", tag);
        param.put("employee", employee);
        param.put("org", org);
        if (position != null) {
            param.put("position", position);
        }
        return param;
    }
}
