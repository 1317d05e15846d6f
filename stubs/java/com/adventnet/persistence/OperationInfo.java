/* Stand-in for the vendor's persistence/query framework: news of a write, for observers. */
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.List;

/** A write that was made: its operation (1 insert, 2 update, 3 delete), its DataObject and tables. */
public class OperationInfo implements Serializable {

    private final int operation;
    private final DataObject dataObject;
    private final List<String> origTableNames;

    public OperationInfo(int operation, DataObject dataObject, List<String> origTableNames) {
        this.operation = operation;
        this.dataObject = dataObject;
        this.origTableNames = origTableNames;
    }

    public int getOperation() {
        return operation;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    /** The tables written, or null when they are those of the DataObject. */
    public List<String> getOrigTableNames() {
        return origTableNames;
    }
}
