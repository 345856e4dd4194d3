/*
 * Stand-in: a filter expression evaluated over the store's rows when a query runs. and/or change
 * this filter in place and group left to right over all that was built so far:
 * a.and(b).or(c) means (a and b) or c. Property paths go through references ("employee.id",
 * "assignment.isprimary"); a bare reference means its id; booleans, numbers and dates compare
 * whatever form the value is given in.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.DataQuery;
import kd.bos.orm.store.EntityStore;

public class QFilter {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private String valueProperty;
    private QFilter joinFilter;
    private String joinPath;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** "field op value": the value is a "?" taken from params, a quoted text, a number or another field. */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String right = matcher.group(3);
        String cp = "<>".equals(matcher.group(2)) ? "!=" : matcher.group(2);
        if ("?".equals(right)) {
            return new QFilter(matcher.group(1), cp, params[0]);
        }
        if (right.startsWith("'") && right.endsWith("'")) {
            return new QFilter(matcher.group(1), cp, right.substring(1, right.length() - 1));
        }
        if (right.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(matcher.group(1), cp, new java.math.BigDecimal(right));
        }
        QFilter filter = new QFilter(matcher.group(1), cp, null);
        filter.valueProperty = right;
        return filter;
    }

    /** Keeps rows whose property equals the "entity.field" value of some row of that entity matching the filter. */
    public static QFilter join(String property, String entityField, QFilter filter) {
        QFilter join = new QFilter(property, "in", null);
        join.joinPath = entityField;
        join.joinFilter = filter;
        return join;
    }

    /** Whether a raw row of the given entity type passes this filter. */
    public boolean test(DynamicObjectType type, Map<String, Object> row) {
        boolean result = testOwn(type, row);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and ? result : !result) {
                result = ((QFilter) nest[1]).test(type, row);
            }
        }
        return result;
    }

    private boolean testOwn(DynamicObjectType type, Map<String, Object> row) {
        if (joinPath != null) {
            return anyIn(DataQuery.values(type, row, property), joinValues());
        }
        if (!type.getProperties().containsKey(firstSegment()) && property.matches("-?\\d+")) {
            return DataQuery.compare(property, value, cp);
        }
        List<Object> left = DataQuery.values(type, row, property);
        if (valueProperty != null) {
            Object right = DataQuery.first(DataQuery.values(type, row, valueProperty));
            return left.stream().anyMatch(item -> DataQuery.compare(item, right, cp));
        }
        switch (cp) {
            case "in":
                return anyIn(left, asCollection(value));
            case "not in":
                return !anyIn(left, asCollection(value));
            default:
                // Operators other than "in", "not in" and the comparison signs, such as "like",
                // fall through to DataQuery.compare, which throws IllegalArgumentException,
                // whereas the platform's QFilter supports "like".
                return left.stream().anyMatch(item -> DataQuery.compare(item, value, cp));
        }
    }

    private String firstSegment() {
        int dot = property.indexOf('.');
        return dot > 0 ? property.substring(0, dot) : property;
    }

    private Set<Object> joinValues() {
        int dot = joinPath.indexOf('.');
        String entity = joinPath.substring(0, dot);
        DynamicObjectType joinType = EntityMetadataCache.getDataEntityType(entity);
        Set<Object> result = new HashSet<>();
        for (Map<String, Object> row : EntityStore.get().rows(entity)) {
            if (joinFilter == null || joinFilter.test(joinType, row)) {
                result.addAll(DataQuery.values(joinType, row, joinPath.substring(dot + 1)));
            }
        }
        return result;
    }

    private static boolean anyIn(List<Object> left, Collection<?> right) {
        for (Object item : left) {
            for (Object candidate : right) {
                if (DataQuery.compare(item, candidate, "=")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
            .append(valueProperty != null ? valueProperty : joinPath != null ? joinPath : value);
        nests.forEach(nest -> text.append((Boolean) nest[0] ? " and " : " or ").append(nest[1]));
        return text.append(')').toString();
    }
}
