// Stand-in for the host's API (UPM): only the members this plug-in calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
