/*
 * Declares read access to employee model configuration. It returns all entries as
 * EmployeeModelConfigDTO objects, one entry by entity number, or several entries as field maps.
 * The implementation is an InstanceGenUtil singleton of EmployeeModelConfigApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmployeeModelConfigApplicationServiceImpl;
import kd.hrmp.hrpi.common.constants.dto.EmployeeModelConfigDTO;

public interface IEmployeeModelConfigApplicationService {

	static IEmployeeModelConfigApplicationService getInstance() {
		return InstanceGenUtil.getSingletonInstance(EmployeeModelConfigApplicationServiceImpl.class);
	}

	/**
	 * Returns every configuration entry as DTOs, whereas queryConfigByEntityNumberList returns
	 * plain maps.
	 */
	List<EmployeeModelConfigDTO> listAllConfig();


	/**
	 * 获取某个实体的配置信息
	 *
	 * @param entityNumber
	 * @return EmployeeModelConfigDTO
	 */
	EmployeeModelConfigDTO queryConfigByEntityNumber(String entityNumber);



	/**
	 * 获取多个实体的配置信息
	 *
	 * @param entityNumbers 实体编码
	 * @return 配置信息
	 */
	List<Map<String, Object>> queryConfigByEntityNumberList(List<String> entityNumbers);


}
