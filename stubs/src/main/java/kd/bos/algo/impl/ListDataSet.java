/*
 * Stand-in: a DataSet over rows already computed: column names and one value array per row.
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ListDataSet implements DataSet {

    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String name) {
                int index = columns.indexOf(name);
                if (index < 0) {
                    index = columns.stream().map(String::toLowerCase).toList().indexOf(name.toLowerCase());
                }
                if (index < 0) {
                    throw new IllegalArgumentException("no column " + name);
                }
                return values[index];
            }

            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public Long getLong(String name) {
                BigDecimal value = DynamicSimpleProperty.toDecimal(get(name));
                return value == null ? null : value.longValue();
            }

            @Override
            public Integer getInteger(int index) {
                BigDecimal value = DynamicSimpleProperty.toDecimal(values[index]);
                return value == null ? null : value.intValue();
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
