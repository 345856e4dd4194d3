/*
 * Declares checks on the change log of person fields. One checks whether a logged change exists
 * for a person and a list of compared fields. The other loads the log records of an entity from an
 * effective date onward. Dates are passed as long values rather than Date. The implementation is
 * an InstanceGenUtil singleton of NoTimeChgRecordApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.NoTimeChgRecordApplicationServiceImpl;

public interface INoTimeChgRecordApplicationService {

	static INoTimeChgRecordApplicationService getInstance() {
		return InstanceGenUtil.getSingletonInstance(NoTimeChgRecordApplicationServiceImpl.class);
	}

    /**
     * 查找是否存在是否存在员工姓名、身份证证件号码、身份证证件类型发生变动（添加人员信息变动记录）
     *
     * @param compareFields 待比较字段
     * @param personId 人员id
     * @param effectiveDate 生效日期
     * @return 是否存在异常
     */
    boolean queryExistLog(List<String> compareFields, long personId, long effectiveDate);

    /**
     * 查找某个人在生效日期以后的记录记录
     *
     * @param entityNumber 实体标识
     * @param compareFields 待比较字段
     * @param personId 人员id
     * @param effectiveDate 生效日期
     * @return 异常信息
     */
    DynamicObject[] querySortLog(String entityNumber, List<String> compareFields, long personId,
    							 long effectiveDate, String comFieldIds);
}
