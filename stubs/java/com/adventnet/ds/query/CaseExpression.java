/* Stand-in for the vendor's persistence/query framework: a CASE expression in a query. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** CASE WHEN criteria THEN value ... END, under a column alias. */
public class CaseExpression extends Column {

    private final List<Object[]> whens = new ArrayList<Object[]>();

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[] {criteria, value});
    }

    @Override
    void render(SQLBuilder b) {
        b.append("CASE");
        for (Object[] w : whens) {
            b.append(" WHEN ");
            ((Criteria) w[0]).render(b);
            b.append(" THEN ").operand(w[1]);
        }
        b.append(" END");
    }
}
