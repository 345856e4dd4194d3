package kd.hrmp.hrpi.business.application.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述：员工信息批量查询服务
 *
 */
public interface IEmployeeInfoQueryService {
	/**
	 * 功能描述：根据查询信息批量查询员工信息
	 *
	 * @param queryField 查询字段
	 * @param queryEntity 查询实体
	 * @param selectProperties 待返回的员工信息属性集合
	 * @param pagestartTime 有效期开始时间
	 */
	Map<String, Map<String, Object>> queryEmployeeInfo(String queryField, List<String> queryEntity, Set<String> selectProperties,
													   Date pagestartTime);

}
