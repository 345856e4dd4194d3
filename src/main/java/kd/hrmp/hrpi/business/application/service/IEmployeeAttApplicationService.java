/*
 * Declares employee attribute lookups: counting credentials for one employee, finding on-board
 * employees within a date range given as long values, and checking whether a credential already
 * exists. It also provides batch maps of employment relations, contacts and primary credentials
 * keyed by id. The implementation is an InstanceGenUtil singleton of
 * EmployeeAttApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmployeeAttApplicationServiceImpl;

public interface IEmployeeAttApplicationService {

    static IEmployeeAttApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmployeeAttApplicationServiceImpl.class);
    }


	/**
	 * Returns an int count for a single primitive employee id.
	 */
	int countCreByEmployeeId(long employeeId);

	/**
	 * 获取学历和证书里已入职的员工
	 *
	 * @param startDate 生效日期
	 * @param endDate   失效日期
	 * @return 人员动态对象集合
	 */
	DynamicObject[] getOnBoardEmployeesIfPkIdNotInDB(Long startDate, Long endDate, String properties);

	/**
	 * 证件信息是否在系统中已经存在，如果已存在则不导入(唯一性校验)
	 *
	 * @param personId
	 * @param credType
	 * @param identityCardNumber
	 */
    boolean isExistsByCredentialstype(Long personId, Long credType, Long identityCardNumber);

    /**
     * queryEmpEntRelsMap is keyed by employee id, while queryPerContactsMap and
     * queryPrimaryPerCresMap take person ids. Each returns at most one DynamicObject per id,
     * loaded with the selected properties.
     */
    Map<Long, DynamicObject> queryEmpEntRelsMap(Collection<Long> employeeIdList, String selectProperties);

    Map<Long, DynamicObject> queryPerContactsMap(Collection<Long> personIdList, String selectProperties);

    Map<Long, DynamicObject> queryPrimaryPerCresMap(Collection<Long> personIdList, String selectProperties);

}
