/*
 * Declares the entry-application operations that add employees and save their assignment,
 * employment-relation and person records. Each operation takes a list of field maps and returns a
 * string-keyed result map. Callers get the implementation through getInstance, which asks
 * ServiceFactory for whatever is registered under this interface type, so no implementation class
 * is named here.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.List;
import java.util.Map;

import kd.hrmp.hrpi.business.application.ServiceFactory;

/**
 * 入职申请
 *
 */

public interface IApplyApplication {

    static IApplyApplication getInstance() {
        return ServiceFactory.getService(IApplyApplication.class);
    }
    /**
     * 添加员工
     *
     * @param data 任职经历信息
     */
    Map<String, Object> addEmployee(List<Map<String, Object>> data);

    /**
     * Overload of addEmployee that takes the same list of maps plus an empType string. The save
     * methods below follow the same pattern.
     */
    Map<String, Object> addEmployee(List<Map<String, Object>> data, String empType);
    /**
     * 保存任职经历
     *
     * @param empOrgrels 任职经历信息
     */
    Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels);

    Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels, String empType);

    /**
     * 保存用工关系信息
     *
     * @param empentrels 用工关系信息
     */
    Map<String, Object> saveEmpentrels(List<Map<String, Object>> empentrels);

    Map<String, Object> saveEmpentrels(List<Map<String, Object>> empentrels, String empType);


    /**
     * 保存人员信息
     *
     * @param personinof 人员信息
     */
    Map<String, Object> savePersonInfo(List<Map<String, Object>> personinof);

    Map<String, Object> savePersonInfo(List<Map<String, Object>> personinof, String empType);


    /**
     * 废弃历史任职经历
     *
     * @param empOrg_id 历史任职经历ID
     */
    Map<String, Object> discardEmpExp(Map<String, Object> empOrg_id);
}
