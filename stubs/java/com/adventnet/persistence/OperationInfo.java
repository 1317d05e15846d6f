/* Stand-in for the vendor's persistence/query framework. */
package com.adventnet.persistence;

public class OperationInfo {
}
