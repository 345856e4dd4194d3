/*
 * Copies rows of hrpi_empposorgrel into the emporgrelall data through EmporgrelallSyncDataHelper,
 * but only while the dev parameter enable.empostorgrelall.sync is on. execute reads the job
 * parameters to choose an incremental, per-employee or full scope and a page size, and turns the
 * scope into QFilters. It hands these to syncEmployeeToEmporggrelall, which pages through the
 * matching rows in id order and passes each page on.
 */
package kd.hrmp.hrpi.business.task;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domain.emporgrelall.service.EmporgrelallSyncDataHelper;
import kd.hrmp.hrpi.business.domain.impl.DevParamConfigRepository;

/**
 * @description 任职经历中间表数据同步
 **/
public final class EmporgrelallSyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(EmporgrelallSyncTask.class);
    private static final String FULL_SYNC = "ALL_SYNC";
    private static final String INCRE_SYNC = "INCRE_SYNC";
    private static final String CONDITION_SYNC = "CONDITION_SYNC";

    private static final String SYNC_TYPE = "SYNC_TYPE";

    private static final String BATCH_COUNT = "BATCH_COUNT";

    private static final String EMPLOYEE_IDS = "EMPLOYEE_IDS";
    private static final String DAYS = "DAYS";
    private static final String HRPI_EMPOSORGREL = "hrpi_empposorgrel";

    private static final HRBaseServiceHelper EMPOSORGREL_HELPER = new HRBaseServiceHelper(HRPI_EMPOSORGREL);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("EmporgrelallSyncTask start :" + map);
        DynamicObject devParam = DevParamConfigRepository.queryConfigByBusinessKey("enable.empostorgrelall.sync");
        // A missing parameter row counts as disabled, so nothing syncs until the parameter exists
        // and is true.
        if (devParam == null || !devParam.getBoolean("businessvalue")) {
            log.info("EmporgrelallSyncTask disenable empostorgrelall sync ");
            return;
        }
        // An absent or empty SYNC_TYPE falls back to incremental, while an unknown value only logs
        // an error in the switch default.
        String syncType = INCRE_SYNC;
        if (null != map.get(SYNC_TYPE) && StringUtils.isNotEmpty((String) map.get(SYNC_TYPE))) {
            syncType = (String) map.get(SYNC_TYPE);
        }
        // The value is cast to String, so a non-numeric entry makes parseInt throw before any
        // query runs.
        String batchCountStr = (String) map.get(BATCH_COUNT);
        int batchCount = 3000;
        if (HRStringUtils.isNotEmpty(batchCountStr)) {
            batchCount = Integer.parseInt(batchCountStr);
        }
        List<QFilter> qFilterList = new ArrayList<>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(HRPI_EMPOSORGREL);
        // Joins every property name of the main entity into one select list, so loaded objects
        // carry all fields.
        String selectProperties = dataEntityType.getProperties().stream()
                .map(IMetadata::getName).collect(Collectors.joining(","));
        switch (syncType) {
            case INCRE_SYNC:
                // DAYS defaults to 3 and is raised to at least 1, so DAYS=0 still selects rows
                // modified after yesterday's date.
                int days = null == map.get(DAYS) ? 3 : Integer.parseInt((String) map.get(DAYS));
                if (days < 1) {
                    days = 1;
                }
                qFilterList.add(new QFilter("modifytime", ">", LocalDate.now().minusDays(days)));
                syncEmployeeToEmporggrelall(qFilterList, selectProperties, batchCount);
                break;
            case CONDITION_SYNC:
                if (null == map.get(EMPLOYEE_IDS) || StringUtils.isEmpty((String) map.get(EMPLOYEE_IDS))) {
                    log.error("EmporgrelallSyncTask disenable conditional sync, employeeid is null");
                    break;
                }
                // EMPLOYEE_IDS is comma-separated, so "101,102" gives [101, 102], and a blank or
                // space-padded entry makes parseLong throw.
                List<Long> ids = Arrays.stream(((String) map.get(EMPLOYEE_IDS)).split(",")).map(v -> {
                    return Long.parseLong(v);
                }).collect(Collectors.toList());
                qFilterList.add(new QFilter("employee", "in", ids));
                syncEmployeeToEmporggrelall(qFilterList, selectProperties, batchCount);
                break;
            case FULL_SYNC:
                syncEmployeeToEmporggrelall(qFilterList, selectProperties, batchCount);
                break;
            default:
                log.error("EmporgrelallSyncTask syncType is error");
                break;
        }
        log.info("EmporgrelallSyncTask finished");
    }

    /**
     * Keyset pagination: each round appends an id > startId filter to the caller's list and loads
     * up to batchCount rows ordered by id. Older id filters stay in the list but are looser than
     * the newest, so only the latest bound matters.
     */
    private void syncEmployeeToEmporggrelall(List<QFilter> filters, String selectProperties, int batchCount) {
        long startId = 0;
        while (true) {
            filters.add(new QFilter("id", ">", startId));
            DynamicObject[] emposorgelDys = EMPOSORGREL_HELPER.load(selectProperties, filters.toArray(new QFilter[0]), "id", batchCount);
            EmporgrelallSyncDataHelper.syncData(emposorgelDys);
            // A short page means the end is reached: with batchCount 3000 and 7000 matching rows,
            // the loads return 3000, 3000 and 1000, and the loop stops after the third.
            if (emposorgelDys.length < batchCount) {
                break;
            }
            // Because rows are ordered by id, the last element holds the largest id and becomes
            // the next lower bound.
            startId = emposorgelDys[emposorgelDys.length - 1].getLong("id");
        }
    }

}
