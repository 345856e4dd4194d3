/*
 * Declares the employee initialization operations: building a data migration parameter map for
 * target entities, reading batch save and validate results, and ordering records by a newest
 * comparator whose direction is chosen by naturalOrder. getInstance resolves the implementation
 * through ServiceFactory.
 */
package kd.hrmp.hrpi.business.domain.init;

import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;

/**
 * @desc: 员工初始化接口
 */
public interface IEmployeeInitDomainService {
    public static IEmployeeInitDomainService getInstance() {
        return ServiceFactory.getService(IEmployeeInitDomainService.class);
    }

    Map<String, Object> buildEmployeeInitDataMigrationParam(DynamicObject[] targetEntities, String targetEntityNumber, String changeTypeName);

    void parseSaveBatchResult(ResponseResult responseResult, OperationResult operationResult);

    Map<Long, String> parseValidateBatchResult(ResponseResult responseResult);

    Comparator<DynamicObject> newestComparator(boolean naturalOrder);
}
