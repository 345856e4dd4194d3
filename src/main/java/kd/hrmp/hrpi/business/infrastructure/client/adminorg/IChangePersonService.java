/*
 * Declares the client over the charge-person entity: isCharge tells for each employment relation
 * row whether it is in charge of its own organization, and the other methods load records by
 * filter or create a blank one; getInstance returns the ChangePersonServiceImpl singleton.
 */
package kd.hrmp.hrpi.business.infrastructure.client.adminorg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.impl.ChangePersonServiceImpl;

public interface IChangePersonService {
    static IChangePersonService getInstance() {
        return InstanceGenUtil.getSingletonInstance(ChangePersonServiceImpl.class);
    }

    /**
     * 是否负责人
     *
     * @param empPosOrgRelIds 任职关系数据
     * @return Map<Long, Boolean>
     */
    Map<Long, Boolean> isCharge(DynamicObject[] empPosOrgRelIds);

    DynamicObject[] getChangePersonDys(QFilter[] filters);

    DynamicObject generateEmptyDynamicObject();
}
