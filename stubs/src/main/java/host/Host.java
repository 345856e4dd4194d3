/*
 * Stand-in for the host program that loads this module: it fills the in-memory store from a data
 * file, makes one call the way the platform does, and prints as JSON what the call returned, its
 * arguments (and a built object) as they stand after it, and the rows it wrote or deleted.
 *
 *   Host <data.json> task <class> [key=value ...]
 *   Host <data.json> event <class> <source-json> [variables]
 *   Host <data.json> service <name> <method> [json-arg ...]
 *   Host <data.json> new <class> <json-array of constructor arguments> <method> [json-arg ...]
 *
 * The data file maps entity numbers to lists of rows: references as ids, dates as "yyyy-MM-dd".
 * A service argument gives rows the same way, {"<entity>": [row, ...]}.
 * A service name is looked up in the module's ServiceFactory, else taken as the interface
 * (simple or full name) whose getInstance() gives the service. `new` builds a part that the app's
 * other modules construct, through its public constructor, and calls the method on it.
 */
package host;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.Row;
import kd.bos.algo.impl.ListDataSet;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.application.ServiceFactory;
import kd.hrmp.hrpi.business.infrastructure.timeline.dao.TimelineEntityConf;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelTimelineDataGroup;
import kd.hrmp.hrpi.business.infrastructure.timeline.util.EmpPosOrgRelTimeLineServiceUtil;

public class Host {

    /** The constructor arguments of a `new` call: a part's later arguments are built with them. */
    private static List<Object> constructorArguments = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <data.json> task <class> [key=value ...] | event <class> <source-json> [variables]"
                + " | service <name> <method> [json-arg ...] | new <class> <json-array> <method> [json-arg ...]");
            System.exit(2);
        }
        load(Paths.get(args[0]));
        Map<String, Map<Long, Map<String, Object>>> before = EntityStore.get().snapshot();
        Object returned;
        Object built = null;
        List<Object> arguments = null;
        switch (args[1]) {
            case "task":
                Map<String, Object> params = new HashMap<>();
                for (int i = 3; i < args.length; i++) {
                    int eq = args[i].indexOf('=');
                    params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
                ((AbstractTask) Class.forName(args[2]).getDeclaredConstructor().newInstance()).execute(RequestContext.get(), params);
                returned = null;
                break;
            case "event":
                IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(args[2]).getDeclaredConstructor().newInstance();
                returned = plugin.handleEvent(new KDBizEvent(args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null));
                break;
            case "service":
                arguments = new ArrayList<>();
                returned = invoke(service(args[2]), args[3], parsed(java.util.Arrays.copyOfRange(args, 4, args.length)), arguments);
                break;
            case "new":
                Class<?> type = Class.forName(args[2]);
                Constructor<?> constructor = (Constructor<?>) match(type.getConstructors(), type.getName(),
                    (List<?>) JSON.parse(args[3], Feature.OrderedField), constructorArguments);
                built = constructor.newInstance(constructorArguments.toArray());
                arguments = new ArrayList<>();
                returned = invoke(built, args[4], parsed(java.util.Arrays.copyOfRange(args, 5, args.length)), arguments);
                break;
            default:
                throw new IllegalArgumentException("unknown call kind " + args[1]);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("returned", returned);
        if (built != null) {
            out.put("object", built);
        }
        if (arguments != null) {
            out.put("arguments", arguments);
        }
        out.put("written", written(before, EntityStore.get().snapshot()));
        System.out.println(JSON.toJSONString(out, (ValueFilter) (object, name, value) -> plain(value),
            SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString));
    }

    /** Fills the store from the data file. */
    @SuppressWarnings("unchecked")
    static void load(Path data) throws IOException {
        Map<String, Object> entities = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8),
            LinkedHashMap.class, Feature.OrderedField);
        for (Map.Entry<String, Object> entity : entities.entrySet()) {
            for (Object row : (List<Object>) entity.getValue()) {
                EntityStore.get().put(entity.getKey(),
                    RowMapper.fromPlain(EntityMetadataCache.getDataEntityType(entity.getKey()), (Map<String, Object>) row));
            }
        }
    }

    static Object service(String name) throws Exception {
        try {
            return ServiceFactory.getService(name);
        } catch (RuntimeException notRegistered) {
            return findInterface(name).getMethod("getInstance").invoke(null);
        }
    }

    private static List<Object> parsed(String[] jsonArgs) {
        List<Object> values = new ArrayList<>();
        for (String json : jsonArgs) {
            values.add(JSON.parse(json, Feature.OrderedField));
        }
        return values;
    }

    /** Calls the method of that name whose parameters take the JSON arguments; values gets the arguments handed. */
    static Object invoke(Object target, String methodName, List<?> jsonArgs, List<Object> values) throws Exception {
        return ((Method) match(target.getClass().getMethods(), methodName, jsonArgs, values)).invoke(target, values.toArray());
    }

    /** The first method or constructor of that name whose parameters take the JSON arguments, converted into values. */
    private static Executable match(Executable[] candidates, String name, List<?> jsonArgs, List<Object> values) {
        for (Executable candidate : candidates) {
            if (!candidate.getName().equals(name) || candidate.getParameterCount() != jsonArgs.size()) {
                continue;
            }
            Type[] types = candidate.getGenericParameterTypes();
            values.clear();
            try {
                for (int i = 0; i < types.length; i++) {
                    values.add(argument(jsonArgs.get(i), types[i]));
                }
            } catch (Exception notThisOverload) {
                continue;
            }
            return candidate;
        }
        throw new IllegalArgumentException("no " + name + " with " + jsonArgs.size() + " arguments");
    }

    /**
     * A JSON argument as the parameter's type. Rows go in as {"<entity>": [row, ...]}, anywhere in
     * the argument: objects become that entity's rows (a stored row with the same id is loaded and
     * the given fields laid over it), numbers become a Long[] of ids. A parameter taking rows
     * (DynamicObject, DynamicObject[], a list or set of them, a map of them by id) gets the rows of
     * its one entity; timeline groups are built over them as the module's callers build them.
     * A domain-service interface is taken from its getInstance(), a property from "entity.field".
     */
    private static Object argument(Object json, Type type) throws Exception {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] items = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        Type item = items.length == 0 ? null : items[items.length - 1];
        if (raw.isInterface() && java.util.Arrays.stream(raw.getMethods())
            .anyMatch(method -> method.getName().equals("getInstance") && Modifier.isStatic(method.getModifiers()))) {
            return raw.getMethod("getInstance").invoke(null);
        }
        if (raw == IDataEntityProperty.class) {
            String[] path = ((String) json).split("\\.", 2);
            return EntityMetadataCache.getDataEntityType(path[0]).getProperties().get(path[1]);
        }
        boolean[] rows = {false};
        Object tree = entityRows(json, rows);
        if (!rows[0]) {
            return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
        }
        Map.Entry<?, ?> only = tree instanceof Map && ((Map<?, ?>) tree).size() == 1 ? ((Map<?, ?>) tree).entrySet().iterator().next() : null;
        if (only != null && only.getValue() instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) only.getValue();
            if (item == EmpPosOrgRelTimelineDataGroup.class) {
                TimelineEntityConf conf = (TimelineEntityConf) constructorArguments.stream()
                    .filter(TimelineEntityConf.class::isInstance).findFirst().orElseThrow();
                return EmpPosOrgRelTimeLineServiceUtil.buildTimeLineDataGroups((String) only.getKey(), conf.getLogicKey(), collection);
            }
            if (Map.class.isAssignableFrom(raw) && item == DynamicObject.class) {
                Map<Object, DynamicObject> byId = new LinkedHashMap<>();
                collection.forEach(row -> byId.put(row.getPkValue(), row));
                return byId;
            }
            if (!raw.isInstance(tree)) {
                return raw == DynamicObject.class ? collection.get(0) : raw.isArray() ? collection.toArray(new DynamicObject[0])
                    : Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>(collection) : collection;
            }
        }
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static Object entityRows(Object json, boolean[] rows) {
        if (json instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) json).forEach((key, value) -> {
                if (value instanceof List && EntityMetadataCache.exists(key)) {
                    rows[0] = true;
                    map.put(key, entityRows(key, (List<Object>) value));
                } else {
                    map.put(key, entityRows(value, rows));
                }
            });
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) json).forEach(item -> list.add(entityRows(item, rows)));
            return list;
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object entityRows(String entity, List<Object> items) {
        if (!items.isEmpty() && items.stream().allMatch(Number.class::isInstance)) {
            return items.stream().map(id -> ((Number) id).longValue()).toArray(Long[]::new);
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (Object item : items) {
            Map<String, Object> fields = (Map<String, Object>) item;
            DynamicObject row = fields.get("id") == null ? null : helper.loadOne(fields.get("id"));
            DynamicObject target = row != null ? row : helper.generateEmptyDynamicObject();
            Map<String, Object> given = RowMapper.fromPlain(target.getDataEntityType(), fields);
            fields.keySet().forEach(field -> target.set(field, given.get(field)));
            collection.add(target);
        }
        return collection;
    }

    /** The module's interface of that simple or full name. */
    private static Class<?> findInterface(String name) throws Exception {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        Path root = Paths.get(ServiceFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(root)) {
            Path found = files.filter(file -> file.getFileName().toString().equals(name + ".class")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no service " + name));
            String className = root.relativize(found).toString().replace(java.io.File.separatorChar, '.');
            return Class.forName(className.substring(0, className.length() - ".class".length()));
        }
    }

    /** Rows the call added or changed, and the ids of the rows it deleted, per entity. */
    private static Map<String, Object> written(Map<String, Map<Long, Map<String, Object>>> before,
        Map<String, Map<Long, Map<String, Object>>> after) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, Map<String, Object>>> table : after.entrySet()) {
            Map<Long, Map<String, Object>> old = before.getOrDefault(table.getKey(), new HashMap<>());
            List<Object> rows = new ArrayList<>();
            table.getValue().forEach((id, row) -> {
                if (!row.equals(old.get(id))) {
                    rows.add(row);
                }
            });
            old.keySet().stream().filter(id -> !table.getValue().containsKey(id))
                .forEach(id -> rows.add(Map.of("id", id, "deleted", true)));
            if (!rows.isEmpty()) {
                result.put(table.getKey(), rows);
            }
        }
        return result;
    }

    /** Plain JSON-able values: objects as field maps (references as ids), data sets as rows, properties by name, dates as text. */
    static Object plain(Object value) {
        if (value instanceof IDataEntityProperty) {
            return ((IDataEntityProperty) value).getName();
        }
        if (value instanceof ListDataSet) {
            List<String> columns = ((ListDataSet) value).getColumns();
            List<Object> rows = new ArrayList<>();
            for (Row row : (ListDataSet) value) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    map.put(columns.get(i), plain(row.get(i)));
                }
                rows.add(map);
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                Object item = object.get(property.getName());
                map.put(property.getName(), item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : plain(item));
            }
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            (value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value;
    }
}
