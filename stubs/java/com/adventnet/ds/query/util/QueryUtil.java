/* Stand-in for the vendor's persistence/query framework. */
package com.adventnet.ds.query.util;

public class QueryUtil {
}
