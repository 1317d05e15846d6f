/* Stand-in for the vendor's persistence/query framework. */
package com.zoho.mickey.ds;

public class Indexes {
}
