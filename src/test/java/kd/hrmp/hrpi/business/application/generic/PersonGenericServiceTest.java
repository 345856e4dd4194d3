package kd.hrmp.hrpi.business.application.generic;

import java.util.*;
import org.junit.jupiter.api.*;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.EntityMetadataCache;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;
import kd.bos.orm.store.EntityStore;

class PersonGenericServiceTest {
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }
    static DynamicObjectCollection coll(DynamicObject... os) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.addAll(Arrays.asList(os));
        return c;
    }
    @Test
    void probe() {
        TestData.reset();
        Map<String, Object> req = new HashMap<>();
        req.put("caller", "hrpi");
        req.put("operate", "x_op");
        Map<String, DynamicObjectCollection> chg = new HashMap<>();
        chg.put("hrpi_empentrel", coll(obj("hrpi_empentrel", "id", 11L, "employee", 1L, "entrydate", java.sql.Date.valueOf("2020-01-01"))));
        chg.put("hrpi_employee", coll(obj("hrpi_employee", "id", 1L, "boid", 1L, "name", "Ann", "bsed", java.sql.Date.valueOf("2020-01-01"))));
        chg.put("hrpi_assignment", coll(obj("hrpi_assignment", "id", 21L, "employee", 1L)));
        Map<String, Object> rec = new HashMap<>();
        rec.put("chgRecordId", 7L);
        rec.put("changeReqData", chg);
        req.put("data", new ArrayList<>(List.of(rec)));
        ResponseResult r = IPersonGenericService.getInstance().saveBatch(req);
        System.out.println(JSON.toJSONString(r));
        System.out.println(EntityStore.get().snapshot());
    }
}
