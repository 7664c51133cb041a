package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;

import org.apache.commons.lang3.StringUtils;

public class ListParseUtils {

    private ListParseUtils() {
    }

    /**
     * ["a", "b"] gives "a,b"; a null iterable gives null.
     */
    public static String iterableToCommaSeparatedString(Iterable<?> items) {
        return items == null ? null : StringUtils.join(items, ",");
    }

    /**
     * ["a", "b"] gives "a, b"; a null iterable gives null.
     */
    public static String iterableToCommaSeparatedAndSpacedString(Iterable<?> items) {
        return items == null ? null : StringUtils.join(items, ", ");
    }

    /**
     * True when at least one element is in both lists.
     */
    public static <T> boolean isListIntersection(List<T> first, List<T> second) {
        return first.exists(second::contains);
    }
}
