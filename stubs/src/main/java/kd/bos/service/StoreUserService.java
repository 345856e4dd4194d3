/*
 * Stand-in: the platform user service over the bos_user rows of the store.
 * addOrUpdate: a param with id 0 creates a user (new id, enabled: enable "1", not locked), a param
 * with an id updates that stored user; the data map holds bos_user field -> value (references by
 * id, entries as lists of row maps or entry objects, which replace the stored rows). A user needs
 * a number and a name, and its number must not be another enabled user's (disabling frees it).
 * enable/disable set the user's enable flag ("1"/"0"), enableUser/disableUser its lock
 * (isforbidden false/true). Each param gets its own outcome: success, message (why it failed) and
 * the user id.
 */
package kd.bos.service;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataQuery;
import kd.bos.orm.store.EntityStore;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;

class StoreUserService implements IUserService {

    private static final String USER = "bos_user";

    @Override
    public void addOrUpdate(List<UserParam> userParams) {
        userParams.forEach(param -> apply(param, StoreUserService::addOrUpdate));
    }

    @Override
    public void enable(List<UserParam> userParams) {
        userParams.forEach(param -> apply(param, p -> setFlag(p, "enable", "1")));
    }

    @Override
    public void disable(List<UserParam> userParams) {
        userParams.forEach(param -> apply(param, p -> setFlag(p, "enable", "0")));
    }

    @Override
    public void enableUser(List<UserParam> userParams) {
        userParams.forEach(param -> apply(param, p -> setFlag(p, "isforbidden", Boolean.FALSE)));
    }

    @Override
    public void disableUser(List<UserParam> userParams) {
        userParams.forEach(param -> apply(param, p -> setFlag(p, "isforbidden", Boolean.TRUE)));
    }

    /** Runs the action on one param and writes its outcome into it; the action answers why it failed, or null. */
    private static void apply(UserParam param, Function<UserParam, String> action) {
        String problem;
        try {
            problem = action.apply(param);
        } catch (RuntimeException e) {
            problem = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        param.setSuccess(problem == null);
        param.setMsg(problem);
    }

    private static String addOrUpdate(UserParam param) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(USER);
        DynamicObject user;
        if (param.getId() != 0L) {
            Map<String, Object> stored = EntityStore.get().row(USER, param.getId());
            if (stored == null) {
                return "User " + param.getId() + " does not exist.";
            }
            user = RowMapper.toObject(type, stored, null);
        } else {
            user = new DynamicObject(type);
            user.set("enable", "1");
        }
        Map<String, Object> data = param.getDataMap() == null ? Collections.emptyMap() : param.getDataMap();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property == null || "id".equals(entry.getKey())) {
                return "A user has no field " + entry.getKey() + ".";
            }
            if (property instanceof DynamicCollectionProperty) {
                String problem = fillRows(user.getDynamicObjectCollection(entry.getKey()), entry.getKey(), entry.getValue());
                if (problem != null) {
                    return problem;
                }
            } else {
                user.set(entry.getKey(), entry.getValue());
            }
        }
        String number = user.getString("number");
        if (number == null || number.trim().isEmpty()) {
            return "The user's number is empty.";
        }
        if (user.getString("name") == null || user.getString("name").trim().isEmpty()) {
            return "The name of user " + number + " is empty.";
        }
        List<Object> holders = DataQuery.ids(USER, new QFilter[] {new QFilter("number", "=", number),
            new QFilter("id", "!=", user.getLong("id")), new QFilter("enable", "=", "1")});
        if (!holders.isEmpty()) {
            return "The number " + number + " is already used by user " + holders.get(0) + ".";
        }
        DataQuery.save(new DynamicObject[] {user});
        param.setId(user.getLong("id"));
        return null;
    }

    /** Replaces the rows of an entry with the given rows (row maps or objects). */
    private static String fillRows(DynamicObjectCollection rows, String field, Object value) {
        if (!(value instanceof Collection)) {
            return "The user field " + field + " takes a list of rows.";
        }
        rows.clear();
        for (Object item : (Collection<?>) value) {
            DynamicObject row = rows.addNew();
            if (item instanceof DynamicObject) {
                DynamicObject source = (DynamicObject) item;
                for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                    String name = property.getName();
                    boolean refId = property instanceof PKFieldProp && ((PKFieldProp) property).isRefId();
                    if ("id".equals(name) || refId) {
                        continue;
                    }
                    if (!row.containsProperty(name)) {
                        return "The user field " + field + " has no field " + name + ".";
                    }
                    row.set(name, source.get(name));
                }
            } else if (item instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                    String name = String.valueOf(entry.getKey());
                    if ("id".equals(name) || !row.containsProperty(name)) {
                        return "The user field " + field + " has no field " + name + ".";
                    }
                    row.set(name, entry.getValue());
                }
            } else {
                return "A row of the user field " + field + " is neither a map nor an object.";
            }
        }
        return null;
    }

    private static String setFlag(UserParam param, String field, Object value) {
        DynamicObject[] users = DataQuery.objects(USER, "id," + field, DataQuery.byIds(new Object[] {param.getId()}), null, 0, 1);
        if (users.length == 0) {
            return "User " + param.getId() + " does not exist.";
        }
        users[0].set(field, value);
        DataQuery.save(users);
        return null;
    }
}
