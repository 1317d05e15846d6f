/* Stand-in for the vendor's persistence/query framework: arithmetic on columns in a query. */
package com.adventnet.ds.query;

/** An arithmetic operation on two operands (columns or values). */
public class Operation extends Column {

    /** The arithmetic operators. */
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        private final String sign;

        operationType(String sign) {
            this.sign = sign;
        }
    }

    private final operationType operation;
    private final Object left;
    private final Object right;

    public Operation(operationType operation, Object left, Object right) {
        super(left instanceof Column ? ((Column) left).getTableAlias() : null,
                left instanceof Column ? ((Column) left).getColumnName() : operation.name());
        this.operation = operation;
        this.left = left;
        this.right = right;
    }

    @Override
    void render(SQLBuilder b) {
        b.append("(").operand(left).append(" " + operation.sign + " ").operand(right).append(")");
    }
}
