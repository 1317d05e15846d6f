/*
 * Works on mail HTML with jsoup. One method turns HTML into plain text with line breaks; the other
 * strips the address from anchors that point at a placeholder. Both return null or the unchanged
 * input when there is nothing to do.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * HTML helpers for mail contents.
 */
public class HtmlParser
{
    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());
    private static HtmlParser htmlParser = null;

    public static synchronized HtmlParser getInstance()
    {
        if (htmlParser == null) {
            htmlParser = new HtmlParser();
        }
        return htmlParser;
    }

    /** The text of the HTML, with line breaks kept for block elements and br. */
    public String getPlainTextFromHtml(String html)
    {
        if (html == null) {
            return null;
        }
        Document doc = Jsoup.parse(html);
        // Turning off pretty printing stops jsoup from reformatting the whitespace of the output.
        doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
        // text() collapses real newlines into spaces, so a literal backslash-n marker is inserted
        // and turned into a newline afterwards. As a side effect, a backslash-n already present in
        // the HTML text also becomes a newline.
        doc.select("br").append("\\n");
        doc.select("p, div, li, tr, h1, h2, h3, h4, h5, h6").prepend("\\n");
        String text = doc.text().replace("\\n", "\n");
        // Strips spaces and tabs around each newline, collapses three or more newlines into one
        // blank line, then trims both ends.
        return text.replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    /** Makes the links whose address is the placeholder (e.g. $ApprovalLink) unclickable, keeping their text. */
    public String disableClickableActionForAnchorTag(String html, String placeholder)
    {
        // Without the placeholder, the HTML is returned exactly as given, with no parse or
        // reserialisation.
        if (html == null || placeholder == null || !html.contains(placeholder)) {
            return html;
        }
        // Parsed as a body fragment, and only the body's inner HTML is returned, so any head
        // content does not survive.
        Document doc = Jsoup.parseBodyFragment(html);
        for (Element anchor : doc.select("a[href]")) {
            if (anchor.attr("href").contains(placeholder)) {
                anchor.removeAttr("href");
                // Appends to any existing style. The leading semicolon is removed when there was
                // none, so "" becomes "pointer-events:none;cursor:default" and "color:red" becomes
                // "color:red;pointer-events:none;cursor:default".
                anchor.attr("style", (anchor.attr("style") + ";pointer-events:none;cursor:default").replaceFirst("^;", ""));
            }
        }
        return doc.body().html();
    }
}
