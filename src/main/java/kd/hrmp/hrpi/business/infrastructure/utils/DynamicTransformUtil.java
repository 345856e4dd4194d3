/*
 * Turns platform DynamicObject rows and entity metadata into plain maps and comma-separated field
 * lists, and copies values back into DynamicObjects. The map converters walk an object's
 * entity-type properties and hand each one to a per-property writer, either transferName or
 * transferNameAndNumber. Before that, they filter out names found in the caller's ignore set
 * merged with the fixed list ignoreSysList. The field-list builders read entity metadata through
 * MetadataServiceHelper and filter it in a similar way. Failures are logged and rethrown as
 * KDBizException with a localized message, so callers only ever see that one exception type.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.function.HRPIConsumer;

public class DynamicTransformUtil {
    private static final Log LOGGER = LogFactory.getLog(DynamicTransformUtil.class);
    /**
     * Audit, versioning and initialization fields that are dropped by default; getIgnoreSet adds
     * them to whatever names the caller passes, so they are excluded even when the caller lists
     * nothing.
     */
    private static final List<String> ignoreSysList = Arrays.asList(
        "multilanguagetext", "creator", "createtime", "modifier", "modifiertime",
        "modifytime", "vid", "sourcevid", "firstbsed", "changebsed", "ismodify", "brfd",
        "changedescription", "hisversion", "initstatus", "initbatch", "initdatasource");

    /**
     * Writes one entry per property under its own name, null values included; a localized string
     * becomes its value for the current locale, and a referenced DynamicObject becomes its display
     * value from getBaseDataValue.
     */
    private static final HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> transferName =
        (resultMap, dy, property) -> {
            Object propObj = dy.get(property);
            Object mapValue = (propObj instanceof ILocaleString) ? ((ILocaleString)propObj).getLocaleValue() : propObj;
            resultMap.put(property.getName(), (propObj instanceof DynamicObject) ? getBaseDataValue((DynamicObject)propObj) : mapValue);
        };

    /**
     * Unlike transferName, a null property gets no entry at all, and a referenced DynamicObject is
     * split into two keys, so a property named org yields org_name and org_number instead of org.
     */
    private static final HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> transferNameAndNumber =
        (resultMap, dy, property) -> {
            Object propObj = dy.get(property);
            Object mapValue = (propObj instanceof ILocaleString) ? ((ILocaleString)propObj).getLocaleValue() : propObj;
            if (Objects.isNull(propObj)) {
                return;
            }
            if (propObj instanceof DynamicObject) {
                resultMap.put(String.join("_", property.getName(), "name"), getBaseDataValue((DynamicObject)propObj));
                resultMap.put(String.join("_", property.getName(), "number"), getBaseDataNumber((DynamicObject)propObj, property));
            } else {
                resultMap.put(property.getName(), mapValue);
            }
        };

    public static String getDynamicPropString(String entityName) {
        return getDynamicPropString(entityName, null);
    }

    /**
     * Builds a comma-joined list of property names for a query, keeping only names that pass
     * checkFields and have a non-empty alias. When useDefIgnoreKey is false only the caller's
     * names are skipped, but checkFields still drops names ending in _id and multilanguagetext.
     * Returns id when no entity type is found, while a type whose properties are all filtered out
     * yields an empty string.
     */
    public static String getDynamicPropString(String entityName, Set<String> ignoreKey, boolean useDefIgnoreKey) {
        if (null == ignoreKey) {
            ignoreKey = new HashSet<>();
        }
        Set<String> ignore = useDefIgnoreKey ? getIgnoreSet(ignoreKey) : ignoreKey;
        String propString = null;
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            if (null != dataEntityType) {
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                List<String> propList = new ArrayList<>(properties.size());
                for (IDataEntityProperty property : dataEntityType.getProperties()) {
                    if (checkFields(property.getName(), ignore) && !HRStringUtils.isEmpty(property.getAlias())) {
                        propList.add(property.getName());
                    }
                }
                propString = String.join(",", propList);
            }
        } catch (Exception ex) {
            LOGGER.error("getDynamicPropString entitName:{} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_1", "hrmp-hrpi-business", new Object[0]));
        }
        // propString stays null only when the metadata lookup returned no entity type.
        return propString == null ? "id" : propString;
    }

    public static String getDynamicPropString(String entityName, Set<String> ignoreKey) {
        return getDynamicPropString(entityName, ignoreKey, true);
    }

    public static Map<String, Object> dynamicObjectToMap(DynamicObject dy) {
        return dynamicObjectToMap(dy, null);
    }

    public static Map<String, Object> dynamicObjectToMap(DynamicObject dy, Set<String> ignoreKey) {
        return getPropMap(dy, ignoreKey);
    }

    /**
     * Flattens several objects into one map; when two objects share a property name the first
     * object's value wins, because later ones are skipped by the containsKey check. No ignore set
     * is applied here. A null list throws inside the try and surfaces as KDBizException.
     */
    public static Map<String, Object> dynamicObjectsToMap(List<DynamicObject> dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            dynamicObjects.forEach(dynamicObject -> {
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                properties.forEach(property -> {
                    if (!resultMap.containsKey(property.getName())) {
                        Object propObj = dynamicObject.get(property);
                        Object mapValue = (propObj instanceof ILocaleString) ? ((ILocaleString)propObj).getLocaleValue() : propObj;
                        resultMap.put(property.getName(), (propObj instanceof DynamicObject) ? getBaseDataValue((DynamicObject)propObj) : mapValue);
                    }
                });
            });
            return resultMap;
        } catch (Exception ex) {
            LOGGER.error("transform dynamicObjectsToMap", ex);
            throw new KDBizException(ResManager.loadKDString("返回结果失败。", "DynamicTransformUtil_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    public static List<Map<String, Object>> dynamicListToMap(List<DynamicObject> dyList) {
        return dynamicListToMap(dyList, null, true, transferName);
    }

    public static List<Map<String, Object>> dynamicBaseDataToMap(List<DynamicObject> dyList, Set<String> ignoreKey) {
        return dynamicListToMap(dyList, ignoreKey, true, transferNameAndNumber);
    }

    public static List<Map<String, Object>> dynamicListToMap(List<DynamicObject> dyList, Set<String> ignoreKey) {
        return dynamicListToMap(dyList, ignoreKey, true, transferName);
    }

    public static List<Map<String, Object>> dynamicAllPropListToMap(List<DynamicObject> dyList) {
        return dynamicListToMap(dyList, null, false, transferName);
    }

    /**
     * Shared worker for the public list converters: isIgnore false keeps every property, including
     * the system fields, and func decides how each value is written. Null or empty input returns
     * an immutable empty list.
     */
    private static List<Map<String, Object>> dynamicListToMap(List<DynamicObject> dyList, Set<String> ignoreKey,
        boolean isIgnore, HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> func) {
        if (null == dyList || dyList.size() == 0) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> resultList = new ArrayList<>(dyList.size());
        try {
            dyList.forEach(dynamicObject -> {
                Map<String, Object> dyMap = getPropMap(dynamicObject, ignoreKey, isIgnore, func);
                // Rows whose map ends up empty, such as with transferNameAndNumber when every
                // property is null, are dropped, so the result can be shorter than the input list.
                if (!dyMap.isEmpty()) {
                    resultList.add(dyMap);
                }
            });
            return resultList;
        } catch (Exception ex) {
            LOGGER.error("transform dynamicListToMap", ex);
            throw new KDBizException(ResManager.loadKDString("转换失败!", "DynamicTransformUtil_3", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Converts every object using only localized-string unwrapping; referenced DynamicObjects are
     * stored as they are rather than reduced to a name, and no property is ignored.
     */
    public static List<Map<String, Object>> dynamicListToDyMap(List<DynamicObject> dyList) {
        if (null == dyList || dyList.size() == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> resultList = new ArrayList<>(dyList.size());
        try {
            // The property set is read once from the first element and reused for all rows, so
            // every element is expected to share that entity type.
            IDataEntityType dataEntityType = dyList.get(0).getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            dyList.forEach(dynamicObject -> {
                Map<String, Object> resultMap;
                try {
                    resultMap = new HashMap<>(properties.size());
                    for (IDataEntityProperty property : properties) {
                        Object propObj = dynamicObject.get(property);
                        Object mapValue = (propObj instanceof ILocaleString) ? ((ILocaleString)propObj).getLocaleValue() : propObj;
                        resultMap.put(property.getName(), mapValue);
                    }
                } catch (Exception ex1) {
                    LOGGER.error("getPropMap property", ex1);
                    throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_4", "hrmp-hrpi-business", new Object[0]));
                }
                resultList.add(resultMap);
            });
            return resultList;
        } catch (Exception ex) {
            LOGGER.error("transform dynamicListToDyMap", ex);
            throw new KDBizException(ResManager.loadKDString("转换失败!", "DynamicTransformUtil_3", "hrmp-hrpi-business", new Object[0]));
        }

    }

    /**
     * Returns the name field if the referenced type declares one, localized to the current locale
     * when it is a locale string; otherwise it falls back to the id.
     */
    private static Object getBaseDataValue(DynamicObject baseDataDy) {
        return (baseDataDy.getDataEntityType().getProperties().get("name") == null) ? baseDataDy.get("id")
            : ((baseDataDy.get("name") instanceof ILocaleString) ? baseDataDy.getLocaleString("name").getLocaleValue()
                : baseDataDy.get("name"));
    }

    /**
     * Reads the number field named in the base-data property's metadata, or returns null when none
     * is configured; the property must be a BasedataProp for the cast to hold.
     */
    private static Object getBaseDataNumber(DynamicObject baseDataDy, IDataEntityProperty property) {
        String numberProp = ((BasedataProp)property).getNumberProp();
        return (numberProp != null) ? baseDataDy.get(numberProp) : null;
    }

    private static Map<String, Object> getPropMap(DynamicObject dy, Set<String> ignoreKey) {
        return getPropMap(dy, ignoreKey, true, transferName);
    }

    /**
     * Null input gives an immutable empty map. The ignore set is always built but is only
     * consulted when isIgnore is true.
     */
    private static Map<String, Object> getPropMap(DynamicObject dy, Set<String> ignoreKey, boolean isIgnore,
        HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> func) {
        if (dy == null) {
            return Collections.emptyMap();
        }

        Set<String> ignore = getIgnoreSet(ignoreKey);
        try {
            IDataEntityType dataEntityType = dy.getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            Map<String, Object> resultMap = new HashMap<>(properties.size());
            for (IDataEntityProperty property : properties) {
                if (isIgnore && ignore.contains(property.getName())) {
                    continue;
                }
                func.wrap(resultMap, dy, property);
            }
            return resultMap;
        } catch (Exception ex) {
            LOGGER.error("getPropMap property", ex);
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_4", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * A null or empty argument yields a new set holding just the defaults; otherwise the defaults
     * are added to the given set and that same set is returned.
     */
    private static Set<String> getIgnoreSet(Set<String> ignoreKey) {
        if (null != ignoreKey && !ignoreKey.isEmpty()) {
            ignoreKey.addAll(ignoreSysList);
        } else {
            ignoreKey = new HashSet<>(ignoreSysList);
        }
        return ignoreKey;
    }

    /**
     * Example: org_id is rejected because of its _id suffix even when it is not in ignoreSet, and
     * multilanguagetext is always rejected.
     */
    private static boolean checkFields(String propName, Set<String> ignoreSet) {
        return !ignoreSet.contains(propName) && !propName.endsWith("_id") && !propName.equals("multilanguagetext");
    }

    /**
     * Writes up to three entries for a referenced record: mapKey for its name, mapKey_number for
     * its number and mapKey_id for its id. Name and number are written only when the record's type
     * declares those fields, while the id is always written. A null record leaves the map
     * unchanged.
     */
    public static void setBaseData(String mapKey, DynamicObject baseData, Map<String, Object> map) {
        if (null != baseData) {
            DataEntityPropertyCollection properties = baseData.getDataEntityType().getProperties();
            if (null != properties.get("name")) {
                map.put(mapKey, baseData.getString("name"));
            }
            if (null != properties.get("number")) {
                map.put(mapKey + "_number", baseData.getString("number"));
            }
            map.put(mapKey + "_id", baseData.getLong("id"));
        }
    }

    /**
     * 本地化字段，转换为本地化字段结构
     */
    public static void setLocalProp(MainEntityType dataEntityType, DynamicObject baseInstance,
        Map.Entry<String, Object> keyValue) {
        // Keys that are not properties of dataEntityType are skipped without any error.
        IDataEntityProperty property = dataEntityType.findProperty(keyValue.getKey());
        if (property != null) {
            Object value = keyValue.getValue();
            // A map value is taken as per-language text and wrapped into a LocaleString before
            // being set.
            if (value instanceof Map) {
                Map<String, String> langMap = (Map<String, String>)value;
                LocaleString localeString = LocaleString.fromMap(langMap);
                baseInstance.set(keyValue.getKey(), localeString);
            } else {
                baseInstance.set(keyValue.getKey(), keyValue.getValue());
            }
            // For base-data fields the same raw value is also written to the companion key_id
            // field; for example, key dept with value 1001 sets both dept and dept_id to 1001.
            if (property instanceof BasedataProp) {
                baseInstance.set(String.join("_", keyValue.getKey(), "id"), keyValue.getValue());
            }
        }
    }

    /**
     * merge多个源结果数据
     * 给每个结果集增加指定key
     */
    @SafeVarargs
    public static void mergeMap(List<Map<String, Object>> listMap, Tuple<String, Map>... tuples) {
        // For every row, looks up each tuple's map by the row's person_id and stores the result
        // under the tuple's first item. A row whose person_id is absent from a tuple's map gets
        // null for that key. Example: tuple (depemp, {1001: x}) gives a row with person_id 1001
        // the entry depemp=x. Rows are changed in place.
        listMap.forEach(map -> {
            for (Tuple<String, Map> tuple : tuples) {
                map.put(tuple.item1, tuple.item2.get(map.get("person_id")));
            }
        });
    }

    /**
     * 获取数据库结构所有字段
     */
    public static String getAllDbPropString(String entityName) {
        // Unlike getDynamicPropString, this keeps every stored property, including names ending in
        // _id, and adds the reference name behind each reference id key. Returns id when the
        // entity type is unknown. Because the names are collected in a HashSet, duplicates
        // collapse and their order in the result is not fixed.
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            if (null == dataEntityType) {
                return "id";
            }
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            // Sized for twice the property count, since one property can contribute two names.
            Set<String> propList = Sets.newHashSetWithExpectedSize(properties.size() * 2);
            for (IDataEntityProperty property : dataEntityType.getProperties()) {
                String name = property.getName();
                if (!property.isDbIgnore() && !"multilanguagetext".equals(property.getName())) {
                    propList.add(name);
                }
                // A reference id key such as org_id also adds org, the part before _id.
                if (property instanceof PKFieldProp && ((PKFieldProp)property).isRefId()) {
                    propList.add(name.substring(0, name.indexOf("_id")));
                }
            }
            return String.join(",", propList);
        } catch (Exception ex) {
            LOGGER.error("getDynamicPropString entitName:{} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_4", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 把源数据的指定相同字段给到目标
     */
    public static void wrapSameFieldFromSourceForInit(DynamicObject target, DynamicObject source) {
        // Copies shared fields for initialization while leaving the target's identity, audit,
        // version and status fields untouched.
        wrapSameFieldFromSource(target, source, Sets
            .newHashSet("id", "multilanguagetext", "description", "initstatus", "creator", "creator_id", "modifier", "modifier_id", "createtime",
                "modifytime", "initdatasource", "boid", "iscurrentversion", "datastatus", "sourcevid", "ismodify", "hisversion",
                "changedescription"));
    }

    /**
     * Copies every target field whose name the source type also declares, skipping names in
     * ignoreFields; a null or empty ignoreFields copies all shared fields. The source's type must
     * be a BillEntityType for the cast to succeed.
     */
    public static void wrapSameFieldFromSource(DynamicObject target, DynamicObject source, HashSet<String> ignoreFields) {
        DataEntityPropertyCollection targetFields = target.getDynamicObjectType().getProperties();
        BillEntityType sourceType = (BillEntityType)source.getDynamicObjectType();
        targetFields.stream().filter(
            field -> CollectionUtils.isEmpty(ignoreFields) || !ignoreFields.contains(field.getName())).forEach(field -> {
            String fieldName = field.getName();
            IDataEntityProperty property = sourceType.findProperty(fieldName);
            if (property != null) {
                target.set(fieldName, source.get(fieldName));
            }
        });
    }
}
