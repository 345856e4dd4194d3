/*
 * Stand-in: objects to text and back. A DynamicObject becomes Base64 of its entity number, its
 * property names and its raw values, and comes back as an object of the same shape: an object
 * of the entity, or a flat query row with the same keys.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static String serializeToBase64(Object value) {
        if (value == null) {
            return null;
        }
        DynamicObject object = (DynamicObject) value;
        boolean entity = object.getDataEntityType() instanceof MainEntityType;
        List<String> names = new ArrayList<>();
        Map<String, Object> values = new HashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            names.add(property.getName());
            if (!entity) {
                values.put(property.getName(), object.get(property.getName()));
            }
        }
        Object[] data = {object.getDataEntityType().getName(), entity, names, entity ? new HashMap<>(RowMapper.toRaw(object, null)) : values};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        Object[] data;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            data = (Object[]) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> values = (Map<String, Object>) data[3];
        if ((Boolean) data[1]) {
            return (T) RowMapper.toObject(EntityMetadataCache.getDataEntityType((String) data[0]), values, null);
        }
        DynamicObjectType flatType = new DynamicObjectType((String) data[0], "");
        for (String name : (List<String>) data[2]) {
            flatType.addProperty(new DynamicSimpleProperty(name, "", "object"));
        }
        DynamicObject flat = new DynamicObject(flatType);
        values.forEach(flat::set);
        return (T) flat;
    }
}
