/* Stand-in for the vendor's dashboard framework (com.zoho.dashboard), which no registry serves. */
package com.zoho.dashboard.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

/**
 * Converts the structure of a dashboard page between its stored form and the forms shown in the
 * page builder and on the live page. The stand-in stores the structure as an HTML body fragment.
 */
public class IntegrationUtil {

    /** The form to store: the fragment's HTML, tidied, with scripts and event handlers removed. */
    public static String getStorableContent(String content) {
        return Jsoup.clean(content == null ? "" : content, "", safelist(), new Document.OutputSettings().prettyPrint(false));
    }

    /** The form for the page builder: the stored fragment with every element editable. */
    public static String getBuilderContent(String stored) {
        Document document = Jsoup.parseBodyFragment(stored == null ? "" : stored);
        document.outputSettings().prettyPrint(false);
        for (Element element : document.body().children()) {
            element.attr("contenteditable", "true");
        }
        return document.body().html();
    }

    /** The form for the live page: the stored fragment without builder attributes. */
    public static String getLiveContent(String stored) {
        Document document = Jsoup.parseBodyFragment(stored == null ? "" : stored);
        document.outputSettings().prettyPrint(false);
        for (Element element : document.body().select("[contenteditable]")) {
            element.removeAttr("contenteditable");
        }
        return document.body().html();
    }

    private static Safelist safelist() {
        return Safelist.relaxed().addAttributes(":all", "style", "class", "id", "data-widget", "data-config");
    }
}
