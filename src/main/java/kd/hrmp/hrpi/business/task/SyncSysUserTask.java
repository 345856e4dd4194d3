/*
 * Scheduled job that pushes employees to system users through ISyncSysUserApplicationService,
 * choosing one of three modes from the task parameters. With refreshall "1" it syncs every
 * matching employee. With employee ids or numbers it syncs only those. With neither, it resends
 * requests stored in hrpi_synclog. The employee modes share syncAllEmployeeToSysUser, which adds
 * the common filters and pages by id.
 */
package kd.hrmp.hrpi.business.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.ISyncSysUserApplicationService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.common.util.ConvertUtils;

public final class SyncSysUserTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncSysUserTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("start to SyncSysUser map|{}", map);
        // batchcount arrives as a string; when present it replaces the default 3000 and must parse
        // as an int, or parseInt throws and the task stops.
        String batchCountStr = (String) map.get("batchcount");
        int batchCount = 3000;
        if (HRStringUtils.isNotEmpty(batchCountStr)) {
            batchCount = Integer.parseInt(batchCountStr);
        }
        // Ids and numbers are comma-separated strings; a missing entry becomes an empty string
        // before splitting, and blank items are dropped, so it gives an empty list.
        String employeeIdsParam = (String) Optional.ofNullable(map.get("employeeids"))
                .map(Object::toString).orElse("");
        String[] employeeIdsArr = Arrays.stream(employeeIdsParam.split(",")).filter(HRStringUtils::isNotBlank).toArray(String[]::new);
        List<Long> employeeIds = HRArrayUtils.isEmpty(employeeIdsArr) ? new ArrayList<>()
                : Arrays.stream(employeeIdsArr).map(ConvertUtils::toLong).collect(Collectors.toList());
        String empNumbersParam = (String) Optional.ofNullable(map.get("empnumbers"))
                .map(Object::toString).orElse("");
        String[] empNumbers = Arrays.stream(empNumbersParam.split(",")).filter(HRStringUtils::isNotBlank).toArray(String[]::new);
        List<QFilter> filters = new ArrayList<>();
        // refreshall takes priority, so any ids or numbers passed with it are ignored.
        if (Objects.equals(map.get("refreshall"), "1")) {
            syncAllEmployeeToSysUser(filters, batchCount);
        } else if (employeeIds.size() <= 0 && !HRArrayUtils.isNotEmpty(empNumbers)) {
            HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper(
                    "hrpi_synclog");
            // Each log row with status "0" holds a JSON SyncSysUser in param, which is parsed back
            // and resent in slices of batchCount.
            DynamicObject[] errorSyncLogDys = syncLogServiceHelper.queryOriginalArray(
                    "param",
                    new QFilter[]{new QFilter("status", QCP.equals, "0")});
            List<SyncSysUser> SyncSysUsers = Arrays.stream(errorSyncLogDys)
                    .map(dy -> dy.getString("param"))
                    .map(param -> JSON.parseObject(param, SyncSysUser.class))
                    .collect(Collectors.toList());
            for (List<SyncSysUser> syncSysUsers : Lists.partition(SyncSysUsers, batchCount)) {
                ISyncSysUserApplicationService.getInstance().syncEmployeeToSysUser(syncSysUsers, false);
            }
        } else {
            // When both ids and numbers are given they are joined with or, so an employee matching
            // either list is included.
            if (employeeIds.size() > 0 && HRArrayUtils.isNotEmpty(empNumbers)) {
                filters.add(new QFilter("id", QCP.in, employeeIds).or("empnumber", QCP.in, Arrays.asList(empNumbers)));
            } else if (employeeIds.size() > 0) {
                filters.add(new QFilter("id", QCP.in, employeeIds));
            } else {
                filters.add(new QFilter("empnumber", QCP.in, Arrays.asList(empNumbers)));
            }
            syncAllEmployeeToSysUser(filters, batchCount);
        }
    }

    /**
     * Adds the fixed filters, then pages by key. Each round appends a fresh "id greater than
     * startId" filter to the same list; older ones remain but are implied by the newest, since
     * startId only grows. Example: with batchCount 3000 and 7000 matches, rounds return 3000, 3000
     * and 1000 rows, and the short round ends the loop.
     */
    private void syncAllEmployeeToSysUser(List<QFilter> filters, int batchCount) {
        filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        filters.add(new QFilter("datastatus", QCP.equals, "1"));
        // Keeps only employees that a current hrpi_empentrel record points at.
        filters.add(QFilter.join("id", "hrpi_empentrel.employee", new QFilter("hrpi_empentrel.iscurrentdata", QCP.equals, true)));
        long startId = 0;
        while (true) {
            filters.add(new QFilter("id", QCP.large_than, startId));
            DynamicObject[] employeeDys = IEmployeeDomainService.getInstance().query(
                    "id", filters.toArray(new QFilter[0]), "id", batchCount);
            List<SyncSysUser> syncSysUsers = Arrays.stream(employeeDys)
                    .map(dy -> new SyncSysUser(dy.getLong("id")))
                    .collect(Collectors.toList());
            ISyncSysUserApplicationService.getInstance().syncEmployeeToSysUser(syncSysUsers, false);
            if (employeeDys.length < batchCount) {
                return;
            }
            // The query is ordered by id, so the last row holds the highest id and becomes the
            // next lower bound.
            startId = employeeDys[employeeDys.length - 1].getLong("id");
        }
    }
}
