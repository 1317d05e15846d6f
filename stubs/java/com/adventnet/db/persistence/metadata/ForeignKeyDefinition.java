/* Stand-in for the vendor's persistence/query framework: a foreign key between two tables. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A foreign key: columns of the slave (referring) table that refer to columns of the master table. */
public class ForeignKeyDefinition implements Serializable {

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private final List<String> fkColumns = new ArrayList<String>();
    private final List<String> fkRefColumns = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    /** The referring columns, in the slave table. */
    public List<String> getFkColumns() {
        return fkColumns;
    }

    /** The referred columns, in the master table. */
    public List<String> getFkRefColumns() {
        return fkRefColumns;
    }

    @Override
    public String toString() {
        return slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
    }
}
