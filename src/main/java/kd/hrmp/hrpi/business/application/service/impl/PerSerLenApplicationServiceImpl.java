/*
 * Loads service-length records for employees and computes several kinds of service length from
 * them. The result is either one figure up to a cut-off date or a table of date ranges with the
 * length that holds in each. getPerserlenDysMap gathers, for each requested employee, the
 * primary-assignment records of every employee sharing the same global person.
 * calPerSerLenInfosByDateRange sorts those records by start date and runs the group, linked and
 * social calculations over them; each of these first offers the work to registered
 * PersonSerLenSupport plugins, otherwise walks the records and lets calculateServiceYear cut the
 * period into yearly or half-yearly steps. The by-end-date methods put field names into
 * otherParams, again try plugins first, then pick an IServiceYearCalc by calculateField.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.dto.SerLenCalResult;
import kd.hrmp.hrpi.business.application.perserlen.calc.CompanyServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.GroupServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.JoinComSerCountCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.SeniorityServiceYearCalc;
import kd.hrmp.hrpi.business.application.perserlen.calc.WorkYearServiceYearCalc;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;
import kd.hrmp.hrpi.business.application.service.IPerSerLenApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.sdk.hr.hrpi.business.extpoint.perserlength.PersonSerLenEventArgs;
import kd.sdk.hr.hrpi.business.internal.support.HRPerSerLenSupport;
import kd.sdk.hr.hrpi.business.internal.support.PersonSerLenSupport;
import kd.sdk.hr.hrpi.business.service.AbstractServiceYearCalc;
import kd.sdk.hr.hrpi.business.service.IServiceYearCalc;
import kd.sdk.hr.hrpi.common.entity.CalcResult;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;

/**
 * Keeps no instance fields; the working state of a calculation lives in the SerLenCalResult
 * objects and maps that each call creates.
 */
public class PerSerLenApplicationServiceImpl implements IPerSerLenApplicationService {

    // 日志对象
    private static final Log LOGGER = LogFactory.getLog(PerSerLenApplicationServiceImpl.class);

    @Override
    public DynamicObject[] queryPerserlenDys(String properties, QFilter[] filters) {
        // Passes the property list and filters straight to the domain service query, with no extra
        // filtering or post-processing.
        return IPerSerLenDomainService.getInstance().query(properties, filters);
    }

    @Override
    public Map<Long, List<DynamicObject>> getPerserlenDysMap(List<Long> employeeIds) {
        // Only the global person of each requested id is read here; ids with no employee row get
        // no entry in globalEmployeeIdMap and are skipped in the loop below.
        DynamicObject[] employees = IEmployeeApplicationService.getInstance().queryEmployee(
                "globalperson",new QFilter[]{ new QFilter("id","in",employeeIds)});
        // An empty map, not null, is returned when none of the ids exist, and likewise at the
        // second empty check, so callers can iterate the result without a null check.
        if (HRArrayUtils.isEmpty(employees)) {
            LOGGER.info("cannot query any employee");
            return new HashMap<>(16);
        }
        // Maps employee id to global person id; if the query yields the same id twice, the merge
        // function keeps the later value instead of letting toMap throw IllegalStateException.
        Map<Long, Long> globalEmployeeIdMap = Stream.of(employees).collect(
                Collectors.toMap(
                        dy -> dy.getLong("id"),
                        dy -> dy.getLong("globalperson.id"),
                        (oldvalue,newvalue) -> newvalue));
        // 查询同一自然人下的所有员工
        DynamicObject[] employeeAlls = IEmployeeApplicationService.getInstance().queryEmployee(
                "globalperson",new QFilter[]{new QFilter("globalperson","in",globalEmployeeIdMap.values())});
        // Takes every employee of those global persons, including ones not requested, so the
        // records of other employments of the same person are gathered too.
        List<Long> employeeIdsAll = Stream.of(employeeAlls).map(dy->dy.getLong("id")).collect(Collectors.toList());
        // 查询这些员工主任职的服务年限数据
        DynamicObject[] perserlenDysAll = IPerSerLenDomainService.getInstance().query(
                "id,employee,assignment,startdate,enddate,joincomdate,joinworktime,iscontinueserviceyear,iscurrentdata,comsercount,comserviceyear,socialworkage,adjustcomtime,comserviceadjyear,adjustworkage,adjustworktime",
                new QFilter[]{new QFilter("employee","in",employeeIdsAll),
                new QFilter("assignment.isprimary","=","1")});
        if (HRArrayUtils.isEmpty(perserlenDysAll)) {
            LOGGER.info("cannot query any perserlen");
            return new HashMap<>(16);
        }
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(employeeIds.size());
        // 按自然人分组
        Map<Long, List<DynamicObject>> globalEmployeeAllMap = Stream.of(employeeAlls).collect(
                Collectors.groupingBy(dy -> dy.getLong("globalperson.id")));
        // 按员工分组
        Map<Long, List<DynamicObject>> employeePerserlenDysMap = Stream.of(perserlenDysAll).collect(
                Collectors.groupingBy(dy-> dy.getLong("employee.id")));
        // Worked case: request [1], where employees 1 and 2 share global person 100 and each has
        // one primary-assignment record; the entry for 1 then holds both records. Lists keep query
        // order, which is why calPerSerLenInfosByDateRange sorts them afterwards.
        for (Long employeeId:employeeIds){
            List<DynamicObject> currPerserlenDyList = new ArrayList<>(16);
            // An employee missing from the first query gives a null global person, the group
            // lookup then returns null, and that employee gets no entry at all rather than an
            // empty list.
            Long globalPersonId = globalEmployeeIdMap.get(employeeId);
            List<DynamicObject> globalEmployeeList = globalEmployeeAllMap.get(globalPersonId);
            if(HRCollUtil.isEmpty(globalEmployeeList)){
                LOGGER.info("globalEmployeeList is empty, employeeId is {}",employeeId);
                continue;
            }
            for (DynamicObject employeeDy:globalEmployeeList){
                List<DynamicObject> list = employeePerserlenDysMap.get(employeeDy.getLong("id"));
                // Employees of the same person without any primary-assignment record have no group
                // in employeePerserlenDysMap, hence the null check.
                if (list != null) {
                    currPerserlenDyList.addAll(list);
                }
            }
            // An employee whose person has no records at all still gets an empty list; a duplicate
            // id in employeeIds just overwrites the entry with an equal list.
            resultMap.put(employeeId, currPerserlenDyList);
        }
        return resultMap;
    }

    /**
     * 按时间区间段计算多个员工的各项服务年限。
     * @param employeeIds 参与计算的员工id列表
     * @param startDate 计算开始日期
     * @param endDate 计算结束日期
     * @param precision 计算精度，0.5表示按半年计算，其他值均按一年计算
     * @return 第一层Long为员工ID，第二层String为年限类型（comSerCalResult表示集团内服务年限，companyWorkAgeCalResult表示链接服务年限，socialWorkAgeCalResult表示社会工龄），第三层String为时间区间段（如2011-01-01~2011-06-30），Double为该区间的服务年限
     */
    @Override
    public Map<Long, Map<String, Map<String, Double>>> calPerSerLenInfosByDateRange(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision) {
        // 输出参数
        Map<Long, Map<String, Map<String, Double>>> resultMap = new HashMap<>(16);
        // 校验数据
        if (startDate == null || endDate == null) {
            LOGGER.info("startDate == null || endDate == null");
            return resultMap;
        }
        LOGGER.info("startDate:{}, endDate:{}", startDate, endDate);
        // 计算精度是半年或者一年
        if (!BigDecimal.valueOf(0.5).equals(precision)){
            // BigDecimal.equals compares scale as well, so only a value equal to
            // BigDecimal.valueOf(0.5) (unscaled 5, scale 1) keeps half-year steps; 0.50, 2 or null
            // all become 1. getCrossDateByPrecision and calculateServiceYear rely on precision
            // being exactly one of these two values.
            precision = BigDecimal.ONE;
        }
        // Employees absent from perserlenDysMap are absent from the result too; an employee whose
        // record list is empty still gets an empty inner map.
        Map<Long, List<DynamicObject>> perserlenDysMap = getPerserlenDysMap(employeeIds);
        for (Map.Entry<Long, List<DynamicObject>> entry : perserlenDysMap.entrySet()) {
            // 员工id
            Long employeeId = entry.getKey();
            // 员工结果集
            Map<String, Map<String, Double>> empResultMap = new HashMap<>(16);
            resultMap.put(employeeId,empResultMap);
            List<DynamicObject> perserlenDys = entry.getValue();
            if (CollectionUtils.isEmpty(perserlenDys)) {
                continue;
            }
            // Records without a start date are dropped and the rest ordered by startdate; the same
            // sorted list feeds all three calculations, and each loop relies on this order to
            // carry accumulated length forward from earlier records.
            List<DynamicObject> sortedList = perserlenDys.stream().filter(dy -> dy.getDate("startdate") != null)
                    .sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());
            // 计算集团内工龄用的数据实体
            SerLenCalResult comSerResultEntity = new SerLenCalResult("comsercount",startDate, endDate, precision);
            // Each kind gets its own SerLenCalResult because the calculations move its start date
            // and overwrite its last length while walking the records; sharing one would start the
            // next kind from a moved start date.
            empResultMap.put("comSerCalResult",comSerAgeCal(employeeId,sortedList,comSerResultEntity));
            // 计算链接工龄用的数据实体
            SerLenCalResult companyWorkResultEntity = new SerLenCalResult("comserviceyear",startDate, endDate, precision);
            empResultMap.put("companyWorkAgeCalResult",companyWorkAgeCal(employeeId,sortedList,companyWorkResultEntity));
            // 计算社会工龄用的数据实体
            SerLenCalResult socialWorkResultEntity = new SerLenCalResult("socialworkage",startDate, endDate, precision);
            empResultMap.put("socialWorkAgeCalResult",socialWorkAgeCal(employeeId,sortedList,socialWorkResultEntity));
        }
        LOGGER.info("resultMap:{}", resultMap);
        return resultMap;
    }

    /**
     * 计算员工集团内服务年限，计算字段为comsercount
     * @param perserlenDys 服务年限数据
     * @param endDate 计算截止日期
     * @param otherParams 其他参数，为空时新建
     * @return 服务年限
     */
    @Override
    public BigDecimal calComSerAgeByEndDate(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams) {
        // The caller's map is written into, so the four keys put here remain in it after the call.
        // Plugins receive them through PersonSerLenEventArgs, while calculateServiceYearNew reads
        // only calculateField.
        otherParams = otherParams == null ? new HashMap<>(16) : otherParams;
        otherParams.put("calculateField", "comsercount");
        otherParams.put("serviceStartField", "joincomdate");
        otherParams.put("serviceEndField", "enddate");
        otherParams.put("adjustField", "adjustcomtime");
        // Plugins get the first chance; a non-null getResultData replaces the built-in result
        // entirely, while null falls through to calculateServiceYearNew.
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())) {
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(perserlenDys,endDate, otherParams);
            PersonSerLenSupport.calComSerAgeByEndDate(personSerLenEventArgs);
            BigDecimal resultData = personSerLenEventArgs.getResultData();
            if(resultData != null) {
                return resultData;
            }
        }
        return calculateServiceYearNew(perserlenDys, endDate,otherParams);
    }

    /**
     * 计算员工链接服务年限，计算字段为comserviceyear
     * @param perserlenDys 服务年限数据
     * @param endDate 计算截止日期
     * @param otherParams 其他参数，为空时新建
     * @return 服务年限
     */
    @Override
    public BigDecimal calCompanyWorkAgeByEndDate(Collection<DynamicObject> perserlenDys, Date endDate,
            Map<String, Object> otherParams) {
        otherParams = otherParams == null ? new HashMap<>(16) : otherParams;
        // Linked service length starts at startdate and uses comserviceadjyear as its adjustment,
        // whereas the group figure above starts at joincomdate with adjustcomtime.
        otherParams.put("calculateField", "comserviceyear");
        otherParams.put("serviceStartField", "startdate");
        otherParams.put("serviceEndField", "enddate");
        otherParams.put("adjustField", "comserviceadjyear");
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())){
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(perserlenDys,endDate, otherParams);
            PersonSerLenSupport.calCompanyWorkAgeByEndDate(personSerLenEventArgs);
            BigDecimal resultData = personSerLenEventArgs.getResultData();
            if(resultData != null) {
                return resultData;
            }
        }
        return calculateServiceYearNew(perserlenDys, endDate,otherParams);
    }

    /**
     * 计算员工社会工龄，计算字段为socialworkage
     * @param perserlenDys 服务年限数据
     * @param endDate 计算截止日期
     * @param otherParams 其他参数，为空时新建
     * @return 社会工龄
     */
    @Override
    public BigDecimal calSocialWorkAgeByEndDate(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams) {
        otherParams = otherParams == null ? new HashMap<>(16) : otherParams;
        otherParams.put("calculateField", "socialworkage");
        // Social work age and work year share joinworktime as start and differ in calculateField
        // and adjustment field; calculateField alone decides between SeniorityServiceYearCalc and
        // WorkYearServiceYearCalc.
        otherParams.put("serviceStartField", "joinworktime");
        otherParams.put("serviceEndField", "enddate");
        otherParams.put("adjustField", "adjustworkage");
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())){
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(perserlenDys,endDate, otherParams);
            PersonSerLenSupport.calSocialWorkAgeByEndDate(personSerLenEventArgs);
            BigDecimal resultData = personSerLenEventArgs.getResultData();
            if(resultData != null) {
                return resultData;
            }
        }
        return calculateServiceYearNew(perserlenDys, endDate,otherParams);
    }

    /**
     * 计算员工工作年限，计算字段为workyear
     * @param perserlenDys 服务年限数据
     * @param endDate 计算截止日期
     * @param otherParams 其他参数，为空时新建
     * @return 工作年限
     */
    @Override
    public BigDecimal calWorkYearAgeByEndDate(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams) {
        otherParams = otherParams == null ? new HashMap<>(16) : otherParams;
        otherParams.put("calculateField", "workyear");
        otherParams.put("serviceStartField", "joinworktime");
        otherParams.put("serviceEndField", "enddate");
        otherParams.put("adjustField", "adjustworktime");
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())){
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(perserlenDys,endDate, otherParams);
            PersonSerLenSupport.calWorkYearAgeByEndDate(personSerLenEventArgs);
            BigDecimal resultData = personSerLenEventArgs.getResultData();
            if(resultData != null) {
                return resultData;
            }
        }
        return calculateServiceYearNew(perserlenDys, endDate,otherParams);
    }

    /**
     * 计算员工本组织内工龄，计算字段为joincomsercount
     * @param perserlenDys 服务年限数据
     * @param endDate 计算截止日期
     * @param otherParams 其他参数，为空时新建
     * @return 本组织内工龄
     */
    @Override
    public BigDecimal calJoinComSerCountByEndDate(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams) {
        otherParams = otherParams == null ? new HashMap<>(16) : otherParams;
        otherParams.put("calculateField", "joincomsercount");
        otherParams.put("serviceStartField", "joincomdate");
        otherParams.put("serviceEndField", "enddate");
        // The adjustment field name adjuestjoincomtime is passed as it stands; within this class
        // only plugins receive it, since JoinComSerCountCalc is chosen by calculateField and never
        // gets otherParams.
        otherParams.put("adjustField", "adjuestjoincomtime");
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())){
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(perserlenDys,endDate, otherParams);
            PersonSerLenSupport.calJoinComSerCountByEndDate(personSerLenEventArgs);
            BigDecimal resultData = personSerLenEventArgs.getResultData();
            if(resultData != null) {
                return resultData;
            }
        }
        return calculateServiceYearNew(perserlenDys, endDate,otherParams);
    }

    /**
     * 按计算字段选择对应的年限计算器进行计算
     * @param perserlenDys 服务年限数据
     * @param endDate 计算截止日期
     * @param otherParams 其他参数，calculateField为计算字段
     * @return 计算成功时返回格式化后的年限，否则返回0
     */
    private BigDecimal calculateServiceYearNew(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams){
        // Starts with CompanyServiceYearCalc so an unmatched calculateField still yields a
        // calculator; each of the five public callers sets one of the listed values, so each maps
        // to its own class.
        IServiceYearCalc iServiceYearCalc = InstanceGenUtil.getSingletonInstance(CompanyServiceYearCalc.class);
        String calculateField = (String) otherParams.get("calculateField");
        if("comserviceyear".equals(calculateField)){
            iServiceYearCalc = InstanceGenUtil.getSingletonInstance(CompanyServiceYearCalc.class);
        }else if("socialworkage".equals(calculateField)){
            iServiceYearCalc = InstanceGenUtil.getSingletonInstance(SeniorityServiceYearCalc.class);
        }else if("workyear".equals(calculateField)){
            iServiceYearCalc = InstanceGenUtil.getSingletonInstance(WorkYearServiceYearCalc.class);
        }else if("comsercount".equals(calculateField)){
            iServiceYearCalc = InstanceGenUtil.getSingletonInstance(GroupServiceYearCalc.class);
        }else if("joincomsercount".equals(calculateField)){
            iServiceYearCalc = InstanceGenUtil.getSingletonInstance(JoinComSerCountCalc.class);
        }
        // calc takes only the end date, so the records are handed over beforehand through
        // setServiceYearDynamicObjectList as a new ArrayList copy of the collection, on the
        // instance returned by getSingletonInstance; a calculator not extending
        // AbstractServiceYearCalc receives no records from here.
        if(iServiceYearCalc instanceof AbstractServiceYearCalc){
            AbstractServiceYearCalc abstractCalc = (AbstractServiceYearCalc)iServiceYearCalc;
            abstractCalc.setServiceYearDynamicObjectList(new ArrayList<>(perserlenDys));
        }
        CalcResult calcResult = iServiceYearCalc.calc(endDate);
        // A failed CalcResult is returned as BigDecimal.ZERO, the same value an actual zero length
        // would give.
        if (calcResult.isSuccess()) {
            BigDecimal year = calcResult.getFormatYear();
            return year;
        } else {
            return BigDecimal.ZERO;
        }
    }

    @SuppressWarnings("unused")
    private BigDecimal calculateServiceYear(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams){
        String calculateField = (String)otherParams.get("calculateField");
        String serviceStartField = (String)otherParams.get("serviceStartField");
        String serviceEndField = (String)otherParams.get("serviceEndField");
        String adjustField = (String)otherParams.get("adjustField");
        // 未指定scale时取计算字段的精度
        int scale = otherParams.get("scale") == null
                ? BusinessDataUtil.getFieldScale("hrpi_perserlen",calculateField):(Integer)otherParams.get("scale");
        // 入参没有数据返回0
        if (CollectionUtils.isEmpty(perserlenDys)) {
            LOGGER.info("That is not perserlen need calculate");
            return BigDecimal.ZERO;
        }
        // 计算时间未传取当前日期
        if (endDate == null) {
            endDate = new Date();
        }
        if (serviceStartField == null || serviceEndField == null) {
            return BigDecimal.ZERO;
        }
        // 按照日期升序；数据过滤:开始时间不能为空
        List<DynamicObject> sortedList = perserlenDys.stream().filter(dy-> dy.getDate("startdate") != null).sorted(
                Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());
        // 累计长度
        BigDecimal len = BigDecimal.ZERO;
        // 上份工龄
        BigDecimal addAgeLast = BigDecimal.ZERO;
        for (DynamicObject perserlenDy : sortedList) {
            // 服务开始时间
            Date serviceStart = perserlenDy.getDate(serviceStartField);
            // 服务结束时间
            Date serviceEnd = perserlenDy.getDate(serviceEndField);
            if (perserlenDy.getBoolean("iscurrentdata") && serviceEnd == null) {
                serviceEnd = new Date();
            }
            // 按开始日期计算时，不连续计算工龄的记录清空之前累计的工龄
            if ("startdate".equals(serviceStartField)) {
                boolean isContinueServiceYear = perserlenDy.getBoolean("iscontinueserviceyear");
                if (!isContinueServiceYear) {
                    addAgeLast = BigDecimal.ZERO;
                }
            }
            // 调整时间
            BigDecimal adjustAge = perserlenDy.getBigDecimal(adjustField);
            // 起止时间缺失、开始时间不早于结束时间或不早于计算日期时终止计算
            if (serviceStart == null || serviceEnd == null || serviceStart.compareTo(serviceEnd) >= 0 || serviceStart.compareTo(endDate) >= 0) {
                len = len.add(adjustAge);
                len = len.add(addAgeLast);
                addAgeLast = BigDecimal.ZERO;
                break;
            }
            // 计算社会工龄和工作年限直接按照计算日期算
            if ("socialworkage".equals(calculateField) || "workyear".equals(calculateField)) {
                len = HRPerSerLenSupport.calcYearsDiffNew(endDate,serviceStart,scale);
                len = len.add(adjustAge);
                continue;
            }
            // 在计算日期前结束的记录累计到上份工龄，继续下一条
            if (serviceEnd.compareTo(endDate) < 0 && sortedList.size() != 1) {
                addAgeLast = addAgeLast.add(HRPerSerLenSupport.calcYearsDiffNew(serviceEnd,serviceStart,scale));
                addAgeLast = addAgeLast.add(adjustAge);
            } else {
                if (serviceEnd.compareTo(endDate) >= 0) {
                    len = len.add(HRPerSerLenSupport.calcYearsDiffNew(endDate,serviceStart,scale));
                } else {
                    len = len.add(HRPerSerLenSupport.calcYearsDiffNew(serviceEnd,serviceStart,scale));
                }
                len = len.add(adjustAge);
                len = len.add(addAgeLast);
                addAgeLast = BigDecimal.ZERO;
                break;
            }
        }
        if (!addAgeLast.equals(BigDecimal.ZERO)) {
            len = len.add(addAgeLast);
        }
        return len;
    }

    /**
     * 计算集团内服务年限
     */
    private Map<String, Double> comSerAgeCal(Long employeeId, List<DynamicObject> perserlenDyList, SerLenCalResult comSerResultEntity) {
        // 插件扩展
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())) {
            // The event carries the employee, the requested range, the precision and the sorted
            // records; a non-null getResultMap is returned as is and the loop below is skipped.
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(employeeId,
                    comSerResultEntity.getStartDate(),comSerResultEntity.getEndDate(),comSerResultEntity.getPrecision(),perserlenDyList);
            PersonSerLenSupport.empComSerCountCal(personSerLenEventArgs);
            Map<String,Double> resultMap = personSerLenEventArgs.getResultMap();
            if(resultMap != null) {
                return resultMap;
            }
        }
        // 输出参数
        Map<String, Double> resultMap = new HashMap<>(16);
        // 计算结束时间
        Date endDate = comSerResultEntity.getEndDate();
        // 上份工龄
        BigDecimal comSerAgeLast = BigDecimal.ZERO;
        // Each record starts from the comsercount of all earlier records plus its own
        // adjustcomtime; e.g. after records with comsercount 2 and 3, a third record with
        // adjustcomtime 0.5 starts at 5.5.
        for (DynamicObject perserlenDy : perserlenDyList) {
            // 加入集团时间
            Date joinComStartDate = perserlenDy.getDate("joincomdate");
            boolean isCurrentData = perserlenDy.getBoolean("iscurrentdata");
            Date joinComEndDate = perserlenDy.getDate("enddate");
            // An open current record with no end date is treated as running up to today; a
            // non-current one without end date leaves serviceEnd null and calculateServiceYear
            // adds nothing for it.
            if (joinComEndDate == null && isCurrentData) {
                joinComEndDate = new Date();
            }
            // 起始长度
            BigDecimal len = comSerAgeLast.add(perserlenDy.getBigDecimal("adjustcomtime"));
            // 重置计算用参数
            comSerResultEntity.setServiceStart(joinComStartDate);
            comSerResultEntity.setServiceEnd(joinComEndDate);
            // The entity is reused for every record: serviceStart, serviceEnd and lastLength are
            // overwritten before each call, and startDate is advanced after it, so each call sees
            // only this record's dates.
            comSerResultEntity.setLastLength(len);
            // 计算当前记录在给定时间区间内的服务年限
            resultMap.putAll(calculateServiceYear(comSerResultEntity));
            // 如果计算结束时间在本次任职期间，则不需要下次遍历
            Date workEndDate = joinComEndDate;
            // Stops after the record that ends on or after the requested end date; otherwise the
            // start date moves to this record's end so the next record's ranges begin where this
            // one stopped.
            if (workEndDate.compareTo(endDate) >= 0) {
                break;
            }
            // 下次计算开始时间是本次任职的结束时间
            comSerResultEntity.setStartDate(workEndDate);
            // 上次积累的工龄加上本份经历的工龄作为下份经历起始调整时长
            comSerAgeLast = comSerAgeLast.add(perserlenDy.getBigDecimal("comsercount"));
        }
        // When no range was produced but a positive length is carried, one range from the entity's
        // current start date, which may have been moved to a record end, up to the requested end
        // is stored with that length.
        if (resultMap.size() ==0 && comSerResultEntity.getLastLength().compareTo(BigDecimal.ZERO)>0){
            setDateRangeInMap(comSerResultEntity.getStartDate(),endDate,resultMap,comSerResultEntity.getLastLength());
        }
        return resultMap;
    }

    /**
     * 计算链接服务年限
     */
    private Map<String, Double> companyWorkAgeCal(Long employeeId, List<DynamicObject> perserlenDyList, SerLenCalResult companyWorkResultEntity) {
        // 插件扩展
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())) {
            // Same plugin hook as the group calculation, through empCompanyWorkAgeCal; a non-null
            // result map bypasses the record walk.
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(employeeId,
                    companyWorkResultEntity.getStartDate(),companyWorkResultEntity.getEndDate(),companyWorkResultEntity.getPrecision(),perserlenDyList);
            PersonSerLenSupport.empCompanyWorkAgeCal(personSerLenEventArgs);
            Map<String,Double> resultMap = personSerLenEventArgs.getResultMap();
            if(resultMap != null) {
                return resultMap;
            }
        }
        // 输出参数
        Map<String, Double> resultMap = new HashMap<>(16);
        // 计算结束时间
        Date endDate = companyWorkResultEntity.getEndDate();
        // 上份工龄
        BigDecimal companyWorkAgeLast = BigDecimal.ZERO;
        for (DynamicObject perserlenDy : perserlenDyList) {
            // 起始时间
            Date companyStartDate = perserlenDy.getDate("startdate");
            // 是否为当前数据
            boolean isCurrentData = perserlenDy.getBoolean("iscurrentdata");
            // 结束时间
            Date companyWorkEndDate = perserlenDy.getDate("enddate");
            if (isCurrentData && companyWorkEndDate == null) {
                companyWorkEndDate = new Date();
            }
            // 起始长度
            BigDecimal len;
            // 连续计算工龄时在上份工龄基础上累加，否则从0开始
            boolean isContinueServiceYear = perserlenDy.getBoolean("iscontinueserviceyear");
            // Worked case: a continuous record following one with comserviceyear 3 and carrying
            // comserviceadjyear 0.5 starts at 3.5; the same record marked not continuous starts at
            // 0.5.
            if (isContinueServiceYear) {
                len = companyWorkAgeLast.add(perserlenDy.getBigDecimal("comserviceadjyear"));
            } else {
                len = BigDecimal.ZERO.add(perserlenDy.getBigDecimal("comserviceadjyear"));
            }
            // 重置计算用参数
            companyWorkResultEntity.setServiceStart(companyStartDate);
            companyWorkResultEntity.setServiceEnd(companyWorkEndDate);
            companyWorkResultEntity.setLastLength(len);
            // 计算当前记录在给定时间区间内的服务年限
            resultMap.putAll(calculateServiceYear(companyWorkResultEntity));
            // 连续计算工龄时上份工龄取本条记录的链接服务年限，否则累加
            if (isContinueServiceYear){
                // The carry rule differs from the starting rule: a continuous record replaces the
                // carry with its own comserviceyear, a non-continuous one adds to it; e.g. carry 2
                // then a non-continuous record with comserviceyear 1 gives carry 3 for the next
                // record.
                companyWorkAgeLast = perserlenDy.getBigDecimal("comserviceyear");
            }else {
                companyWorkAgeLast = companyWorkAgeLast.add(perserlenDy.getBigDecimal("comserviceyear"));
            }
            // 如果计算结束时间在本次任职期间，则不需要下次遍历
            Date workEndDate = companyWorkEndDate;
            // Same stop rule as the group calculation: the walk ends at the first record ending on
            // or after the requested end date.
            if (workEndDate.compareTo(endDate) >= 0) {
                break;
            }
            // 下次计算开始时间是本次任职的结束时间
            companyWorkResultEntity.setStartDate(workEndDate);
        }
        // Fallback as in the group calculation: a positive carried length with no produced range
        // yields one range ending at the requested end date.
        if (resultMap.size() ==0 && companyWorkResultEntity.getLastLength().compareTo(BigDecimal.ZERO)>0){
            setDateRangeInMap(companyWorkResultEntity.getStartDate(),endDate,resultMap,companyWorkResultEntity.getLastLength());
        }
        return resultMap;
    }

    /**
     * 计算社会工龄
     */
    private Map<String, Double> socialWorkAgeCal(Long employeeId, List<DynamicObject> perserlenDysRaw, SerLenCalResult socialWorkResultEntity) {
        // 插件扩展
        if(!CollectionUtils.isEmpty(PersonSerLenSupport.getPluginProxy().getPlugins())){
            // Plugin hook through empSocialWorkAgeCal; a non-null result map is returned without
            // the calculation below.
            PersonSerLenEventArgs personSerLenEventArgs = new PersonSerLenEventArgs(employeeId,
                    socialWorkResultEntity.getStartDate(),socialWorkResultEntity.getEndDate(),socialWorkResultEntity.getPrecision(),perserlenDysRaw);
            PersonSerLenSupport.empSocialWorkAgeCal(personSerLenEventArgs);
            Map<String,Double> resultMap = personSerLenEventArgs.getResultMap();
            if(resultMap != null) {
                return resultMap;
            }
        }
        // 上份工龄
        BigDecimal socialWorkAgeLast = BigDecimal.ZERO;
        // 只使用结束时间最晚的数据作为基础数据
        Optional<DynamicObject> optional = perserlenDysRaw.stream().max(Comparator.comparing(dy->dy.getDate("enddate"), Comparator.nullsLast(Comparator.naturalOrder())));
        // Only one record contributes: the one with the latest enddate (a record without one counts
        // as latest), whose joinworktime starts the service and whose adjustworkage is the starting
        // length; the other records add nothing to this figure.
        DynamicObject recentDy = optional.orElseGet(()-> perserlenDysRaw.get(0));
        // socialWorkAgeLast is never changed in this method, so the starting length equals
        // adjustworkage alone.
        BigDecimal len = socialWorkAgeLast.add(recentDy.getBigDecimal("adjustworkage"));
        Date joinWorkTime = recentDy.getDate("joinworktime");
        boolean isCurrentData = recentDy.getBoolean("iscurrentdata");
        Date joinWorkEndDate = recentDy.getDate("enddate");
        if (isCurrentData && joinWorkEndDate == null) {
            joinWorkEndDate = new Date();
        }
        // 重置计算用参数
        socialWorkResultEntity.setServiceStart(joinWorkTime);
        socialWorkResultEntity.setServiceEnd(joinWorkEndDate);
        socialWorkResultEntity.setLastLength(len);

        // 计算当前记录在给定时间区间内的服务年限
        Map<String, Double> resultMap = calculateServiceYear(socialWorkResultEntity);
        // The start date is never moved in this method, so the fallback range spans the whole
        // requested period with the starting length.
        if (resultMap.size() ==0 && socialWorkResultEntity.getLastLength().compareTo(BigDecimal.ZERO)>0){
            setDateRangeInMap(socialWorkResultEntity.getStartDate(),socialWorkResultEntity.getEndDate(),resultMap,socialWorkResultEntity.getLastLength());
        }
        return resultMap;
    }

    /**
     * 按照服务开始和结束时间计算各种服务年限并将其存储到结果map中
     * @param calResultEntity 用于计算各种服务年限的实体
     * @return 计算后的结果集
     */
    private Map<String, Double> calculateServiceYear(SerLenCalResult calResultEntity){
        // Produces consecutive ranges, each ending the day before the next anniversary (or
        // half-year mark) of serviceStart, clipped to both the requested and the service period,
        // with the length rising by precision at each mark.
        Date startDate = calResultEntity.getStartDate();
        Date endDate = calResultEntity.getEndDate();
        Date serviceStart = calResultEntity.getServiceStart();
        Date serviceEnd = calResultEntity.getServiceEnd();
        BigDecimal precision = calResultEntity.getPrecision();
        BigDecimal initialLength = calResultEntity.getLastLength();
        // Ranges are written into the map the entity returns from getPeriodResult, and that same
        // map is returned, so every path below returns it whether filled or not.
        Map<String, Double> result = calResultEntity.getPeriodResult();
        // Missing service dates, such as a non-current record without an end date, leave the map
        // as it is.
        if (serviceStart == null || serviceEnd == null) {
            return result;
        }
        int scale = BusinessDataUtil.getFieldScale("hrpi_perserlen", calResultEntity.getCalculateField());
        // 开始时间超过服务结束时间则返回结果
        if (startDate.compareTo(serviceEnd) > 0) {
            LOGGER.info("startDate:{}, serviceEnd:{}, endDate:{}", startDate, serviceEnd, endDate);
            return result;
        }

        // 起始工龄长度
        BigDecimal len = initialLength;
        // 当前区间的开始时间
        Date startDateTemp = new Date(startDate.getTime());
        // 跨周期时间
        Date crossDate = new Date(serviceStart.getTime());
        // Each pass stores one range and moves startDateTemp to the next mark; the loop ends when
        // the start passes the service end or the requested end, or through the breaks below.
        while (startDateTemp.compareTo(serviceEnd) <= 0 && startDateTemp.compareTo(endDate) <= 0) {
            boolean ifMultipled = false;
            // 如果没有跳周期则不累加，跳过n个周期则先加n-1个周期
            if (startDateTemp.compareTo(crossDate) > 0) {
                // When the range starts past crossDate, crossDate jumps forward by whole periods.
                // Worked case with precision 1: serviceStart 2010-03-01, start 2015-06-01; if
                // calcYearsDiffNew gives 5.25, multiple is 5, crossDate becomes 2015-03-01, and
                // len grows by 4 here plus 1 below, reaching the initial length plus 5.
                BigDecimal yearsDiff = HRPerSerLenSupport.calcYearsDiffNew(startDateTemp,crossDate,scale);
                int multiple;
                // 按年为周期计算
                if (BigDecimal.ONE.equals(precision)){
                    multiple = yearsDiff.intValue();
                    crossDate = HRDateTimeUtils.addYear(crossDate, multiple);
                } else {
                    // Half-year steps: multiple counts whole half-years, rounding down, e.g. a
                    // difference of 1.7 gives 3 and moves crossDate by 18 months.
                    multiple = yearsDiff.divide(precision,RoundingMode.DOWN).intValue();
                    crossDate = HRDateTimeUtils.addMonth(crossDate, multiple * 6);
                }
                if (multiple>1){
                    len = len.add(precision.multiply(new BigDecimal(multiple-1)));
                }
                ifMultipled = true;
            }
            if (startDateTemp.compareTo(crossDate) >= 0 || crossDate.compareTo(serviceStart) == 0) {
                // 跨周期日期处理
                crossDate = getCrossDateByPrecision(crossDate,precision);
                // On the first pass crossDate equals serviceStart and is moved one period on. If
                // the requested start lies before serviceStart nothing was skipped and no length
                // is added, so the first range runs from the requested start to the day before the
                // first mark, e.g. 2009-01-01~2011-02-28 for serviceStart 2010-03-01, with the
                // initial length.
                if (ifMultipled){
                    // 跳过周期后再累加一个周期
                    len = len.add(precision);
                }
            }
            // Three endings: the next mark lies past the service end, past the requested end, or
            // neither; only the last keeps looping, storing the range from the start to the day
            // before the mark.
            if (crossDate.compareTo(serviceEnd) > 0) {
                // 新的跨周期日期已经超过服务结束日期则直接结束
                setDateRangeInMap(startDateTemp, serviceEnd, result, len);
                break;
            } else if (crossDate.compareTo(endDate) > 0) {
                // 新的跨周期日期已经超过计算的结束日期则直接结束
                setDateRangeInMap(startDateTemp, endDate, result, len);
                break;
            } else {
                // 否则将从开始日期到新的跨周期日期前一天之间的工龄长度存入结果map
                setDateRangeInMap(startDateTemp,HRDateTimeUtils.addDay(crossDate,-1L),result,len);
            }
            // Worked case, precision 1, initial length 0, range 2011-01-01 to 2013-12-31, service
            // 2010-03-01 to 2020-01-01, assuming calcYearsDiffNew gives under one year on the
            // first pass: 2011-01-01~2011-02-28=1, 2011-03-01~2012-02-29=2,
            // 2012-03-01~2013-02-28=3, 2013-03-01~2013-12-31=4.
            startDateTemp = crossDate;
            len = len.add(precision);
        }
        return result;
    }

    /**
     * 根据计算精度获取跨周期日期
     * @param date 当前日期
     * @param precision 时间计算精度
     * @return 返回跨周期日期
     */
    private Date getCrossDateByPrecision(Date date, BigDecimal precision) {
        Date crossDate;
        // Relies on the caller having normalised precision: any value not equal to
        // BigDecimal.valueOf(0.5) steps a whole year.
        if (BigDecimal.valueOf(0.5).equals(precision)) {
            crossDate = HRDateTimeUtils.addMonth(date, 6);
        } else {
            crossDate = HRDateTimeUtils.addYear(date, 1);
        }
        return crossDate;
    }

    /**
     * 往结果集中填充数据，开始日期晚于结束日期时不填充
     * @param startDate 区间开始日期
     * @param endDate 区间结束日期
     * @param serlenMap 结果map
     * @param len 区间的服务年限
     */
    private void setDateRangeInMap(Date startDate, Date endDate, Map<String, Double> serlenMap, BigDecimal len) {
        // Equal dates are allowed and give a one-day key such as 2013-03-01~2013-03-01; a later
        // call with the same start and end overwrites the earlier length.
        if (startDate.compareTo(endDate) > 0) {
            return;
        }
        String startDateStr = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
        String endDateStr = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
        // The length is stored as a double, so the map holds the double nearest to len rather than
        // the BigDecimal itself.
        serlenMap.put(startDateStr + "~" + endDateStr, len.doubleValue());
    }
}
