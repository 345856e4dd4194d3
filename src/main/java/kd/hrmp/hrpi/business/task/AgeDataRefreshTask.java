/*
 * Scheduled task that recomputes each employee's age from the birthday and saves only records
 * whose stored age differs. ageStart pages through employee ids in keyset order, each page
 * starting after the last id seen. It splits each page into fixed-size batches, loads each batch
 * and passes it to addDataToCollection for the comparison. The run time is logged in a finally
 * block, so it is logged whether the run finishes or throws.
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
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;

import org.apache.commons.lang.time.StopWatch;

/**
 * 定时刷新员工年龄
 */
public final class AgeDataRefreshTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AgeDataRefreshTask.class);

    /**
     * Batch size for loading and saving employees; each page of ids is split into chunks of this
     * size.
     */
    private static final int ENTITY_TOP = 10000;

    /**
     * Page size for the id query; a page this full means more ids may follow.
     */
    private static final int ID_TOP = 1000000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("AgeDataRefreshTask#execute_start");
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            ageStart();
            stopWatch.split();
            LOGGER.info("AgeDataRefreshTask#execute_ageStart time is: {} ms.", stopWatch.getSplitTime());
        } finally {
            stopWatch.stop();
            LOGGER.info("AgeDataRefreshTask#execute_end time is: {} ms.", stopWatch.getTime());
        }
    }

    private void ageStart() {
        long maxId = 0L;
        int idsSize;
        // Taken once, so every record in the run is measured against the same moment.
        Date currentDay = new Date();
        // Another page is queried only after a page of exactly ID_TOP ids. If exactly that many
        // ids remained, the next query returns none and the method returns.
        do {
            List<Long> ids = queryIds(maxId);
            idsSize = ids.size();
            LOGGER.info("id size:{}", idsSize);
            if (idsSize == 0) {
                return;
            }
            for (int startIndex = 0; startIndex < idsSize; startIndex += ENTITY_TOP) {
                DynamicObject[] dyArray = queryEmployee(ids, startIndex);
                if (!ArrayUtils.isEmpty(dyArray)) {
                    DynamicObjectCollection dynamicObjectCollection = addDataToCollection(dyArray, currentDay);
                    if (dynamicObjectCollection.size() > 0) {
                        IEmployeeApplicationService.getInstance().save(dynamicObjectCollection);
                    }
                }

                // maxId becomes the last id of the batch just handled, and the next page starts
                // after it. Example with 25,000 ids: the batches end at indexes 9,999, 19,999 and
                // 24,999, the last one capped by the list size.
                maxId = ((startIndex + ENTITY_TOP) > idsSize) ? ids.get(idsSize - 1) :
                        ids.get(startIndex + ENTITY_TOP - 1);
                LOGGER.info("maxId:{}", maxId);
            }
        } while (idsSize >= ID_TOP);
    }

    private DynamicObjectCollection addDataToCollection(DynamicObject[] dyArray, Date currentDay) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject object : dyArray) {
            // 判断是否有变化
            Date birthday = object.getDate("birthday");
            int age = object.getInt("age");
            if (birthday != null) {
                // Age is the year difference from birthday to the run's date as computed by
                // dateDiff. Records without a birthday are skipped and keep their stored age.
                long yearDiff = HspmDateUtils.dateDiff("yyyy", birthday, currentDay);
                if (yearDiff != age) {
                    dynamicObjectCollection.add(object);
                    object.set("age", yearDiff);
                }
            }
        }
        return dynamicObjectCollection;
    }

    private static DynamicObject[] queryEmployee(List<Long> ids, int startIndex) {
        int endIndex = startIndex + ENTITY_TOP;
        int idsSize = ids.size();

        if (endIndex > idsSize) {
            endIndex = idsSize;
        }
        // endIndex is capped so the last, shorter batch stays within the list; subList gives a
        // view over ids for the in filter.
        List<Long> idList = ids.subList(startIndex, endIndex);
        return IEmployeeApplicationService.getInstance()
                .queryEmployee("id,boid,birthday,age", new QFilter[]{new QFilter("id", "in", idList)});
    }

    private static List<Long> queryIds(long id) {
        QFilter qFilter = new QFilter("datastatus", "=", "1");
        // Keyset condition: only ids above the last processed one, with datastatus "1". The query
        // orders results by id and caps them at ID_TOP.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", ">", id), qFilter};
        try (DataSet ids = IEmployeeApplicationService.getInstance()
                .queryDataSet("hrpi_employee.queryId", "id", qFilters, "id", ID_TOP)) {
            List<Long> idList = new ArrayList<>(8);
            ids.forEach(data -> idList.add(data.getLong("id")));
            return idList;
        }
    }
}
