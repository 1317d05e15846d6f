/* Stand-in for the vendor's persistence/query framework: reads a Criteria back from its text. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Reads the text that Criteria.toString writes back into a Criteria. */
class CriteriaParser {

    private static final String[] OPS = {"=", "!=", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN",
        "STARTS_WITH", "ENDS_WITH", "CONTAINS", "NOT_CONTAINS", "BETWEEN", "NOT_BETWEEN"};

    private final String text;
    private final boolean caseSensitive;
    private int pos;

    CriteriaParser(String text, boolean caseSensitive) {
        this.text = text;
        this.caseSensitive = caseSensitive;
    }

    static String opName(int comparator) {
        if (comparator == 22) {
            return "CONTAINS";
        }
        return comparator >= 0 && comparator < OPS.length ? OPS[comparator] : String.valueOf(comparator);
    }

    Criteria parse() {
        skip();
        if (pos >= text.length()) {
            return new Criteria();
        }
        Criteria c = expr();
        skip();
        if (pos < text.length()) {
            throw error("end of criteria");
        }
        return c;
    }

    private Criteria expr() {
        Criteria c = term();
        while (true) {
            skip();
            if (word("AND")) {
                c = new Criteria(c, " AND ", term());
            } else if (word("OR")) {
                c = new Criteria(c, " OR ", term());
            } else {
                return c;
            }
        }
    }

    private Criteria term() {
        skip();
        if (word("NOT")) {
            skip();
            expect('(');
            Criteria c = expr();
            expect(')');
            return c.negate();
        }
        if (peek() == '(') {
            pos++;
            Criteria c = expr();
            expect(')');
            return c;
        }
        Column column = columnRef();
        skip();
        int cmp = op();
        skip();
        return new Criteria(column, value(), cmp, caseSensitive);
    }

    private int op() {
        for (int i = OPS.length - 1; i >= 0; i--) {
            String operator = OPS[i];
            boolean symbol = !Character.isLetter(operator.charAt(0));
            if (symbol ? text.startsWith(operator, pos) : text.regionMatches(true, pos, operator, 0, operator.length())
                    && !ident(pos + operator.length())) {
                if (symbol && operator.length() == 1 && pos + 1 < text.length() && text.charAt(pos + 1) == '=') {
                    continue;
                }
                pos += operator.length();
                return i;
            }
        }
        if (Character.isDigit(peek())) {
            int start = pos;
            while (Character.isDigit(peek())) {
                pos++;
            }
            return Integer.parseInt(text.substring(start, pos));
        }
        throw error("comparator");
    }

    private Object value() {
        skip();
        char c = peek();
        if (c == '(') {
            pos++;
            List<Object> l = new ArrayList<Object>();
            skip();
            if (peek() == ')') {
                pos++;
                return l.toArray();
            }
            while (true) {
                l.add(value());
                skip();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(')');
                    return l.toArray();
                }
            }
        }
        if (c == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch == '\'') {
                    if (peek() == '\'') {
                        sb.append('\'');
                        pos++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(ch);
                }
            }
            throw error("end of text value");
        }
        if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            while (Character.isDigit(peek()) || peek() == '.' || peek() == 'E' || peek() == '-') {
                pos++;
            }
            String number = text.substring(start, pos);
            return number.contains(".") || number.contains("E") ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
        }
        if (word("null")) {
            return null;
        }
        if (word("true")) {
            return Boolean.TRUE;
        }
        if (word("false")) {
            return Boolean.FALSE;
        }
        return columnRef();
    }

    private Column columnRef() {
        String leadingName = name();
        if (peek() == '.') {
            pos++;
            return Column.getColumn(leadingName, name());
        }
        return Column.getColumn(null, leadingName);
    }

    private String name() {
        int start = pos;
        while (ident(pos)) {
            pos++;
        }
        if (start == pos) {
            throw error("name");
        }
        return text.substring(start, pos);
    }

    private boolean ident(int at) {
        if (at >= text.length()) {
            return false;
        }
        char c = text.charAt(at);
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '*';
    }

    private boolean word(String w) {
        if (text.regionMatches(true, pos, w, 0, w.length()) && !ident(pos + w.length())) {
            pos += w.length();
            return true;
        }
        return false;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        skip();
        if (peek() != c) {
            throw error("'" + c + "'");
        }
        pos++;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String wanted) {
        return new IllegalArgumentException("Expected " + wanted + " at " + pos + " in criteria: " + text);
    }
}
