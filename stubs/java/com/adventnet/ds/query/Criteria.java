/* Stand-in for the vendor's persistence/query framework: a condition of a query. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A condition: a column compared with a value (or another column or a sub-query) by one of the
 * comparators of {@link QueryConstants}, or two conditions joined by " AND " / " OR ". Criteria
 * are not changed by {@link #and} and {@link #or}: these return a new Criteria.
 */
public class Criteria implements Serializable, Cloneable {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    /** Whether the case sensitivity was given; when not, rows held in a DataObject are matched ignoring case. */
    private boolean caseGiven = true;

    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;
    private boolean negated;

    /** An empty Criteria: it holds for every row, and joined with another is that other. */
    public Criteria() {
    }

    /** The Criteria written by {@link #toString()}; every comparison with the given case sensitivity. */
    public Criteria(String criteria, boolean caseSensitive) {
        Criteria c = new CriteriaParser(criteria, caseSensitive).parse();
        this.column = c.column;
        this.value = c.value;
        this.comparator = c.comparator;
        this.caseSensitive = c.caseSensitive;
        this.leftCriteria = c.leftCriteria;
        this.rightCriteria = c.rightCriteria;
        this.operator = c.operator;
        this.negated = c.negated;
    }

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
        this.caseGiven = false;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria other) {
        return join(" AND ", other);
    }

    public Criteria or(Criteria other) {
        return join(" OR ", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    /** True for a Criteria made empty. */
    public boolean isEmpty() {
        return column == null && operator == null;
    }

    private Criteria join(String op, Criteria other) {
        if (other == null || other.isEmpty()) {
            return (Criteria) clone();
        }
        if (isEmpty()) {
            return (Criteria) other.clone();
        }
        return new Criteria((Criteria) clone(), op, (Criteria) other.clone());
    }

    /** A Criteria that holds where this one does not. */
    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !c.negated;
        return c;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** " AND " or " OR " for a joined Criteria, else null. */
    public String getOperator() {
        return operator;
    }

    @Override
    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (leftCriteria != null) {
                c.leftCriteria = (Criteria) leftCriteria.clone();
            }
            if (rightCriteria != null) {
                c.rightCriteria = (Criteria) rightCriteria.clone();
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- SQL

    /** Writes the condition as SQL. */
    public void render(SQLBuilder b) {
        if (isEmpty()) {
            b.append("1=1");
            return;
        }
        if (negated) {
            b.append("NOT (");
        }
        if (operator != null) {
            b.append("(");
            leftCriteria.render(b);
            b.append(operator);
            rightCriteria.render(b);
            b.append(")");
        } else {
            renderLeaf(b);
        }
        if (negated) {
            b.append(")");
        }
    }

    private void renderLeaf(SQLBuilder b) {
        int cmp = comparator;
        Object v = value;
        if (v instanceof Column && !(v instanceof DerivedColumn)) {
            column.render(b);
            b.append(" " + sign(cmp) + " ");
            ((Column) v).render(b);
            return;
        }
        if (v instanceof DerivedColumn) {
            column.render(b);
            if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN) {
                b.append(cmp == QueryConstants.IN ? " IN " : " NOT IN ");
            } else {
                b.append(" " + sign(cmp) + " ");
            }
            ((DerivedColumn) v).render(b);
            return;
        }
        if (textColumn()) {
            v = asText(v);
        }
        List<Object> values = values(v);
        if (values != null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
            cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
        }
        boolean lower = !caseSensitive && isText(v);
        switch (cmp) {
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                if (values == null) {
                    if (v == null) {
                        col(b, false).append(cmp == QueryConstants.IN ? " IS NULL" : " IS NOT NULL");
                        return;
                    }
                    values = new ArrayList<Object>();
                    values.add(v);
                }
                if (values.isEmpty()) {
                    b.append(cmp == QueryConstants.IN ? "1=0" : "1=1");
                    return;
                }
                col(b, lower).append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    if (i > 0) {
                        b.append(", ");
                    }
                    b.value(lower ? low(values.get(i)) : values.get(i));
                }
                b.append(")");
                return;
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                values = bounds(v);
                col(b, lower).append(cmp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ")
                        .value(lower ? low(values.get(0)) : values.get(0)).append(" AND ")
                        .value(lower ? low(values.get(1)) : values.get(1));
                return;
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case 22: {
                if (v == null) {
                    col(b, false).append(negative(cmp) ? " IS NOT NULL" : " IS NULL");
                    return;
                }
                String pattern = likePattern(cmp, v.toString());
                if (negative(cmp)) {
                    b.append("NOT (");
                }
                b.append("CAST(");
                col(b, false);
                b.append(caseSensitive ? " AS VARCHAR) LIKE " : " AS VARCHAR) ILIKE ");
                b.value(pattern).append(" ESCAPE '\\'");
                if (negative(cmp)) {
                    b.append(")");
                }
                return;
            }
            default: {
                if (v == null) {
                    col(b, false).append(cmp == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
                    return;
                }
                col(b, lower).append(" " + sign(cmp) + " ").value(lower ? low(v) : v);
            }
        }
    }

    /** True if the column is a text column of a table the database defines. */
    private boolean textColumn() {
        if (!column.isPlain() || column.getTableAlias() == null) {
            return false;
        }
        com.adventnet.db.persistence.metadata.ColumnDefinition cd = column.getDefinition();
        if (cd == null) {
            return false;
        }
        int sqlType = cd.getSQLType();
        return sqlType == java.sql.Types.VARCHAR || sqlType == java.sql.Types.CHAR || sqlType == java.sql.Types.LONGVARCHAR
                || sqlType == java.sql.Types.CLOB || sqlType == java.sql.Types.NVARCHAR;
    }

    /** Numbers and flags compared with a text column are compared as their text. */
    private static Object asText(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        List<Object> vs = values(v);
        if (vs == null) {
            return v;
        }
        List<Object> out = new ArrayList<Object>(vs.size());
        for (Object o : vs) {
            out.add(o instanceof Number || o instanceof Boolean ? o.toString() : o);
        }
        return out;
    }

    private SQLBuilder col(SQLBuilder b, boolean lower) {
        if (lower) {
            b.append("LOWER(");
            column.render(b);
            b.append(")");
        } else {
            column.render(b);
        }
        return b;
    }

    private static boolean negative(int cmp) {
        return cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
    }

    private static Object low(Object v) {
        return v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : v;
    }

    private static boolean isText(Object v) {
        if (v instanceof String || v instanceof Character) {
            return true;
        }
        List<Object> vs = values(v);
        return vs != null && !vs.isEmpty() && vs.get(0) instanceof String;
    }

    private static String sign(int cmp) {
        switch (cmp) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            case QueryConstants.IN: return "IN";
            case QueryConstants.NOT_IN: return "NOT IN";
            default: throw new IllegalArgumentException("Comparator " + cmp + " cannot compare columns");
        }
    }

    /** The LIKE pattern for a comparator: '*' in LIKE patterns is the wildcard. */
    static String likePattern(int cmp, String text) {
        String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (cmp) {
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                return escaped.replace("*", "%");
            case QueryConstants.STARTS_WITH:
                return escaped + "%";
            case QueryConstants.ENDS_WITH:
                return "%" + escaped;
            default:
                return "%" + escaped + "%";
        }
    }

    /** The two bounds of a BETWEEN: an array or collection, or a text "low,high". */
    private static List<Object> bounds(Object v) {
        List<Object> l = values(v);
        if (l == null && v != null) {
            l = new ArrayList<Object>();
            for (String part : v.toString().split(",", 2)) {
                String bound = part.trim();
                try {
                    l.add(Long.valueOf(bound));
                } catch (NumberFormatException e) {
                    l.add(bound);
                }
            }
        }
        if (l == null || l.size() != 2) {
            throw new IllegalArgumentException("BETWEEN needs two values: " + v);
        }
        return l;
    }

    /** The values of an array or collection, or null for a single value. */
    static List<Object> values(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            List<Object> l = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return null;
    }

    // ---------------------------------------------------------------- in memory

    /** Value of a column for in-memory matching. */
    public interface ValueSource {
        Object getValue(Column column);
    }

    /** Evaluates the condition on values taken from the source (a row of a DataObject). */
    public boolean matches(ValueSource source) {
        if (isEmpty()) {
            return true;
        }
        boolean result;
        if (operator != null) {
            boolean left = leftCriteria.matches(source);
            if (" AND ".equals(operator)) {
                result = left && rightCriteria.matches(source);
            } else {
                result = left || rightCriteria.matches(source);
            }
        } else {
            result = matchLeaf(source);
        }
        return negated ? !result : result;
    }

    private boolean matchLeaf(ValueSource source) {
        Object actual = source.getValue(column);
        Object v = value;
        if (v instanceof Column && !(v instanceof DerivedColumn)) {
            v = source.getValue((Column) v);
        }
        int cmp = comparator;
        List<Object> values = values(v);
        if (values != null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
            cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
        }
        switch (cmp) {
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                if (values == null) {
                    values = new ArrayList<Object>();
                    values.add(v);
                }
                boolean in = false;
                for (Object o : values) {
                    if (same(actual, o)) {
                        in = true;
                        break;
                    }
                }
                return cmp == QueryConstants.IN ? in : actual != null && !in;
            }
            case QueryConstants.EQUAL:
                return same(actual, v);
            case QueryConstants.NOT_EQUAL:
                return v == null ? actual != null : actual != null && !same(actual, v);
            case QueryConstants.BETWEEN:
                values = bounds(v);
                return actual != null && compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0;
            case QueryConstants.NOT_BETWEEN:
                values = bounds(v);
                return actual != null && (compare(actual, values.get(0)) < 0 || compare(actual, values.get(1)) > 0);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && v != null && compare(actual, v) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && v != null && compare(actual, v) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && v != null && compare(actual, v) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && v != null && compare(actual, v) < 0;
            default: {
                if (v == null) {
                    return negative(cmp) ? actual != null : actual == null;
                }
                if (actual == null) {
                    return false;
                }
                String regex = toRegex(likePattern(cmp, v.toString()));
                Pattern p = Pattern.compile(regex, caseSensitive && caseGiven ? Pattern.DOTALL
                        : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                boolean matched = p.matcher(actual.toString()).matches();
                return negative(cmp) ? !matched : matched;
            }
        }
    }

    private static String toRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == '\\' && i + 1 < like.length()) {
                sb.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equalsIgnoreCase(b.toString());
        }
        if (a instanceof Number || b instanceof Number) {
            return a.toString().equals(b.toString());
        }
        return caseSensitive && caseGiven ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
                    || a instanceof java.math.BigDecimal || b instanceof java.math.BigDecimal) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Number && b instanceof String) {
            try {
                return compare(a, Double.valueOf((String) b));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return caseSensitive && caseGiven ? a.toString().compareTo(b.toString())
                : a.toString().compareToIgnoreCase(b.toString());
    }

    /**
     * The Criteria in a form that {@link #Criteria(String, boolean)} reads back, such as
     * {@code (WorkOrder.STATUSID = 2) AND (WorkOrder.TITLE LIKE '*printer*')}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        if (isEmpty()) {
            return;
        }
        if (negated) {
            sb.append("NOT (");
        }
        if (operator != null) {
            sb.append('(');
            leftCriteria.write(sb);
            sb.append(')').append(operator).append('(');
            rightCriteria.write(sb);
            sb.append(')');
        } else {
            writeColumn(sb, column);
            sb.append(' ').append(CriteriaParser.opName(comparator)).append(' ');
            writeValue(sb, value);
        }
        if (negated) {
            sb.append(')');
        }
    }

    private static void writeColumn(StringBuilder sb, Column c) {
        if (c.isPlain()) {
            if (c.getTableAlias() != null) {
                sb.append(c.getTableAlias()).append('.');
            }
            sb.append(c.getColumnName());
        } else {
            SQLBuilder b = new SQLBuilder(true);
            c.render(b);
            sb.append(b.getSQL());
        }
    }

    private static void writeValue(StringBuilder sb, Object v) {
        if (v instanceof Column) {
            writeColumn(sb, (Column) v);
            return;
        }
        List<Object> vs = values(v);
        if (vs != null) {
            sb.append('(');
            for (int i = 0; i < vs.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                writeValue(sb, vs.get(i));
            }
            sb.append(')');
            return;
        }
        v = SQLBuilder.plain(v);
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
        }
    }
}
