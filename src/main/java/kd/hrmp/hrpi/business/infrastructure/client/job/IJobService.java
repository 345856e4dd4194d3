/*
 * Declares the client that maps job boids to the job version ids in effect on a given date;
 * getInstance returns the JobServiceImpl singleton.
 */
package kd.hrmp.hrpi.business.infrastructure.client.job;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.job.impl.JobServiceImpl;

public interface IJobService {
    static IJobService getInstance() {
        return InstanceGenUtil.getSingletonInstance(JobServiceImpl.class);
    }

    /**
     * 获取职位历史版本
     * @param jobIds 职位id
     * @param date        时间
     * @return 职位历史版本
     */
    Map<Long, Long> getJobHis(List<Long> jobIds, Date date);



}
