/* Stand-in for the vendor's persistence/query framework. */
package com.adventnet.model.table;

public class CVTableModelImpl {
}
