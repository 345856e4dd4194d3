/*
 * Scheduled job that recomputes service-length figures on primary-assignment service-length
 * records and saves them. execute reads an optional comma-separated empnumbers parameter, times
 * the run with a StopWatch and calls perserlenStart. perserlenStart either pages through all
 * current employment records by id in chunks of TOP, or makes a single query for the listed
 * employee numbers. For the employees of each chunk it recalculates five values and saves the
 * chunk.
 */
package kd.hrmp.hrpi.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IPerSerLenApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;

import org.apache.commons.lang.time.StopWatch;

/**
 * @Description: 人员服务长度数据更新定时任务
 */
public final class PerserlenDataRefreshTask extends AbstractTask{

    private static final Log LOGGER = LogFactory.getLog(PerserlenDataRefreshTask.class);
    /**
     * 执行条数大小
     */
	protected static final int TOP = 1000;
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("PerserlenDataRefreshTask#execute_start");
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

        String empNumbersParam = Optional.ofNullable(map.get("empnumbers")).map(Object::toString).orElse("");
        LOGGER.info("EmpposorgrelDataRefreshTask#execute_empNumbers is: {}", empNumbersParam);

        // Numbers are separated by ',' here; a missing or empty parameter yields an empty array,
        // which selects full paging mode.
        String[] empNumbers=HRStringUtils.isEmpty(empNumbersParam) ? (String[]) HRArrayUtils.newArray(String.class,0) : empNumbersParam.split(",");

		// 计算服务长度
		perserlenStart(empNumbers);
		
		stopWatch.stop();
		LOGGER.info("PerserlenDataRefreshTask#execute_empentrelUse time is: {} ms.", stopWatch.getTime());
	}
	/**
	 * 计算服务长度
	 *
	 */
	private void perserlenStart(String[] empNumbers) {
        // Cursor on the employment record id; it only matters in full mode.
        long id = 0L;

        DynamicObject[] empentrelArray;
        // The query is chosen again on each round: an empty array pages by cursor, otherwise the
        // same number query runs. The loop ends on a null or empty result.
        while ((empentrelArray = HRArrayUtils.isEmpty(empNumbers)? queryCurrentEmployee(id) : queryEmployeeByEmpNumber(empNumbers))!= null && empentrelArray.length > 0){
            List<Long> employeeIds = Stream.of(empentrelArray).map(dy-> dy.getLong("employee.id")).collect(Collectors.toList());;
            // Only service-length records of primary assignments for the chunk's employees are
            // loaded, with the fields the calculations read.
            IPerSerLenApplicationService perSerLenApplicationService = IPerSerLenApplicationService.getInstance();
            // 查询服务长度主任职的数据
            DynamicObject[] perserlenAllDys = perSerLenApplicationService.queryPerserlenDys(
					"id,employee,startdate,enddate,joincomdate,joinworktime,iscontinueserviceyear,iscurrentdata," +
					"workyear,comsercount,comserviceyear,socialworkage,adjustcomtime,comserviceadjyear,adjustworkage," +
					"adjustworktime,joincomsercount,adjuestjoincomtime,empstage.departdate",
                    new QFilter[]{new QFilter("employee","in",employeeIds),new QFilter("assignment.isprimary","=","1")});
			for (DynamicObject perSerLenDy : perserlenAllDys) {
				// Each record is calculated on its own in a one-element list, and each value takes
				// the current time afresh as its end date.
				List<DynamicObject> calSerLenDyList = new ArrayList<>(16);
				calSerLenDyList.add(perSerLenDy);
				BigDecimal comSerAge = perSerLenApplicationService.calComSerAgeByEndDate(calSerLenDyList, new Date(), null);
				// A null result is stored as zero, so every recalculated field ends up non-null.
				perSerLenDy.set("comsercount", comSerAge == null ? BigDecimal.ZERO : comSerAge);
				BigDecimal joinComSerCount = perSerLenApplicationService.calJoinComSerCountByEndDate(calSerLenDyList, new Date(), null);
				perSerLenDy.set("joincomsercount", joinComSerCount == null ? BigDecimal.ZERO : joinComSerCount);
				BigDecimal companyWorkAge = perSerLenApplicationService.calCompanyWorkAgeByEndDate(calSerLenDyList, new Date(), null);
				perSerLenDy.set("comserviceyear", companyWorkAge == null ? BigDecimal.ZERO : companyWorkAge);
				BigDecimal socialWorkAge = perSerLenApplicationService.calSocialWorkAgeByEndDate(calSerLenDyList, new Date(), null);
				perSerLenDy.set("socialworkage", socialWorkAge == null ? BigDecimal.ZERO : socialWorkAge);
				BigDecimal workYear = perSerLenApplicationService.calWorkYearAgeByEndDate(calSerLenDyList, new Date(), null);
				perSerLenDy.set("workyear", workYear == null ? BigDecimal.ZERO : workYear);
			}

            // The whole chunk is saved in one call after all its records are updated.
            IPerSerLenDomainService.getInstance().save(perserlenAllDys);
            // 执行人员编号，不循环执行
            if (empNumbers.length > 0) {
                break;
            }
            // In full mode a chunk smaller than TOP is the last one; otherwise the last id, the
            // largest because the query orders by id, becomes the next cursor.
            if (empentrelArray.length < TOP) {
                break;
            } else {
                id = empentrelArray[empentrelArray.length - 1].getLong("id");
            }
        }
	}

	/**
	 * Next chunk of current employment records above the cursor, ordered by id and capped at TOP.
	 */
	private static DynamicObject[] queryCurrentEmployee(long id) {
        QFilter currentFilter = new QFilter("iscurrentdata", "=", "1");
        QFilter[] qFilters = {new QFilter("id", ">", id), currentFilter};
        return IEmpEntRelDomainService.getInstance().query("id,employee", qFilters, "id", TOP);
    }

    private static DynamicObject[] queryEmployeeByEmpNumber(String[] empNumbers) {
	    // Only the first TOP numbers are used; with 1500 numbers the last 500 are never processed,
	    // since number mode stops after one chunk.
	    List<String> empNumberList = Arrays.stream(empNumbers).limit(TOP).collect(Collectors.toList());

        QFilter currentFilter = new QFilter("iscurrentdata", "=", "1");
        QFilter empNumberFilter = new QFilter("employee.empnumber", "in", empNumberList);
        return IEmpEntRelDomainService.getInstance().query("id,employee", new QFilter[]{currentFilter, empNumberFilter});
    }
}
