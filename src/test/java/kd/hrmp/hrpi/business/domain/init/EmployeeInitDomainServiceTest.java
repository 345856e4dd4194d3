package kd.hrmp.hrpi.business.domain.init;

import static kd.hrmp.hrpi.business.TestData.row;
import java.util.*;
import org.junit.jupiter.api.*;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.generic.IPersonGenericService;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;
import kd.bos.orm.store.EntityStore;

class EmployeeInitDomainServiceTest {
    @Test
    void probe() {
        TestData.reset();
        row("hbss_postcategory", 1010);
        row("hbss_postype", 1, "postcategory", 1010);
        row("hbss_laborrelstatus", 1, "ishired", true);
        row("hbss_laborrelstatus", 2, "ishired", false);
        row("hbss_poststate", 51, "orinumber", "1020_S");
        row("hpfs_chgaction", 61, "number", "101230_S");
        row("hbss_bussinessfield", 71, "orinumber", "103010_S");
        row("bos_org", 400);
        row("haos_adminorghrf7", 300, "org", 400, "otclassify", 0);
        row("haos_adminorghrf7", 301, "org", 400);
        row("hrpi_globalperson", 77);
        row("hrpi_employee", 9, "globalperson", 77);
        row("hrpi_percre", 90, "employee", 9, "number", "C2", "credentialstype", 5);
        row("hrpi_employeehired_init", 1001, "empnumber", "E1", "name", "Ann", "credentialnumber", "C1", "credentialstype", 5,
            "laborrelstatus", 1, "entrydate", "2020-01-01", "emp_entryentity", List.of(
                Map.of("postype", 1, "emp_isprimary", true, "emp_startdate", "2020-01-01", "emp_enddate", "2021-12-31", "adminorg", 300),
                Map.of("postype", 1, "emp_isprimary", true, "emp_startdate", "2022-01-01", "emp_enddate", "2999-12-31", "adminorg", 301)));
        row("hrpi_employeehired_init", 1002, "empnumber", "E2", "name", "Bob", "credentialnumber", "C2", "credentialstype", 5,
            "laborrelstatus", 2, "entrydate", "2021-01-01", "departdate", "2023-06-30", "emp_entryentity", List.of(
                Map.of("postype", 1, "emp_isprimary", true, "emp_startdate", "2021-01-01", "emp_enddate", "2023-06-30", "adminorg", 300)));
        DynamicObject[] recs = new HRBaseServiceHelper("hrpi_employeehired_init").loadDynamicObjectArray(new Object[]{1001L, 1002L});
        Map<String, Object> req = IEmployeeInitDomainService.getInstance().buildEmployeeInitDataMigrationParam(recs, "x_init", null);
        
        for (Object d : (List<?>) req.get("data")) {
            Map<String, Object> m = (Map<String, Object>) ((Map<?, ?>) d).get("changeReqData");
            m.forEach((k, v) -> System.out.println(k + " -> " + ((Collection<?>) v).size()));
        }
        ResponseResult r = IPersonGenericService.getInstance().saveBatch(req);
        System.out.println(JSON.toJSONString(r));
        OperationResult op = new OperationResult();
        IEmployeeInitDomainService.getInstance().parseSaveBatchResult(r, op);
        System.out.println(op.isSuccess() + " " + op.getSuccessPkIds());
        System.out.println(EntityStore.get().snapshot());
    }
}
