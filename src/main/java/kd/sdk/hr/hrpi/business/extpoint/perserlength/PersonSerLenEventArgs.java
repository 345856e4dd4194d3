/*
 * Arguments handed to service-length extension plugins. A by-end-date event carries the records,
 * the end date and the field names of the calculation (calculateField, serviceStartField,
 * serviceEndField, adjustField in otherParams); a by-range event carries the employee, the range,
 * the precision and the records. Both results start out null: a plugin that sets one replaces the
 * built-in calculation with it.
 */
package kd.sdk.hr.hrpi.business.extpoint.perserlength;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PersonSerLenEventArgs {

    private Long employeeId;

    private Date startDate;

    private Date endDate;

    private BigDecimal precision;

    private Collection<DynamicObject> perserlenDys;

    private Map<String, Object> otherParams;

    /**
     * 截止日期计算的结果，插件设置后替代标准计算
     */
    private BigDecimal resultData;

    /**
     * 区间计算的结果，插件设置后替代标准计算
     */
    private Map<String, Double> resultMap;

    public PersonSerLenEventArgs(Collection<DynamicObject> perserlenDys, Date endDate, Map<String, Object> otherParams) {
        this.perserlenDys = perserlenDys;
        this.endDate = endDate;
        this.otherParams = otherParams;
    }

    public PersonSerLenEventArgs(Long employeeId, Date startDate, Date endDate, BigDecimal precision,
                                 List<DynamicObject> perserlenDys) {
        this.employeeId = employeeId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.precision = precision;
        this.perserlenDys = perserlenDys;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getPrecision() {
        return precision;
    }

    public Collection<DynamicObject> getPerserlenDys() {
        return perserlenDys;
    }

    public Map<String, Object> getOtherParams() {
        return otherParams;
    }

    public BigDecimal getResultData() {
        return resultData;
    }

    public void setResultData(BigDecimal resultData) {
        this.resultData = resultData;
    }

    public Map<String, Double> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Double> resultMap) {
        this.resultMap = resultMap;
    }
}
