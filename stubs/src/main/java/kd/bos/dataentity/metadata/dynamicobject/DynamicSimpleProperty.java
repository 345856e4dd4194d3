/*
 * Stand-in: a scalar property of one of the schema's scalar types (long int decimal text mltext
 * date datetime boolean); values set on an object are converted to that type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private final String dataType;

    public DynamicSimpleProperty(String name, String alias, String dataType) {
        super(name, alias);
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public boolean isEncrypt() {
        return false;
    }

    @Override
    public Object defaultValue() {
        switch (dataType) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "text":
                return "";
            case "mltext":
                return new OrmLocaleValue();
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public Object convert(Object value) {
        return convert(dataType, value);
    }

    public static Object convert(String dataType, Object value) {
        if (value == null) {
            return null;
        }
        switch (dataType) {
            case "long":
                return toDecimal(value) == null ? null : toDecimal(value).longValue();
            case "int":
                return toDecimal(value) == null ? null : toDecimal(value).intValue();
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
            case "datetime":
                return toDate(value);
            case "mltext":
                return toLocale(value);
            case "object":
                return value;
            default:
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static OrmLocaleValue toLocale(Object value) {
        OrmLocaleValue locale = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<String, Object>) value).forEach((lang, text) -> locale.put(lang, text == null ? null : text.toString()));
        } else {
            locale.setLocaleValue(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
        }
        return locale;
    }
}
