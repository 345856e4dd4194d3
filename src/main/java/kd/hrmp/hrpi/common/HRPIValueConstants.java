/*
 * Fixed ids of preset base data the module compares against: the identity-card credential type
 * and the HR business type used to find an organisation's HR business unit.
 */
package kd.hrmp.hrpi.common;

public interface HRPIValueConstants {

    /**
     * 证件类型：身份证
     */
    long CARD_TYPE = 1010L;

    /**
     * 业务类型：人力资源
     */
    Long BUSINESS_HR = 1010L;
}
