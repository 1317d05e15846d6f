package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Renders a list-view cell the default way: its value, HTML-escaped, as the cell's VALUE.
 * List transformers extend it and change the columns they know.
 */
public class SDDefaultTransformer {

    public void renderCell(TransformerContext context) throws Exception {
        HashMap<String, Object> attributes = context.getRenderedAttributes();
        Object value = context.getPropertyValue();
        attributes.put("VALUE", value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString()));
    }
}
