/*
 * Mirrors employment records of hrpi_empposorgrel into the summary entity hrpi_emporgrelall, keyed
 * by the number field. A deleted source record removes the summary row with the same number.
 * Otherwise buildDynamicObject loads or creates the summary row and copies every shared field
 * through setLocalProp. It returns the row only if something changed, so unchanged records cause
 * no write. compareValues decides equality: plain values directly, referenced base data by id, and
 * multilingual text per enabled language.
 */
package kd.hrmp.hrpi.business.domain.emporgrelall.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmporgrelallSyncDataHelper {

    private static final Log LOG = LogFactory.getLog(EmporgrelallSyncDataHelper.class);

    private static final String HRPI_EMPOSORGREL = "hrpi_empposorgrel";
    private static final String HRPI_EMPORGRELALL = "hrpi_emporgrelall";

    private static final HRBaseServiceHelper EMPORGRELALL_HELPER = new HRBaseServiceHelper(HRPI_EMPORGRELALL);
    /**
     * Referenced base-data entities whose values are written by id into the <field>_id property
     * instead of being matched by name.
     */
    private static final List<String> basedataEntityNumbers = Arrays.asList("hrpi_assignment",
            "hrpi_employee");

    /**
     * Fields never copied from the source, so the summary row keeps its own id, modifier and
     * modify time; keeping its own id is what lets syncData tell a new row from an existing one.
     */
    private static List<String> noNeedProperties = Arrays.asList("id",
            "modifytime", "multilanguagetext",
            "modifier", "modifier_id");

    public static void syncData(DynamicObject newData) {
        LOG.info("开始同步任职经历总表数据");

        // Records with an empty number are ignored, since number is the only key linking a source
        // record to its summary row.
        if (newData != null && StringUtils.isNotEmpty(newData.getString("number"))) {
            // 是否删除，删除则直接删除对应的总表数据
            if (newData.getBoolean("isdeleted")) {
                EMPORGRELALL_HELPER.deleteByFilter(new QFilter("number", "=",
                        newData.getString("number")).toArray());
            } else {
                // The single-record variant always calls save, whether the summary row was loaded
                // or newly created.
                DynamicObject dynamicObject = buildDynamicObject(newData);
                if (null != dynamicObject) {
                    EMPORGRELALL_HELPER.save(new DynamicObject[]{dynamicObject});
                }
            }
        }

        LOG.info("同步任职经历总表数据结束");
    }

    public static void syncData(DynamicObject[] newDatas) {
        LOG.info("开始同步任职经历总表数据");

        // A null or empty array does nothing. Otherwise records are sorted into three lists and
        // written in the order save, update, delete, with each call made even when its list is
        // empty.
        if (newDatas != null && newDatas.length > 0) {
            List<DynamicObject> saveList = new ArrayList<>();
            List<DynamicObject> updateList = new ArrayList<>();
            List<String> deleteList = new ArrayList<>();

            for (DynamicObject newData : newDatas) {
                if (StringUtils.isNotEmpty(newData.getString("number"))) {
                    // 是否删除，删除则直接删除对应的总表数据
                    if (newData.getBoolean("isdeleted")) {
                        deleteList.add(newData.getString("number"));
                    } else {
                        DynamicObject dynamicObject = buildDynamicObject(newData);
                        if (null != dynamicObject) {
                            // An id of null or 0 marks a summary row that was generated rather
                            // than loaded by number, so it is saved; a loaded row keeps its stored
                            // id, because id is never copied from the source, and is updated.
                            if (null == dynamicObject.get("id") || dynamicObject.getLong("id") == 0L) {
                                saveList.add(dynamicObject);
                            } else {
                                updateList.add(dynamicObject);
                            }
                        }
                    }
                }
            }

            EMPORGRELALL_HELPER.save(saveList.toArray(new DynamicObject[0]));
            EMPORGRELALL_HELPER.update(updateList.toArray(new DynamicObject[0]));
            EMPORGRELALL_HELPER.deleteByFilter(
                    new QFilter("number", "in", deleteList).toArray());
        }

        LOG.info("同步任职经历总表数据结束");
    }

    /**
     * Returns the summary row for newData's number with changed fields applied, or null if no
     * field differed. Only properties present in both entities' metadata are visited; a source
     * field missing from hrpi_emporgrelall is skipped.
     */
    public static DynamicObject buildDynamicObject(DynamicObject newData) {
        String number = newData.getString("number");
        StringBuilder changeProperties = new StringBuilder();

        // 获取总表中所有字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(HRPI_EMPORGRELALL);
        List<String> selectProperties = dataEntityType.getProperties().stream()
                .map(IMetadata::getName).collect(Collectors.toList());

        // 按编码取得总表中已有的数据
        DynamicObject dynamicObject = EMPORGRELALL_HELPER.loadDynamicObject(new QFilter("number", "=",
                number).toArray());
        // No summary row has this number yet, so the fields are filled into an empty object.
        if (null == dynamicObject) {
            dynamicObject = EMPORGRELALL_HELPER.generateEmptyDynamicObject();
        }

        // 获取任职经历hrpi_empposorgrel的所有字段
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(HRPI_EMPOSORGREL).getProperties();
        boolean isChanged = false;
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            List<String> collect = selectProperties.stream().filter(item -> item.equals(propertyName)).collect(Collectors.toList());
            if (collect.size() == 0) {
                // 总表中没有该字段，无需同步
                continue;
            } else {
                if (setLocalProp(dynamicObject, newData, property)) {
                    isChanged = true;
                    changeProperties.append(propertyName).append(" ");
                }
            }
        }
        if (isChanged) {
            LOG.info("EmporgrelallSyncDataHelper buildDynamicObject number:" + number + ", change properties:" +
                    changeProperties);
        }
        // Returning null for an unchanged record lets both syncData variants skip the write.
        return isChanged ? dynamicObject : null;
    }

    /**
     * 根据字段类型进行相应的值设置
     *
     * @param baseInstance
     * @param newData
     * @param property
     * @return true-已设置新值，false-无需设置
     */
    private static boolean setLocalProp(DynamicObject baseInstance, DynamicObject newData, IDataEntityProperty property) {
        String fieldNumber = property.getName();

        // 忽略系统字段
        if (noNeedProperties.contains(fieldNumber)) {
            return false;
        }
        Object fieldValue = newData.get(fieldNumber);

        // 如果变更后的值与变更前相等，直接跳过
        if (null != baseInstance.get("id")) {
            // Equal values are skipped only when the summary row has a non-null id; otherwise
            // every non-system field is written and counted as a change.
            if (compareValues(fieldValue, baseInstance.get(fieldNumber))) {
                return false;
            }
        }

        // 如果该字段为基础资料，且为定义中的特定类型（如职位员工），那么不能以name为整合键，不然在后续保存的时候必定会命中关联关系
        if (needSetBasedataValue(property)) {
            // For employee or assignment references only the id is stored: a DynamicObject value
            // contributes its id, and any other value is stored as is. For example, field employee
            // referencing an object with id 42 sets employee_id to 42.
            baseInstance.set(String.join("_", fieldNumber, "id"), fieldValue instanceof DynamicObject
                    ? ((DynamicObject) fieldValue).get("id") : fieldValue);
        } else {
            // 一定要先判断该字段的属性，否则空值转型异常
            if (baseInstance.get(fieldNumber) instanceof OrmLocaleValue) {
                // The type of the value already on the summary row, not the source property,
                // decides that the field is multilingual.
                if (null != newData.get(fieldNumber)) {
                    // 获取本地化名称的集合
                    // string 、基础资料
                    final ILocaleString name;
                    // A multilingual field backed by base data copies the referenced object's
                    // name; a plain multilingual field copies its own text.
                    if (property instanceof BasedataProp) {
                        //如果是基础资料获取值name
                        name = newData.getDynamicObject(fieldNumber).getLocaleString("name");
                    } else {
                        //如果是普通字段获取值
                        name = newData.getLocaleString(fieldNumber);
                    }

                    // 按已启用的语言构造多语言字符串
                    IInteService service = ServiceFactory.getService(IInteService.class);
                    List<EnabledLang> enabledLangList = service.getEnabledLang();
                    // Only enabled languages are copied into a fresh LocaleString, so texts in
                    // other languages are dropped; with no enabled language, the source text
                    // object is stored unchanged.
                    if (!CollectionUtils.isEmpty(enabledLangList)) {
                        LocaleString localeString = new LocaleString();
                        for (EnabledLang enabledLang : enabledLangList) {
                            String number = enabledLang.getNumber();
                            String newItem = name.getItem(number);
                            localeString.setItem(number, newItem);
                        }
                        baseInstance.set(fieldNumber, localeString);
                    } else {
                        baseInstance.set(fieldNumber, name);
                    }
                } else {
                    // 如果newData在该字段上没有值，那么直接把baseInstance设置为null
                    baseInstance.set(fieldNumber, null);
                }
            } else {
                // 普通字段
                baseInstance.set(fieldNumber, fieldValue);
            }
        }
        // Reaching this line always reports a change, including writes of null.
        return true;
    }

    /**
     * 比较两个值，判断是否相同
     *
     * @param newVal 变更后的值
     * @param oldVal 变更前的值
     * @return true-相同，false-不同
     */
    public static boolean compareValues(Object newVal, Object oldVal) {
        // Starts as equal and is cleared only by a difference found, so an empty enabled-language
        // list or an unhandled type pairing counts as equal.
        boolean result = true;
        if (null != newVal && null != oldVal) {
            if (oldVal instanceof OrmLocaleValue) {
                //多语言字段
                IInteService service = ServiceFactory.getService(IInteService.class);
                List<EnabledLang> enabledLangList = service.getEnabledLang();
                if (newVal instanceof OrmLocaleValue) {
                    //非基础资料多语言字段比较
                    if (!CollectionUtils.isEmpty(enabledLangList)) {
                        for (EnabledLang enabledLang : enabledLangList) {
                            String number = enabledLang.getNumber();
                            String newItem = ((OrmLocaleValue) newVal).getItem(number);
                            String oldItem = ((OrmLocaleValue) oldVal).getItem(number);
                            // Every enabled language is compared even after a mismatch; any single
                            // differing item makes the values unequal.
                            if (!HRStringUtils.equals(newItem, oldItem)) {
                                result = false;
                            }
                        }
                    }
                } else if (newVal instanceof DynamicObject) {
                    //基础资料多语言字段比较
                    if (!CollectionUtils.isEmpty(enabledLangList)) {
                        for (EnabledLang enabledLang : enabledLangList) {
                            String number = enabledLang.getNumber();
                            // A multilingual summary value is compared with the name of the
                            // referenced base-data record, matching how setLocalProp copies it.
                            String newItem = ((DynamicObject) newVal).getLocaleString("name").getItem(number);
                            String oldItem = ((OrmLocaleValue) oldVal).getItem(number);
                            if (!HRStringUtils.equals(newItem, oldItem)) {
                                result = false;
                            }
                        }
                    }
                }
            } else {
                //非多语言字段
                if (newVal instanceof DynamicObject) {
                    //基础资料
                    Long newId = ((DynamicObject) newVal).getLong("id");
                    // Base-data references are equal when their ids match; the old value is read
                    // as a DynamicObject too.
                    Long oldId = ((DynamicObject) oldVal).getLong("id");
                    if (!newId.equals(oldId)) {
                        result = false;
                    }
                } else if (null != newVal) {
                    if (!newVal.equals(oldVal)) {
                        result = false;
                    }
                }
            }
            return result;
        } else {
            // A null new value equals an old multilingual value only if all its entries are empty:
            // two empty entries give true, while one non-empty entry gives false.
            if (null == newVal && null != oldVal && oldVal instanceof OrmLocaleValue) {
                // 旧值为多语言字段时，所有语言都为空视为相同
                boolean isEmpty = true;
                Set<Map.Entry<String, String>> entries = ((OrmLocaleValue) oldVal).entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String value = entry.getValue();
                    if (!StringUtils.isEmpty(value)) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (oldVal != newVal) {
                // 只有一个为空
                return false;
            } else {
                // 两个都为空
                return true;
            }
        }
        return result;
    }


    /**
     * 判断当前属性的类别是否需要设置值
     * true-需要，false-不需要
     *
     * @param property
     * @return
     */
    private static boolean needSetBasedataValue(IDataEntityProperty property) {
        // True only for a base-data property whose referenced entity is hrpi_assignment or
        // hrpi_employee; every other property takes the multilingual or plain copy path.
        if (!(property instanceof BasedataProp)) {
            return false;
        }
        String entityName = ((BasedataProp) property).getBaseEntityId();
        if (basedataEntityNumbers.contains(entityName)) {
            return true;
        }
        return false;
    }
}
