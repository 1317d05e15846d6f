/* Stand-in for the vendor's persistence/query framework: a sub-query used as a table. */
package com.adventnet.ds.query;

/** A sub-query in the FROM clause, under an alias. */
public class DerivedTable extends Table {

    private final Query subQuery;

    public DerivedTable(String tableAlias, Query subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    void render(SQLBuilder b) {
        b.append("(");
        subQuery.render(b);
        b.append(") ").name(getTableAlias());
    }

    @Override
    public Object clone() {
        return new DerivedTable(getTableAlias(), subQuery);
    }
}
