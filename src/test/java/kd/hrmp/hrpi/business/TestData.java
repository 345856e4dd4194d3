/*
 * Seeds the in-memory store for tests: rows given as plain field maps, references as ids and
 * dates as "yyyy-MM-dd".
 */
package kd.hrmp.hrpi.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.RowMapper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;

public final class TestData {

    private TestData() {
    }

    public static void reset() {
        EntityStore.get().reset();
    }

    /** Stores a row of the entity: id first, then field/value pairs. */
    public static long row(String entity, long id, Object... fieldValues) {
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            plain.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        EntityStore.get().put(entity, RowMapper.fromPlain(EntityMetadataCache.getDataEntityType(entity), plain));
        return id;
    }

    /** The start of a "yyyy-MM-dd" day in the system zone, as the store holds dates. */
    public static java.util.Date day(String text) {
        return java.util.Date.from(java.time.LocalDate.parse(text).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    /** The stored row of an entity. */
    public static Map<String, Object> stored(String entity, long id) {
        return EntityStore.get().row(entity, id);
    }
}
