/*
 * Scheduled task that refreshes the business status of hrpi_empsuprel records whose dates have
 * passed. queryIds selects records that are effective with an end date already reached, or waiting
 * with a start date already reached. startUpdate pages through those ids in id order and loads
 * them in batches. addDataToCollection asks BusinessStatusEnum for the status that fits each
 * record's dates and keeps only records that get one; each batch's kept records are then saved
 * together.
 */
package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IEmpSupRelApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;
import kd.hrmp.hrpi.common.enums.BusinessStatusEnum;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

import org.apache.commons.lang.time.StopWatch;

/**
 * <p> 业务状态更新 计划任务
 * 按开始日期、结束日期刷新上级关系的业务状态
 */
public final class BusinessStatusUpdateTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BusinessStatusUpdateTask.class);

    /**
     * Same paging scheme as the age task: batches of ENTITY_TOP records inside pages of up to
     * ID_TOP ids.
     */
    private static final int ENTITY_TOP = 10000;

    private static final int ID_TOP = 1000000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("BusinessStatusUpdateTask#execute_start");
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            startUpdate();
            stopWatch.split();
            LOGGER.info("BusinessStatusUpdateTask#execute_start time is: {} ms.", stopWatch.getSplitTime());
        } finally {
            stopWatch.stop();
            LOGGER.info("BusinessStatusUpdateTask#execute_end time is: {} ms.", stopWatch.getTime());
        }
    }

    private void startUpdate() {
        long maxId = 0L;
        int idsSize;

        // The loop continues only while a page comes back full. Each page starts after the last id
        // seen, so records saved earlier in this run are not revisited even if they still match
        // the status filter.
        do {
            List<Long> ids = queryIds(maxId);
            idsSize = ids.size();
            LOGGER.info("id size:{}", idsSize);
            if (idsSize == 0) {
                return;
            }
            for (int startIndex = 0; startIndex < idsSize; startIndex += ENTITY_TOP) {
                DynamicObject[] dyArray = queryData(ids, startIndex);
                if (!ArrayUtils.isEmpty(dyArray)) {
                    DynamicObjectCollection dynamicObjectCollection = addDataToCollection(dyArray);
                    if (dynamicObjectCollection.size() > 0) {
                        IEmployeeApplicationService.getInstance().save(dynamicObjectCollection);
                    }
                }

                // When the batches of a page are done, maxId holds that page's last id, which the
                // next queryIds call uses as its lower bound.
                maxId = ((startIndex + ENTITY_TOP) > idsSize) ? ids.get(idsSize - 1) :
                        ids.get(startIndex + ENTITY_TOP - 1);
                LOGGER.info("maxId:{}", maxId);
            }
        } while (idsSize >= ID_TOP);

    }

    private static List<Long> queryIds(long id) {
        // The same id bound is and-ed into both status branches, so it applies whichever branch a
        // record matches.
        QFilter idFilter = new QFilter("id", ">", id);
        //结束日期 小于等于 当前日期 状态为已生效的
        Date curDate = DateUtil.getCurrentDate();
        // First branch: effective records whose enddate is on or before the date from
        // DateUtil.getCurrentDate. The second branch takes waiting records whose startdate is on
        // or before that date.
        QFilter statusFilterEnd = new QFilter("businessstatus", "=", BusinessStatusEnum.BUSINESS_EFF.getCode())
                .and(new QFilter("enddate", "<=", curDate))
                .and(idFilter);
        //开始日期 小于等于 当前日期 状态为未生效的
        QFilter statusFilterRun = new QFilter("businessstatus", "=", BusinessStatusEnum.BUSINESS_WAIT.getCode())
                .and(new QFilter("startdate", "<=", curDate))
                .and(idFilter);

        List<Long> idList = new ArrayList<>();
        // Results are ordered by id and capped at ID_TOP; the keyset paging in startUpdate depends
        // on this order.
        try (DataSet ids = IEmpSupRelApplicationService.getInstance()
                .queryDataSet("hrpi_empsuprel.queryId", "id", new QFilter[]{statusFilterEnd.or(statusFilterRun)},
                        "id", ID_TOP)) {
            ids.forEach(data -> idList.add(data.getLong("id")));
        }
        return idList;
    }

    private static DynamicObject[] queryData(List<Long> ids, int startIndex) {
        int endIndex = startIndex + ENTITY_TOP;
        int idsSize = ids.size();

        if (endIndex > idsSize) {
            endIndex = idsSize;
        }

        List<Long> idList = ids.subList(startIndex, endIndex);
        // Loads id plus the status and the two dates that the status computation reads.
        return IEmpSupRelApplicationService.getInstance()
                .query("id,businessstatus,startdate,enddate", new QFilter[]{new QFilter("id", "in", idList)});
    }

    private DynamicObjectCollection addDataToCollection(DynamicObject[] dyArray) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject dy : dyArray) {
            // The new status comes only from startdate and enddate; the stored businessstatus is
            // not consulted.
            String businessStatus =
                    BusinessStatusEnum.getBusinessStatusByDate(dy.getDate("startdate"), dy.getDate("enddate"));
            // A record with an empty result is left out of the save. A record with a non-empty
            // result is written even when the value matches what is stored.
            if (HRStringUtils.isNotEmpty(businessStatus)) {
                dy.set("businessstatus", businessStatus);
                dynamicObjectCollection.add(dy);
            }
        }
        return dynamicObjectCollection;
    }
}
