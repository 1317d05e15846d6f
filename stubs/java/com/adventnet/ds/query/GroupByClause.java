/* Stand-in for the vendor's persistence/query framework: a GROUP BY clause with its HAVING. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Columns (Column or GroupByColumn) to group by, and an optional HAVING condition. */
public class GroupByClause implements Serializable {

    private final List<Object> columns;
    private final Criteria havingCriteria;

    public GroupByClause(List columns) {
        this(columns, null);
    }

    @SuppressWarnings("unchecked")
    public GroupByClause(List columns, Criteria havingCriteria) {
        this.columns = new ArrayList<Object>(columns);
        this.havingCriteria = havingCriteria;
    }

    public List<Object> getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }

    void render(SQLBuilder b) {
        if (!columns.isEmpty()) {
            b.append(" GROUP BY ");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    b.append(", ");
                }
                Object c = columns.get(i);
                if (c instanceof GroupByColumn) {
                    ((GroupByColumn) c).getGroupByColumn().render(b);
                } else {
                    ((Column) c).render(b);
                }
            }
        }
        if (havingCriteria != null) {
            b.append(" HAVING ");
            havingCriteria.render(b);
        }
    }
}
