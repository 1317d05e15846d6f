/* Stand-in for the vendor's persistence/query framework. */
package com.calvodex.framework.sqlbuilder;

public class QueryGenerator {
}
