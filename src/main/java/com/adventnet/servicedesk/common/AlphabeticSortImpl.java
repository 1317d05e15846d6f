/*
 * Sorts any values by their text, ignoring case first.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders values alphabetically by their text, ignoring case.
 */
public class AlphabeticSortImpl implements Comparator<Object>, java.io.Serializable {

    @Override
    public int compare(Object a, Object b) {
        int c = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        // Breaks case-only ties, so "a" and "A" never compare as equal.
        return c != 0 ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }
}
