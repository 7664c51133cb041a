package org.obredor.atlaskerb.userlookup.regextranformation;

/**
 * One try of a username transformation rule: the input, the rule's pattern and replacement, and
 * the result or the error it gave.
 */
public class RegexTransformationResult {
    private final String textInput;
    private final String result;
    private final String errorMessage;
    private final String regexPattern;
    private final String regexReplacement;

    public RegexTransformationResult(String textInput, String result, String errorMessage, String regexPattern, String regexReplacement) {
        this.textInput = textInput;
        this.result = result;
        this.errorMessage = errorMessage;
        this.regexPattern = regexPattern;
        this.regexReplacement = regexReplacement;
    }
}
