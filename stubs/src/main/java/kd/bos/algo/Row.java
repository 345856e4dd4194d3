/*
 * Stand-in: one row of a DataSet, read by select name or column index.
 */
package kd.bos.algo;

public interface Row {

    Object get(String name);

    Object get(int index);

    Long getLong(String name);

    Integer getInteger(int index);
}
