/*
 * Stand-in: turns the store's raw rows into DynamicObjects and back. A raw row holds ids for
 * references, id lists for multi-select references, row-map lists for entries and
 * language -> text maps for multilingual text.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.id.ID;
import kd.bos.orm.store.EntityStore;

public final class RowMapper {

    private RowMapper() {
    }

    /** An object read from the store, holding the given top-level fields (all when null) and its id. */
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, Collection<String> fields) {
        DynamicObject object = DynamicObject.empty(type);
        fill(object, raw, fields);
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    static boolean fillReference(DynamicObject object, long id) {
        Map<String, Object> raw = EntityStore.get().row(object.getDataEntityType().getName(), id);
        if (raw != null) {
            fill(object, raw, null);
        }
        return raw != null;
    }

    private static void fill(DynamicObject object, Map<String, Object> raw, Collection<String> fields) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            boolean wanted = fields == null || fields.contains(name) || "id".equals(name);
            if (!wanted || isRefId(property)) {
                continue;
            }
            Object value = raw.containsKey(name) ? raw.get(name) : rawDefault((DynamicProperty) property);
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = ((MulBasedataProp) property).newCollection(object);
                for (Object id : (List<?>) value) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("fbasedataid", id);
                    rows.add(row);
                }
                object.values.put(name, rows);
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = ((DynamicCollectionProperty) property).newCollection(object);
                for (Object entry : (List<?>) value) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entryRaw = (Map<String, Object>) entry;
                    rows.add(toObject(rows.getDynamicObjectType(), entryRaw, null));
                }
                object.values.put(name, rows);
            } else if (property instanceof DynamicComplexProperty) {
                long id = value == null ? 0L : ((Number) value).longValue();
                object.values.put(name, id == 0L ? null
                    : DynamicObject.reference(((DynamicComplexProperty) property).getComplexType(), id));
                if (object.containsProperty(name + "_id")) {
                    object.values.put(name + "_id", id);
                }
            } else {
                object.values.put(name, fromRaw(value, property));
            }
        }
    }

    private static Object fromRaw(Object value, IDataEntityProperty property) {
        if (value instanceof Map) {
            return DynamicSimpleProperty.convert("mltext", value);
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** The raw row to store for an object: its values laid over the stored row (new rows start from defaults). */
    public static Map<String, Object> toRaw(DynamicObject object, Map<String, Object> stored) {
        DynamicObjectType type = object.getDataEntityType();
        Map<String, Object> raw = stored != null ? new LinkedHashMap<>(stored) : defaults(type);
        for (Map.Entry<String, Object> entry : object.values.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property == null || isRefId(property)) {
                continue;
            }
            raw.put(entry.getKey(), toRawValue(property, entry.getValue()));
        }
        return raw;
    }

    private static Object toRawValue(DynamicProperty property, Object value) {
        if (property instanceof MulBasedataProp) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : (Collection<DynamicObject>) value) {
                long id = row.getLong("fbasedataid_id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
            return ids;
        }
        if (property instanceof DynamicCollectionProperty) {
            List<Map<String, Object>> rows = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : (Collection<DynamicObject>) value) {
                seq++;
                if (row.getLong("id") == 0L) {
                    row.set("id", ID.genLongId());
                }
                if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                rows.add(toRaw(row, null));
            }
            return rows;
        }
        if (property instanceof DynamicComplexProperty) {
            Object id = value == null ? null : ((DynamicObject) value).getPkValue();
            return id == null ? 0L : ((Number) DynamicSimpleProperty.convert("long", id)).longValue();
        }
        if (value instanceof LocaleString) {
            return new LinkedHashMap<>((LocaleString) value);
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** A raw row from plain values (numbers, text, "yyyy-MM-dd" dates, ids, lists, maps), as a data file gives them. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromPlain(DynamicObjectType type, Map<String, Object> plain) {
        Map<String, Object> raw = defaults(type);
        for (Map.Entry<String, Object> entry : plain.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property == null) {
                throw new IllegalArgumentException("field " + entry.getKey() + " is not in " + type.getName());
            }
            Object value = entry.getValue();
            if (property instanceof MulBasedataProp) {
                List<Long> ids = new ArrayList<>();
                ((List<Object>) value).forEach(id -> ids.add(((Number) DynamicSimpleProperty.convert("long", id)).longValue()));
                raw.put(entry.getKey(), ids);
            } else if (property instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> rows = new ArrayList<>();
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                ((List<Object>) value).forEach(row -> rows.add(fromPlain(itemType, (Map<String, Object>) row)));
                raw.put(entry.getKey(), rows);
            } else if (property instanceof DynamicComplexProperty) {
                Object id = DynamicSimpleProperty.convert("long", value);
                raw.put(entry.getKey(), id == null ? 0L : id);
            } else {
                Object converted = property.convert(value);
                raw.put(entry.getKey(), converted instanceof LocaleString ? new LinkedHashMap<>((LocaleString) converted) : converted);
            }
        }
        return raw;
    }

    /** A raw row of defaults for every stored property of the type. */
    public static Map<String, Object> defaults(DynamicObjectType type) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!isRefId(property)) {
                raw.put(property.getName(), rawDefault((DynamicProperty) property));
            }
        }
        return raw;
    }

    private static Object rawDefault(DynamicProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            return new ArrayList<>();
        }
        if (property instanceof DynamicComplexProperty) {
            return 0L;
        }
        Object value = property.defaultValue();
        return value instanceof LocaleString ? new HashMap<String, String>() : value;
    }

    private static boolean isRefId(IDataEntityProperty property) {
        return property instanceof PKFieldProp && ((PKFieldProp) property).isRefId();
    }
}
