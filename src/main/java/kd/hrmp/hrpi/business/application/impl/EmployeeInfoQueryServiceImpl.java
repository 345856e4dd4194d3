/*
 * Batch employee information query: finds the employees whose query field holds one of the given
 * values and returns the asked properties of each, keyed by that value as text. With a date it
 * reads the history versions in force on that date; without one, the current rows. Deleted
 * employees are left out by the employee domain service.
 */
package kd.hrmp.hrpi.business.application.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IEmployeeInfoQueryService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 员工信息批量查询服务
 */
public class EmployeeInfoQueryServiceImpl implements IEmployeeInfoQueryService {

    private static final Log LOGGER = LogFactory.getLog(EmployeeInfoQueryServiceImpl.class);

    /**
     * A reference is returned as its id and multilingual text in the current language. A blank
     * field or no values gives an empty map without a query.
     */
    @Override
    public Map<String, Map<String, Object>> queryEmployeeInfo(String queryField, List<String> queryEntity,
                                                              Set<String> selectProperties, Date pagestartTime) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        if (HRStringUtils.isEmpty(queryField) || CollectionUtils.isEmpty(queryEntity)) {
            LOGGER.info("queryEmployeeInfo queryField or queryEntity is empty");
            return result;
        }
        Set<String> properties = new LinkedHashSet<>(16);
        properties.add(queryField);
        if (selectProperties != null) {
            properties.addAll(selectProperties);
        }
        QFilter filter = new QFilter(queryField, QCP.in, queryEntity);
        if (pagestartTime == null) {
            filter.and(QFilterUtil.getCurrentQf());
        } else {
            filter.and(QFilterUtil.getHisVersionQf()).and(QFilterUtil.getHisDataStatusQf())
                    .and(new QFilter("bsed", "<=", pagestartTime))
                    .and(new QFilter("bsled", ">=", pagestartTime));
        }
        DynamicObject[] employees = IEmployeeDomainService.getInstance().query(String.join(",", properties),
                new QFilter[]{filter});
        for (DynamicObject employee : employees) {
            Map<String, Object> info = new HashMap<>(16);
            if (selectProperties != null) {
                selectProperties.forEach(property -> info.put(property, plainValue(employee.get(property))));
            }
            result.put(String.valueOf(plainValue(employee.get(queryField))), info);
        }
        return result;
    }

    private Object plainValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
