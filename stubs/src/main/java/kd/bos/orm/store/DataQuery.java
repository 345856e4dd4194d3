/*
 * Stand-in: queries and writes over the in-memory store. Finds the rows of an entity that pass
 * the filters (nulls in the filter array are skipped), sorts them by an order-by string
 * ("a desc,b"), applies offset and top, and gives them back as objects of the entity (only the
 * selected fields, the id always) or as flat rows keyed by the select strings. Saving lays an
 * object's values over its stored row, so a partly loaded object changes only what it holds.
 */
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataQuery {

    private DataQuery() {
    }

    /** Raw rows of the entity passing every filter, sorted, from offset, at most top (top <= 0: all). */
    public static List<Map<String, Object>> find(String entity, QFilter[] filters, String orderBy, int offset, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : EntityStore.get().rows(entity)) {
            if (passes(type, row, filters)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(type, orderBy));
        }
        int from = Math.min(Math.max(offset, 0), result.size());
        int to = top > 0 ? Math.min(from + top, result.size()) : result.size();
        return new ArrayList<>(result.subList(from, to));
    }

    private static boolean passes(DynamicObjectType type, Map<String, Object> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(type, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<Map<String, Object>> comparator(DynamicObjectType type, String orderBy) {
        Comparator<Map<String, Object>> result = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Comparator<Map<String, Object>> key = (a, b) -> order(first(values(type, a, parts[0])), first(values(type, b, parts[0])));
            key = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? key.reversed() : key;
            result = result == null ? key : result.thenComparing(key);
        }
        return result == null ? (a, b) -> 0 : result;
    }

    /** Objects of the entity with the selected top-level fields (all fields when select is blank). */
    public static DynamicObject[] objects(String entity, String select, QFilter[] filters, String orderBy, int offset, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> fields = topFields(type, select);
        List<Map<String, Object>> rows = find(entity, filters, orderBy, offset, top);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            result[i] = RowMapper.toObject(type, rows.get(i), fields);
        }
        return result;
    }

    /** Flat rows: one value per select string, a bare reference giving its id. */
    public static DynamicObject[] flatRows(String entity, String select, QFilter[] filters, String orderBy, int offset, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> items = selectItems(select);
        if (items.isEmpty()) {
            type.getProperties().stream().filter(p -> !(p instanceof DynamicCollectionProperty)).forEach(p -> items.add(p.getName()));
        }
        DynamicObjectType flatType = new DynamicObjectType(entity, type.getAlias());
        for (String item : items) {
            flatType.addProperty(new DynamicSimpleProperty(item, "", "object"));
        }
        List<Map<String, Object>> rows = find(entity, filters, orderBy, offset, top);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject flat = new DynamicObject(flatType);
            for (String item : items) {
                flat.set(item, flatValue(type, rows.get(i), item));
            }
            flat.getDataEntityState().setFromDatabase(true);
            result[i] = flat;
        }
        return result;
    }

    private static Object flatValue(DynamicObjectType type, Map<String, Object> row, String item) {
        Object value = first(values(type, row, item));
        return value instanceof Map ? LocaleString.fromMap(castMap(value)).getLocaleValue() : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(Object value) {
        return (Map<String, String>) value;
    }

    static List<String> selectItems(String select) {
        List<String> items = new ArrayList<>();
        if (select != null) {
            for (String item : select.split(",")) {
                if (!item.trim().isEmpty() && !items.contains(item.trim())) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /** Top-level properties a select string names; null (all) for a blank select. */
    static Set<String> topFields(DynamicObjectType type, String select) {
        List<String> items = selectItems(select);
        if (items.isEmpty() || items.contains("*")) {
            return null;
        }
        Set<String> fields = new LinkedHashSet<>();
        for (String item : items) {
            String[] segments = item.split("\\.");
            String head = segments.length > 1 && segments[0].equals(type.getName()) ? segments[1] : segments[0];
            DynamicProperty property = type.getProperty(head);
            if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId()) {
                head = head.substring(0, head.length() - 3);
            } else if (property == null) {
                throw new ORMArgInvalidException("property " + head + " is not in " + type.getName());
            }
            fields.add(head);
        }
        return fields;
    }

    /** Values a path reaches from a raw row: one for a plain path, any number through entries and multi-select fields. */
    public static List<Object> values(DynamicObjectType type, Map<String, Object> row, String path) {
        List<Object> out = new ArrayList<>();
        String[] segments = path.trim().split("\\.");
        int start = segments.length > 1 && segments[0].equals(type.getName()) ? 1 : 0;
        collect(type, row, segments, start, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void collect(DynamicObjectType type, Map<String, Object> row, String[] segments, int index, List<Object> out) {
        String segment = segments[index];
        boolean last = index == segments.length - 1;
        DynamicProperty property = type.getProperty(segment);
        if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId() && last) {
            out.add(row.get(segment.substring(0, segment.length() - 3)));
            return;
        }
        if (property == null) {
            throw new ORMArgInvalidException("property " + String.join(".", segments) + " is not in " + type.getName());
        }
        if (property instanceof MulBasedataProp) {
            DynamicComplexProperty ref = (DynamicComplexProperty) ((MulBasedataProp) property).getItemType().getProperty("fbasedataid");
            int next = index + 1 < segments.length && "fbasedataid".equals(segments[index + 1]) ? index + 2 : index + 1;
            for (Object id : (List<Object>) row.get(segment)) {
                follow(ref, ((Number) id).longValue(), segments, next, out);
            }
        } else if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
            for (Map<String, Object> entry : (List<Map<String, Object>>) row.get(segment)) {
                if (last) {
                    out.add(entry);
                } else {
                    collect(itemType, entry, segments, index + 1, out);
                }
            }
        } else if (property instanceof DynamicComplexProperty) {
            Object id = row.get(segment);
            follow((DynamicComplexProperty) property, id == null ? 0L : ((Number) id).longValue(), segments, index + 1, out);
        } else if (last) {
            out.add(row.get(segment));
        } else {
            throw new ORMArgInvalidException("property " + String.join(".", segments) + " goes through a plain field of " + type.getName());
        }
    }

    private static void follow(DynamicComplexProperty ref, long id, String[] segments, int next, List<Object> out) {
        if (next >= segments.length || (next == segments.length - 1 && "id".equals(segments[next]))) {
            out.add(id);
            return;
        }
        Map<String, Object> target = id == 0L ? null : EntityStore.get().row(ref.getRefEntity(), id);
        if (target == null) {
            out.add(null);
        } else {
            collect(ref.getComplexType(), target, segments, next, out);
        }
    }

    public static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Compares a stored value with a filter value under an operator, coercing booleans, numbers and dates. */
    public static boolean compare(Object stored, Object given, String cp) {
        switch (cp) {
            case "=":
            case "==":
                return same(stored, given);
            case "!=":
            case "<>":
                return stored != null && given != null && !same(stored, given);
            case ">":
                return stored != null && given != null && order(stored, given) > 0;
            case ">=":
                return stored != null && given != null && order(stored, given) >= 0;
            case "<":
                return stored != null && given != null && order(stored, given) < 0;
            case "<=":
                return stored != null && given != null && order(stored, given) <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Map) {
            a = LocaleString.fromMap(castMap(a)).getLocaleValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicSimpleProperty.toBoolean(a).equals(DynamicSimpleProperty.toBoolean(b));
        }
        return order(a, b) == 0;
    }

    /** Orders two values: nulls first, then as dates, numbers, or text. */
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date || a instanceof java.time.temporal.Temporal || b instanceof java.time.temporal.Temporal) {
            Date left = DynamicSimpleProperty.toDate(a);
            Date right = DynamicSimpleProperty.toDate(b);
            return left.compareTo(right);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicSimpleProperty.toBoolean(a), DynamicSimpleProperty.toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal left = DynamicSimpleProperty.toDecimal(a);
            BigDecimal right = DynamicSimpleProperty.toDecimal(b);
            if (left != null && right != null) {
                return left.compareTo(right);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Saves objects of one entity: new ids where the id is 0 or missing, values laid over the stored rows. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            String entity = object.getDataEntityType().getName();
            if (object.getLong("id") == 0L) {
                object.set("id", ID.genLongId());
            }
            Map<String, Object> stored = EntityStore.get().row(entity, object.getLong("id"));
            EntityStore.get().put(entity, RowMapper.toRaw(object, stored));
            object.getDataEntityState().setFromDatabase(true);
            ids[i] = object.getPkValue();
        }
        return ids;
    }

    public static void delete(String entity, Collection<?> ids) {
        for (Object id : ids) {
            EntityStore.get().delete(entity, id);
        }
    }

    /** Ids of the rows passing the filters. */
    public static List<Object> ids(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        find(entity, filters, null, 0, 0).forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    /** Filters selecting rows by primary key. */
    public static QFilter[] byIds(Object[] ids) {
        return new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))};
    }
}
