/*
 * Stand-in for the runtime form cache: a form exists for every entity with a schema file
 * (entity/<number>.json), and its version is the CRC-32 of that file's bytes, so it changes
 * exactly when the schema file changes.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

public class FormMetadataCache {

    /** The form configuration of an entity number, or null when the entity has no schema file. */
    public static FormConfig getFormConfig(String number) {
        if (number == null || !EntityMetadataCache.exists(number)) {
            return null;
        }
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("entity/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            CRC32 crc = new CRC32();
            crc.update(in.readAllBytes());
            return new FormConfig(Long.toHexString(crc.getValue()));
        } catch (IOException e) {
            throw new KDException("form " + number + ": " + e.getMessage(), e);
        }
    }
}
