/*
 * Stand-in: a form's design metadata as the metadata reader builds it from the entity schema:
 * id, key (entity number), name, inherit path (comma-separated template form keys) and controls.
 */
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final LocaleString name;
    private final String inheritPath;
    private final List<ControlAp<?>> items;

    public FormMetadata(String id, String key, LocaleString name, String inheritPath, List<ControlAp<?>> items) {
        super(id, key);
        this.name = name;
        this.inheritPath = inheritPath;
        this.items = items;
    }

    public LocaleString getName() {
        return name;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
