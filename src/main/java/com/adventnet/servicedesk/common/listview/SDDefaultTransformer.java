/*
 * Fills a list-view cell's rendered attributes: VALUE is the HTML-escaped property value (empty
 * for null), and LINK, set only when the column configuration has one, is the LINK template with
 * each ${COLUMN} replaced by that column's URL-encoded row value.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.TransformerContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Renders a list-view cell the default way: its value, HTML-escaped, as the cell's VALUE, and the
 * column's link (its configuration's LINK, ${COLUMN} standing for that column's value in the row)
 * as LINK. List transformers extend it and change the columns they know.
 */
public class SDDefaultTransformer {

    /**
     * Matches ${NAME}, where NAME is one or more word characters, and captures NAME.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

    public void renderCell(TransformerContext context) throws Exception {
        HashMap<String, Object> attributes = context.getRenderedAttributes();
        Object value = context.getPropertyValue();
        attributes.put("VALUE", value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString()));
        // With no column configuration, or no LINK in it, no LINK attribute is set.
        Object link = context.getColumnConfiguration() == null ? null : context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "LINK");
        if (link != null) {
            Matcher m = PLACEHOLDER.matcher(link.toString());
            StringBuffer filled = new StringBuffer();
            while (m.find()) {
                // A null row value is encoded as the text "null". For example, "/view?id=${ID}"
                // with ID 5 becomes "/view?id=5".
                m.appendReplacement(filled, Matcher.quoteReplacement(URLEncoder.encode(String.valueOf(context.getAssociatedPropertyValue(m.group(1))), StandardCharsets.UTF_8)));
            }
            attributes.put("LINK", m.appendTail(filled).toString());
        }
    }
}
