/*
 * Extension point for service-length calculations. Each method receives the event of one
 * calculation and may set its result to replace the built-in one; the defaults leave the event
 * untouched, so a plugin overrides only the calculations it takes over.
 */
package kd.sdk.hr.hrpi.business.extpoint.perserlength;

public interface IPersonSerLenExtPlugin {

    /**
     * 集团内服务年限（截止日期）
     */
    default void calComSerAgeByEndDate(PersonSerLenEventArgs args) {
    }

    /**
     * 链接服务年限（截止日期）
     */
    default void calCompanyWorkAgeByEndDate(PersonSerLenEventArgs args) {
    }

    /**
     * 社会工龄（截止日期）
     */
    default void calSocialWorkAgeByEndDate(PersonSerLenEventArgs args) {
    }

    /**
     * 工作年限（截止日期）
     */
    default void calWorkYearAgeByEndDate(PersonSerLenEventArgs args) {
    }

    /**
     * 本组织内工龄（截止日期）
     */
    default void calJoinComSerCountByEndDate(PersonSerLenEventArgs args) {
    }

    /**
     * 集团内服务年限（时间区间）
     */
    default void empComSerCountCal(PersonSerLenEventArgs args) {
    }

    /**
     * 链接服务年限（时间区间）
     */
    default void empCompanyWorkAgeCal(PersonSerLenEventArgs args) {
    }

    /**
     * 社会工龄（时间区间）
     */
    default void empSocialWorkAgeCal(PersonSerLenEventArgs args) {
    }
}
