/*
 * Records field-level changes to redundant data in the hrpi_redundantlog entity through the log
 * ORM. Callers build RedundantLogModifyInfo items with the nested builder, which turns before and
 * after values into strings, and pass them to writeLog. The three-argument form first stamps the
 * same entity number and operation type on every item; the one-argument form turns the items into
 * log rows and inserts them in a single batch.
 */
package kd.hrmp.hrpi.business.domain.log.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

/**
 * 冗余数据变更日志
 */

public class RedundantLogHandler {
    private static final Log LOG = LogFactory.getLog(RedundantLogHandler.class);

    public static void writeLog(String entityNumber, String operateType, List<RedundantLogModifyInfo> logModifyInfoList) {
        if (logModifyInfoList == null || logModifyInfoList.isEmpty()) {
            return;
        }
        // This changes the caller's items, overwriting any entity number or operation type the
        // builder set.
        logModifyInfoList.forEach(it -> {
            it.setEntityNumber(entityNumber);
            it.setOperateType(operateType);
        });
        RedundantLogHandler.writeLog(logModifyInfoList);
    }

    public static void writeLog(List<RedundantLogModifyInfo> logModifyInfoList) {
        if (logModifyInfoList == null || logModifyInfoList.isEmpty()) {
            return;
        }
        try {
            // The metadata, one timestamp, one current user and a block of ids are fetched once
            // and shared by every row in the batch.
            ArrayList<DynamicObject> logDyList = Lists.newArrayListWithExpectedSize(logModifyInfoList.size());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_redundantlog");
            Date now = TimeServiceHelper.now();
            // ids holds exactly one id per item, and index walks it in step with the loop, so item
            // n gets ids[n].
            long[] ids = ORM.create().genLongIds("hrpi_redundantlog", logModifyInfoList.size());
            int index = 0;
            DynamicObject userDy = UserServiceHelper.getCurrentUser("name");
            for (RedundantLogModifyInfo info : logModifyInfoList) {
                DynamicObject logDy = new DynamicObject(dataEntityType);
                logDy.set("id", ids[index]);
                // With no current user, the username column is left unset.
                if (userDy != null) {
                    logDy.set("username", userDy.get("name"));
                }
                logDy.set("opname", info.getOperateType());
                logDy.set("opdate", now);
                logDy.set("entitynumber", info.getEntityNumber());
                logDy.set("dataid", info.getDataid());
                logDy.set("fieldkey", info.getFieldKey());
                logDy.set("beforevalue", info.getBeforeValue());
                logDy.set("aftervalue", info.getAfterValue());
                logDy.set("opdesc", info.getDesc());
                logDyList.add(logDy);
                index++;
            }
            LogORM logORM = LogORM.create();
            logORM.insert(logDyList);
        } catch (Exception exception) {
            LOG.error("writeLog fail", exception);
        }
    }

    /**
     * Collects fields through chained build methods; build creates the info from the field key,
     * before value, after value and data id, then sets the rest. Unset strings stay null and an
     * unset dataid is 0.
     */
    public static class RedundantLogModifyInfoBuilder {
        private String entityNumber;
        private String operateType;
        private String beforeValue;
        private String afterValue;
        private long dataid;
        private String fieldKey;
        private String desc;

        public RedundantLogModifyInfoBuilder buildEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
            return this;
        }

        public RedundantLogModifyInfoBuilder buildOperateType(String operateType) {
            this.operateType = operateType;
            return this;
        }

        /**
         * null becomes an empty string, a Date is formatted with HRDateTimeUtils.format, and
         * anything else uses toString, so after this call beforeValue is never null.
         */
        public RedundantLogModifyInfoBuilder buildBeforeValue(Object beforeValue) {
            if (beforeValue != null) {
                if (beforeValue instanceof Date) {
                    this.beforeValue = HRDateTimeUtils.format((Date) beforeValue);
                } else {
                    this.beforeValue = beforeValue.toString();
                }
            } else {
                this.beforeValue = "";
            }
            return this;
        }

        /**
         * Uses the same conversion as buildBeforeValue.
         */
        public RedundantLogModifyInfoBuilder buildAfterValue(Object afterValue) {
            if (afterValue != null) {
                if (afterValue instanceof Date) {
                    this.afterValue = HRDateTimeUtils.format((Date) afterValue);
                } else {
                    this.afterValue = afterValue.toString();
                }
            } else {
                this.afterValue = "";
            }
            return this;
        }

        public RedundantLogModifyInfoBuilder buildDataid(long dataid) {
            this.dataid = dataid;
            return this;
        }

        public RedundantLogModifyInfoBuilder buildFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
            return this;
        }

        public RedundantLogModifyInfoBuilder buildDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public RedundantLogModifyInfo build() {
            RedundantLogModifyInfo log = new RedundantLogModifyInfo(fieldKey, beforeValue, afterValue, dataid);
            log.setEntityNumber(entityNumber);
            log.setOperateType(operateType);
            log.setDesc(desc);
            return log;
        }
    }
}
