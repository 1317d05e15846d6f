/* Stand-in for the vendor's persistence/query framework: a sub-query used as a column. */
package com.adventnet.ds.query;

/** A sub-query used as a column or as the value of a criterion (IN, NOT IN, =). */
public class DerivedColumn extends Column {

    private final Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    void render(SQLBuilder b) {
        b.append("(");
        subQuery.render(b);
        b.append(")");
    }
}
