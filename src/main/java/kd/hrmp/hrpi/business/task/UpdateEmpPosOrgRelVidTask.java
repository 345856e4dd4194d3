/*
 * Scheduled job that passes employee-position-organization relation records to
 * IEmpPosOrgRelApplicationService.updateEmpPosOrgRelVid in id-ordered batches of 10000. Unless
 * isAll is "true", it selects only two kinds of rows: those whose adminorgvid is 0 while adminorg
 * is set, and those ended by today whose adminorg equals adminorgvid.
 */
package kd.hrmp.hrpi.business.task;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;

public final class UpdateEmpPosOrgRelVidTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(UpdateEmpPosOrgRelVidTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        LOGGER.info("param map|{}", param);
        QFilter filter = new QFilter("adminorgvid", QCP.equals, 0L).and("adminorg", QCP.not_equals, 0L);
        // Only the exact string "true" selects all rows; any other value, or none, keeps the
        // narrowed filter.
        String isAll = (String) Optional.ofNullable(param.get("isAll")).map(Objects::toString).orElse("false");
        if (HRStringUtils.equals(isAll, Boolean.TRUE.toString())) {
            filter = null;
        } else {
            filter = new QFilter("enddate", QCP.less_equals, HRDateTimeUtils.truncateDate(new Date()))
                    .and(QFilter.of("adminorg=adminorgvid")).or(filter);
        }
        long minId = 0L;
        // Each round ANDs another id lower bound onto the filter. Earlier bounds remain, but the
        // newest is the strictest, so the query returns the next 10000 rows after minId.
        while (true) {
            if (filter == null) {
                filter = new QFilter("id", QCP.large_than, minId);
            } else {
                filter = filter.and(new QFilter("id", QCP.large_than, minId));
            }
            DynamicObject[] batchEmpPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().query(
                    "enddate,adminorg.id,position.id,job.id,adminorgvid,positionvid,jobvid", new QFilter[]{filter},
                    "id", 10000);
            if (batchEmpPosOrgRelDys.length == 0) {
                return;
            }
            IEmpPosOrgRelApplicationService.getInstance().updateEmpPosOrgRelVid(batchEmpPosOrgRelDys);
            // A batch shorter than 10000 means the last rows were reached.
            if (batchEmpPosOrgRelDys.length < 10000) {
                return;
            }
            minId = batchEmpPosOrgRelDys[batchEmpPosOrgRelDys.length - 1].getLong("id");
        }
    }
}
