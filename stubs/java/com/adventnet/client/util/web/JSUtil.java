/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.util.web;

/**
 * Escapes text for a JavaScript string literal.
 */
public class JSUtil {

    /** Escapes backslashes, quotes, line breaks, '<', '>' and '&' for a JavaScript string. */
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '<': out.append("\\x3C"); break;
                case '>': out.append("\\x3E"); break;
                case '&': out.append("\\x26"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
