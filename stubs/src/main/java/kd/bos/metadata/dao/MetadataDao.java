/*
 * Stand-in for the design-time metadata reader. A form exists for every entity that has a schema
 * file (entity/<number>.json); its id is the entity number (the same id the metadata tables of
 * the SQL stand-in give). The form metadata is built from the schema: its name from "$name", its
 * inherit path from "$inheritpath", and, when the schema has "$employeemode", one person-model
 * configuration control from "$employeemode", "$single", "$employeefield" and "$assignmentfield".
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.employee.control.EmployeeModelConfigAp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** The form id of an entity number, or null when no such form exists. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && EntityMetadataCache.exists(number) ? number : null;
    }

    /** The form metadata of a form id, or null when no such form exists. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !EntityMetadataCache.exists(id)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        Map<String, Object> options = type.getOptions();
        LocaleString name = type.getDisplayName() != null ? type.getDisplayName() : new LocaleString(id);
        List<ControlAp<?>> items = new ArrayList<>();
        if (options.get("employeemode") != null) {
            items.add(new EmployeeModelConfigAp(text(options.get("employeemode")), text(options.get("single")),
                text(options.get("employeefield")), text(options.get("assignmentfield"))));
        }
        return new FormMetadata(id, id, name, text(options.get("inheritpath")), items);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
