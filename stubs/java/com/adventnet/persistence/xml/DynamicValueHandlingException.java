/* Stand-in for the vendor's persistence/query framework: a seed value that cannot be resolved. */
package com.adventnet.persistence.xml;

/** Thrown when a written value cannot be turned into a stored one. */
public class DynamicValueHandlingException extends Exception {

    public DynamicValueHandlingException(String message) {
        super(message);
    }

    public DynamicValueHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
