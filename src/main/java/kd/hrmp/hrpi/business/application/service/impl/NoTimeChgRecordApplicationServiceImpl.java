/*
 * Passes change-record log queries for an employee and operating user straight through to the
 * domain service.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.application.service.INoTimeChgRecordApplicationService;
import kd.hrmp.hrpi.business.domain.changerecord.service.INoTimeChgRecordDomainService;

public class NoTimeChgRecordApplicationServiceImpl implements INoTimeChgRecordApplicationService {
    @Override
    public boolean queryExistLog(List<String> entityNumList, long employeeId, long opUserId) {
        // This returns whether any log exists for the given entity numbers, employee and operating
        // user.
        return INoTimeChgRecordDomainService.getInstance().queryExistLog(entityNumList, employeeId, opUserId);
    }

    @Override
    public DynamicObject[] querySortLog(String selectProps, List<String> entityNumList, long employeeId, long opUserId, String orderBy) {
        return INoTimeChgRecordDomainService.getInstance().querySortLog(selectProps, entityNumList, employeeId, opUserId, orderBy);
    }
}
