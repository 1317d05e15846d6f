/* Stand-in for the vendor's persistence/query framework. */
package com.adventnet.customview;

public class ViewData {
}
