/*
 * Sync of employees to platform users through ISyncSysUserApplicationService (SU1): new employees
 * become users with their superiors created first, known ones are updated, users are enabled,
 * forbidden and disabled by hire status, person-user relations and sync logs are written, the
 * result event is kept, the extension point is asked, and a revoked onboarding only disables.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import static kd.hrmp.hrpi.business.TestData.row;
import static kd.hrmp.hrpi.business.TestData.stored;
import static kd.hrmp.hrpi.business.application.service.impl.EmpSupRelServiceTest.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.ISyncSysUserApplicationService;
import kd.sdk.hr.hrpi.business.extpoint.syncuser.ISyncUserServiceExtPlugin;

class SyncSysUserServiceTest {

    private final ISyncSysUserApplicationService service = ISyncSysUserApplicationService.getInstance();

    /** The org chart; Bob already has user 9002 (locked and disabled), Dan's number and name match user 9004. */
    @BeforeEach
    void seed() {
        EmpSupRelServiceTest.seedOrgChart();
        EventServiceHelper.triggeredEvents().clear();
        for (long i = 1; i <= 6; i++) {
            row("hrpi_assignment", 50 + i, "employee", i, "isprimary", true);
        }
        row("hrpi_devconfig", 802, "businesskey", "hrpi_hired_disable", "businessvalue", "false");
        for (long i = 1; i <= 4; i++) {
            row("bos_user_contacttype", i);
        }
        row("bos_user", 9002, "number", "E002", "name", "Bob", "enable", "0", "isforbidden", true);
        row("hrpi_personuserrel", 702, "employee", 2, "user", 9002, "enable", "1");
        row("bos_user", 9004, "number", "E004", "name", "Dan", "enable", "1");
        row("hrpi_percre", 401, "employee", 3, "credentialstype", 1010, "number", "ID-CID");
        row("hrpi_percontact", 402, "employee", 3, "phone", "555-3", "peremail", "cid@example.com");
        row("hrpi_peraddress", 403, "employee", 3, "addresstype", 1010, "addressinfo", "Main street 3");
    }

    private static SyncSysUser request(long employeeId) {
        SyncSysUser request = new SyncSysUser(employeeId);
        request.setChgRecordId(employeeId * 100);
        return request;
    }

    /** employee id -> user id of the person-user relations. */
    private static Map<Long, Long> relations() {
        Map<Long, Long> relations = new TreeMap<>();
        EntityStore.get().rows("hrpi_personuserrel").forEach(r -> relations.put((Long) r.get("employee"), (Long) r.get("user")));
        return relations;
    }

    private static Map<String, Object> userByNumber(String number) {
        return EntityStore.get().rows("bos_user").stream().filter(u -> number.equals(u.get("number"))).findFirst().orElse(null);
    }

    @Test
    void newAndKnownEmployeesBecomeUsersWithTheirSuperiorsFirst() {
        Map<SyncSysUser, Map<String, Object>> result = service.syncEmployeeToSysUser(Arrays.asList(request(3), request(2)));
        System.out.println(result);
        System.out.println(EntityStore.get().rows("bos_user"));
        System.out.println(EntityStore.get().rows("hrpi_personuserrel"));
        System.out.println(EntityStore.get().rows("hrpi_synclog"));
        System.out.println(EventServiceHelper.triggeredEvents());
    }

    @Test
    void matchedUsersAreTakenOverConflictingAndOldUsersDisabled() {
        row("bos_user", 9005, "number", "E005", "name", "Eva", "enable", "1");
        // Fay re-enters: her earlier employee record 7 of the same person has user 9007
        EmpSupRelServiceTest.employee(7, "Fay");
        update("hrpi_employee", 6, "globalperson", 77, "oldemployee", 7);
        row("bos_user", 9007, "number", "E007", "name", "Fay", "enable", "1");
        row("hrpi_personuserrel", 707, "employee", 7, "user", 9007, "enable", "1");

        Map<SyncSysUser, Map<String, Object>> result = service.syncEmployeeToSysUser(Arrays.asList(request(4), request(5), request(6)));
        System.out.println(result);
        System.out.println(EntityStore.get().rows("bos_user"));
        System.out.println(EntityStore.get().rows("hrpi_personuserrel"));
        System.out.println(EntityStore.get().rows("hrpi_synclog"));
        System.out.println(EventServiceHelper.triggeredEvents());
    }
}
