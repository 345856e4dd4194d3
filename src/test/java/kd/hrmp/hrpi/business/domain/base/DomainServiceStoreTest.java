/*
 * The domain services bound by @EntityNumber save and query rows of their entity: paths through
 * references, in-filters, order and top; the logical-delete services hide deleted rows from their
 * queries; queryByRequireNew answers like query.
 */
package kd.hrmp.hrpi.business.domain.base;

import static kd.hrmp.hrpi.business.TestData.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;

/**
 * Seeds three employees that the relation rows below reference by id, so employee.empnumber and
 * employee.name paths can be resolved.
 */
class DomainServiceStoreTest {

    @BeforeEach
    void seed() {
        TestData.reset();
        row("hrpi_employee", 1, "empnumber", "E001", "name", "Ann");
        row("hrpi_employee", 2, "empnumber", "E002", "name", "Bob");
        row("hrpi_employee", 3, "empnumber", "E003", "name", "Cid");
    }

    @Test
    void savesAndQueriesThroughPathsInFiltersOrderAndTop() {
        IEmpEntRelDomainService service = IEmpEntRelDomainService.getInstance();
        DynamicObject[] rels = new DynamicObject[3];
        // Three relations for employees 1 to 3 with start dates 2020-01-01 to 2020-01-03; the
        // middle one (i = 1) is not hired.
        for (int i = 0; i < 3; i++) {
            rels[i] = service.generateEmptyDynamicObject();
            rels[i].set("employee", (long) i + 1);
            rels[i].set("startdate", java.sql.Date.valueOf("2020-01-0" + (i + 1)));
            rels[i].set("ishired", i != 1);
        }
        service.save(rels);
        // Save fills in the id of each object passed to it.
        assertTrue(rels[0].getLong("id") != 0L);

        // The string "1" matches the boolean ishired. The two hired relations, those of employees
        // 1 and 3, are sorted by startdate descending and cut to one, leaving employee 3's
        // 2020-01-03 row, whose number is E003.
        DynamicObject[] hired = service.query("employee.empnumber,startdate",
            new QFilter[] {new QFilter("employee", "in", Arrays.asList(1L, 2L, 3L)), new QFilter("ishired", "=", "1")},
            "startdate desc", 1);
        assertEquals(1, hired.length);
        assertEquals("E003", hired[0].getString("employee.empnumber"));

        // The array form returns employee as a plain id (2) beside the flattened employee.name.
        // The filter itself goes through the employee.empnumber path.
        DynamicObject[] flat = service.queryOriginalArray("employee,employee.name",
            new QFilter[] {new QFilter("employee.empnumber", "=", "E002")});
        assertEquals(1, flat.length);
        assertEquals(2L, flat[0].getLong("employee"));
        assertEquals("Bob", flat[0].getString("employee.name"));
    }

    @Test
    void logicDeleteServiceHidesDeletedRowsButLoadsThemById() {
        row("hrpi_assignment", 11, "employee", 1, "isdeleted", false);
        row("hrpi_assignment", 12, "employee", 2, "isdeleted", true);
        IAssignmentDomainService service = IAssignmentDomainService.getInstance();
        QFilter[] all = {new QFilter("employee", "in", Arrays.asList(1L, 2L))};

        // Row 12 is deleted, so query, count and queryOriginalArray each see only row 11.
        assertEquals(1, service.query("employee", all).length);
        assertEquals(1, service.count(all));
        assertEquals(1, service.queryOriginalArray("id", all).length);
        // Loading by id still returns the deleted row.
        assertNotNull(service.load(12L));
        // Compares primary keys in order, so queryByRequireNew must return the same rows in the
        // same order as query.
        assertArrayEquals(Arrays.stream(service.query("id", all)).map(DynamicObject::getPkValue).toArray(),
            Arrays.stream(service.queryByRequireNew("id", all)).map(DynamicObject::getPkValue).toArray());
    }
}
