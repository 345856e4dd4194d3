/*
 * Holds, for the current thread, the data of the batch being saved (entity number to rows), so
 * operation plugins running inside that save can read the rows of the other entities. get returns
 * null when nothing is set; clear removes the value.
 */
package kd.sdk.hr.hrpi.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class EmployeeBatchOperationContext {

    private static final ThreadLocal<Map<String, DynamicObjectCollection>> CONTEXT = new ThreadLocal<>();

    private EmployeeBatchOperationContext() {
        throw new UnsupportedOperationException("can not init");
    }

    public static void set(Map<String, DynamicObjectCollection> entityMap) {
        CONTEXT.set(entityMap);
    }

    public static Map<String, DynamicObjectCollection> get() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
