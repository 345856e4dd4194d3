/*
 * Calculates one kind of service year over a start/end range of at most 370 days for up to 250
 * input ids. Those ids may be employees, assignments or EMPPOSORGREL records. handle validates the
 * parameter, picks one calculator by ServiceYearType and resolves every input id to an assignment
 * id. It then loads each assignment's perserlen records and runs a SectionalServiceYearCalcHandler
 * for each assignment. Validation failures go into the result object as a localized message with
 * success FALSE instead of being thrown, so callers read getPeriodDateServiceYearCalcResult after
 * handle returns.
 */
package kd.hrmp.hrpi.business.application.perserlen.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.perserlen.calc.CompanyServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.GroupServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.JoinComSerCountCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.SeniorityServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.WorkYearServiceYearCalc;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.sdk.hr.hpfs.business.internal.Repository.AssignmentRepository;
import kd.sdk.hr.hpfs.business.internal.Repository.EmployeeRepository;
import kd.sdk.hr.hpfs.business.internal.Repository.EmpposorgrelRepository;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcPeriodServiceYearResult;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearPeriodParam;
import kd.sdk.hr.hrpi.common.entity.PeriodDateServiceYearCalcResult;
import kd.sdk.hr.hrpi.common.entity.ServiceYearCalcUnit;
import kd.sdk.hr.hrpi.common.enums.HRModelType;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

/**
 * 指定日期段计算司龄
 *
 */
public class PeriodDateServiceYearCalcHandler {

    private static final Log LOGGER = LogFactory.getLog(PeriodDateServiceYearCalcHandler.class);
    /**
     * 参数
     */
    private CalcServiceYearPeriodParam calcServiceYearPeriodParam;
    /**
     * 司龄单元计算类
     */
    private List<ServiceYearCalcUnit> serviceYearCalcUnitList = new ArrayList<>(16);
    /**
     * 计算结果
     */
    private PeriodDateServiceYearCalcResult periodDateServiceYearCalcResult =
            new PeriodDateServiceYearCalcResult();

    /**
     * Leaves the parameter unset. setCalcServiceYearPeriodParam must be called before handle,
     * because handle dereferences the parameter at once.
     */
    public PeriodDateServiceYearCalcHandler() {

    }

    public void handle() {
        // Start time for the elapsed-time log in the finally block, which also runs on every early
        // return.
        long start = System.currentTimeMillis();
        try {
            // 参数校验
            if (calcServiceYearPeriodParam.getIdList() == null) {
                // A null id list ends the call without touching the result object, so its success
                // flag and message stay as constructed, unlike every check below.
                LOGGER.info("idList is null");
                return;
            }
            // Logs only the number of ids, not the ids themselves.
            LOGGER.info("calc_start, hrModelType = {}, idList = {} , startDate = {} , endDate = {}",
                    calcServiceYearPeriodParam.getHrModelType(),
                    calcServiceYearPeriodParam.getIdList().size(),
                    calcServiceYearPeriodParam.getStartDate(),
                    calcServiceYearPeriodParam.getEndDate());

            List<Long> idList = calcServiceYearPeriodParam.getIdList();
            // The limit is inclusive: 250 ids pass, 251 are rejected with the limit filled into
            // the message.
            if (idList.size() > 250) {
                periodDateServiceYearCalcResult
                        .setMessage(ResManager
                                .loadKDString("员工数量必须小于等于{0}个。", "PeriodDateServiceYearCalcHandler_0",
                                        "hrmp-hrpi-business", 250));
                periodDateServiceYearCalcResult.setSuccess(Boolean.FALSE);
                return;
            }
            // Every non-null HRModelType constant is among values(), so this check rejects only a
            // null model type.
            if (Arrays.stream(HRModelType.values())
                    .noneMatch(hrModelType -> hrModelType == calcServiceYearPeriodParam.getHrModelType())) {
                periodDateServiceYearCalcResult
                        .setMessage(ResManager
                                .loadKDString("CalcServiceYearPeriodParam.HRModelType EMPLOYEE、ASSIGNMENT、EMPPOSORGREL必须填写一个。",
                                        "PeriodDateServiceYearCalcHandler_2",
                                        "hrmp-hrpi-business"));
                periodDateServiceYearCalcResult.setSuccess(Boolean.FALSE);
                return;
            }

            Date startDate = calcServiceYearPeriodParam.getStartDate();
            Date endDate = calcServiceYearPeriodParam.getEndDate();
            // Both dates must be present before the day difference is computed.
            if (startDate == null || endDate == null) {
                periodDateServiceYearCalcResult
                        .setMessage(ResManager
                                .loadKDString("startDate、endDate不能为空。", "PeriodDateServiceYearCalcHandler_4",
                                        "hrmp-hrpi-business"));
                periodDateServiceYearCalcResult.setSuccess(Boolean.FALSE);
                return;
            }

            // Day count from HRDateTimeUtils with unit "d", used only for the span limit.
            long dateDiff = HRDateTimeUtils.dateDiff("d", startDate, endDate);
            LOGGER.info("dateDiff: {}", dateDiff);
            // 日期范围上限370天
            if (dateDiff > 370) {
                // Reached when the difference exceeds 370: a 370-day span passes, a 371-day span
                // is rejected.
                periodDateServiceYearCalcResult
                        .setMessage(ResManager
                                .loadKDString("startDate、endDate日期范围不能超过{0}天。", "PeriodDateServiceYearCalcHandler_1",
                                        "hrmp-hrpi-business", 370));
                periodDateServiceYearCalcResult.setSuccess(Boolean.FALSE);
                return;
            }

            // Equal start and end dates pass. This runs after the span check, so a reversed pair
            // reaches it only if its day difference did not exceed 370.
            if (startDate.after(endDate)) {
                periodDateServiceYearCalcResult
                        .setMessage(ResManager
                                .loadKDString("开始日期必须早于等于结束日期。", "PeriodDateServiceYearCalcHandler_3",
                                        "hrmp-hrpi-business"));
                periodDateServiceYearCalcResult.setSuccess(Boolean.FALSE);
                return;
            }

            ServiceYearType serviceYearType = calcServiceYearPeriodParam.getServiceYearType();
            if (serviceYearType == null) {
                periodDateServiceYearCalcResult
                        .setMessage(ResManager
                                .loadKDString("ServiceYearType必须是SOCIALWORKAGE、COMSERVICEYEAR、WORKYEAR、COMSERCOUNT或JOINCOMSERCOUNT其中之一。",
                                        "PeriodDateServiceYearCalcHandler_5", "hrmp-hrpi-business"));
                periodDateServiceYearCalcResult.setSuccess(Boolean.FALSE);
                return;
            }

            IServiceYearCalc iServiceYearCalc = null;
            // One calculator serves every id. Each case maps to the class whose
            // doInitServiceYearType sets that same ServiceYearType.
            switch (serviceYearType) {
                case SOCIALWORKAGE:
                    // 社会工龄计算
                    iServiceYearCalc =
                            InstanceGenUtil.getSingletonInstance(SeniorityServiceYearCalc.class);
                    break;
                case COMSERVICEYEAR:
                    // 公司司龄计算
                    iServiceYearCalc =
                            InstanceGenUtil.getSingletonInstance(CompanyServiceYearCalc.class);
                    break;
                case COMSERCOUNT:
                    // 集团司龄计算
                    iServiceYearCalc = InstanceGenUtil.getSingletonInstance(GroupServiceYearCalc.class);
                    break;
                case WORKYEAR:
                    // 工龄
                    iServiceYearCalc =
                            InstanceGenUtil.getSingletonInstance(WorkYearServiceYearCalc.class);
                    break;
                case JOINCOMSERCOUNT:
                    iServiceYearCalc =
                            InstanceGenUtil.getSingletonInstance(JoinComSerCountCalc.class);
                    break;
                default:
            }


            // assignmentId 为key, 同一个assignmentId下的司龄列表
            Map<Long, List<DynamicObject>> perserlenDysMap = new HashMap<>(16);
            // Maps each assignment id back to the id the caller passed, so each result can carry
            // its input id.
            Map<Long, Long> assignmentToParamIdMap = new HashMap<>(16);//分配id为key，传参id为value

            HRModelType hrModelType = calcServiceYearPeriodParam.getHrModelType();

            // For ASSIGNMENT the input ids are used directly as assignment ids.
            if (HRModelType.ASSIGNMENT == hrModelType) {
                perserlenDysMap = getLongListMap(idList);
                assignmentToParamIdMap = getAssignmentToParamIdMap(idList,hrModelType,null);
            } else if (HRModelType.EMPLOYEE == hrModelType) {
                // Each employee is replaced by the assignment returned for it. An employee missing
                // from that map yields no result, so 3 employee ids with one missing produce 2
                // results.
                Map<Long, DynamicObject> longDynamicObjectMap = EmployeeRepository.queryPrimaryAssignmentByEmployeeIds(idList);
                List<Long> ids = longDynamicObjectMap.values().stream()
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
                perserlenDysMap = getLongListMap(ids);
                // Reloads those assignments with their employee field to build the reverse map.
                DynamicObject[] dynamicObjects = AssignmentRepository.queryByIds("id,employee", ids);
                assignmentToParamIdMap = getAssignmentToParamIdMap(idList, hrModelType, dynamicObjects);
            } else if (HRModelType.EMPPOSORGREL == hrModelType) {
                // Each relation contributes its assignment.id. Two relations on the same
                // assignment collapse into one calculation, and the later relation id wins in the
                // reverse map.
                DynamicObject[] dynamicObjects =
                    EmpposorgrelRepository.queryByIds(new HashSet<>(idList));
                assignmentToParamIdMap = getAssignmentToParamIdMap(idList, hrModelType, dynamicObjects);
                List<Long> ids = Arrays.stream(dynamicObjects).map(assignmentDy -> assignmentDy.getLong("assignment.id")).collect(Collectors.toList());
                perserlenDysMap = getLongListMap(ids);
            }
            // 司龄单元计算
            List<CalcPeriodServiceYearResult> list = new ArrayList<>(10);
            // The map comes from groupingBy, so an assignment with no perserlen record gets no
            // result. The list follows the map's iteration order, not the input order.
            for (Map.Entry<Long, List<DynamicObject>> entry : perserlenDysMap.entrySet()) {
                ServiceYearCalcUnit serviceYearCalcUnit = new ServiceYearCalcUnit();
                serviceYearCalcUnit.setServiceYearType(calcServiceYearPeriodParam.getServiceYearType());
                serviceYearCalcUnit.setAssignmentId(entry.getKey());
                serviceYearCalcUnit.setServiceYearDynamicObjectList(entry.getValue());
                serviceYearCalcUnit.setServiceYearCalc(iServiceYearCalc);
                // Null when the assignment has no entry in the reverse map.
                serviceYearCalcUnit.setParamId(assignmentToParamIdMap.get(entry.getKey()));
                // A fresh sectional handler per assignment computes that assignment's result over
                // the same period parameter.
                SectionalServiceYearCalcHandler sectionalServiceYearCalcHandler =
                    new SectionalServiceYearCalcHandler();
                sectionalServiceYearCalcHandler.setServiceYearCalcUnit(serviceYearCalcUnit);
                sectionalServiceYearCalcHandler.setCalcServiceYearPeriodParam(calcServiceYearPeriodParam);
                long startCalc = System.currentTimeMillis();
                sectionalServiceYearCalcHandler.handle();
                LOGGER.debug("calc_end, assignmentId = {}, costTime = {} ms", entry.getKey(), System.currentTimeMillis() - startCalc);
                CalcPeriodServiceYearResult calcPeriodServiceYearResult =
                        sectionalServiceYearCalcHandler.getCalcPeriodServiceYearResult();
                list.add(calcPeriodServiceYearResult);
                // Units accumulate on this instance, so a second handle call appends to the units
                // left by the first.
                serviceYearCalcUnitList.add(serviceYearCalcUnit);
            }
            // Success is set only after every assignment has run. An exception from a sectional
            // handler propagates and leaves success unset, while the finally block still logs the
            // time.
            periodDateServiceYearCalcResult.setSuccess(Boolean.TRUE);
            periodDateServiceYearCalcResult.setCalcPeriodServiceYearResultList(list);
        } finally {
            LOGGER.info("calc_end, costTime = {} ms", System.currentTimeMillis() - start);

        }
    }

    /**
     * Queries perserlen records through IPerSerLenDomainService, restricted to the listed fields
     * and the given assignment ids, then groups them by assignment.id. Each group keeps the
     * query's row order.
     */
    private Map<Long, List<DynamicObject>> getLongListMap(List<Long> ids) {
        DynamicObject[] perserlenDysAll = IPerSerLenDomainService.getInstance().query(
                "id,employee,assignment,startdate,enddate,joincomdate,joinworktime,iscontinueserviceyear,iscurrentdata,comsercount,comserviceyear,socialworkage,adjustcomtime,comserviceadjyear,adjustworkage,adjustworktime,joincomsercount,adjuestjoincomtime,empstage.departdate",
                new QFilter[]{new QFilter("assignment.id", "in", ids)});
        Map<Long, List<DynamicObject>> perserlenDysMap =
            Stream.of(perserlenDysAll).collect(Collectors.groupingBy(dy -> dy.getLong("assignment.id")));
        return perserlenDysMap;
    }

    public CalcServiceYearPeriodParam getCalcServiceYearPeriodParam() {
        return calcServiceYearPeriodParam;
    }

    public List<ServiceYearCalcUnit> getServiceYearCalcUnitList() {
        return serviceYearCalcUnitList;
    }

    public void setServiceYearCalcUnitList(
            List<ServiceYearCalcUnit> serviceYearCalcUnitList) {
        this.serviceYearCalcUnitList = serviceYearCalcUnitList;
    }

    public void setCalcServiceYearPeriodParam(
            CalcServiceYearPeriodParam calcServiceYearPeriodParam) {
        this.calcServiceYearPeriodParam = calcServiceYearPeriodParam;
    }

    /**
     * Replaces all three fields, including the default unit list and result, so the outcome is
     * written into the objects the caller supplies.
     */
    public PeriodDateServiceYearCalcHandler(CalcServiceYearPeriodParam calcServiceYearPeriodParam,
            List<ServiceYearCalcUnit> serviceYearCalcUnitList,
            PeriodDateServiceYearCalcResult periodDateServiceYearCalcResult) {
        this.calcServiceYearPeriodParam = calcServiceYearPeriodParam;
        this.serviceYearCalcUnitList = serviceYearCalcUnitList;
        this.periodDateServiceYearCalcResult = periodDateServiceYearCalcResult;
    }

    /**
     * Meaningful after handle. On a validation failure the result holds the message and success
     * FALSE.
     */
    public PeriodDateServiceYearCalcResult getPeriodDateServiceYearCalcResult() {
        return periodDateServiceYearCalcResult;
    }

    public void setPeriodDateServiceYearCalcResult(
            PeriodDateServiceYearCalcResult periodDateServiceYearCalcResult) {
        this.periodDateServiceYearCalcResult = periodDateServiceYearCalcResult;
    }

    /**
     * Builds the assignment id to caller id map. dynamicObjects is read only for EMPLOYEE
     * (assignment rows) and EMPPOSORGREL (relation rows), so the ASSIGNMENT branch is called with
     * null.
     */
    private Map<Long, Long> getAssignmentToParamIdMap(List<Long> idList, HRModelType hrModelType, DynamicObject [] dynamicObjects) {
        Map<Long, Long> assignmentToParamIdMap = new HashMap<>(16);
        if (HRModelType.ASSIGNMENT.equals(hrModelType)) {
            for (Long id : idList) {
                // Each assignment id maps to itself.
                assignmentToParamIdMap.put(id, id);
            }
        } else if (HRModelType.EMPLOYEE.equals(hrModelType)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Keyed by assignment id with that assignment's employee.id as the value, so each
                // result points back to the employee the caller passed.
                assignmentToParamIdMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("employee.id"));
            }
        } else if (HRModelType.EMPPOSORGREL.equals(hrModelType)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Keyed by the relation's assignment.id with the relation id as the value. A
                // repeated assignment overwrites the earlier entry, so the last row wins.
                assignmentToParamIdMap.put(dynamicObject.getLong("assignment.id"), dynamicObject.getLong("id"));
            }
        }
        return assignmentToParamIdMap;
    }
}
