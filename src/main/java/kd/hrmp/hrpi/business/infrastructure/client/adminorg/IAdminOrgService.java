/*
 * Declares the client for administrative organizations, whose getInstance returns the
 * AdminOrgServiceImpl singleton; callers either map organization boids to the version ids valid on
 * a date or fetch organization detail rows by filter and order.
 */
package kd.hrmp.hrpi.business.infrastructure.client.adminorg;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.impl.AdminOrgServiceImpl;

public interface IAdminOrgService {
    static IAdminOrgService getInstance() {
        return InstanceGenUtil.getSingletonInstance(AdminOrgServiceImpl.class);
    }

    /**
     * 获取行政组织历史版本
     * @param adminOrgIds 行政组织id
     * @param date        时间
     * @return 行政组织历史版本
     */
    Map<Long, Long> getAdminOrgHis(List<Long> adminOrgIds, Date date);

    public DynamicObject[] queryOrgDetailDys(String selectFields, QFilter filter,String order);
}
