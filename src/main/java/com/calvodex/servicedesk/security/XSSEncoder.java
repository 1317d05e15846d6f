/*
 * Stateless escaping helpers shared through one lazily created instance. Each encoder walks the
 * text once, copies the characters allowed in its context and replaces the rest. Every method
 * returns null for null input. decodeHTML turns named and numeric entities back into characters
 * and keeps anything it cannot read as literal text.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Encodes text for safe output in HTML, HTML attributes, JavaScript strings and URLs, and decodes HTML entities.
 */
public class XSSEncoder
{
    private static Logger logger = Logger.getLogger(XSSEncoder.class.getName());
    private static XSSEncoder xssEncoder = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized XSSEncoder getInstance()
    {
        if (xssEncoder == null) {
            xssEncoder = new XSSEncoder();
        }
        return xssEncoder;
    }

    /** Escapes the HTML special characters of the text. */
    public String encodeHTML(String input)
    {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                // Slash is escaped too, so "</" cannot close an element: "a/b" becomes "a&#x2F;b".
                case '/': sb.append("&#x2F;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes every character but letters, digits and a few safe ones, for use inside an attribute value. */
    public String encodeHTMLAttribute(String input)
    {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Characters above 0x7f pass unchanged, so only ASCII other than letters, digits and ,
            // . - _ is escaped.
            if (Character.isLetterOrDigit(c) || c == ',' || c == '.' || c == '-' || c == '_' || c > 0x7f) {
                sb.append(c);
            }
            else {
                // The hex code has no padding: a space becomes "&#x20;" and "=" becomes "&#x3d;".
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        }
        return sb.toString();
    }

    /** Escapes the text for use inside a JavaScript string literal. */
    public String encodeJS(String input)
    {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Unlike the attribute encoder, space passes here and hyphen is escaped.
            if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '_' || c > 0x7f) {
                sb.append(c);
            }
            else {
                // Only ASCII reaches this branch, so the mask keeps the code intact and two
                // uppercase hex digits always suffice: a double quote becomes \x22.
                sb.append(String.format("\\x%02X", (int) c & 0xff));
            }
        }
        return sb.toString();
    }

    /** Percent-encodes the text for use in a URL. */
    public String encodeURL(String input)
    {
        if (input == null) {
            return null;
        }
        // URLEncoder writes space as "+" and a literal "+" as "%2B", so replacing "+" afterwards
        // changes only spaces: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(input, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Turns the HTML entities that {@link #encodeHTML} and {@link #encodeHTMLAttribute} write back into characters. */
    public String decodeHTML(String input)
    {
        // Text without "&" is returned as the same object, and the scan is skipped.
        if (input == null || input.indexOf('&') < 0) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            int semi = c == '&' ? input.indexOf(';', i) : -1;
            // An entity is accepted only when its ";" comes within ten characters of the "&", so
            // at most nine characters lie between them. "&amp;" decodes to "&", while a lone "&"
            // or an unknown name is copied as it is and scanning goes on from the next character.
            if (semi > i && semi - i <= 10) {
                String entity = input.substring(i + 1, semi);
                String decoded = decodeEntity(entity);
                if (decoded != null) {
                    sb.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Returns null for anything it does not recognise, which tells decodeHTML to keep the text
     * literally.
     */
    private String decodeEntity(String entity)
    {
        switch (entity) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
            default:
        }
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                // Numbers are read as hex after "#x" or "#X" and as decimal after "#", so "&#x27;"
                // and "&#39;" both give an apostrophe.
                return String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
            }
            if (entity.startsWith("#")) {
                return String.valueOf((char) Integer.parseInt(entity.substring(1)));
            }
        }
        catch (NumberFormatException e) {
            // A malformed number such as "#xZZ" is logged at fine level and falls through to null.
            logger.fine("Not an entity : " + entity);
        }
        return null;
    }

    /** Escapes backslashes, quotes and line breaks so that the text can be written inside a quoted string. */
    public String getEscapedString(String input)
    {
        if (input == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added later for quotes and line breaks
        // are not doubled again: a"b becomes a\"b.
        return input.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
}
