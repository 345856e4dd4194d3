/*
 * Stand-in: display values of a flex field. A flex field refers to a row holding its dimension
 * values; each dimension with a value gives one item whose "alias" is the value's text (a
 * referenced row shows its name, or its id when it has none).
 */
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;

public class FlexValueFormatUtils {

    public static Object getListDisplayValue(DynamicObject dataEntity, FlexProp flexProp, Object basePropertyKey) {
        List<Map<String, Object>> items = new ArrayList<>();
        Object value = dataEntity.get(String.valueOf(basePropertyKey));
        if (!(value instanceof DynamicObject)) {
            return items;
        }
        DynamicObject flexRow = (DynamicObject) value;
        for (IDataEntityProperty property : flexRow.getDataEntityType().getProperties()) {
            if (property instanceof PKFieldProp || property instanceof DynamicCollectionProperty) {
                continue;
            }
            String text = text(flexRow.get(property.getName()));
            if (text != null && !text.isEmpty()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("alias", text);
                items.add(item);
            }
        }
        return items;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? ref.getString("name") : String.valueOf(ref.getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
