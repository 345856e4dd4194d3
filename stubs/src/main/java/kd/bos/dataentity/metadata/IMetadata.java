/*
 * Stand-in: a named metadata item.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
