/* Stand-in for the vendor's output-encoding library (com.adventnet.iam.xss), which no registry serves. */
package com.adventnet.iam.xss;

/**
 * Escapes text for HTML content and HTML attribute values.
 */
public class IAMEncoder {

    /** Escapes &amp;, &lt;, &gt;, quotes and the slash for HTML content; null stays null. */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#x27;"); break;
                case '/': out.append("&#x2f;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Escapes &amp;, &lt;, &gt; and quotes for an HTML attribute value; null stays null. */
    public static String encodeHTMLAttribute(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#x27;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
