/*
 * Stand-in for the HR base layer's immutable-set helper: an unmodifiable set of the given
 * elements, built with Guava.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {

    public static <E> Set<E> copyOf(E... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
