/*
 * Stand-in: the log store. Log entities live in the same in-memory store as all others; their
 * rows are written outside the running transaction, so a rollback of the business writes keeps
 * the log. Queries page in the order the rows were written.
 */
package kd.bos.logorm;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataQuery;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Inserts the rows (ids as the caller gave them, new ids for 0); answers their ids. */
    public Object insert(List<DynamicObject> rows) {
        try (TXHandle ignored = TX.notSupported()) {
            return DataQuery.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Rows of the log entity passing the filters, flat by the select strings, from offset, at most limit. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(DataQuery.flatRows(entityName, selectFields, filters, null, offset, limit)));
        return rows;
    }
}
