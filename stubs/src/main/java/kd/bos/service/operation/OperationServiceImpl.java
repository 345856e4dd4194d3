/*
 * Stand-in: runs an entity operation in-process over the in-memory store.
 *   save              upserts the rows (id 0 gets a new id; a partly loaded row changes what it holds),
 *   delete            deletes the rows by pk,
 *   confirmchange     confirms the rows as versions of their business object (boid): for a
 *                     history-modelled entity they go into its version chain through the history
 *                     service, which also brings the current row (id = boid) in line with the
 *                     version in force (see HisModelServiceHelper); other entities save them,
 *   donothing_discard saves the rows marked discarded: datastatus "-1" where the entity has a
 *                     datastatus, otherwise enable "0".
 * Before writing it checks every row against the schema and the store: the rows are objects of
 * one entity that has a schema and hold only that entity's fields; rows to delete or discard are
 * stored. Any failing row fails the call with one error per row (pk + message) and nothing is
 * written. With the option "onlyvalidate" = "true" it only checks. The writes of one call run in
 * one transaction: all of them or none.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.DataQuery;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class OperationServiceImpl {

    private static final List<String> KEYS = Arrays.asList("save", "delete", "confirmchange", "donothing_discard");

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        checkKey(operationKey);
        ValidateResult errors = new ValidateResult();
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        for (DynamicObject row : dataEntities) {
            String message = check(operationKey, entity, row);
            if (message != null) {
                errors.getAllErrorInfo().add(error(operationKey, row.getPkValue(), message));
            }
        }
        return run(operationKey, entity, dataEntities, errors, option);
    }

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        checkKey(operationKey);
        ValidateResult errors = new ValidateResult();
        List<DynamicObject> rows = new ArrayList<>();
        boolean known = EntityMetadataCache.exists(entityNumber);
        for (Object pk : pkIds) {
            Map<String, Object> raw = known ? EntityStore.get().row(entityNumber, pk) : null;
            if (raw == null) {
                String message = known ? "No " + entityNumber + " row has the id " + pk + "."
                    : "Entity " + entityNumber + " has no schema.";
                errors.getAllErrorInfo().add(error(operationKey, pk, message));
            } else {
                rows.add(RowMapper.toObject(EntityMetadataCache.getDataEntityType(entityNumber), raw, null));
            }
        }
        return run(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), errors, option);
    }

    private static void checkKey(String operationKey) {
        if (!KEYS.contains(operationKey)) {
            throw new KDBizException("Operation " + operationKey + " is not known here.");
        }
    }

    /** Why the row can't go through the operation, or null. */
    private static String check(String operationKey, String entity, DynamicObject row) {
        String rowEntity = row.getDataEntityType().getName();
        if (!rowEntity.equals(entity)) {
            return "The row is of entity " + rowEntity + ", the operation runs on " + entity + ".";
        }
        if (!EntityMetadataCache.exists(entity)) {
            return "Entity " + entity + " has no schema.";
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (type.getProperty(property.getName()) == null) {
                return "Field " + property.getName() + " is not a field of " + entity + ".";
            }
        }
        boolean mustBeStored = "delete".equals(operationKey) || "donothing_discard".equals(operationKey);
        if (mustBeStored && (row.getLong("id") == 0L || EntityStore.get().row(entity, row.getLong("id")) == null)) {
            return "No " + entity + " row has the id " + row.getPkValue() + ".";
        }
        return null;
    }

    private static OperateErrorInfo error(String operationKey, Object pk, String message) {
        return new OperateErrorInfo(pk, message, operationKey, ErrorLevel.Error.name());
    }

    private static OperationResult run(String operationKey, String entity, DynamicObject[] rows, ValidateResult errors,
                                       OperateOption option) {
        OperationResult result = new OperationResult();
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
            result.setSuccess(false);
            result.setMessage(errors.getAllErrorInfo().size() + " row(s) failed the checks of " + operationKey + ".");
            return result;
        }
        if (option != null && "true".equals(option.getVariableValue("onlyvalidate", "false"))) {
            Arrays.stream(rows).forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
            return result;
        }
        TXHandle tx = TX.required();
        try {
            write(operationKey, entity, rows);
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        Arrays.stream(rows).forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
        return result;
    }

    private static void write(String operationKey, String entity, DynamicObject[] rows) {
        if (rows.length == 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        switch (operationKey) {
            case "delete":
                List<Object> ids = new ArrayList<>();
                Arrays.stream(rows).forEach(row -> ids.add(row.getPkValue()));
                DataQuery.delete(entity, ids);
                return;
            case "donothing_discard":
                for (DynamicObject row : rows) {
                    if (type.getProperty("datastatus") != null) {
                        row.set("datastatus", "-1");
                    } else if (type.getProperty("enable") != null) {
                        row.set("enable", "0");
                    }
                }
                DataQuery.save(rows);
                return;
            case "confirmchange":
                if (EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP.equals(HisModelServiceHelper.queryEntityModelType(entity))) {
                    HisCreateVersionParam param = new HisCreateVersionParam();
                    param.setEntityNumber(entity);
                    param.setDataList(Arrays.asList(rows));
                    HrApiResponse<HisCreateVersionReturnData> response = HisModelServiceHelper.createDataVersions(param);
                    if (!response.isSuccess()) {
                        throw new KDBizException("The versions of " + entity + " could not be placed: " + response.getErrorMessage());
                    }
                    return;
                }
                DataQuery.save(rows);
                return;
            default:
                DataQuery.save(rows);
        }
    }
}
