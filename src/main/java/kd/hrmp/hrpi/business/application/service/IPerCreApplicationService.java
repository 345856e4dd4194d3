/*
 * Declares two person credential services: updating the major-credential flag on a person's other
 * credentials, and checking an identity card number for duplicates within a given entity. The
 * implementation is an InstanceGenUtil singleton of PerCreApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.PerCreApplicationServiceImpl;

public interface IPerCreApplicationService {

	static IPerCreApplicationService getInstance() {
		return InstanceGenUtil.getSingletonInstance(PerCreApplicationServiceImpl.class);
	}

	/**
	 * 功能：设置其他证件信息的是否主要证件字段。
	 *
	 * @param preCreMap 认证信息
	 */
	void setIsMajorWithOthers(Map<Long, Long> preCreMap);

	/**
	 * 验证身份证证件号码重复性
	 *
	 * @param personId    人员id
	 * @param identityCardNumber  新增的身份证证件号码
	 * @param entityName  实体标识
	 * @return 是否可用
	 */
    boolean validIdentityCardNo(Long personId, String identityCardNumber, String entityName);

}
