package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

/**
 * A product version such as "8.22.0". Each dot-separated part is read from its leading digits, so
 * "9.1-m0001" has major 9 and minor 1; a missing or non-numeric part is empty.
 */
public class Version {

    private final List<Option<Integer>> parts;

    public Version(String version) {
        this.parts = Option.of(version)
                .map(v -> List.of(v.trim().split("\\.")))
                .getOrElse(List.empty())
                .map(Version::parsePart);
    }

    private static Option<Integer> parsePart(String part) {
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        return Try.of(() -> Integer.parseInt(digits)).toOption();
    }

    public Option<Integer> getMajor() {
        return getPart(0);
    }

    public Option<Integer> getMinor() {
        return getPart(1);
    }

    private Option<Integer> getPart(int index) {
        return index < parts.size() ? parts.get(index) : Option.none();
    }
}
