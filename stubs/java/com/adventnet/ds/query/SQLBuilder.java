/* Stand-in for the vendor's persistence/query framework: renders query objects as H2 SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collects the text of one SQL statement and its parameter values. Identifiers are written
 * double-quoted and upper-cased; values become {@code ?} parameters, or literals when the caller
 * asked for a whole SQL string.
 */
public class SQLBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<Object>();
    private final boolean inline;

    public SQLBuilder() {
        this(false);
    }

    public SQLBuilder(boolean inline) {
        this.inline = inline;
    }

    /** Quotes and upper-cases an identifier. */
    public static String quote(String name) {
        return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    public SQLBuilder append(String text) {
        sql.append(text);
        return this;
    }

    public SQLBuilder name(String identifier) {
        sql.append(quote(identifier));
        return this;
    }

    /** Adds a value: a parameter, or a literal in inline mode. */
    public SQLBuilder value(Object value) {
        value = plain(value);
        if (inline) {
            sql.append(literal(value));
        } else {
            sql.append('?');
            params.add(value);
        }
        return this;
    }

    /** Writes an operand of an expression: a column, a sub-query or a value. */
    public SQLBuilder operand(Object value) {
        if (value instanceof Column) {
            ((Column) value).render(this);
        } else if (value instanceof Criteria) {
            ((Criteria) value).render(this);
        } else if (value instanceof Query) {
            sql.append('(');
            ((Query) value).render(this);
            sql.append(')');
        } else {
            value(value);
        }
        return this;
    }

    static Object plain(Object value) {
        if (value instanceof Character || value instanceof Enum || value instanceof org.json.JSONObject || value instanceof org.json.JSONArray) {
            return value.toString();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
            return ((java.util.Date) value).getTime();
        }
        return value;
    }

    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    public boolean isInline() {
        return inline;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
