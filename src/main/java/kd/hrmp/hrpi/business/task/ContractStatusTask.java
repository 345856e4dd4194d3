/*
 * Scheduled task that moves employment contracts between statuses by date. First, pending
 * contracts whose start date has come become in effect. Then in-effect contracts whose end date or
 * planned end date has come become no longer in effect. Both steps consider only records with
 * contractid 0, and each step saves its group in one call before the next step runs.
 */
package kd.hrmp.hrpi.business.task;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IContractInfoDomainService;
import kd.hrmp.hrpi.common.constants.attach.ContractInfoConstants;

/**
 * <p> 雇佣合同状态
 * 根据开始日期 + 结束日期， 更改合同状态
 */
public final class ContractStatusTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ContractStatusTask.class);

    @SuppressWarnings("AlibabaMethodTooLong")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("start to ContractStatusTask map|{}", map);

        // truncateDate is applied so the <= comparisons are made against a date without its
        // current time.
        Date today = HRDateTimeUtils.truncateDate(new Date());

        // 待生效转生效
        DynamicObject[] waitingEffectContracts = IContractInfoDomainService.getInstance()
                .query("contractstatus",
                        new QFilter[]{new QFilter("contractstatus", "=",
                                ContractInfoConstants.ContractStatus.STATUS_PENDING.getValue()),
                                new QFilter("startdate", "<=", today),
                                new QFilter("contractid", "=", 0L)
                        });

        // Matches are pending contracts with startdate on or before today; an empty result is only
        // logged, and the second step still runs.
        if (waitingEffectContracts.length == 0) {
            LOGGER.info("ContractStatusTask waitingEffectContracts is empty");
        }else {
            Set<Long> waitingEffectContractIds = Sets.newHashSetWithExpectedSize(waitingEffectContracts.length);
            for (DynamicObject waitingEffectContract : waitingEffectContracts) {
                waitingEffectContractIds.add(waitingEffectContract.getLong("id"));
                // Only contractstatus changes; the loaded objects are saved back with that one
                // field updated.
                waitingEffectContract.set("contractstatus",
                        ContractInfoConstants.ContractStatus.STATUS_IN_EFFECT.getValue());
            }

            LOGGER.info("ContractStatusTask waitingEffectContractIds|{}", waitingEffectContractIds);

            // This save runs before the second query. So a contract whose start and end dates have
            // both passed moves from pending to in effect and then, in the same run, to no longer
            // in effect.
            IContractInfoDomainService.getInstance().save(waitingEffectContracts);

        }
        // 生效转失效
        DynamicObject[] waitingInEffectContracts = IContractInfoDomainService.getInstance()
                .query("contractstatus",
                        new QFilter[]{new QFilter("contractstatus", "=",
                                ContractInfoConstants.ContractStatus.STATUS_IN_EFFECT.getValue()),
                                new QFilter("enddate", "<=", today)
                                        .or("planenddate", "<=", today),
                                new QFilter("contractid", "=", 0L)
                        });
        // Matches are in-effect contracts whose enddate or planenddate is on or before today, so
        // one passed date is enough; an empty result is only logged.
        if (waitingInEffectContracts.length == 0) {
            LOGGER.info("ContractStatusTask waitingInEffectContracts is empty");
        }else {
            Set<Long> waitingInEffectContractIds = Sets.newHashSetWithExpectedSize(waitingEffectContracts.length);
            for (DynamicObject waitingInEffectContract : waitingInEffectContracts) {
                waitingInEffectContractIds.add(waitingInEffectContract.getLong("id"));
                waitingInEffectContract.set("contractstatus",
                        ContractInfoConstants.ContractStatus.STATUS_NO_EFFECT.getValue());
            }

            // The collected ids are used only for this log line.
            LOGGER.info("ContractStatusTask waitingInEffectContractIds|{}", waitingInEffectContractIds);

            IContractInfoDomainService.getInstance().save(waitingInEffectContracts);

        }
    }
}
