package org.obredor.atlaskerb.userlookup.regextranformation;

/**
 * One try of a username transformation rule: the input, the rule's pattern and replacement, and
 * the result or the error it gave.
 */
public class RegexTransformationResult {
    public RegexTransformationResult(String textInput, String result, String errorMessage, String regexPattern, String regexReplacement) {
    }
}
