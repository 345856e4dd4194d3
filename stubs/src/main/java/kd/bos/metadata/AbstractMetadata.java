/*
 * Stand-in: base of the design-time metadata objects; here it carries the id and key (number)
 * shared by the form metadata the metadata reader builds from an entity's schema file.
 */
package kd.bos.metadata;

public abstract class AbstractMetadata {

    private final String id;
    private final String key;

    protected AbstractMetadata(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
