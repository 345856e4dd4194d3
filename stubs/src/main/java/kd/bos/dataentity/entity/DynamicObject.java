/*
 * Stand-in: the universal record, a value per property of its DynamicObjectType. Objects read
 * from the store hold references as DynamicObjects (loaded from the store on first use) with a
 * "<field>_id" companion; flat query rows are keyed by the select strings. Getters take dotted
 * paths through references and give 0 / false / null where a value or reference is missing.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.PKFieldProp;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Long lazyId;

    /** A new object of the type, every property holding its default. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            values.put(prop.getName(), prop instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) prop).newCollection(this) : prop.defaultValue());
        }
    }

    private DynamicObject(DynamicObjectType type, Long lazyId) {
        this.type = type;
        this.lazyId = lazyId;
        if (lazyId != null) {
            values.put("id", lazyId);
        }
    }

    /** An object with no values yet, filled by the store. */
    static DynamicObject empty(DynamicObjectType type) {
        return new DynamicObject(type, null);
    }

    /** A reference to a stored row, read from the store when a value other than its id is asked. */
    public static DynamicObject reference(DynamicObjectType type, long id) {
        return new DynamicObject(type, id);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        load();
        return state;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            load();
            if (!values.containsKey(name) && property instanceof DynamicCollectionProperty) {
                values.put(name, ((DynamicCollectionProperty) property).newCollection(this));
            }
            return values.get(name);
        }
        for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
            String head = name.substring(0, dot);
            if (values.containsKey(head) || containsProperty(head)) {
                Object value = get(head);
                String rest = name.substring(dot + 1);
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).get(rest);
                }
                return value != null && "id".equals(rest) && !(value instanceof Collection) ? value : null;
            }
        }
        if (name.endsWith("_id") && (values.containsKey(name.substring(0, name.length() - 3))
            || containsProperty(name.substring(0, name.length() - 3)))) {
            Object value = get(name.substring(0, name.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        throw new ORMArgInvalidException("property " + name + " is not in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new ORMArgInvalidException("property " + name + " is not in " + type.getName());
        }
        load();
        if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId()) {
            String refName = name.substring(0, name.length() - 3);
            if (type.getProperty(refName) instanceof DynamicComplexProperty) {
                set(refName, value);
                return;
            }
        }
        if (property instanceof DynamicComplexProperty) {
            DynamicObject ref = (DynamicObject) property.convert(value);
            values.put(name, ref);
            if (containsProperty(name + "_id")) {
                Object id = ref != null ? ref.getPkValue() : DynamicSimpleProperty.convert("long", value instanceof DynamicObject ? null : value);
                values.put(name + "_id", id == null ? 0L : id);
            }
            return;
        }
        values.put(name, property.convert(value));
    }

    /** Reads a referenced row from the store the first time a value other than its id is asked. */
    private void load() {
        if (lazyId != null) {
            Long id = lazyId;
            lazyId = null;
            state.setFromDatabase(RowMapper.fillReference(this, id));
        }
    }

    public long getLong(String name) {
        BigDecimal value = DynamicSimpleProperty.toDecimal(idOf(get(name)));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        BigDecimal value = DynamicSimpleProperty.toDecimal(idOf(get(name)));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean value = DynamicSimpleProperty.toBoolean(get(name));
        return value != null && value;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    public Date getDate(String name) {
        return DynamicSimpleProperty.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicSimpleProperty.toDecimal(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new HashMap<>();
        values.forEach((name, value) -> shown.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        return type.getName() + shown;
    }
}
