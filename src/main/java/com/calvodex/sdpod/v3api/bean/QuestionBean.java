/*
 * Reads a service template question's type, answer options, manual flag, option type and nested
 * product type from JSON keys on the EntityBeanObject base.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

/**
 * A resource question of a service template. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class QuestionBean extends EntityBeanObject
{
    public QuestionBean()
    {
        super();
    }

    /**
     * Upper-cases the stored "option_type" in the default locale and maps it to the enum constant
     * of that name, so "abc" is looked up as ABC. A null string gives null, and a string that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    public ServiceCatalogUtil.OPTIONTYPE getOptionType()
    {
        String t = beanStringValue("option_type");
        return t == null ? null : ServiceCatalogUtil.OPTIONTYPE.valueOf(t.toUpperCase());
    }

    /**
     * Builds a new ProductTypeBean on every call, naming it "product_type" and copying each key of
     * the nested object through putInternal; returns null when no nested object is present.
     */
    public ProductTypeBean getProductType()
    {
        JSONObject p = optJSONObject("product_type");
        if (p == null) {
            return null;
        }
        ProductTypeBean bean = new ProductTypeBean();
        bean.setEntityOrRelationName("product_type");
        for (String k : p.keySet()) {
            bean.putInternal(k, p.get(k));
        }
        return bean;
    }

    public JSONArray getAnswerOptions()
    {
        return optJSONArray("options");
    }

    public String getType()
    {
        return beanStringValue("type");
    }

    public boolean isManualOption()
    {
        return Boolean.TRUE.equals(beanBooleanValue("manual_option"));
    }

    public void setAnswerOptions(JSONArray value)
    {
        put("options", value == null ? JSONObject.NULL : value);
    }
}
