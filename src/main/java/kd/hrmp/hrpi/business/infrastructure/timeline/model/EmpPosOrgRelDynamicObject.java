/*
 * Wraps one DynamicObject together with a list of timeline DynamicObjects and forwards the common
 * getters and set to the wrapped object. Instances sort by start date, then end date, then id.
 * isPrimaryTimeLine tests three fields of the wrapped object at once. toString prints only the id,
 * start date and end date of the wrapped object and of each timeline entry, as JSON.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;

public class EmpPosOrgRelDynamicObject implements Serializable, Comparable<EmpPosOrgRelDynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObject dynamicObject;
    /**
     * 时间轴
     */
    private List<DynamicObject> timeSeqList = new ArrayList<>(16);

    @Override
    public int compareTo(EmpPosOrgRelDynamicObject o) {
        // Both objects must have startdate and enddate set, because comparing a null Date, on
        // either side, throws.
        int start = this.getDynamicObject().getDate("startdate")
                .compareTo(o.getDynamicObject().getDate("startdate"));
        if (start != 0) {
            return start;
        }
        int end = this.getDynamicObject().getDate("enddate")
                .compareTo(o.getDynamicObject().getDate("enddate"));
        if (end != 0) {
            return end;
        }
        // When both dates are equal, id decides and equal ids give 0. For example, ids 7 and
        // 3 give a positive result; ids 3 and 7 give a negative one.
        return Long.compare(this.getDynamicObject().getLong("id"), o.getDynamicObject().getLong("id"));
    }

    /**
     * Leaves dynamicObject null, so every delegating getter throws until setDynamicObject is
     * called.
     */
    public EmpPosOrgRelDynamicObject() {
    }

    public EmpPosOrgRelDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * Stores the caller's list by reference in place of the default empty list, so later changes
     * to that list show through getTimeSeqList.
     */
    public EmpPosOrgRelDynamicObject(DynamicObject dynamicObject, List<DynamicObject> timeSeqList) {
        this.dynamicObject = dynamicObject;
        this.timeSeqList = timeSeqList;
    }

    public Date getDate(String propertyName) {
        return dynamicObject.getDate(propertyName);
    }

    public boolean getBoolean(String propertyName) {
        return dynamicObject.getBoolean(propertyName);
    }

    public long getLong(String propertyName) {
        return dynamicObject.getLong(propertyName);
    }

    public int getInt(String propertyName) {
        return dynamicObject.getInt(propertyName);
    }

    public void set(String propertyName, Object value) {
        dynamicObject.set(propertyName, value);
    }

    public DataEntityState getDataEntityState() {
        return dynamicObject.getDataEntityState();
    }


    public List<DynamicObject> getTimeSeqList() {
        return timeSeqList;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    /**
     * 获取主职
     *
     * @return
     */
    public boolean isPrimaryTimeLine() {
        // All three must hold: the assignment's org type id and the position type's category id
        // must both equal 1010, and isprimary must be true.
        return Objects.equal(dynamicObject.getLong("assignment.orgtype.id"), 1010L)
                && dynamicObject.getBoolean("isprimary")
                && Objects.equal(dynamicObject.getLong("postype.postcategory.id"), 1010L);
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public String toString() {
        Map<String, Object> map = toSimpleMap(dynamicObject);
        // Timeline entries are reduced by the same toSimpleMap. WriteDateUseDateFormat makes
        // fastjson print the dates as formatted text instead of epoch numbers.
        map.put("timeSeqList", timeSeqList.stream().map(this::toSimpleMap).collect(Collectors.toList()));
        return JSON.toJSONString(map, SerializerFeature.WriteDateUseDateFormat);
    }

    private Map<String, Object> toSimpleMap(DynamicObject dy) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", dy.getLong("id"));
        map.put("startdate", dy.getDate("startdate"));
        map.put("enddate", dy.getDate("enddate"));
        return map;
    }
}
