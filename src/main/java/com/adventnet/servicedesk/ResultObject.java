/*
 * Holds an operation's outcome as string attributes by name, kept in insertion order; setting a
 * name again replaces its value in place, and an absent name reads as null.
 */
package com.adventnet.servicedesk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of an operation as named attributes (for example the users a role could not be
 * given to), carried by a {@link ServiceDeskException} to the screen.
 */
public class ResultObject implements java.io.Serializable {

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
