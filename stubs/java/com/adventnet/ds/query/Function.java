/* Stand-in for the vendor's persistence/query framework: a function call in a query. */
package com.adventnet.ds.query;

import java.util.regex.Pattern;

/** A SQL function applied to columns, values or reserved words (such as EXTRACT's YEAR). */
public class Function extends Column {

    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** A keyword passed to a function as is (YEAR, MONTH, DAY ...). */
    public static class ReservedParameter implements java.io.Serializable {
        private final String name;

        public ReservedParameter(String name) {
            if (!WORD.matcher(name).matches()) {
                throw new IllegalArgumentException("Not a reserved word: " + name);
            }
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final String functionName;
    private final Object[] args;

    public Function(String functionName, Object... args) {
        super(null, functionName);
        if (!WORD.matcher(functionName).matches()) {
            throw new IllegalArgumentException("Not a function name: " + functionName);
        }
        this.functionName = functionName.toUpperCase();
        this.args = args == null ? new Object[0] : args;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getArguments() {
        return args;
    }

    @Override
    void render(SQLBuilder b) {
        if ("EXTRACT".equals(functionName) && args.length == 2) {
            b.append("EXTRACT(").append(args[1].toString().toUpperCase()).append(" FROM ");
            arg(b, args[0]);
            b.append(")");
            return;
        }
        if ("TO_TIMESTAMP".equals(functionName) && args.length == 1) {
            // seconds since the epoch, as a timestamp
            b.append("DATEADD(SECOND, CAST(");
            arg(b, args[0]);
            b.append(" AS BIGINT), TIMESTAMP '1970-01-01 00:00:00')");
            return;
        }
        b.append(functionName).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                b.append(", ");
            }
            arg(b, args[i]);
        }
        b.append(")");
    }

    private static void arg(SQLBuilder b, Object argument) {
        if (argument instanceof ReservedParameter) {
            b.append(((ReservedParameter) argument).getName().toUpperCase());
        } else {
            b.operand(argument);
        }
    }
}
