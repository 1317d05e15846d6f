/*
 * Unchecked exception for criteria that fail to parse or validate; it can carry the name of the
 * field at fault so callers can point at it.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * Thrown when a criteria JSON cannot be read as a rule, or names a field or condition that its
 * validator refuses.
 */
public class RuleParserException extends RuntimeException {

    /**
     * Null when the one-argument constructor is used.
     */
    private final String fieldName;

    public RuleParserException(String message) {
        this(message, null);
    }

    public RuleParserException(String message, String fieldName) {
        super(message);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
