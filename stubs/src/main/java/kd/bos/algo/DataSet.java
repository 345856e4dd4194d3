/*
 * Stand-in: a forward-only result set of rows.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    boolean isEmpty();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
