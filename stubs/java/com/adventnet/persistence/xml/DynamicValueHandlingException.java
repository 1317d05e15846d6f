/* Stand-in for the vendor's persistence/query framework. */
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
}
