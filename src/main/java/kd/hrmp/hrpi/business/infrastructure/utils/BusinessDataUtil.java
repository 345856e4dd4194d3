/*
 * Computes employee tenure figures (working years, company service length, service length) and age
 * from dates, and reads decimal field precision from entity metadata. Each public tenure method
 * goes through the private getDateDiff chain, which adds an optional adjustment to a year
 * difference from HRPerSerLenSupport.calcYearsDiffNew. The end date defaults to the current time
 * and the scale to 1, unless the caller passes a field scale obtained from getFieldScale.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hrpi.business.internal.support.HRPerSerLenSupport;

public class BusinessDataUtil {

    private static final Log LOGGER = LogFactory.getLog(BusinessDataUtil.class);

    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * Measures up to the current time and rounds to the scale configured on the workyear field of
     * hrpi_perserlen, whereas the three-argument overload always uses scale 1.
     */
    public static BigDecimal getWorkYear(Date joinWorkTime, BigDecimal adjustLength) {
        return getDateDiff(new Date(), joinWorkTime, adjustLength, BusinessDataUtil.getFieldScale("hrpi_perserlen", "workyear"));
    }

    public static BigDecimal getWorkYear(Date endDate, Date joinWorkTime, BigDecimal adjustLength) {
        return getDateDiff(endDate, joinWorkTime, adjustLength);
    }

    public static BigDecimal getComServiceLength(Date firstJoinComDate, BigDecimal adjustLength) {
        return getDateDiff(firstJoinComDate, adjustLength);
    }

    public static BigDecimal getComServiceLength(Date endDate, Date firstJoinComDate, BigDecimal adjustLength) {
        return getDateDiff(endDate, firstJoinComDate, adjustLength);
    }

    public static BigDecimal getServiceLength(Date stateDate, BigDecimal adjustLength) {
        return getDateDiff(stateDate, adjustLength);
    }

    /**
     * Only overload with an explicit end date whose scale comes from metadata, here the
     * servicelength field of hrpi_empentrel; the two-argument version ends at the current time
     * with scale 1.
     */
    public static BigDecimal getServiceLength(Date endDate, Date stateDate, BigDecimal adjustLength) {
        int scale = BusinessDataUtil.getFieldScale("hrpi_empentrel", "servicelength");
        return getDateDiff(endDate, stateDate, adjustLength, scale);
    }

    public static int getAge(Date birthday) {
        return calculateAgeData(birthday);
    }

    private static BigDecimal getDateDiff(Date startDate, BigDecimal adjustLength) {
        return getDateDiff(new Date(), startDate, adjustLength);
    }

    private static BigDecimal getDateDiff(Date nowDate, Date startDate, BigDecimal adjustLength) {
        return getDateDiff(nowDate, startDate, adjustLength, 1);
    }

    /**
     * A null adjustment counts as zero, so the result is the adjustment plus the computed year
     * difference; for example an adjustment of 0.5 and a difference of 2.3 give 2.8.
     */
    private static BigDecimal getDateDiff(Date nowDate, Date startDate, BigDecimal adjustLength, Integer scale) {
        if (adjustLength == null) {
            adjustLength = BigDecimal.ZERO;
        }
        return adjustLength.add(HRPerSerLenSupport.calcYearsDiffNew(nowDate, startDate, scale));
    }

    /**
     * 计算年龄
     *
     * @param birthday 出生日期
     * @return 年龄，出生日期为空时返回0
     */
    private static int calculateAgeData(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        // Counts whole years with the "yyyy" unit up to the current time; Math.toIntExact throws
        // ArithmeticException if the difference does not fit in an int.
        return Math.toIntExact(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
    }

    /**
     * @param entityNumber 实体标识
     * @param fieldStr 字段标识
     * @return 字段精度
     */
    public static Integer getFieldScale(String entityNumber, String fieldStr) {
        // Metadata is looked up on every call without caching; 0 is returned both when the field
        // is absent and when it is not a DecimalProp, so these cases look the same as a real scale
        // of 0.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        if (properties.containsKey(fieldStr)) {
            IDataEntityProperty property = properties.get(fieldStr);
            if (property instanceof DecimalProp) {
                return ((DecimalProp)property).getScale();
            }
        }
        return 0;
    }

}
