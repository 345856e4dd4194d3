/*
 * Stand-in: compare-operator constants for QFilter.
 */
package kd.bos.orm.query;

/**
 * The platform's QCP has more operators.
 */
public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String less_equals = "<=";
    public static final String large_than = ">";
}
