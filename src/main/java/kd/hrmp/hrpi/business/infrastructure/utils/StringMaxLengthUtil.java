/*
 * Finds the longest stored value of one entity field. It maps the entity and field to their table
 * and column aliases, then runs a MAX(LENGTH) query on the entity's database route.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 长度帮助类
 */
public class StringMaxLengthUtil {
    private static final Log LOG = LogFactory.getLog(StringMaxLengthUtil.class);

    public static int getStringMaxLength(String fieldName, String entityNumber) {

        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        final String tableName = dataEntityType.getAlias();
        // fieldName must be one of the entity's fields; the SQL uses the field's alias as the
        // column name, not fieldName.
        final IDataEntityProperty dataEntityProperty = dataEntityType.getAllFields().get(fieldName);
        final String dbFieldName = dataEntityProperty.getAlias();
        final String dbRouteKey = dataEntityType.getDBRouteKey();
        final String sql = String.format(Locale.ROOT, "SELECT MAX(LENGTH(%s)) FROM %s", dbFieldName, tableName);

        LOG.info("tableName|{},dbFieldName|{},dbRouteKey|{},sql|{}", tableName, dbFieldName, dbRouteKey, sql);

        // The try-with-resources closes the data set on every exit path, including the early
        // return.
        try (DataSet dataSet = DB.queryDataSet("getStringMaxLength", DBRoute.of(dbRouteKey), sql)) {
            if (!dataSet.hasNext()) {
                LOG.warn("dataSet has not next");
                // Returns 0 when no row comes back, the same value used for a NULL maximum.
                return 0;
            }

            final Integer maxLength = dataSet.next().getInteger(0);
            LOG.info("maxLength|{}", maxLength);
            // MAX over an empty table yields NULL
            return maxLength == null ? 0 : maxLength;
        }
    }
}
