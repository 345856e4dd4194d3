/*
 * Turns before-and-after snapshots of business records into change-log models and stores them
 * through the log ORM. buildModifyContent finds each new record's old counterpart (passed in,
 * loaded by primary key, or, for history-modelled entities, loaded as the version named by the
 * current object's sourcevid), gives it a new, modify or delete flag, and hands each pair to
 * buildEntityContent. That method compares main fields through handleMainEntity, then walks entry
 * collections recursively through buildSubEntry and handleSubEntity; attachments and multi-select
 * basedata are flattened into single text values. Values are rendered as display strings,
 * compared, desensitized, and recorded only when they differ. writeLog then turns the resulting
 * map into one log row per non-empty record.
 */
package kd.hrmp.hrpi.business.domain.log.service;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domain.config.IDevParamConfigDomainService;
import kd.hrmp.hrpi.common.model.log.LogEntityModifyInfo;
import kd.hrmp.hrpi.common.model.log.LogFieldModifyInfo;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 变更日志相关工具类.<br>
 */
public class LogHandlerHelper {
    private static final Log LOG = LogFactory.getLog(LogHandlerHelper.class);
    /**
     * Fields whose change alone does not make a record count as modified: buildModifyContent drops
     * a record whose changed main fields all fall in this set, e.g. a save that only touched
     * modifytime and modifier.
     */
    private static final Set<String> MODIFY_FIELD = ImmutableSet.of("modifier", "modifytime", "hisversion", "sourcevid");
    /**
     * Default exclusion list, used only when auditFields is given and the chg_record_ignore_fields
     * parameter is empty; a non-empty parameter replaces this whole set rather than adding to it.
     */
    private static final Set<String> IGNORE_FIELD = ImmutableSet.of("modifier", "modifytime", "id", "seq", "bsed", "bsled", "firstbsed", "hisversion", "iscurrentdata", "creator",
        "createtime", "initbatch", "initstatus", "initdatasource", "issingle", "isdeleted", "sourcevid", "employee", "assignment");

    /**
     * 生成日志.<br>
     * 
     * @param logEntityNumber 日志实体标识
     * @param modifyInfoMap 日志模型信息
     * @param function 日志数据构建函数
     */
    public static void writeLog(String logEntityNumber, Map<String, LogEntityModifyInfo> modifyInfoMap,
        BiFunction<DynamicObject, String, DynamicObject> function) {
        // Any failure, whether in metadata lookup, the caller's builder function or the insert, is
        // logged by message only and swallowed, so this method never throws to its caller.
        try {
            ArrayList<DynamicObject> logDyList = Lists.newArrayListWithExpectedSize(modifyInfoMap.size());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(logEntityNumber);
            // Every row written by one call shares this single timestamp, taken once before the
            // loop.
            Date now = TimeServiceHelper.now();
            // Reserves one id per map entry up front; index only advances for rows actually built,
            // so ids are used in order from the start of the array and skipped entries leave the
            // tail unused.
            long[] ids = ORM.create().genLongIds(logEntityNumber, modifyInfoMap.size());
            int index = 0;
            for (Map.Entry<String, LogEntityModifyInfo> entry : modifyInfoMap.entrySet()) {
                LogEntityModifyInfo entityModifyInfo = entry.getValue();
                // Null or empty models produce no row.
                if (entityModifyInfo == null || entityModifyInfo.isEmpty()) {
                    continue;
                }
                DynamicObject logDy = new DynamicObject(dataEntityType);
                logDy.set("id", ids[index]);
                // For models built by buildModifyContent the operation key holds the derived flag
                // (new, modify or delete), not the operation the caller passed in.
                logDy.set("opname", entityModifyInfo.getOperationKey());
                logDy.set("opdate", now);
                // The caller's function receives the prefilled row and the map key (the record's
                // primary key as a string when the map comes from buildModifyContent) and its
                // return value is what gets stored.
                logDyList.add(function.apply(logDy, entry.getKey()));
                index++;
            }
            // All rows go to the log ORM in one insert after the loop, so an exception while
            // building any row means none of them are written.
            LogORM logORM = LogORM.create();
            logORM.insert(logDyList);
        } catch (Exception exception) {
            LOG.error(exception.getMessage());
        }
    }

    /**
     * 查询日志.<br>
     * 
     * @param entityName 日志实体标识
     * @param selectFields select字段
     * @param filters filters
     * @param limit 每页数量
     * @param offset 偏移量
     * @return 日志数据
     */
    public static DynamicObjectCollection queryLog(String entityName, String selectFields, QFilter[] filters, int limit,
        int offset) {
        // Passes straight through to the log ORM; limit and offset page the result as that ORM
        // defines them.
        return LogORM.create().query(entityName, selectFields, filters, limit, offset);
    }

    /**
     * 构造变更日志模型数据.<br>
     * 
     * @param operationKey 操作类型
     * @param newDys 新数据
     * @param oldDys 旧数据
     * @param auditFields 选定字段
     * @return 日志模型数据
     */
    public static Map<String, LogEntityModifyInfo> buildModifyContent(String operationKey, DynamicObject[] newDys,
        DynamicObject[] oldDys, String auditFields) {
        // Keyed by each new record's primary key string; a record with no effective change gets no
        // entry.
        Map<String, LogEntityModifyInfo> modifyInfoMap = Maps.newHashMapWithExpectedSize(16);
        // newDys must be non-empty: its first element supplies the entity type for the whole
        // batch, so all elements are assumed to be of that type.
        DynamicObjectType dynamicObjectType = newDys[0].getDynamicObjectType();
        String entityNumber = dynamicObjectType.getName();
        // 获取所有属性集
        Map<String, IDataEntityProperty> allFields =
            EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        // An entity whose inherit type is known and is not COMMON_TPL is treated as
        // history-modelled; for those, old data is matched by boid rather than by the record's own
        // id.
        EntityInheritTypeEnum entityModelType = HisModelServiceHelper.queryEntityModelType(entityNumber);
        boolean isHisPage = entityModelType != null && !EntityInheritTypeEnum.COMMON_TPL.equals(entityModelType);
        // 无旧数据的情况
        Map<Object, DynamicObject> objectDynamicObjectMap;
        // Without supplied old data the earlier state is loaded; the map is keyed by primary key
        // in the plain case and by boid in the history case, matching the lookup in the loop
        // below.
        if (oldDys == null || oldDys.length == 0) {
            List<Object> pks =
                Stream.of(newDys).map(DataEntityBase::getPkValue).distinct().collect(Collectors.toList());
            // 历史页面根据boid去查当前数据,再根据sourcevid获取对应的历史版本
            if (isHisPage) {
                // 根据boid去查当前数据
                List<Object> boIdList =
                    Stream.of(newDys).map(item -> item.getLong("boid")).distinct().collect(Collectors.toList());
                // Loads the current business objects for the batch's distinct boids, reading only
                // id and sourcevid.
                Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache(entityNumber, "id,sourcevid",
                    new QFilter[] {new QFilter("id", "in", boIdList)});
                // No current objects means no old data, so every record will be compared against
                // null.
                if (boMap.size() < 1) {
                    objectDynamicObjectMap = new HashMap<>();
                } else {
                    // 获取boid对应的历史版本
                    List<Object> sourceVIdMap =
                        boMap.entrySet().stream().map(item -> item.getValue().get("sourcevid")).collect(Collectors.toList());
                    Map<Object, DynamicObject> versionMap = BusinessDataServiceHelper.loadFromCache(entityNumber,
                        new QFilter[] {new QFilter("id", "in", sourceVIdMap)});
                    // Re-keys the loaded versions by their boid so a new record can find its
                    // version from its own boid; toMap has no merge function here, so the versions
                    // are expected to carry distinct boids.
                    objectDynamicObjectMap = versionMap.size() > 0 ? versionMap.entrySet().stream()
                        .collect(Collectors.toMap(item -> item.getValue().get("boid"), dy -> dy.getValue())) : new HashMap<>();
                }
            } else {
                // Plain entities: loads the stored rows for the new records' distinct primary
                // keys, giving the state before this save.
                objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pks.toArray(), entityNumber);
            }
        } else {
            // Caller-supplied old data is keyed by id; when two elements share an id the later one
            // wins.
            objectDynamicObjectMap =
                Arrays.stream(oldDys).collect(Collectors.toMap(dy -> dy.get("id"), Function.identity(), (x1, x2) -> x2));
        }
        // A delete operation forces the delete flag for every record regardless of its load state.
        boolean isDelete = "delete".equals(operationKey);
        // 有选定字段时将选定字段和忽略字段从所有字段中剔除
        boolean isContainAudit = false;
        // A non-empty auditFields switches to a restricted mode: the fields it names and the
        // ignore set are removed from the comparison set, and new and deleted records are skipped
        // in the loop.
        if (HRStringUtils.isNotEmpty(auditFields)) {
            List<String> auditFieldList = Arrays.asList(auditFields.split(","));
            // Splitting a non-empty string on commas always yields at least one element, so
            // isContainAudit is true whenever this branch runs; e.g. "a,b" gives [a, b].
            isContainAudit = auditFieldList.size() > 0;
            // 是否需要剔除的参数数据
            String ignoreFields =
                IDevParamConfigDomainService.getInstance().queryBusinessValueByBusinessKey("chg_record_ignore_fields");
            String[] split = null;
            if (HRStringUtils.isNotEmpty(ignoreFields)) {
                split = ignoreFields.split(",");
            }
            // A configured list replaces IGNORE_FIELD entirely; e.g. a parameter of "remark"
            // removes only remark, so id, seq and the other defaults stay in the comparison set.
            Set<String> ignoreSet = HRArrayUtils.isNotEmpty(split) ? new HashSet<>(Arrays.asList(split)) : IGNORE_FIELD;
            // The filter collects into a new map, so the map obtained from the metadata cache is
            // not modified by this call.
            allFields = allFields.entrySet().stream().filter(
                item -> !auditFieldList.contains(item.getKey()) && !ignoreSet.contains(item.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        for (DynamicObject newDy : newDys) {
            Object pkValObj = newDy.getPkValue();
            String operationFlag;
            // History entities count as modified when loaded from the database, or when they carry
            // a non-zero boid and are not the current version; e.g. an unsaved object with boid
            // 100 and iscurrentversion false is a modify. Plain entities decide on the
            // from-database state alone.
            if (isDelete) {
                operationFlag = "delete";
            } else if (isHisPage) {
                if (newDy.getDataEntityState().getFromDatabase() || (newDy.getLong("boid") != 0 && !newDy.getBoolean("iscurrentversion"))) {
                    operationFlag = "modify";
                } else {
                    operationFlag = "new";
                }
            } else if (!isHisPage && newDy.getDataEntityState().getFromDatabase()) {
                operationFlag = "modify";
            } else {
                operationFlag = "new";
            }
            // 有选定字段时跳过新建和删除的数据
            if (isContainAudit && ("new".equals(operationFlag) || "delete".equals(operationFlag))) {
                continue;
            }
            DynamicObject oldDy;
            // The lookup key must match how objectDynamicObjectMap was keyed above: boid for
            // history entities, primary key otherwise.
            if (isHisPage) {
                Object boObj = newDy.get("boid");
                oldDy = objectDynamicObjectMap.get(boObj);
            } else {
                oldDy = objectDynamicObjectMap.get(pkValObj);
            }
            // Deleted records are processed only when their old data was found, because
            // buildEntityContent reads entry collections from the old object on delete; new and
            // modified records go ahead even with no old data.
            if (!"delete".equals(operationFlag) || (oldDy != null)) {
                LogEntityModifyInfo info = buildEntityContent(newDy, oldDy, operationFlag, allFields);
                // Only the fields returned by getFields are checked; if there are none, anyMatch
                // is false and the record is dropped even when it has child entries.
                boolean isModify = info.getFields().stream().anyMatch(field -> !MODIFY_FIELD.contains(field.getFieldName()));
                if (isModify) {
                    // This key is what writeLog later passes to the caller's row builder.
                    modifyInfoMap.put(pkValObj.toString(), info);
                }
            }
        }
        return modifyInfoMap;
    }

    /**
     * 构建实体的数据.<br>
     */
    private static LogEntityModifyInfo buildEntityContent(DynamicObject newDy, DynamicObject oldDy, String operationFlag,
        Map<String, IDataEntityProperty> allFields) {
        // Operation key and flag both take the derived flag, which is what writeLog writes as
        // opname.
        LogEntityModifyInfo mainModifyInfo = new LogEntityModifyInfo();
        mainModifyInfo.setKeyID(newDy.getPkValue().toString());
        mainModifyInfo.setOperationKey(operationFlag);
        mainModifyInfo.setFlag(operationFlag);
        // boid is set only for entity types that declare it.
        if (newDy.containsProperty("boid")) {
            mainModifyInfo.setBoId(newDy.getLong("boid"));
        }
        // 解析主线数据
        handleMainEntity(newDy, oldDy, operationFlag, allFields, mainModifyInfo);
        // 再解析分录数据
        List<? extends ICollectionProperty> subEntryPropertyList =
            "delete".equals(operationFlag) ? oldDy.getDataEntityType().getProperties().getCollectionProperties(false)
                : newDy.getDataEntityType().getProperties().getCollectionProperties(false);
        // Entry collections come from the old object's type on delete and from the new one
        // otherwise; locale collections and those whose item type has no alias are skipped.
        for (ICollectionProperty subEntryProperty : subEntryPropertyList) {
            if (subEntryProperty instanceof DynamicLocaleProperty
                || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            // 单独处理附件
            if (subEntryProperty instanceof AttachmentProp) {
                // Attachments are compared as one rendered text value on the parent model, not row
                // by row.
                handleAttachment(newDy, oldDy, subEntryProperty, mainModifyInfo);
                continue;
            }
            // 单独处理多选基础资料
            if (subEntryProperty instanceof MulBasedataProp) {
                // Multi-select basedata is likewise flattened to one comma-joined field on the
                // parent model.
                handleMulBasedata(newDy, oldDy, operationFlag, mainModifyInfo, subEntryProperty);
                continue;
            }
            // Child models are grouped under the lower-cased property name.
            String subEntryName = subEntryProperty.getName().toLowerCase();
            if ("delete".equals(operationFlag)) {
                DynamicObjectCollection oldSubObjs = (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy);
                // The lambda below cannot change a local int, so an AtomicInteger supplies the
                // zero-based positions used as fallback sequence numbers.
                AtomicInteger atomicInteger = new AtomicInteger();
                // 删除
                ((Stream<DynamicObject>)Optional.ofNullable(oldSubObjs)
                    .map(Collection::stream).orElseGet(Stream::empty)).forEach(oldSubObj -> {
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true, allFields,
                        subEntryProperty, atomicInteger.getAndIncrement(), null, oldSubObj, subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                });
            } else {
                DynamicObjectCollection subObjs = (DynamicObjectCollection)subEntryProperty.getValueFast(newDy);
                DynamicObjectCollection oldSubObjs =
                    oldDy == null ? null : (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy);
                // Rows without a primary key are skipped, so they never appear in the log.
                for (int index = 0; subObjs != null && index < subObjs.size(); index++) {
                    DynamicObject subObj = subObjs.get(index);
                    Object subObjPkValue = subObj.getPkValue();
                    if (subObjPkValue == null) {
                        continue;
                    }
                    // An old row is matched by equal primary key; no match marks the row new. Each
                    // lookup scans all old rows.
                    Optional<DynamicObject> optional =
                        ((Stream<DynamicObject>)Optional.ofNullable(oldSubObjs).map(Collection::stream).orElseGet(Stream::empty)).filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst();
                    // index is the row's position in the new collection and serves only as the
                    // fallback sequence number.
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, !optional.isPresent(), false,
                        allFields, subEntryProperty, index, subObj, optional.orElse(null), subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
                // 更新的时候有删除行
                if ("modify".equals(operationFlag) && oldSubObjs != null) {
                    List<DynamicObject> deletedSubObjs = oldSubObjs.stream()
                        .filter(s -> {
                            assert subObjs != null;
                            return subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue()));
                        })
                        .collect(Collectors.toList());
                    for (DynamicObject deletedSubObj : deletedSubObjs) {
                        LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true, allFields,
                            subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj,
                            subEntryProperty.getName());
                        if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                            mainModifyInfo.addChild(subEntryName, subModifyInfo);
                        }
                    }
                }
            }
        }
        return mainModifyInfo;
    }

    /**
     * 处理附件.<br>
     */
    private static void handleAttachment(DynamicObject newDy, DynamicObject oldDy, ICollectionProperty subEntryProperty,
        LogEntityModifyInfo mainModifyInfo) {
        // Each attachment renders as name(full url) followed by a line separator, and old and new
        // texts are compared as whole strings, so reordering the same attachments also counts as a
        // change.
        AttachmentProp attachmentProp = (AttachmentProp)subEntryProperty;
        IComplexProperty refBaseProp = attachmentProp.getRefBaseProp();
        // 附件的显示属性
        String displayProp = attachmentProp.getDisplayProp();
        StringBuilder newAttachmentValue = new StringBuilder();
        // containsProperty guards against an object whose type lacks this attachment field; a
        // missing or empty collection renders as an empty string.
        if (newDy != null && newDy.containsProperty(attachmentProp.getName())) {
            DynamicObjectCollection attachmentPropValue =
                (DynamicObjectCollection)attachmentProp.getValue(newDy);
            if (attachmentPropValue != null && attachmentPropValue.size() > 0) {
                for (DynamicObject object : attachmentPropValue) {
                    DynamicObject refBaseObj = (DynamicObject)refBaseProp.getValue(object);
                    // Rows with no referenced attachment object contribute nothing to the text.
                    if (refBaseObj != null) {
                        String name = refBaseObj.getString(displayProp);
                        // 获取资源全路径url
                        String url = UrlService.getAttachmentFullUrl(refBaseObj.getString("url"));
                        newAttachmentValue.append(name).append("(").append(url).append(")")
                            .append(System.lineSeparator());
                    }
                }
            }
        }
        StringBuilder oldAttachmentValue = new StringBuilder();
        if (oldDy != null && oldDy.containsProperty(attachmentProp.getName())) {
            DynamicObjectCollection attachmentPropValueOld =
                (DynamicObjectCollection)attachmentProp.getValue(oldDy);
            if (attachmentPropValueOld != null && attachmentPropValueOld.size() > 0) {
                for (DynamicObject object : attachmentPropValueOld) {
                    DynamicObject refBaseObj = (DynamicObject)refBaseProp.getValue(object);
                    if (refBaseObj != null) {
                        String name = refBaseObj.getString(displayProp);
                        // 获取资源全路径url
                        String url = UrlService.getAttachmentFullUrl(refBaseObj.getString("url"));
                        oldAttachmentValue.append(name).append("(").append(url).append(")")
                            .append(System.lineSeparator());
                    }
                }
            }
        }
        // Equal texts record nothing; e.g. a new record with one attachment gives old "" and new
        // "name(url)" plus a line separator, which is recorded.
        if (!newAttachmentValue.toString().equals(oldAttachmentValue.toString())) {
            // Arguments are old value, new value and display name, the same order used by every
            // LogFieldModifyInfo in this class.
            LogFieldModifyInfo fieldModifyInfo = new LogFieldModifyInfo(oldAttachmentValue.toString(),
                newAttachmentValue.toString(), subEntryProperty.getDisplayName().toString());
            mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
        }
    }

    /**
     * 处理多选基础资料.<br>
     */
    private static void handleMulBasedata(DynamicObject mainObj, DynamicObject oldMainObj, String operationFlag,
        LogEntityModifyInfo mainModifyInfo, ICollectionProperty subEntryProperty) {
        // A null property records nothing.
        if (subEntryProperty == null) {
            return;
        }
        MulBasedataProp mulbdProp = (MulBasedataProp)subEntryProperty;
        // 是否删除
        if ("delete".equals(operationFlag)) {
            DynamicObjectCollection mulSelObjs = oldMainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(oldMainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                LogFieldModifyInfo fieldModifyInfo = new LogFieldModifyInfo(mulBasedataPropValue, null,
                    subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else if ("new".equals(operationFlag)) {
            DynamicObjectCollection mulSelObjs = mainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(mainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                LogFieldModifyInfo fieldModifyInfo = new LogFieldModifyInfo(null, mulBasedataPropValue,
                    subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else {
            // Modify records when the two texts differ and are not both blank; e.g. "" to "A,B" is
            // logged, "A,B" to "A,B" is not, and "A,B" to "B,A" is logged because the join keeps
            // collection order.
            DynamicObjectCollection mulSelObjs = mainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(mainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            DynamicObjectCollection mulSelObjsOld = oldMainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(oldMainObj);
            String mulBasedataPropValueOld = getMulBasedataPropValue(mulSelObjsOld, mulbdProp);
            if ((!StringUtils.isBlank(mulBasedataPropValue) && !mulBasedataPropValue.equals(mulBasedataPropValueOld))
                || (!StringUtils.isBlank(mulBasedataPropValueOld)
                    && !mulBasedataPropValueOld.equals(mulBasedataPropValue))) {
                LogFieldModifyInfo fieldModifyInfo = new LogFieldModifyInfo(mulBasedataPropValueOld,
                    mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        }
    }

    /**
     * 处理主线数据.<br>
     */
    private static void handleMainEntity(DynamicObject newDy, DynamicObject oldDy, String operationFlag,
        Map<String, IDataEntityProperty> allFields, LogEntityModifyInfo mainModifyInfo) {
        // On delete the field list comes from the old object and the new side is null, so every
        // field with a non-null old text is logged; new and modify read the list from the new
        // object and differ only in whether oldDy is present.
        List<IDataEntityProperty> mainDirtyProps = new ArrayList<>();
        if ("delete".equals(operationFlag)) {
            parseDirtyProp(oldDy, allFields, mainDirtyProps);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(null, oldDy, mainDirtyProp, mainModifyInfo));
        } else if ("new".equals(operationFlag)) {
            parseDirtyProp(newDy, allFields, mainDirtyProps);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, mainModifyInfo));
        } else {
            parseDirtyProp(newDy, allFields, mainDirtyProps);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, mainModifyInfo));
        }
    }

    /**
     * Builds the change model for one entry row, then recurses into that row's own collections
     * through handleSubEntity. The key falls back to the old row's primary key; null is returned
     * when neither row has a key or no type can be found.
     */
    private static LogEntityModifyInfo buildSubEntry(String operationFlag, boolean isNewRow, boolean isDeleteRow,
        Map<String, IDataEntityProperty> allFields, ICollectionProperty collectionProperty, int indexOfEntry,
        DynamicObject newEntryDy, DynamicObject oldEntryDy, String parentPropertyPath) {
        Object newRowPkValue = newEntryDy != null ? newEntryDy.getPkValue() : null;
        Object oldRowPkValue = oldEntryDy != null ? oldEntryDy.getPkValue() : null;
        String pkValueOldStr = oldRowPkValue != null ? oldRowPkValue.toString() : null;
        String pkValueNewStr = newRowPkValue != null ? newRowPkValue.toString() : pkValueOldStr;
        if (StringUtils.isBlank(pkValueNewStr)) {
            return null;
        }
        DynamicObjectType dynamicObjectType = oldEntryDy != null ? oldEntryDy.getDynamicObjectType() : null;
        DynamicObjectType subObjectType =
            newEntryDy != null ? newEntryDy.getDynamicObjectType() : dynamicObjectType;
        if (subObjectType == null) {
            return null;
        }
        // Fallback sequence is the one-based position, e.g. index 0 gives "1".
        String seqStr = "" + (indexOfEntry + 1);
        // When the entry type declares a sequence property its value replaces the fallback; an
        // ORMArgInvalidException while reading it is logged and the positional number stays.
        if (subObjectType instanceof IEntryType) {
            IDataEntityProperty entrySeq = ((IEntryType)subObjectType).getSeqProperty();
            if (entrySeq != null) {
                try {
                    Object seqVal = entrySeq.getValue(newEntryDy != null ? newEntryDy : oldEntryDy);
                    if (seqVal != null) {
                        seqStr = seqVal.toString();
                    }
                } catch (ORMArgInvalidException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        // The caption joins the collection's display name and the sequence, e.g. a third row gives
        // "<collection name>.3".
        String caption = collectionProperty.getDisplayName().getLocaleValue() + "." + seqStr;
        LogEntityModifyInfo entityModifyInfo = new LogEntityModifyInfo(pkValueNewStr, caption);
        // Precedence is delete, then new, then modify: a deleted row or delete operation wins;
        // otherwise a new operation or an unmatched row is new, e.g. a row added during a modify
        // is logged as new.
        if (isDeleteRow || "delete".equals(operationFlag)) {
            entityModifyInfo.setFlag("delete");
        } else if ("new".equals(operationFlag) || isNewRow) {
            entityModifyInfo.setFlag("new");
        } else {
            entityModifyInfo.setFlag("modify");
        }
        // 分录字段的更新
        handleEntryEntity(operationFlag, isDeleteRow, newEntryDy, oldEntryDy, entityModifyInfo, allFields);
        // On delete the nested collections are read from the old row's type.
        if ("delete".equals(operationFlag) && oldEntryDy != null) {
            subObjectType = oldEntryDy.getDynamicObjectType();
        }
        // Nested collections use the same skip rules as the top level in buildEntityContent.
        for (ICollectionProperty subEntryProperty : subObjectType.getProperties().getCollectionProperties(false)) {
            if (subEntryProperty instanceof DynamicLocaleProperty
                || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            // 处理子实体
            handleSubEntity(operationFlag, newEntryDy, oldEntryDy, parentPropertyPath, entityModifyInfo, allFields,
                subEntryProperty);
        }
        return entityModifyInfo;
    }

    /**
     * Compares one nested collection of an entry row, mirroring the top-level entry loop in
     * buildEntityContent, with the path extended by this property's name at each level.
     */
    private static void handleSubEntity(String operationFlag, DynamicObject newDy, DynamicObject oldDy,
        String parentPropertyPath, LogEntityModifyInfo entityModifyInfo, Map<String, IDataEntityProperty> allFields,
        ICollectionProperty subEntryProperty) {
        String subEntryName = subEntryProperty.getName().toLowerCase();
        // 单独处理多选基础资料
        if (subEntryProperty instanceof MulBasedataProp) {
            handleMulBasedata(newDy, oldDy, operationFlag, entityModifyInfo, subEntryProperty);
        } else if ("delete".equals(operationFlag)) {
            DynamicObjectCollection oldSubObjs =
                oldDy != null ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy) : null;
            if (oldSubObjs != null) {
                for (int index = 0; index < oldSubObjs.size(); index++) {
                    DynamicObject oldSubObj = oldSubObjs.get(index);
                    // isDeleteRow is false here, but the delete operation still gives the child
                    // the delete flag in buildSubEntry.
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, false,
                        allFields, subEntryProperty, index, null, oldSubObj,
                        parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        } else {
            // A null newDy, as for a parent row deleted during a modify, gives an empty
            // collection, so every old nested row is reported by the deleted-row pass below.
            DynamicObjectCollection subObjs = newDy == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(newDy);
            DynamicObjectCollection oldSubObjs =
                oldDy != null ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy) : null;
            for (int index = 0; index < subObjs.size(); index++) {
                DynamicObject subObj = subObjs.get(index);
                Object subObjPkValue = subObj.getPkValue();
                if (subObjPkValue == null) {
                    continue;
                }
                DynamicObject oldSubObj = null;
                // A nested row is new when there is no old collection or no old row with the same
                // primary key.
                boolean isSubObjNewRow =
                    oldSubObjs == null || oldSubObjs.stream().noneMatch(y -> y.getPkValue().equals(subObjPkValue));
                if (!isSubObjNewRow) {
                    oldSubObj = oldSubObjs.stream().filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst()
                        .orElse(null);
                }
                LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, isSubObjNewRow, false, allFields,
                    subEntryProperty, index, subObj, oldSubObj, parentPropertyPath + "." + subEntryProperty.getName());
                if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                    entityModifyInfo.addChild(subEntryName, subModifyInfo);
                }
            }
            // 需要获取到删除的子行 （新建的时候==oldsubobjs为空）
            if (!"new".equals(operationFlag) && oldSubObjs != null) {
                List<DynamicObject> deletedSubObjs = oldSubObjs.stream()
                    .filter(s -> subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue())))
                    .collect(Collectors.toList());
                for (DynamicObject deletedSubObj : deletedSubObjs) {
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true,
                        allFields, subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj,
                        parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        }
    }

    /**
     * 解析分录字段更新.<br>
     * 
     * @param operationFlag 当前操作
     * @param isDeleteRow 是否删除行
     * @param newDy 新数据
     * @param oldDy 旧数据
     * @param entityModifyInfo 变更日志对象数据
     * @param allFields 所有字段
     */
    private static void handleEntryEntity(String operationFlag, boolean isDeleteRow, DynamicObject newDy,
        DynamicObject oldDy, LogEntityModifyInfo entityModifyInfo, Map<String, IDataEntityProperty> allFields) {
        // For a deleted row inside a modify, the field list comes from the old row while newDy is
        // null, so every field with an old text is logged against null.
        List<IDataEntityProperty> dirtyProps = new ArrayList<>();
        if ("delete".equals(operationFlag)) {
            parseDirtyProp(oldDy, allFields, dirtyProps);
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(null, oldDy, mainDirtyProp,
                entityModifyInfo));
        } else if ("new".equals(operationFlag)) {
            parseDirtyProp(newDy, allFields, dirtyProps);
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp,
                entityModifyInfo));
        } else {
            if (isDeleteRow) {
                parseDirtyProp(oldDy, allFields, dirtyProps);
            } else {
                parseDirtyProp(newDy, allFields, dirtyProps);
            }
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp,
                entityModifyInfo));
        }
    }

    /**
     * 获取属性值.<br>
     */
    private static String getPropertyValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        // Simple properties that are field handles use their formatted display value, other simple
        // ones the raw string; complex properties go to getComplexProp; any other kind yields
        // null.
        try {
            if (dynamicProperty instanceof DynamicSimpleProperty) {
                if (dynamicProperty instanceof IFieldHandle) {
                    return getFieldHandle(dynamicObject, dynamicProperty);
                }
                return dynamicObject.getString(dynamicProperty.getName());
            } else if (dynamicProperty instanceof DynamicComplexProperty) {
                return getComplexProp(dynamicObject, dynamicProperty);
            }
        } catch (Exception exception) {
            // On any rendering failure the raw string value of the field is used instead, so one
            // bad field does not stop the log.
            LOG.warn("getPropertyValue fail :", exception);
            return dynamicObject.getString(dynamicProperty.getName());
        }
        return null;
    }

    /**
     * Flex fields join their non-blank aliases with "; ", e.g. aliases A and B give "A; B";
     * referenced objects use their name property first, then the basedata display property when
     * present, and otherwise the raw string of the field.
     */
    private static String getComplexProp(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        // 判断是否为弹性域类型
        if (dynamicProperty instanceof FlexProp) {
            List<Map<String, Object>> flexValues =
                (List)FlexValueFormatUtils.getListDisplayValue(dynamicObject, (FlexProp)dynamicProperty,
                    ((FlexProp)dynamicProperty).getBasePropertyKey());
            List<String> displayValues = new ArrayList<>();
            for (Map<String, Object> item : flexValues) {
                String alias = (String)item.get("alias");
                if (StringUtils.isNotBlank(alias)) {
                    displayValues.add(alias);
                }
            }
            return String.join("; ", displayValues);
        }
        // 获取复合属性对象值
        Object object = dynamicObject.get(dynamicProperty);
        // Values that are not objects, including null, fall through to the raw string of the
        // field.
        if (object instanceof DynamicObject) {
            if (((DynamicObject)object).containsProperty("name")) {
                return ((DynamicObject)object).getString("name");
            } else {
                if (dynamicProperty instanceof BasedataProp) {
                    String displayProp = ((BasedataProp)dynamicProperty).getDisplayProp();
                    if (StringUtils.isNotBlank(displayProp)
                        && ((DynamicObject)object).containsProperty(displayProp)) {
                        return ((DynamicObject)object).getString(
                            ((BasedataProp)dynamicProperty).getDisplayProp());
                    } else {
                        return dynamicObject.getString(dynamicProperty.getName());
                    }
                } else {
                    return dynamicObject.getString(dynamicProperty.getName());
                }
            }
        }
        return dynamicObject.getString(dynamicProperty.getName());
    }

    private static String getFieldHandle(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        // Time fields use the base property's display value; pictures become full image URLs, with
        // a blank path meaning null.
        if (dynamicProperty instanceof TimeProp) {
            TimeProp timeProp = ((TimeProp)dynamicProperty);
            Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
            return timePropObj != null ? timePropObj.toString() : null;
        } else if (dynamicProperty instanceof PictureProp) {
            PictureProp pictureProp = ((PictureProp)dynamicProperty);
            String picturePropValue = (String)pictureProp.getValue(dynamicObject);
            return HRStringUtils.isBlank(picturePropValue) ? null : UrlService.getImageFullUrl(picturePropValue);
        }

        // Other field handles are rendered through a list column descriptor built for this
        // property on each call and configured before its value is read.
        IFieldHandle fldHandle = ((IFieldHandle)dynamicProperty);
        ListField listField = new ListField(dynamicProperty.getName());
        listField.setSrcFieldProp(dynamicProperty);
        listField.setFieldProp(dynamicProperty);
        AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
        listColumnDesc.setFormaType(2);
        Object valueObj = listColumnDesc.getValue(dynamicObject);
        // For array results, a date-time column formats element 1 when it is a Date; otherwise
        // element 0 is the text, and an empty array falls through to the array's own toString.
        if (valueObj instanceof Object[]) {
            Object[] val = (Object[])valueObj;
            if (listColumnDesc instanceof DateTimeColumnDesc) {
                if (val[1] instanceof Date) {
                    return HRDateTimeUtils.format((Date)val[1]);
                }
            }
            if (val.length > 0) {
                Object o = val[0];
                return o != null ? o.toString() : null;
            }
        }
        return valueObj != null ? valueObj.toString() : null;
    }

    private static String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
        // Null or empty input, or a null property, gives an empty string, never null, which the
        // blank checks in handleMulBasedata rely on.
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Joins display values with commas in collection order, skipping missing references and
        // null or blank values; e.g. rows referencing A, nothing and B give "A,B".
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject)refBaseProp.getValue(mulSelObj);
            if (refBaseObj == null) {
                continue;
            }
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            if (displayPropObj == null) {
                continue;
            }
            String value = displayPropObj.toString();
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Compares one field between the new and old objects and records it when the rendered texts
     * differ; a null object contributes a null value and id.
     */
    private static void buildTimeLineFieldModifyInfo(DynamicObject newDy, DynamicObject oldDy,
        IDataEntityProperty property, LogEntityModifyInfo mainModifyInfo) {
        LocaleString name = property.getDisplayName();
        String displayName;
        if (name != null) {
            displayName = name.toString();
        } else {
            displayName = property.getName();
        }
        String newValue = null;
        String newId = null;
        // For referenced objects the id is captured as well, so a change of display text alone can
        // be told apart from a change of reference.
        if (newDy != null) {
            newValue = getPropertyValue(newDy, property);
            Object newObject = newDy.get(property);
            if (newObject instanceof DynamicObject) {
                newId = ((DynamicObject)newObject).getString("id");
            }
        }
        String oldValue = null;
        String oldId = null;
        if (oldDy != null) {
            oldValue = getPropertyValue(oldDy, property);
            Object oldObject = oldDy.get(property);
            if (oldObject instanceof DynamicObject) {
                oldId = ((DynamicObject)oldObject).getString("id");
            }
        }

        // 数据脱敏
        Object desensitizeNewValue =
            PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "FORM", newDy, newValue);
        // Both values are desensitized with the current language before storage, but the
        // comparison below uses the raw texts, so a change that masking hides is still recorded.
        Object desensitizeOldValue =
            PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "FORM", oldDy, oldValue);

        // Logged when texts differ, unless the new side is an object whose id equals the old id;
        // e.g. a renamed basedata with the same id is not logged, while a plain field, whose newId
        // stays null, is logged on any text difference.
        if (!HRStringUtils.equals(newValue, oldValue)
            && (newId == null || !HRStringUtils.equals(newId, oldId))) {
            mainModifyInfo.addField(property.getName(),
                new LogFieldModifyInfo(desensitizeOldValue, desensitizeNewValue, displayName));
        }
    }

    /**
     * 解析需要记录日志的属性并按序号排序.<br>
     */
    private static void parseDirtyProp(DynamicObject obj, Map<String, IDataEntityProperty> allFields,
        List<IDataEntityProperty> dirtyProps) {
        // Sorting by ordinal makes logged fields follow the entity's property order rather than
        // the map's iteration order.
        List<IDataEntityProperty> monitorProps = parseDirtyPropByMonitor(obj, allFields);
        dirtyProps.addAll(monitorProps);
        dirtyProps.sort(Comparator.comparingInt(IDataEntityProperty::getOrdinal));
    }

    /**
     * 从字段集合中筛选需要记录日志的字段.<br>
     * 
     * @param allFields 字段集合
     * @param obj 数据
     * @return 需要记录日志的属性
     */
    private static List<IDataEntityProperty> parseDirtyPropByMonitor(DynamicObject obj,
        Map<String, IDataEntityProperty> allFields) {
        // No change-tracking state is consulted: every eligible property is returned, and the
        // value comparison in buildTimeLineFieldModifyInfo decides what is actually logged.
        List<IDataEntityProperty> dirtyProps = new ArrayList<>(10);
        // An empty or null field map, e.g. after restricted mode removed everything, yields no
        // fields to compare.
        if (allFields == null || allFields.size() == 0) {
            return dirtyProps;
        }
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allFields.entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            // Creator and create-date fields, properties without an alias and encrypted simple
            // properties are never compared.
            if (property instanceof CreaterProp || property instanceof CreateDateProp) {
                continue;
            }
            if (HRStringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            if (property instanceof ISimpleProperty && ((ISimpleProperty)property).isEncrypt()) {
                continue;
            }
            // Each key is looked up in this object's own property collection, which keeps only
            // properties this type has and lets one field map serve the main record and every
            // entry row; the property added is this type's own, not the map's.
            IDataEntityProperty prop = (IDataEntityProperty)properties.get(propertyEntry.getKey());
            if (prop == null) {
                continue;
            }
            dirtyProps.add(prop);
        }
        return dirtyProps;
    }
}
