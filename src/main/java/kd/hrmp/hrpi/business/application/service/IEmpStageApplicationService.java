/*
 * Declares services for employee stage (time point) records. They fetch the stage in force for an
 * employee on a date and list the supported change entities and their configuration. They also
 * save stages, sync and check the stage link for lists of employees, and update employment
 * relation status against a stage. The implementation is an InstanceGenUtil singleton of
 * EmpStageApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmpStageApplicationServiceImpl;

public interface IEmpStageApplicationService {

    /**
     * Interface fields are implicitly public static final, and Guava's ImmutableSet throws
     * UnsupportedOperationException on any change. So this set of twelve entity numbers is fixed
     * for all callers. getSupportEntityNames also returns a Set of entity names.
     */
    @Deprecated
    Set<String> ENTITY_SET = ImmutableSet.of("hrpi_emptutor", "hrpi_empposorgrel", "hrpi_appointremoverel",
            "hrpi_rotationinfo", "hrpi_dispatchinfo", "hrpi_empjobrel", "hrpi_assignmentmag",
            "hrpi_trialperiod", "hrpi_perserlen", "hrpi_contractinfo", "hrpi_empsuprel", "hrpi_terminationinfo");

    static IEmpStageApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmpStageApplicationServiceImpl.class);
    }

    /**
     * 根据日期和员工获取时点信息
     * @param effectiveDate 生效日期
     * @param employeeId 员工ID
     * @return 时点信息数据
     */
    DynamicObject getEmpStageByDate(Date effectiveDate, Long employeeId);

    /**
     * 获取支持的变动实体字符串集合
     * @return 字符串集合
     */
    Set<String> getSupportEntityNames();

    /**
     * 获取支持的变动实体配置
     * @return 映射Map
     */
    Map<String, String> getEmpStageConfigMaps();

    /**
     * 获取时点数据
     * @param begindate 生效日起
     * @param employeeId 员工ID
     * @return 时点信息
     */
    DynamicObject getStandardEmpStageByDate(Date begindate, Long employeeId);

    /**
     * 把计算期间内的员工起薪日期时点数据保存到数据库
     * @param empStage 时点数据
     */
    @Deprecated
    void addEmpStage(DynamicObject empStage);

    /**
     * 把计算期间内的员工起薪日期时点数据保存到数据库
     * @param oldStages 时点数据
     **/
    void saveEmpStage(DynamicObject[] oldStages);

    /**
     * 保存人员与任职经历时点
     *
     * @param employeeIds List employeeIds
     */
    void syncAttachEmpStage(List<Long> employeeIds);

    /**
     * Takes the same List of employee ids as syncAttachEmpStage and checkEmpStage and returns
     * nothing.
     */
    void updateEmpEntRelStatus(List<Long> employeeIds);

    /**
     * 判断是否关联时点，没关联时更新
     *
     * @param employeeIds List employeeIds
     */
    void checkEmpStage(List<Long> employeeIds);

    /**
     * 处理用工关系生效状态
     * @param empEntRelList 用工关系
     * @param standardEmpStage 时点
     */
    void processEmpEntRelLatestRecord(List<DynamicObject> empEntRelList, DynamicObject standardEmpStage);


    /**
     * Overload that adds a third list, empEntRelListIncoming, to the employment relations and
     * stage taken by the two-argument form.
     */
    void processEmpEntRelLatestRecord(List<DynamicObject> empEntRelList, DynamicObject standardEmpStage,
                                      List<DynamicObject> empEntRelListIncoming);
}
