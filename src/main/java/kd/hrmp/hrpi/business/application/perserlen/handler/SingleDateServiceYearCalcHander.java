/*
 * Computes seniority on a single date for up to 250 ids in one call, where each id names an
 * employee, an assignment or an EMPPOSORGREL record. handle validates the request, picks the
 * singleton calculator for the service-year type and resolves every input id to an assignment id.
 * It then loads each assignment's seniority records and runs one ServiceYearCalcUnit per
 * assignment on the requested date. Details go into calcServiceYearResult, and the units built
 * stay in serviceYearCalcUnitMap keyed by the caller's id for use after handle returns.
 * calcServiceYearParam must be set first.
 */
package kd.hrmp.hrpi.business.application.perserlen.handler;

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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.perserlen.calc.CompanyServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.GroupServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.JoinComSerCountCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.SeniorityServiceYearCalc;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.sdk.hr.hpfs.business.internal.Repository.AssignmentRepository;
import kd.sdk.hr.hpfs.business.internal.Repository.EmployeeRepository;
import kd.sdk.hr.hpfs.business.internal.Repository.EmpposorgrelRepository;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearParam;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearQueryParam;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearResult;
import kd.sdk.hr.hrpi.common.entity.CalcServiceYearResultDetail;
import kd.sdk.hr.hrpi.common.entity.ServiceYearCalcUnit;
import kd.sdk.hr.hrpi.common.enums.CalcServiceYearResponseCode;
import kd.sdk.hr.hrpi.common.enums.HRModelType;
import kd.sdk.hr.hrpi.common.enums.ServiceYearType;

public class SingleDateServiceYearCalcHander {
    /**
     * 单个日期司龄计算参数
     */
    private CalcServiceYearParam calcServiceYearParam;


    /**
     * 司龄计算单元Map
     */
    private Map<Long, ServiceYearCalcUnit> serviceYearCalcUnitMap;

    /**
     * 单个日期司龄计算结果
     */
    private CalcServiceYearResult calcServiceYearResult = new CalcServiceYearResult();

    public SingleDateServiceYearCalcHander() {

    }

    /**
     * A unit map passed here does not survive handle, which replaces it; the result object does,
     * and details are appended to it.
     */
    public SingleDateServiceYearCalcHander(CalcServiceYearParam calcServiceYearParam, Map<Long, ServiceYearCalcUnit> serviceYearCalcUnitMap,
                                          CalcServiceYearResult calcServiceYearResult) {
        this.calcServiceYearParam = calcServiceYearParam;
        this.serviceYearCalcUnitMap = serviceYearCalcUnitMap;
        this.calcServiceYearResult = calcServiceYearResult;
    }

    public CalcServiceYearParam getCalcServiceYearParam() {
        return calcServiceYearParam;
    }

    public void setCalcServiceYearParam(CalcServiceYearParam calcServiceYearParam) {
        this.calcServiceYearParam = calcServiceYearParam;
    }

    public Map<Long, ServiceYearCalcUnit> getServiceYearCalcUnitMap() {
        return serviceYearCalcUnitMap;
    }

    public void setServiceYearCalcUnitMap(Map<Long, ServiceYearCalcUnit> serviceYearCalcUnitMap) {
        this.serviceYearCalcUnitMap = serviceYearCalcUnitMap;
    }

    public CalcServiceYearResult getCalcServiceYearResult() {
        return calcServiceYearResult;
    }

    public void setCalcServiceYearResult(CalcServiceYearResult calcServiceYearResult) {
        this.calcServiceYearResult = calcServiceYearResult;
    }

    /**
     * 处理
     */
    public void handle() {
        // Any map set earlier is replaced, so the map only ever holds units from the latest handle
        // call.
        serviceYearCalcUnitMap = new HashMap<>(16);
        List<CalcServiceYearQueryParam> paramList = calcServiceYearParam.getCalcServiceYearQueryParamList();
        // A request with more than 250 entries fails as a whole before any lookup, so nothing is
        // partially computed.
        if (paramList.size() > 250) {
            calcServiceYearResult.setMessage(ResManager.loadKDString("员工数量必须小于等于{0}个。", "PeriodDateServiceYearCalcHandler_0", "hrmp-hrpi-business", 250));
            calcServiceYearResult.setSuccess(Boolean.FALSE);
            return;
        }
        // The enum's values contain no null, so this rejects only a missing model type; any enum
        // value passes.
        if (Arrays.stream(HRModelType.values()).noneMatch(hrModelType -> hrModelType == calcServiceYearParam.getHrModelType())) {
            calcServiceYearResult.setMessage(ResManager
                    .loadKDString("CalcServiceYearPeriodParam.HRModelType "
                                    + "EMPLOYEE、ASSIGNMENT、EMPPOSORGREL必须填写一个。",
                            "PeriodDateServiceYearCalcHandler_2", "hrmp-hrpi-business"));
            calcServiceYearResult.setSuccess(Boolean.FALSE);
            return;
        }

        ServiceYearType serviceYearType = calcServiceYearParam.getServiceYearType();
        IServiceYearCalc iServiceYearCalc = null;
        if (serviceYearType == null) {
            calcServiceYearResult.setMessage(ResManager.loadKDString("ServiceYearTyp必须是SOCIALWORKAGE、COMSERVICEYEAR或COMSERCOUNT其中之一。", "PeriodDateServiceYearCalcHandler_5", "hrmp-hrpi-business"));
            calcServiceYearResult.setSuccess(Boolean.FALSE);
            return;
        } else {
            // Each type gets its own calculator; a type outside these four leaves iServiceYearCalc
            // null, and that null still reaches the units.
            switch (serviceYearType) {
                case SOCIALWORKAGE:
                    iServiceYearCalc = InstanceGenUtil.getSingletonInstance(SeniorityServiceYearCalc.class);
                    break;
                case COMSERVICEYEAR:
                    iServiceYearCalc = InstanceGenUtil.getSingletonInstance(CompanyServiceYearCalc.class);
                    break;
                case COMSERCOUNT:
                    iServiceYearCalc = InstanceGenUtil.getSingletonInstance(GroupServiceYearCalc.class);
                    break;
                case JOINCOMSERCOUNT:
                    iServiceYearCalc = InstanceGenUtil.getSingletonInstance(JoinComSerCountCalc.class);
                    break;
                default:
                    break;
            }
        }

        List<Long> idList = paramList.stream().map(CalcServiceYearQueryParam::getId).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> perserlenDysMap = new HashMap<>(16);
        Map<Long, Long> assignmentToParamIdMap = new HashMap<>(16);
        // 按模型类型查询任职对应的司龄数据及任职与参数id的映射
        if (HRModelType.ASSIGNMENT == calcServiceYearParam.getHrModelType()) {
            // In ASSIGNMENT mode the input ids are already assignment ids.
            perserlenDysMap = getLongListMap(idList);
            assignmentToParamIdMap = getAssignmentToParamIdMap(idList, calcServiceYearParam.getHrModelType(), null);
        } else if (HRModelType.EMPLOYEE == calcServiceYearParam.getHrModelType()) {
            // Only employees present in the returned map reach the record query; the others get no
            // detail.
            Map<Long, DynamicObject> longDynamicObjectMap = EmployeeRepository.queryPrimaryAssignmentByEmployeeIds(idList);
            List<Long> ids = longDynamicObjectMap.values().stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            perserlenDysMap = getLongListMap(ids);
            // The assignments are read again for their employee.id, which is how results map back
            // to the caller's employee ids.
            DynamicObject[] dynamicObjects = AssignmentRepository.queryByIds(ids);
            assignmentToParamIdMap = getAssignmentToParamIdMap(idList, calcServiceYearParam.getHrModelType(), dynamicObjects);
        } else if (HRModelType.EMPPOSORGREL == calcServiceYearParam.getHrModelType()) {
            DynamicObject[] dynamicObjects = EmpposorgrelRepository.queryByIds(new HashSet<>(idList));
            assignmentToParamIdMap = getAssignmentToParamIdMap(idList, calcServiceYearParam.getHrModelType(), dynamicObjects);
            // Each EMPPOSORGREL record contributes the assignment it points to.
            List<Long> ids = Arrays.stream(dynamicObjects).map(assignmentDy -> assignmentDy.getLong("assignment.id")).collect(Collectors.toList());
            perserlenDysMap = getLongListMap(ids);
        }

        // id，date映射
        Map<Long, Date> idDateMap = paramList.stream().collect(Collectors.toMap(CalcServiceYearQueryParam::getId, CalcServiceYearQueryParam::getDate, (existing, replacement) -> replacement));
        // 1.1 基于id分组循环
        for (Map.Entry<Long, List<DynamicObject>> entry : perserlenDysMap.entrySet()) {
            // 司龄数据所属的任职id
            Long assignmentId = entry.getKey();
            // Only assignments that have seniority records are iterated, so an input id without
            // records gets no detail, and the order follows the grouping map rather than the input
            // list.
            CalcServiceYearQueryParam queryParam = new CalcServiceYearQueryParam();
            // When two EMPPOSORGREL ids share an assignment, only the one stored last in
            // assignmentToParamIdMap is reported.
            Long paramId = assignmentToParamIdMap.get(assignmentId);
            queryParam.setDate(idDateMap.get(paramId));
            queryParam.setId(paramId);
            // The unit receives every record of the assignment, whereas the sectional handler
            // narrows it to one record at a time.
            ServiceYearCalcUnit serviceYearCalcUnit = new ServiceYearCalcUnit(assignmentId, serviceYearType, entry.getValue(), iServiceYearCalc);

            // With no mapping for the assignment, both paramId and the date passed here are null.
            CalcResult calcResult = serviceYearCalcUnit.calc(idDateMap.get(paramId));
            CalcServiceYearResultDetail calcServiceYearResultDetail = new CalcServiceYearResultDetail();
            // 此处按照字段映射传参即可
            calcServiceYearResultDetail.setCalcServiceYearQueryParam(queryParam);
            calcServiceYearResultDetail.setYear(calcResult.getYear());
            calcServiceYearResultDetail.setFormatYear(calcResult.getFormatYear());
            calcServiceYearResultDetail.setCalcServiceYearResponseCode(CalcServiceYearResponseCode.SUCCESS);
            // The model type is set inside the loop, so a result with no details never receives
            // it.
            calcServiceYearResult.setHrModelType(calcServiceYearParam.getHrModelType());
            calcServiceYearResult.getCalcServiceYearResultDetailList().add(calcServiceYearResultDetail);
            // Keyed by the caller's id, not the assignment id, so callers can look units up with
            // the ids they sent.
            serviceYearCalcUnitMap.put(queryParam.getId(), serviceYearCalcUnit);
        }
    }

    private Map<Long, List<DynamicObject>> getLongListMap(List<Long> ids) {
        // One query covers all ids, and the field list includes every field the sectional handler
        // reads from a record.
        DynamicObject[] perserlenDysAll = IPerSerLenDomainService.getInstance().query("id,employee,assignment,startdate," +
                        "enddate,joincomdate,joinworktime,iscontinueserviceyear,iscurrentdata,comsercount," +
                        "comserviceyear,socialworkage,adjustcomtime,comserviceadjyear," +
                        "adjustworkage,adjustworktime,joincomsercount,adjuestjoincomtime,empstage.departdate",
                new QFilter[]{new QFilter("assignment.id", "in", ids)});
        // Grouping creates keys only for assignments that returned records.
        Map<Long, List<DynamicObject>> perserlenDysMap = Stream.of(perserlenDysAll).collect(Collectors.groupingBy(dy -> dy.getLong("assignment.id")));
        return perserlenDysMap;
    }


    /**
     * Maps each assignment id to the id the caller sent; dynamicObjects is not read in ASSIGNMENT
     * mode, where null is passed.
     */
    private Map<Long, Long> getAssignmentToParamIdMap(List<Long> idList, HRModelType hrModelType, DynamicObject[] dynamicObjects) {
        Map<Long, Long> assignmentToParamIdMap = new HashMap<>(16);
        if (HRModelType.ASSIGNMENT.equals(hrModelType)) {
            for (Long id : idList) {
                // 任职模型下参数id即任职id
                assignmentToParamIdMap.put(id, id);
            }
        } else if (HRModelType.EMPLOYEE.equals(hrModelType)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // For EMPLOYEE, the assignment id maps to that assignment's employee.id.
                assignmentToParamIdMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("employee.id"));
            }
        } else if (HRModelType.EMPPOSORGREL.equals(hrModelType)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // For EMPPOSORGREL, a later record with the same assignment overwrites the earlier
                // one.
                assignmentToParamIdMap.put(dynamicObject.getLong("assignment.id"), dynamicObject.getLong("id"));
            }
        }
        return assignmentToParamIdMap;
    }

}
