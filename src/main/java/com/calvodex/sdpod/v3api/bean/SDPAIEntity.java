/*
 * Carries an AI prediction's input and output as JSON. Getters read the subject, content, chosen
 * template, category and request. Setters record the action, the scope and the prediction or
 * suggestion result. Category and request are written through putReference, while plain values are
 * written directly.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input and result of an AI prediction on a request. Bean of the v3 API: its values are the entity's JSON keys.
 * A prediction is asked with a subject or a content: the one not given reads as empty text.
 */
public class SDPAIEntity extends EntityBeanObject
{
    public SDPAIEntity()
    {
        super();
    }

    public String getActionName()
    {
        return beanStringValue("action_name");
    }

    public Long getCategory()
    {
        return beanLongValue("category");
    }

    public String getContent()
    {
        return optString("content");
    }

    public String getPredictedValue()
    {
        return beanStringValue("predicted_value");
    }

    public String getSubject()
    {
        return optString("subject");
    }

    public Long getTemplate()
    {
        return beanLongValue("template");
    }

    /** The request of the input (as chosen so far: its template, category...) as a request bean, under "request". */
    public JSONObject getWOBean() throws Exception
    {
        // optJSONObject yields null when no request object is held, and that null is passed on to
        // Entity.getBeanObject.
        return new JSONObject().put("request", Entity.getBeanObject("request", optJSONObject("request")));
    }

    public Long getWorkOrder()
    {
        // Reads the same "request" key that getWOBean wraps, here as a long id.
        return beanLongValue("request");
    }

    public JSONObject getZiaScope()
    {
        return optJSONObject("zia_scope");
    }

    public void setActionName(String value)
    {
        put("action_name", value == null ? JSONObject.NULL : value);
    }

    public void setCategory(Long value)
    {
        putReference("category", value);
    }

    public void setContent(String value)
    {
        // Null is written as JSON null so the key stays present instead of being dropped by
        // org.json's put.
        put("content", value == null ? JSONObject.NULL : value);
    }

    public void setPredictedValue(String value)
    {
        put("predicted_value", value == null ? JSONObject.NULL : value);
    }

    public void setSubject(String value)
    {
        put("subject", value == null ? JSONObject.NULL : value);
    }

    public void setWorkOrder(Long value)
    {
        putReference("request", value);
    }

    public void setZiaPrediction(JSONObject value)
    {
        // The prediction, scope and suggestion objects are stored as given; a null again becomes
        // JSON null.
        put("zia_prediction", value == null ? JSONObject.NULL : value);
    }

    public void setZiaScope(JSONObject value)
    {
        put("zia_scope", value == null ? JSONObject.NULL : value);
    }

    public void setZiaSuggestion(JSONObject value)
    {
        put("zia_suggestion", value == null ? JSONObject.NULL : value);
    }

    public void setTemplate(String value)
    {
        // Unlike setCategory and setWorkOrder, the template is stored as the given text, not
        // through putReference; getTemplate reads the same key through beanLongValue.
        put("template", value == null ? JSONObject.NULL : value);
    }
}
