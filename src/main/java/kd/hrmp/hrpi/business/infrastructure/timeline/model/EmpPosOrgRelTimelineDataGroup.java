/*
 * Groups the DynamicObject wrappers handed to the timeline handler: dataList holds the records
 * being processed, and timeLineDys holds the timeline records alongside them. Both start as empty
 * lists with capacity 10.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline.model;

import com.google.common.collect.Lists;

import java.util.List;

public class EmpPosOrgRelTimelineDataGroup {
    /**
     * 任职经历列表
     */
    private List<EmpPosOrgRelDynamicObject> dataList = Lists.newArrayListWithCapacity(10);
    /**
     * 任职经历时间轴
     */
    private List<EmpPosOrgRelDynamicObject> timeLineDys = Lists.newArrayListWithCapacity(10);

    public EmpPosOrgRelTimelineDataGroup() {
    }

    /**
     * Both lists are stored by reference in place of the empty defaults, so a null argument makes
     * that getter return null.
     */
    public EmpPosOrgRelTimelineDataGroup(List<EmpPosOrgRelDynamicObject> dataList,
            List<EmpPosOrgRelDynamicObject> timeLineDys) {
        this.dataList = dataList;
        this.timeLineDys = timeLineDys;
    }

    public List<EmpPosOrgRelDynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<EmpPosOrgRelDynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<EmpPosOrgRelDynamicObject> getTimeLineDys() {
        return timeLineDys;
    }

    public void setTimeLineDys(List<EmpPosOrgRelDynamicObject> timeLineDys) {
        this.timeLineDys = timeLineDys;
    }
}
