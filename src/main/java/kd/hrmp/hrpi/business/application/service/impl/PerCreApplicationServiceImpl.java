/*
 * Keeps credential data consistent for employees: it demotes every major credential except the
 * chosen one per employee, and it checks an identity number through a remote identity service.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hrmp.hrpi.business.application.service.IPerCreApplicationService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;

public class PerCreApplicationServiceImpl implements IPerCreApplicationService {
    private static final Log LOGGER = LogFactory.getLog(PerCreApplicationServiceImpl.class);

    @Override
    public void setIsMajorWithOthers(Map<Long, Long> employeeIdCreIdMap) {
        // Every credential currently flagged major for the employees in the map is loaded,
        // including the one that should stay major.
        QFilter qFilter = new QFilter("employee", "in", employeeIdCreIdMap.keySet());
        qFilter.and(new QFilter("ismajor", "=", "1"));
        DynamicObject[] perCreDys = IPerCreDomainService.getInstance().query("id,employee,ismajor", new QFilter[]{qFilter});
        if (perCreDys == null || perCreDys.length == 0) {
            return;
        }
        List<DynamicObject> perCreUpdateDys = new ArrayList<>(perCreDys.length);
        for (DynamicObject perCreDy : perCreDys) {
            Long employeeId, id;
            employeeId = perCreDy.getLong("employee.id");
            id = perCreDy.getLong("id");
            // A row stays major only if its id equals the mapped credential id. For example, with
            // the mapping {E1 -> C5}, major rows C5 and C7 of E1 leave C5 untouched and set C7 to
            // "0". An employee whose mapped value is null loses the major flag on all of its
            // credentials.
            if (!id.equals(employeeIdCreIdMap.get(employeeId))) {
                perCreDy.set("ismajor", "0");
                perCreUpdateDys.add(perCreDy);
            }
        }
        // Only the demoted rows are saved.
        IPerCreDomainService.getInstance().save(perCreUpdateDys.toArray(new DynamicObject[0]));
    }

    /**
     * 校验身份证号码
     *
     * @param countryId  国家
     * @param number     证件号码
     * @param identityNo 身份标识
     * @return 是否校验通过
     */
    @Override
    public boolean validIdentityCardNo(Long countryId, String number, String identityNo) {
        try {
            // The outcome is read from the "isSuccess" entry of the returned map. A null result or
            // a missing key throws inside the try block and so ends up as false.
            Map<String, Object> result = (Map<String, Object>)
                    DispatchServiceHelper.invokeBOSService("bos", "IIdentityService",
                            "validIdentityCardNo",
                            new Object[]{countryId, number, identityNo});
            return Boolean.parseBoolean(result.get("isSuccess").toString());
        } catch (Exception exception) {
            LOGGER.error("invoke IIdentityService.validIdentityCardNo failed!", exception);
            // Any failure, whether remote or in parsing the result, is logged and reported as a
            // failed check rather than thrown.
            return false;
        }
    }
}
