/*
 * Stand-in: entity types by entity number, built once from the JSON schema file
 * entity/<number>.json on the class path. A schema lists "field": "type" with the types
 * long int decimal[:scale] text mltext date datetime boolean basedata:<entity> mulbasedata:<entity>,
 * an optional "@<column>" after the type, and { "entry": { fields } } for an entry collection;
 * "$name" gives the display name and "$alias" the table; every "$" entry is kept in the type's
 * options for the metadata stand-ins. "id" is implicit, and every reference
 * gets its "<field>_id" companion.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * In this stub an entity type comes only from an entity/<number>.json resource on the class
     * path, and a number with no such file throws KDException; the platform's own cache is filled
     * from published entity metadata rather than from schema files.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(number, read(number));
            MainEntityType known = TYPES.putIfAbsent(number, type);
            type = known != null ? known : type;
        }
        return type;
    }

    /** Whether an entity has a schema file. */
    public static boolean exists(String number) {
        return TYPES.containsKey(number) || EntityMetadataCache.class.getClassLoader().getResource(path(number)) != null;
    }

    private static String path(String number) {
        return "entity/" + number + ".json";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path(number))) {
            if (in == null) {
                throw new KDException("entity " + number + " has no schema");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), LinkedHashMap.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException("entity " + number + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String number, Map<String, Object> schema) {
        Object alias = schema.get("$alias");
        MainEntityType type = new BillEntityType(number, alias != null ? alias.toString() : "t_" + number);
        if (schema.get("$name") != null) {
            type.setDisplayName(new LocaleString(schema.get("$name").toString()));
        }
        type.addProperty(new PKFieldProp("id", "fid", false));
        for (Map.Entry<String, Object> field : schema.entrySet()) {
            String name = field.getKey();
            if (name.startsWith("$")) {
                type.getOptions().put(name.substring(1), field.getValue());
                continue;
            }
            if (field.getValue() instanceof Map) {
                Map<String, Object> entry = (Map<String, Object>) ((Map<String, Object>) field.getValue()).get("entry");
                EntryType entryType = new EntryType(name, type.getAlias() + "_" + name);
                entryType.addProperty(new PKFieldProp("id", "fentryid", false));
                entryType.addProperty(new DynamicSimpleProperty("seq", "fseq", "int"));
                entry.forEach((entryField, spec) -> addField(entryType, entryField, spec.toString()));
                type.addProperty(new EntryProp(name, entryType));
            } else {
                addField(type, name, field.getValue().toString());
            }
        }
        return type;
    }

    private static void addField(DynamicObjectType type, String name, String spec) {
        int at = spec.indexOf('@');
        String column = at >= 0 ? spec.substring(at + 1) : "f" + name;
        String kind = at >= 0 ? spec.substring(0, at) : spec;
        String target = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        kind = target != null ? kind.substring(0, kind.indexOf(':')) : kind;
        DynamicProperty property;
        switch (kind) {
            case "basedata":
                property = "creator".equals(name) ? new CreaterProp(name, column, target) : new BasedataProp(name, column, target);
                type.addProperty(property);
                type.addProperty(new PKFieldProp(name + "_id", "", true));
                return;
            case "mulbasedata":
                DynamicObjectType itemType = new DynamicObjectType(type.getName() + "." + name, "");
                itemType.addProperty(new PKFieldProp("pkid", "fpkid", false));
                itemType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", target));
                itemType.addProperty(new PKFieldProp("fbasedataid_id", "", true));
                property = new MulBasedataProp(name, "", itemType);
                break;
            case "decimal":
                property = new DecimalProp(name, column, target != null ? Integer.parseInt(target) : 2);
                break;
            case "date":
            case "datetime":
                property = "createtime".equals(name) ? new CreateDateProp(name, column) : new DateTimeProp(name, column, kind);
                break;
            case "long":
            case "int":
            case "text":
            case "mltext":
            case "boolean":
                property = new DynamicSimpleProperty(name, column, kind);
                break;
            default:
                throw new KDException("entity " + type.getName() + ": field " + name + " has an unknown type " + spec);
        }
        type.addProperty(property);
    }
}
