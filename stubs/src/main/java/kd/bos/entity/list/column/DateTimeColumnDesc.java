/*
 * Stand-in: renders a date field as {formatted text, the date}.
 */
package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;

public class DateTimeColumnDesc extends AbstractColumnDesc {

    private final String pattern;

    public DateTimeColumnDesc(ListField listField, String pattern) {
        super(listField);
        this.pattern = pattern;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Date date = row.getDate(listField.getFieldKey());
        return new Object[] {date == null ? null : new SimpleDateFormat(pattern).format(date), date};
    }
}
