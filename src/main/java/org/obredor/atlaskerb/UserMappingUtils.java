package org.obredor.atlaskerb;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserMappingUtils {
    private static final Logger log = LoggerFactory.getLogger(UserMappingUtils.class);

    /**
     * Applies the first (regex, replacement) pair whose regex is found in the username: every
     * match is replaced ($1 and the like refer to the regex's groups). Empty when no regex
     * matches; a regex that does not compile is skipped.
     */
    public static Optional<String> transformUsername(String username, List<Pair<String, String>> regexes) {
        if (username == null || regexes == null) {
            return Optional.empty();
        }
        for (Pair<String, String> regex : regexes) {
            try {
                Matcher matcher = Pattern.compile(regex.getLeft()).matcher(username);
                if (matcher.find()) {
                    return Optional.of(matcher.replaceAll(regex.getRight() == null ? "" : regex.getRight()));
                }
            } catch (PatternSyntaxException | IndexOutOfBoundsException e) {
                log.warn("Skipping username transformation '{}' -> '{}': {}", regex.getLeft(), regex.getRight(), e.getMessage());
            }
        }
        return Optional.empty();
    }
}
