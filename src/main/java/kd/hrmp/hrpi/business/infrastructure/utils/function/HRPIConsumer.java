/*
 * An action that takes three arguments and returns nothing; DynamicTransformUtil uses it to write
 * one property of a record into a result map.
 */
package kd.hrmp.hrpi.business.infrastructure.utils.function;

@FunctionalInterface
public interface HRPIConsumer<T, U, V> {

    void wrap(T t, U u, V v);
}
