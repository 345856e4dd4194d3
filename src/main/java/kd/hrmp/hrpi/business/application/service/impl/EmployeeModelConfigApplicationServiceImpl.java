/*
 * Builds and caches each entity's employee model configuration from its form metadata.
 * doQueryConfigByEntityNumber is the single entry: it drops entities whose data type has a blank
 * alias or fails to load, builds the DTO on first request under a per-entity lock, and on later
 * requests lets updateCache compare the cached version with the current FormConfig version to
 * rebuild or evict it. getEmployeeModelConfig chooses between fixed model codes for the three core
 * entities, the first EmployeeModelConfigAp control on other forms, and a version-only DTO when
 * neither applies. The two ConcurrentHashMap fields are the shared state across calls.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.employee.control.EmployeeModelConfigAp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.application.service.IEmployeeModelConfigApplicationService;
import kd.hrmp.hrpi.business.infrastructure.client.metadata.IMetaDataService;
import kd.hrmp.hrpi.common.constants.dto.EmployeeModelConfigDTO;
import kd.hrmp.hrpi.common.enums.EmployeeModelConfigTypeEnum;
import kd.hrmp.hrpi.common.enums.ModelTypeEnum;

public class EmployeeModelConfigApplicationServiceImpl implements IEmployeeModelConfigApplicationService{

	private static final Log LOG = LogFactory.getLog(EmployeeModelConfigApplicationServiceImpl.class);

	/**
	 * Cached DTOs keyed by entity number; an entry stays valid only while its version equals the
	 * current FormConfig version.
	 */
	private Map<String, EmployeeModelConfigDTO> employeeModelConfigMap = new ConcurrentHashMap<>(16);

	/**
	 * One lock object per entity number, so building different entities runs in parallel; entries
	 * are added but never removed.
	 */
	private final Map<String,Object> lockMap = new ConcurrentHashMap<>(16);

	/**
	 * Two entities appended to every listAllConfig run beyond what the metadata service returns;
	 * each map has id and number keys, but only number is read here.
	 */
	private static final List<Map<String,String>> HPFS_ENTITY_MAP_LIST = new ArrayList<>(10);
	static{
		Map<String,String> flowMap = new HashMap<>();
		flowMap.put("id","4ZTQXX=K15/Y");
		flowMap.put("number","hpfs_personflow_file");
		HPFS_ENTITY_MAP_LIST.add(flowMap);
		Map<String,String> chgRecordMap = new HashMap<>();
		chgRecordMap.put("id","22FIX26BFI8R");
		chgRecordMap.put("number","hpfs_chgrecord");
		HPFS_ENTITY_MAP_LIST.add(chgRecordMap);
	}

	/**
	 * Entities that are themselves the person, employee and assignment models; they get a fixed
	 * model code instead of a control scan.
	 */
	private static Set<String> modelSet = ImmutableSet.of("hrpi_globalperson", "hrpi_employee", "hrpi_assignment");

	/**
	 * 查询所有的人员模型配置信息
	 */
	@Override
	public List<EmployeeModelConfigDTO> listAllConfig(){
		// When the metadata service returns nothing, the fixed entries below are not checked
		// either and the result is empty.
		List<Map<String, String>> entityMapList = IMetaDataService.getInstance().getEntityNumber();
		List<EmployeeModelConfigDTO> configDtoList = new ArrayList<>(10);
		if(CollectionUtils.isEmpty(entityMapList)){
			return configDtoList;
		}
		// The fixed entries are appended to the list returned by the service itself.
		entityMapList.addAll(HPFS_ENTITY_MAP_LIST);
		entityMapList.forEach(entity -> {
			EmployeeModelConfigDTO configDto = this.doQueryConfigByEntityNumber(entity.get("number"));
			// Skips entities that resolved to null and version-only DTOs, whose employee model is
			// blank.
			if(configDto != null && StringUtils.isNotBlank(configDto.getEmployeeModel())){
				configDtoList.add(configDto);
			}
		});
		return configDtoList;
	}

	/**
	 * 根据单据实体标示查询对应的配置的信息
	 * @param entityNumber 单据实体标示
	 * @return config 配置信息
	 */
	@Override
	public EmployeeModelConfigDTO queryConfigByEntityNumber(String entityNumber){
		return this.doQueryConfigByEntityNumber(entityNumber);
	}

	/**
	 * 根据单据实体标示集合查询对应的配置的信息
	 * @param entityNumberList 单据实体标示集合
	 * @return 配置信息集合
	 */
	@Override
	public List<Map<String,Object>> queryConfigByEntityNumberList(List<String> entityNumberList){
		List<Map<String,Object>> configList = new ArrayList<>(10);
		// Null or empty input gives an empty list; entities resolving to null are skipped, so
		// output positions need not match input positions.
		if(ObjectUtils.isEmpty(entityNumberList)){
			return configList;
		}
		entityNumberList.forEach(entityNumber -> {
			EmployeeModelConfigDTO configDto = this.doQueryConfigByEntityNumber(entityNumber);
			if(configDto != null){
				configList.add(this.transferToMap(configDto));
			}
		});
		return configList;
	}

	public EmployeeModelConfigDTO doQueryConfigByEntityNumber(String entityNumber){
		try {
			// Entities without an alias, or whose metadata lookup throws, return null before the
			// cache is touched; the exception is logged at warn level.
			if(StringUtils.isBlank(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber).getAlias())){
				return null;
			}
		}catch (Exception e){
			LOG.warn("实体{}查询元数据信息出现异常:{},堆栈：{}",entityNumber,e.getMessage(),e);
			return null;
		}
		// Double-checked: the unlocked check avoids locking on hits, and the check inside the lock
		// stops two threads from both reading metadata for the same entity.
		if(!employeeModelConfigMap.containsKey(entityNumber)) {
			Object lock = lockMap.computeIfAbsent(entityNumber, k -> new Object());
			synchronized (lock) {
				if (!employeeModelConfigMap.containsKey(entityNumber)) {
					FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber,
							MetaCategory.Form), MetaCategory.Form);
					// Nothing is cached on this path, so a later call tries the lookup again.
					if (formMetadata == null) {
						LOG.info("人员模型配置，实体编码{}无对应实体信息",entityNumber);
						return null;
					}
					EmployeeModelConfigDTO config = this.getEmployeeModelConfig(formMetadata);
					LOG.info("人员模型配置，实体编码：{}，配置信息：{}",entityNumber,config);
					// Even a version-only DTO is cached, so forms without a config control are not
					// re-read until their version changes.
					employeeModelConfigMap.put(entityNumber, config);
				}
			}
		}else{
			// Every cache hit is revalidated against the current form version before the cached
			// value is returned.
			this.updateCache(entityNumber);
		}
		return employeeModelConfigMap.get(entityNumber);
	}

	private EmployeeModelConfigDTO getEmployeeModelConfig(FormMetadata formMetadata) {
		if(formMetadata == null){
			return null;
		}
		String entityNumber = formMetadata.getKey();
		if(modelSet.contains(entityNumber)){
			return this.getModelEntity(entityNumber, formMetadata);
		}
		EmployeeModelConfigDTO configDto = null;
		List<ControlAp<?>> items = formMetadata.getItems();
		// Only the first EmployeeModelConfigAp on the form is used; any later ones are ignored.
		for (ControlAp<?> item : items) {
			if (item instanceof EmployeeModelConfigAp) {
				EmployeeModelConfigAp configAp = (EmployeeModelConfigAp) item;
				configDto = this.getEmployeeModelConfigDTO(formMetadata,entityNumber,configAp);
				break;
			}
		}
		// Also reached when the config control has no employee mode, leaving a DTO that carries
		// only the form version.
		if(configDto == null){
			configDto = new EmployeeModelConfigDTO();
			configDto.setVersion(FormMetadataCache.getFormConfig(entityNumber).getVersion());
		}
		return configDto;
	}

	private EmployeeModelConfigDTO getEmployeeModelConfigDTO(FormMetadata formMetadata, String entityNumber, EmployeeModelConfigAp configAp) {
		String employeeMode = configAp.getEmployeeMode();
		if(employeeMode == null){
			return null;
		}
		EmployeeModelConfigDTO configDto = new EmployeeModelConfigDTO();
		configDto.setEntityNumber(entityNumber);
		configDto.setEntityId(formMetadata.getId());
		configDto.setEntityName(formMetadata.getName().getLocaleValue());
		configDto.setEmployeeModel(employeeMode);
		configDto.setSingleRow(configAp.getSingle());
		configDto.setVersion(FormMetadataCache.getFormConfig(entityNumber).getVersion());
		configDto.setModelType(this.getModeType(formMetadata));
		configDto.setLogicDelete(this.hasDeletedField(entityNumber));
		// Only one reference field is filled, chosen by mode: the employee field for the
		// employee-attached mode, the assignment field for the assignment-attached mode, each
		// taken from the key of the first entry in that list.
		if(EmployeeModelConfigTypeEnum.EMPLOYEE_ATTACH_MODEL.getCode().equals(employeeMode) &&
				!ObjectUtils.isEmpty(configAp.getEmployeeField())){
			configDto.setEmployeeField(String.valueOf(((Map<?, ?>) configAp.getEmployeeField().get(0)).get("key")));
		}else if(EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode().equals(employeeMode) &&
				!ObjectUtils.isEmpty(configAp.getAssignmentField())){
			configDto.setAssignmentField(String.valueOf(((Map<?, ?>) configAp.getAssignmentField().get(0)).get("key")));
		}
		return configDto;
	}

	/**
	 * 判定实体是否具有逻辑删除字段
	 * @param entityNumber 单据实体标示
	 */
	private Boolean hasDeletedField(String entityNumber){
		try{
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			DynamicProperty isDeletedProp = mainEntityType.getProperty("isdeleted");
			return isDeletedProp != null && StringUtils.isNotBlank(isDeletedProp.getAlias());
		}catch (Exception e){
			LOG.info("实体{}查询元数据信息出现异常:{}",entityNumber,e.getMessage());
			return null;
		}
	}

	/**
	 * The inherit path is a comma-separated list of model keys, checked in priority history, then
	 * timeline, then base; e.g. a path holding both the timeline and base keys yields the timeline
	 * code, and a blank path or no match yields an empty string.
	 */
	private String getModeType(FormMetadata formMetadata) {
		String inheritPath = formMetadata.getInheritPath();
		String modeType = "";
		if(StringUtils.isBlank(inheritPath)){
			return modeType;
		}
		String[] models = inheritPath.split(",");
		Set<String> modelSet = new HashSet<>(models.length);
		Arrays.stream(models).forEach(model->modelSet.add(model));
		if(modelSet.contains(ModelTypeEnum.HISTORY_MODEL.getKey())){
			modeType = ModelTypeEnum.HISTORY_MODEL.getCode();
		}else if(modelSet.contains(ModelTypeEnum.TIMELINE_MODEL.getKey())){
			modeType = ModelTypeEnum.TIMELINE_MODEL.getCode();
		}else if(modelSet.contains(ModelTypeEnum.BASE_MODE.getKey())){
			modeType = ModelTypeEnum.BASE_MODE.getCode();
		}
		return modeType;
	}

	private EmployeeModelConfigDTO getModelEntity(String entityNumber,FormMetadata formMetadata) {
		if(formMetadata == null){
			return null;
		}
		EmployeeModelConfigDTO configDto = new EmployeeModelConfigDTO();
		configDto.setEntityId(formMetadata.getId());
		configDto.setEntityNumber(entityNumber);
		configDto.setEntityName(formMetadata.getName().getLocaleValue());
		// The model code is fixed per core entity; no reference fields or single-row flag are set
		// for these.
		if("hrpi_globalperson".equals(entityNumber)){
			configDto.setEmployeeModel(EmployeeModelConfigTypeEnum.GOLBALPERSON_MODE.getCode());
		}else if("hrpi_employee".equals(entityNumber)){
			configDto.setEmployeeModel(EmployeeModelConfigTypeEnum.EMPLOYEE_MODEL.getCode());
		}else if("hrpi_assignment".equals(entityNumber)){
			configDto.setEmployeeModel(EmployeeModelConfigTypeEnum.ASSIGNMENT_MODEL.getCode());
		}
		configDto.setModelType(this.getModeType(formMetadata));
		configDto.setVersion(FormMetadataCache.getFormConfig(entityNumber).getVersion());
		configDto.setLogicDelete(this.hasDeletedField(entityNumber));
		return configDto;
	}

	/**
	 * Called on cache hits: a missing FormConfig evicts the entry, and a null entry or a changed
	 * version triggers a rebuild under the same per-entity lock that doQueryConfigByEntityNumber
	 * uses.
	 */
	private void updateCache(String entityNumber) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
		if(formConfig == null){
			employeeModelConfigMap.remove(entityNumber);
			LOG.info("人员模型配置，缓存更新，当前实体编码{}已无对应实体信息，从缓存移除",entityNumber);
			return;
		}
		EmployeeModelConfigDTO config = employeeModelConfigMap.get(entityNumber);
		if(config == null || !formConfig.getVersion().equals(config.getVersion())) {
			Object lock = lockMap.computeIfAbsent(entityNumber, k -> new Object());
			synchronized (lock) {
				if (config == null || !formConfig.getVersion().equals(config.getVersion())) {
					FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber,
							MetaCategory.Form), MetaCategory.Form);
					// Form metadata that can no longer be read evicts the entry, so the next call
					// takes the first-load path again.
					if (formMetadata == null) {
						employeeModelConfigMap.remove(entityNumber);
						return;
					}
					employeeModelConfigMap.put(entityNumber,this.getEmployeeModelConfig(formMetadata));
				}
			}
		}
	}

	/**
	 * Flattens the DTO into a map for callers, with the single-row and logic-delete values under
	 * the keys isSingleRow and isLogicDelete; null DTO fields are kept as null values.
	 */
	private Map<String,Object> transferToMap(EmployeeModelConfigDTO configDto) {
		Map<String,Object> map = new HashMap<>(16);
		map.put("entityId",configDto.getEntityId());
		map.put("entityNumber",configDto.getEntityNumber());
		map.put("entityName",configDto.getEntityName());
		map.put("employeeField",configDto.getEmployeeField());
		map.put("assignmentField",configDto.getAssignmentField());
		map.put("employeeModel",configDto.getEmployeeModel());
		map.put("version",configDto.getVersion());
		map.put("isSingleRow",configDto.getSingleRow());
		map.put("isLogicDelete",configDto.getLogicDelete());
		map.put("modelType",configDto.getModelType());
		return map;
	}
}
