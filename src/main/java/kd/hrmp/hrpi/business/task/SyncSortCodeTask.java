/*
 * Scheduled job that recomputes sort codes. It loads the enabled providers from
 * hrpi_sortcoderegister, splits them by provider type, and runs each group over every record of
 * its domain service in id-ordered batches. Provider results for a record are joined into one
 * sortcode. Assignment records are processed first, then employee-position-organization relation
 * records. Employees are updated last, so they copy assignment codes written moments earlier; all
 * passes use queryBatchEndId to bound each batch.
 */
package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.dto.SortCodeModel;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;

/**
 * HRPI-定时任务  同步任职经历排序码 组织关系排序码
 */
public final class SyncSortCodeTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncSortCodeTask.class);
    private static final String SORTCODE = "sortcode";
    private static final String ASSIGNMENT_SORTCODE = "assignment.sortcode";
    private static final String PROVIDER_TYPE = "providertype";


    /**
     * 1.从"hrpi_sortcoderegister"中获取所有启用的排序码提供者信息，按"providertype"区分任职经历和组织关系的提供者
     * 2.调用sortCodeModel同步组织关系和任职信息的排序码
     * 3.通过任职经历排序码 同步人员信息表的排序码
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_sortcoderegister");
        DynamicObject[] providerDys = hrBaseServiceHelper.queryOriginalArray(
                "id,providertype,index,classname",
                new QFilter[]{new QFilter("enable", QCP.equals, Boolean.TRUE)});
        List<SortCodeModel> assignmentProviderList = new ArrayList<>();
        List<SortCodeModel> empPosOrgRelProviderList = new ArrayList<>();
        // Providers whose type is neither "2" nor "1" are ignored; type "2" feeds the assignment
        // pass and type "1" feeds the relation pass.
        for (DynamicObject providerDy : providerDys) {
            SortCodeModel sortCodeModel = new SortCodeModel(providerDy);
            String providerType = providerDy.getString("providertype");

            if (HRStringUtils.equals(providerType, "2")) {
                assignmentProviderList.add(sortCodeModel);
            }
            if (HRStringUtils.equals(providerType, "1")) {
                empPosOrgRelProviderList.add(sortCodeModel);
            }
        }
        // Sorting by index fixes the order in which each provider's code is appended, so a lower
        // index comes first in the joined value.
        assignmentProviderList.sort(Comparator.comparingInt(SortCodeModel::getIndex));
        empPosOrgRelProviderList.sort(Comparator.comparingInt(SortCodeModel::getIndex));
        LOGGER.info("assignment sortcode start assignmentProviderList|{}", assignmentProviderList);
        // The logged cost covers only the two provider passes, not the employee pass after them.
        long start = System.currentTimeMillis();
        syncSortCode(assignmentProviderList, IAssignmentDomainService.getInstance());
        LOGGER.info("empposorgrel sortcode start empPosOrgRelProviderList|{}", empPosOrgRelProviderList);
        syncSortCode(empPosOrgRelProviderList, IEmpPosOrgRelDomainService.getInstance());
        LOGGER.info("sortcode end cost {}ms", System.currentTimeMillis() - start);
        syncEmployeeSortCodeFormAssignment();
    }

    /**
     * Walks employees in id batches and sets each sortcode from the linked assignment's sortcode.
     * Non-current versions, and current ones without an assignment code, get a single space, so
     * every visited row is overwritten.
     */
    private void syncEmployeeSortCodeFormAssignment() {
        int batch = 1000;
        long id = 0;
        long endId;
        IEmployeeDomainService employeeService = IEmployeeDomainService.getInstance();
        DynamicObject[] employeeDys;
        do {
            // Stops when no id lies above the cursor, because queryBatchEndId then returns the
            // cursor itself.
            endId = queryBatchEndId(employeeService, id, batch);
            if (endId <= id) {
                return;
            }
            // The range is open below and closed above, so consecutive batches such as (0, 1000th
            // id] and (1000th id, 2000th id] never overlap.
            QFilter rangeFilter = new QFilter("id", QCP.large_than, id).and("id", QCP.less_equals, endId);
            employeeDys = employeeService.query("id,iscurrentversion,sortcode,"
                            + ASSIGNMENT_SORTCODE,
                    new QFilter[]{rangeFilter});
            id = endId;
            if (employeeDys.length == 0) {
                return;
            }
            for (DynamicObject empDy : employeeDys) {
                if (Boolean.TRUE.equals(empDy.getBoolean("iscurrentversion"))) {
                    String assignmentSortCode = empDy.getString(ASSIGNMENT_SORTCODE);
                    empDy.set(SORTCODE, assignmentSortCode == null ? " " : assignmentSortCode);
                } else {
                    empDy.set(SORTCODE, " ");
                }
            }
            // A full batch of 1000 means more rows may follow; a shorter batch ends the loop.
            employeeService.save(employeeDys);
            LOGGER.info("syncEmployeeSortCodeFormAssignment batch done, last id|{}", id);
        } while (employeeDys.length >= batch);
    }

    /**
     * Uses the same batching, but each batch's codes come from the providers. Every provider is
     * asked for all ids in the batch, and values for the same id are joined with "|" in provider
     * order. Example: providers with index 1 and 2 return "A" and "B" for id 7, giving "A|B". With
     * 2500 records the batches hold 1000, 1000 and 500 rows, and the short one stops the loop.
     */
    private void syncSortCode(List<SortCodeModel> providerList, IHRBaseDomainService domainService) {
        int batch = 1000;
        long id = 0;
        long endId;
        DynamicObject[] dys;
        do {
            endId = queryBatchEndId(domainService, id, batch);
            if (endId <= id) {
                return;
            }
            QFilter rangeFilter = new QFilter("id", QCP.large_than, id).and("id", QCP.less_equals, endId);
            dys = domainService.query(SORTCODE, new QFilter[]{rangeFilter});
            id = endId;
            if (dys.length == 0) {
                return;
            }
            Set<Long> assignmentIds = new HashSet<>(dys.length);
            for (DynamicObject dy : dys) {
                assignmentIds.add(dy.getLong("id"));
            }
            Map<Long, String> result = new HashMap<>(dys.length);
            for (SortCodeModel sortCodeModel : providerList) {
                Map<Long, String> sortCodeMap = sortCodeModel.getSortCodes(new ArrayList<>(assignmentIds));
                for (Map.Entry<Long, String> entry : sortCodeMap.entrySet()) {
                    // merge stores a lone value unchanged and adds the separator only when a later
                    // provider also answers for that id.
                    result.merge(entry.getKey(), entry.getValue(), (oldValue, newValue) -> oldValue + "|" + newValue);
                }
            }
            for (DynamicObject dy : dys) {
                long pkId = dy.getLong("id");
                String sortCode = result.get(pkId);
                // A missing entry means no provider covered the id, so its stored sortcode stays
                // as it was.
                if (sortCode != null) {
                    dy.set("sortcode", sortCode);
                }
            }
            domainService.save(dys);
        } while (dys.length >= batch);
    }

    /**
     * Reads up to limit ids above startId in ascending order and returns the last one, which is
     * the upper bound of the next batch. Returns startId itself when nothing is found, and callers
     * treat that as the stop signal.
     */
    private long queryBatchEndId(IHRBaseDomainService domainService, long startId, int limit) {
        QFilter filter = new QFilter("id", QCP.large_than, startId);
        try (DataSet ds = domainService.queryDataSet(SyncSortCodeTask.class.getSimpleName(),
                "id", new QFilter[]{filter}, "id", limit)) {
            if (ds == null || ds.isEmpty()) {
                return startId;
            }
            long endId = startId;
            while (ds.hasNext()) {
                endId = ds.next().getLong("id");
            }
            return endId;
        }
    }
}
