/*
 * Recomputes the servicelength field of undeleted hrpi_empposorgrel records and saves only those
 * whose value changed. empposorgrelStart walks ids in ascending order, taking up to ID_TOP ids per
 * round from queryIds. It then loads them in chunks of ENTITY_TOP through queryEmpposorgrel and
 * lets calculateServicelengthData adjust each record. The changed records of each chunk are saved
 * together. One reference date taken at the start applies to every record in the run.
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
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

import org.apache.commons.lang.time.StopWatch;

/**
 * @description 任职经历的服务长度刷新，处理逻辑
 * 当前时间大于任职结束时间时，以任职结束时间为准，开始时间为服务开始时间
 **/
public final class EmpposorgrelDataRefreshTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(EmpposorgrelDataRefreshTask.class);

    /**
     * Chunk size for loading and saving records.
     */
    private static final int ENTITY_TOP = 10000;

    /**
     * Ids fetched per round; a round that returns fewer than this is the last.
     */
    private static final int ID_TOP = 1000000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("BusinessDataRefreshTask#execute_start");
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        try {

            empposorgrelStart();
            stopWatch.split();
            LOGGER.info("BusinessDataRefreshTask#execute_empposorgrelStart time is: {} ms.", stopWatch.getSplitTime());
        } finally {
            // Runs even if the refresh throws, so the total time is always logged.
            stopWatch.stop();
            LOGGER.info("BusinessDataRefreshTask#execute_end time is: {} ms.", stopWatch.getTime());
        }

    }

    private void empposorgrelStart() {
        long maxId = 0;
        int idsSize;
        // Taken once, so every record is measured against the same date.
        Date currentDay = new Date();
        do {
            List<Long> ids = queryIds(maxId);
            idsSize = ids.size();
            LOGGER.info("id size:{}", idsSize);
            if (idsSize == 0) {
                break;
            }

            for (int startIndex = 0; startIndex < idsSize; startIndex += ENTITY_TOP) {

                DynamicObject[] dyArray = queryEmpposorgrel(ids, startIndex);
                if (!ArrayUtils.isEmpty(dyArray)) {
                    // 更新数据
                    DynamicObjectCollection dynamicObjectCollection = addDataToCollection(dyArray, currentDay);
                    if (dynamicObjectCollection.size() > 0) {
                        // Only records whose length changed reach the save.
                        IEmpPosOrgRelApplicationService.getInstance().save(dynamicObjectCollection);
                    }

                }
                // Moves maxId to the last id of this chunk. With 25,000 ids, the chunks at 0,
                // 10,000 and 20,000 set it to ids[9,999], ids[19,999] and ids[24,999]. After the
                // loop it holds the round's largest id for the next queryIds call.
                maxId = (startIndex + ENTITY_TOP > idsSize)
                        ? ids.get(idsSize - 1) : ids.get(startIndex + ENTITY_TOP -1);
                LOGGER.info("maxId:{}", maxId);
            }

        } while (idsSize >= ID_TOP);
    }

    private DynamicObjectCollection addDataToCollection(DynamicObject[] dyArray, Date currentDay) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : dyArray) {
            boolean flag = calculateServicelengthData(dynamicObject, currentDay);
            if (flag){
                collection.add(dynamicObject);
            }
        }
        return collection;
    }

    private boolean calculateServicelengthData(DynamicObject dynamicObject, Date currentDay) {
        int servicelength = dynamicObject.getInt("servicelength");
        Date startdate = dynamicObject.getDate("startdate");
        // Records without a startdate are skipped and never saved.
        if (startdate == null) {
            return false;
        }
        Date enddate = dynamicObject.getDate("enddate");
        // Once the current day is past enddate, the length is frozen at enddate. The reassignment
        // changes only this call's local copy, not the shared date.
        if (null != enddate && HRDateTimeUtils.dayAfter(currentDay, enddate)) {
            currentDay = enddate;
        }
        long diff = HRDateTimeUtils.dateDiff("d", startdate, currentDay);
        // A positive day difference that differs from the stored value replaces it: a computed 10
        // against a stored 8 writes 10. Zero or negative differences, such as a future startdate,
        // leave the record untouched.
        if (diff > 0 && diff != servicelength) {
            dynamicObject.set("servicelength", diff);
            return true;
        }
        return false;
    }

    /**
     * 分页查询任职经历
     */

    private static DynamicObject[] queryEmpposorgrel(List<Long> ids,int startIndex) {
        // Clamps the chunk end to the list size: with 25,000 ids and startIndex 20,000, the end is
        // 25,000 rather than 30,000.
        int endIndex = startIndex+ENTITY_TOP;
        int idsSize = ids.size();
        if (endIndex > idsSize){
            endIndex = idsSize;
        }
        List<Long> idList = ids.subList(startIndex,endIndex);

        return IEmpPosOrgRelApplicationService.getInstance().queryEmpposorgrel(
                "id,servicelength,startdate,enddate",
                new QFilter[]{
                        new QFilter("id", "in", idList)
                });
    }


    /**
     * 分批次查询任职经历ID
     * @param id
     * @return List<Long>
     */
    private static List<Long> queryIds(long id) {
        // 查询未删除的任职信息
        QFilter[] qFilters = new QFilter[]{new QFilter("id", ">", id),
                QFilterUtil.buildNotDeletedQFilter()};
        // The query is ordered by id and capped at ID_TOP, so repeated calls with the previous
        // maximum id walk the table without overlap. Try-with-resources closes the DataSet.
        try (DataSet ids = (IEmpPosOrgRelApplicationService.getInstance()
                .queryDataSet("hrpi_empposorgrel.queryId", "id", qFilters, "id",ID_TOP))) {
            List<Long> idList = new ArrayList<>();
            ids.forEach(data -> idList.add(data.getLong("id")));
            return idList;
        }
    }

}
