/*
 * Holds the per-entity settings for timeline processing: the logic key fields, the timeline model
 * type, and three Boolean flags. The flags control start-date limiting, overwriting stored data,
 * and timer handling of the current line. It is a plain serializable bean. The two-argument
 * constructor sets the type and logic key and leaves the flags at their field defaults.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline.dao;

import java.io.Serializable;
import java.util.Set;

import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

/**
 * 时间轴实体配置
 */
public class TimelineEntityConf implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4975818274227658672L;
    /**
     * 逻辑键
     */
    private Set<String> logicKey;
    /**
     * 时间轴类型
     */
    private TimelineModelTypeEnum modelTypeEnum;
    /**
     * 开始日期限制
     */
    private Boolean startDateLimit = Boolean.FALSE;

    /**
     * 覆盖数据库数据
     */
    private Boolean cover = Boolean.FALSE;

    /**
     * 定时器处理当前时间线
     */
    private Boolean needTimerDealCurrent = Boolean.TRUE;

    /**
     * Leaves logicKey and modelTypeEnum null, while the flags keep their defaults of false, false
     * and true.
     */
    public TimelineEntityConf() {
    }

    public TimelineEntityConf(TimelineModelTypeEnum modelTypeEnum,Set<String> logicKey) {
        this.modelTypeEnum = modelTypeEnum;
        this.logicKey = logicKey;
    }

    public Set<String> getLogicKey() {
        return logicKey;
    }

    public void setLogicKey(Set<String> logicKey) {
        this.logicKey = logicKey;
    }

    public TimelineModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }

    public void setModelTypeEnum(TimelineModelTypeEnum modelTypeEnum) {
        this.modelTypeEnum = modelTypeEnum;
    }

    public Boolean getStartDateLimit() {
        return startDateLimit;
    }

    /**
     * The Boolean setters accept null, so code reading these flags must check for null before
     * unboxing.
     */
    public void setStartDateLimit(Boolean startDateLimit) {
        this.startDateLimit = startDateLimit;
    }

    public Boolean getCover() {
        return cover;
    }

    public void setCover(Boolean cover) {
        this.cover = cover;
    }

    public Boolean getNeedTimerDealCurrent() {
        return needTimerDealCurrent;
    }

    public void setNeedTimerDealCurrent(Boolean needTimerDealCurrent) {
        this.needTimerDealCurrent = needTimerDealCurrent;
    }

    /**
     * Prints all five fields, including the whole logicKey set, for logging.
     */
    @Override
    public String toString() {
        return "TimelineEntityConf{" +
                "logicKey=" + logicKey +
                ", modelTypeEnum=" + modelTypeEnum +
                ", startDateLimit=" + startDateLimit +
                ", cover=" + cover +
                ", needTimerDealCurrent=" + needTimerDealCurrent +
                '}';
    }
}
