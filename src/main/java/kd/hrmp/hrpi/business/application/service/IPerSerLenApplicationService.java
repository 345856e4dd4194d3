/*
 * Declares service length calculations over stored service period records. It computes company
 * service age, company and social work age, work years and company join count. Each is a
 * BigDecimal from a collection of period records, a reference date and a map of employee info. A
 * range form handles many employees between two dates with an extra serviceinflateamount and
 * returns nested maps of Double. The implementation is an InstanceGenUtil singleton of
 * PerSerLenApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.PerSerLenApplicationServiceImpl;

public interface IPerSerLenApplicationService {

    static IPerSerLenApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(PerSerLenApplicationServiceImpl.class);
    }

    DynamicObject[] queryPerserlenDys(String properties, QFilter[] qFilters);

    /**
     * The result nests three levels: employee id, then a string key, then string-keyed Double
     * values.
     */
    Map<Long, Map<String, Map<String, Double>>> calPerSerLenInfosByDateRange(List<Long> employeeIds, Date beginDate,
        Date endDate, BigDecimal serviceinflateamount);

    /**
     * The five calculators share one signature, so a List from getPerserlenDysMap fits the
     * perserLens parameter of each.
     */
    BigDecimal calComSerAgeByEndDate(Collection<DynamicObject> perserLens, Date standardTime,
        Map<String, Object> empInfo);

    BigDecimal calCompanyWorkAgeByEndDate(Collection<DynamicObject> perserLens, Date standardTime,
        Map<String, Object> empInfo);

    BigDecimal calSocialWorkAgeByEndDate(Collection<DynamicObject> perserLens, Date standardTime,
        Map<String, Object> empInfo);

    BigDecimal calWorkYearAgeByEndDate(Collection<DynamicObject> perserLens, Date standardTime,
        Map<String, Object> empInfo);

    BigDecimal calJoinComSerCountByEndDate(Collection<DynamicObject> perserLens, Date standardTime,
        Map<String, Object> empInfo);

    /**
     * 按员工查询服务期间的记录信息
     *
     * @param employeeIds
     */
    Map<Long, List<DynamicObject>> getPerserlenDysMap(List<Long> employeeIds);

}
