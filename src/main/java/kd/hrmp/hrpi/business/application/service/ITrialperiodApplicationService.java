/*
 * Declares two date lookups: entry dates of employment relations for a list of ids, and departure
 * dates for a list of assignment ids. Each returns a map from Long id to Date. The implementation
 * is an InstanceGenUtil singleton of TrialperiodApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.TrialperiodApplicationServiceImpl;

public interface ITrialperiodApplicationService {

	static ITrialperiodApplicationService getInstance() {
		return InstanceGenUtil.getSingletonInstance(TrialperiodApplicationServiceImpl.class);
	}

	/**
	 * 根据人员id查相应的入职时间
	 *
	 * @param personIds 人员id集合
	 * @return 入职时间
	 */
    Map<Long,Date> getEmpEntrelDateByEmpIds(List<Long> personIds);

	/**
	 * 根据任职经历id集合查询离职时间
	 *
	 * @param assignmentIds 任职经历id集合
	 * @return 离职时间
	 */
    Map<Long, Date> getEmpDepartDateByAssignment(List<Long> assignmentIds);
}
