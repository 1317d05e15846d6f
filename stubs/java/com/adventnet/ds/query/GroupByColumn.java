/* Stand-in for the vendor's persistence/query framework: a GROUP BY column. */
package com.adventnet.ds.query;

import java.io.Serializable;

/** A column to group by; not case-sensitive groups text ignoring case. */
public class GroupByColumn implements Serializable {

    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getGroupByColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
