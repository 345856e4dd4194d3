/*
 * Stand-in helper of DB: makes the tables a SQL statement names (after FROM or JOIN) from the
 * in-memory store, dropping and creating each one anew before the statement runs.
 * - An entity's table (its schema's table alias, found among the entity/*.json files on the class
 *   path): the id as fid and one column per stored field under its column alias; references hold
 *   the referenced id, multilingual text the current language's text, yes/no fields '1'/'0'.
 *   Entries and multi-select fields are not laid out.
 * - t_sec_user_u: the user rows of bos_user as fid and fisforbidden ('1'/'0' from isforbidden).
 * - t_meta_bizapp: the apps listed in meta/bizapp.json (fid, fnumber, fmasterid).
 * - t_meta_formdesign: one form per entity schema file: fid and fnumber the entity number,
 *   fbizappid the id of the app whose number is the entity number's prefix (the prefix itself
 *   when no such app is listed), ftype '0', fmodeltype 'BaseFormModel'.
 * A table the statement names that none of these gives is left alone.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.store.EntityStore;

final class StoreTables {

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join)\\s+([a-z_][a-z0-9_]*)");

    private StoreTables() {
    }

    static void fill(Connection db, String sql) throws SQLException, IOException {
        Set<String> tables = new LinkedHashSet<>();
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            tables.add(matcher.group(1).toLowerCase(Locale.ROOT));
        }
        for (String table : tables) {
            Map<String, String> columns = new LinkedHashMap<>();
            List<Map<String, Object>> rows = new ArrayList<>();
            if (!layOut(table, columns, rows)) {
                continue;
            }
            create(db, table, columns, rows);
        }
    }

    /** Columns (name -> SQL type) and rows (column -> value) of a table; false when nothing gives it. */
    private static boolean layOut(String table, Map<String, String> columns, List<Map<String, Object>> rows) throws IOException {
        switch (table) {
            case "t_sec_user_u":
                columns.put("fid", "BIGINT");
                columns.put("fisforbidden", "CHAR(1)");
                for (Map<String, Object> user : EntityStore.get().rows("bos_user")) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("fid", user.get("id"));
                    row.put("fisforbidden", user.get("isforbidden"));
                    rows.add(row);
                }
                return true;
            case "t_meta_bizapp":
                columns.put("fid", "VARCHAR");
                columns.put("fnumber", "VARCHAR");
                columns.put("fmasterid", "VARCHAR");
                rows.addAll(bizApps());
                return true;
            case "t_meta_formdesign":
                columns.put("fid", "VARCHAR");
                columns.put("fnumber", "VARCHAR");
                columns.put("fbizappid", "VARCHAR");
                columns.put("ftype", "VARCHAR");
                columns.put("fmodeltype", "VARCHAR");
                Map<String, Object> appIds = new LinkedHashMap<>();
                bizApps().forEach(app -> appIds.put(String.valueOf(app.get("fnumber")), app.get("fid")));
                for (String entity : entityNumbers()) {
                    String app = entity.contains("_") ? entity.substring(0, entity.indexOf('_')) : entity;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("fid", entity);
                    row.put("fnumber", entity);
                    row.put("fbizappid", appIds.getOrDefault(app, app));
                    row.put("ftype", "0");
                    row.put("fmodeltype", "BaseFormModel");
                    rows.add(row);
                }
                return true;
            default:
                for (String entity : entityNumbers()) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                    if (table.equalsIgnoreCase(type.getAlias())) {
                        layOutEntity(entity, type, columns, rows);
                        return true;
                    }
                }
                return false;
        }
    }

    private static void layOutEntity(String entity, MainEntityType type, Map<String, String> columns, List<Map<String, Object>> rows) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String alias = property.getAlias();
            if (alias == null || alias.isBlank() || property instanceof DynamicCollectionProperty) {
                continue;
            }
            String sqlType = property instanceof DynamicComplexProperty ? "BIGINT" : sqlType(((DynamicSimpleProperty) property).getDataType());
            if (columns.putIfAbsent(alias.toLowerCase(Locale.ROOT), sqlType) == null) {
                fields.put(alias.toLowerCase(Locale.ROOT), property.getName());
            }
        }
        for (Map<String, Object> stored : EntityStore.get().rows(entity)) {
            Map<String, Object> row = new LinkedHashMap<>();
            fields.forEach((column, field) -> row.put(column, stored.get(field)));
            rows.add(row);
        }
    }

    private static String sqlType(String dataType) {
        switch (dataType) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1)";
            default:
                return "VARCHAR";
        }
    }

    private static void create(Connection db, String table, Map<String, String> columns, List<Map<String, Object>> rows) throws SQLException {
        List<String> names = new ArrayList<>(columns.keySet());
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quote(table)).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(table)).append(" VALUES (");
        for (int i = 0; i < names.size(); i++) {
            ddl.append(i > 0 ? ", " : "").append(quote(names.get(i))).append(' ').append(columns.get(names.get(i)));
            insert.append(i > 0 ? ", ?" : "?");
        }
        try (Statement statement = db.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + quote(table));
            statement.execute(ddl.append(')').toString());
        }
        try (PreparedStatement statement = db.prepareStatement(insert.append(')').toString())) {
            for (Map<String, Object> row : rows) {
                for (int i = 0; i < names.size(); i++) {
                    statement.setObject(i + 1, value(columns.get(names.get(i)), row.get(names.get(i))));
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /** A stored value as the column type holds it. */
    private static Object value(String sqlType, Object value) {
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get(LocaleString.CURRENT_LANG);
        }
        if (value == null) {
            return null;
        }
        switch (sqlType) {
            case "BIGINT":
                return DynamicSimpleProperty.toDecimal(value).longValue();
            case "INT":
                return DynamicSimpleProperty.toDecimal(value).intValue();
            case "DECIMAL(38,10)":
                return DynamicSimpleProperty.toDecimal(value);
            case "TIMESTAMP":
                Date date = DynamicSimpleProperty.toDate(value);
                return date == null ? null : new Timestamp(date.getTime());
            case "CHAR(1)":
                return Boolean.TRUE.equals(DynamicSimpleProperty.toBoolean(value)) ? "1" : "0";
            default:
                return value.toString();
        }
    }

    private static String quote(String name) {
        return '"' + name.toUpperCase(Locale.ROOT) + '"';
    }

    /** The apps the platform knows: meta/bizapp.json on the class path, a list of {fid, fnumber, fmasterid}. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bizApps() throws IOException {
        List<Map<String, Object>> apps = new ArrayList<>();
        try (InputStream in = StoreTables.class.getClassLoader().getResourceAsStream("meta/bizapp.json")) {
            if (in != null) {
                for (Object app : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                    apps.add(new LinkedHashMap<>((Map<String, Object>) app));
                }
            }
        }
        return apps;
    }

    /** The numbers of every entity with a schema file (entity/<number>.json) on the class path. */
    private static Set<String> entityNumbers() throws IOException {
        Set<String> numbers = new TreeSet<>();
        Enumeration<URL> folders = StoreTables.class.getClassLoader().getResources("entity");
        while (folders.hasMoreElements()) {
            URL folder = folders.nextElement();
            if ("jar".equals(folder.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) folder.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith("entity/") && name.endsWith(".json") && name.indexOf('/', 7) < 0) {
                        numbers.add(name.substring(7, name.length() - 5));
                    }
                }
            } else {
                Path path;
                try {
                    path = Paths.get(folder.toURI());
                } catch (java.net.URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> files = Files.list(path)) {
                    files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json"))
                        .forEach(name -> numbers.add(name.substring(0, name.length() - 5)));
                }
            }
        }
        return numbers;
    }
}
