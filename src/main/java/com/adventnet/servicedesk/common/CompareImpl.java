/*
 * Only two numbers compare by value; a number against text, or two texts, compare by text.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders keys: numbers by value, anything else by its text, ignoring case.
 */
public class CompareImpl implements Comparator<Object>, java.io.Serializable {

    @Override
    public int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Comparing as doubles puts Integer 2 before Long 10, where text order would put "10"
            // first.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        int c = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        return c != 0 ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }
}
