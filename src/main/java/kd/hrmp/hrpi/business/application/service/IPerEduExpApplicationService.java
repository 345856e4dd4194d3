/*
 * Declares the single education experience service, which takes a map of person ids to education
 * record ids. The implementation is an InstanceGenUtil singleton of
 * PerEduExpApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.PerEduExpApplicationServiceImpl;

public interface IPerEduExpApplicationService {
    static IPerEduExpApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(PerEduExpApplicationServiceImpl.class);
    }

	/**
	 * 功能：保存时，使其他生效的教育经历的是否最高学历字段与当前记录不同，即只能有一条教育经历能设置为是否最高学历。
	 * @param personIdAndEduId 人员ID与教育经历ID
	 */

	void setIsHighestDegreeWithOthers(Map<Long, Long> personIdAndEduId);

}
