/*
 * Stateless string helpers: converting between lists and delimited strings, checks for null or
 * blank values, removing markup from and trimming HTML with jsoup, and filling $variables into
 * notification templates. Most methods pass a null input back as null instead of throwing.
 * Instances come from getInstance, although the public constructor also allows new ones.
 */
package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * String helpers of the service desk: lists to and from delimited strings, HTML cleaning and
 * trimming, and filling notification variables ($Name) into templates.
 */
public class StringUtil {

    /**
     * Created lazily under the synchronized getInstance; the class holds no other state, so every
     * instance behaves the same.
     */
    private static StringUtil stringUtil = null;

    public StringUtil() {
    }

    public static synchronized StringUtil getInstance() {
        if (stringUtil == null) {
            stringUtil = new StringUtil();
        }
        return stringUtil;
    }

    /** Whether both strings are null or equal. */
    public static boolean equals(String a, String b) {
        // Null-safe: two nulls are equal, and a single null is never equal to a string.
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the string is null, empty or the text "null". */
    public boolean EqualsNULL(String value) {
        // Surrounding spaces and case are ignored, so " NULL " counts as null.
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    public boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNumeric(String value) {
        // Accepts an optional minus sign, digits and an optional fraction: "-1.5" passes, while
        // ".5", "+1" and "1e3" fail.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** The values joined with commas. */
    public String makeString(Vector values) {
        StringBuilder sb = new StringBuilder();
        // Null elements are appended as the text "null".
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public String[] makeStringArray(Vector values) {
        String[] array = new String[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i) == null ? null : values.get(i).toString();
        }
        return array;
    }

    /** The trimmed, non-empty parts of the string between the delimiters. */
    public Vector<String> makeVector(String value, String delimiters) {
        Vector<String> parts = new Vector<String>();
        if (value == null) {
            return parts;
        }
        // Each character of the delimiters string is a separator, and runs of separators produce
        // no empty tokens. For example, "a, b,,a" with "," gives [a, b, a].
        StringTokenizer tokens = new StringTokenizer(value, delimiters);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if (!token.isEmpty()) {
                parts.add(token);
            }
        }
        return parts;
    }

    /** The delimited string with repeated parts left out. */
    public String removeDuplicateString(String value, String delimiter) {
        if (value == null) {
            return null;
        }
        // The LinkedHashSet keeps the first occurrence of each part in its original order, so
        // "a,b,a" becomes "a,b". The whole delimiter string is used as the joining text.
        LinkedHashSet<String> parts = new LinkedHashSet<String>(makeVector(value, delimiter));
        return String.join(delimiter, parts);
    }

    /** Replaces every occurrence of a text (not a pattern). */
    public String replaceSomeString(String value, String target, String replacement) {
        // A null replacement deletes the target. An empty target makes String.replace insert the
        // replacement between every pair of characters.
        return value == null || target == null ? value : value.replace(target, replacement == null ? "" : replacement);
    }

    /** Cell text with the characters a spreadsheet would read as a formula made harmless. */
    public String replaceVulnarableChar(String value) {
        // A leading =, +, - or @ gets an apostrophe prefix, so "-5" becomes "'-5".
        if (value != null && !value.isEmpty() && "=+-@".indexOf(value.charAt(0)) >= 0) {
            return "'" + value;
        }
        return value;
    }

    /** Puts the value in place of the variable $name in the content. */
    public String replaceNotificationVariable(String content, Object value, String variable) {
        return replaceNotificationVariable(content, value, variable, false);
    }

    /** As above; with encode, the value is HTML-escaped first. */
    public String replaceNotificationVariable(String content, Object value, String variable, boolean encode) {
        if (content == null || variable == null) {
            return content;
        }
        // A null value fills the variable with empty text.
        String text = value == null ? "" : value.toString();
        if (encode) {
            text = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(text);
        }
        // Pattern.quote makes the variable match literally. The trailing \b requires a word
        // boundary, so "$Name" inside "$Names" is left alone. quoteReplacement stops a $ or \ in
        // the value from being read as a group reference.
        return content.replaceAll("\\$" + java.util.regex.Pattern.quote(variable) + "\\b", Matcher.quoteReplacement(text));
    }

    /** A notification text without leftover editor markup (empty paragraphs, zero-width spaces). */
    public static String removeJunkInNotification(String message) {
        if (message == null) {
            return null;
        }
        // Removes zero-width spaces, then removes paragraphs that hold only whitespace or a single
        // &nbsp;, ignoring case.
        return message.replace("\u200B", "").replaceAll("(?i)<p>\\s*(&nbsp;)?\\s*</p>", "").trim();
    }

    /** HTML without conditional comments that mail clients add. */
    public String removeMSHtmlComment(String html) {
        // Conditional blocks go first, then any other comments; (?s) lets a match span several
        // lines, and the lazy .*? stops at the nearest end marker.
        return html == null ? null : html.replaceAll("(?s)<!--\\[if.*?<!\\[endif\\]-->", "").replaceAll("(?s)<!--.*?-->", "");
    }

    /** HTML cleaned of scripts and event handlers. */
    public String getCleanHTML(String html) {
        // Without preserveRelativeLinks, jsoup would drop relative URLs, because no base URI is
        // given.
        return html == null ? null : org.jsoup.Jsoup.clean(html, org.jsoup.safety.Safelist.relaxed().preserveRelativeLinks(true));
    }

    /** Whether HTML holds no text and no image. */
    public boolean isHtmlAreaEmpty(String html) {
        if (html == null) {
            return true;
        }
        Document doc = Jsoup.parse(html);
        // Non-breaking spaces become spaces, so HTML holding only &nbsp; counts as empty, while a
        // single img counts as content.
        return doc.text().replace('\u00A0', ' ').trim().isEmpty() && doc.select("img").isEmpty();
    }

    /** The text of the HTML, cut to at most the given length. */
    public String getUnHTMLTrimmedString(String html, int length) {
        if (html == null) {
            return null;
        }
        return getTrimmedString(Jsoup.parse(html).text(), length);
    }

    public String getTrimmedString(String value, int length) {
        // Cuts by character count, with no word boundary; a negative length with a non-null value
        // makes substring throw.
        return value == null || value.length() <= length ? value : value.substring(0, length);
    }

    /** The document with pretty printing set as asked. */
    public Document getStringBasedOnJSOUPPrettyPrint(Document document, boolean prettyPrint) {
        // Changes the document passed in and returns that same object.
        document.outputSettings().prettyPrint(prettyPrint);
        return document;
    }

    /** Sorts maps by their "text" entry, ignoring case. */
    public void sortListOfHashmaps(ArrayList list) {
        // Sorts in place; a map without a "text" entry sorts as the text "null".
        list.sort((a, b) -> String.valueOf(((Map) a).get("text")).compareToIgnoreCase(String.valueOf(((Map) b).get("text"))));
    }
}
