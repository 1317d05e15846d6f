package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of template entities: copy a template into new ones.
 */
public class TemplateHandler extends DefaultEntityHandler
{
    public TemplateHandler(Entity entity)
    {
        super(entity);
    }

    /** The input of the n-th copy of a template: the source's fields, the copy input over them, and a numbered name. */
    protected TemplateBean constructInputForCopyTemplate(TemplateBean sourceTemplateBean, JSONObject copyInput, int copyNumber) throws Exception
    {
        TemplateBean copy = new TemplateBean();
        copy.setEntityOrRelationName(entity.getName());
        for (String k : sourceTemplateBean.keySet()) {
            if (!"id".equals(k)) {
                copy.put(k, sourceTemplateBean.get(k));
            }
        }
        if (copyInput != null) {
            for (String k : copyInput.keySet()) {
                copy.put(k, copyInput.get(k));
            }
        }
        if (copy.has("name") && (copyInput == null || !copyInput.has("name"))) {
            copy.put("name", copy.optString("name") + " - copy" + (copyNumber > 1 ? " " + copyNumber : ""));
        }
        return copy;
    }

    protected void copyTemplatePostHandling(JSONObject currentTemplate, TemplateBean sourceTemplate, TemplateBean addedTemplate, APIRequest req) throws Exception
    {
    }
}
