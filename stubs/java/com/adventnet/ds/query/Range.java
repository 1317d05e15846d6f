/* Stand-in for the vendor's persistence/query framework: the window of rows a query returns. */
package com.adventnet.ds.query;

import java.io.Serializable;

/** Rows from a start index (the first row is 1; 0 is taken as 1) and at most a count (0 or less: all). */
public class Range implements Serializable {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    void render(SQLBuilder b) {
        if (numberOfObjects > 0) {
            b.append(" LIMIT " + numberOfObjects);
        }
        if (startIndex > 1) {
            b.append(" OFFSET " + (startIndex - 1));
        }
    }

    @Override
    public String toString() {
        return "Range(" + startIndex + ", " + numberOfObjects + ")";
    }
}
