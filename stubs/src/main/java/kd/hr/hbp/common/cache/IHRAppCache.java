/*
 * Stand-in: one region of the in-process application cache; a value put under a key is read back
 * by the next get of that key.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** The value under the key when it is of the given type, else null. */
    <T> T get(String key, Class<T> type);

    /** Keeps the value under the key; a null value removes the key. */
    void put(String key, Object value);
}
