/* Stand-in for the vendor's persistence/query framework: a pending write of a DataObject. */
package com.adventnet.persistence;

import java.io.Serializable;

/** One pending operation of a DataObject on one row: insert (1), update (2) or delete (3). */
public class ActionInfo implements Serializable {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
        value.setOperationIndex(operation);
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    void setValue(Row value) {
        this.value = value;
        value.setOperationIndex(operation);
    }

    static String name(int operation) {
        return operation == INSERT ? "INSERT" : operation == UPDATE ? "UPDATE" : "DELETE";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(name(operation)).append("><").append(value.getTableName()).append("_PK");
        for (String pk : value.getPKColumns()) {
            sb.append(' ').append(pk).append("=\"").append(value.getOriginalValue(pk) != null ? value.getOriginalValue(pk) : value.get(pk)).append('"');
        }
        return sb.append("/>").toString();
    }
}
