/* Stand-in for the vendor's persistence/query framework: the primary key of a table. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The columns of a table's primary key, in key order. */
public class PrimaryKeyDefinition implements Serializable {

    private final List<String> columnList = new ArrayList<String>();

    public List<String> getColumnList() {
        return columnList;
    }
}
