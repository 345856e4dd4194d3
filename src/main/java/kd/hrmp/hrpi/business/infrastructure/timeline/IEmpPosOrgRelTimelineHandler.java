package kd.hrmp.hrpi.business.infrastructure.timeline;

import java.util.List;

import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelOpAffectRows;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelTimelineDataGroup;

/**
 * 任职经历 时间轴处理服务
 */
public interface IEmpPosOrgRelTimelineHandler {
    /**
     * 保存
     *
     * @param dataGroups
     * @return
     */
    TimelineHandlerResult saveBatch(List<EmpPosOrgRelTimelineDataGroup> dataGroups);

    /**
     * 获取受影响的数据行
     *
     * @param dataGroups
     * @return
     */
    EmpPosOrgRelOpAffectRows modifyAffectRows(List<EmpPosOrgRelTimelineDataGroup> dataGroups);

    /**
     * 删除
     * @param dataGroups
     * @return
     */
    TimelineHandlerResult deleteBatch(List<EmpPosOrgRelTimelineDataGroup> dataGroups);
}
