/*
 * Records an AI approval prediction as JSON: the prediction text, mail content, action date and
 * module. It also holds a reference to the approval and to the record the approval concerns: a
 * request, change, release, purchase order or purchase request. Each record setter writes its own
 * key, so several can be set on one prediction.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An AI prediction of an approval action. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class ZIAApprovalPrediction extends EntityBeanObject
{
    public ZIAApprovalPrediction()
    {
        super();
    }

    public long getActionDate()
    {
        // A missing date reads as 0.
        return beanLongValue("action_date") == null ? 0L : beanLongValue("action_date");
    }

    public String getModule()
    {
        return beanStringValue("module");
    }

    public void setActionDate(long value)
    {
        put("action_date", value);
    }

    public void setApprovalId(Long value)
    {
        putReference("approval", value);
    }

    public void setChange(Long value)
    {
        putReference("change", value);
    }

    public void setMailContent(String value)
    {
        put("mail_content", value == null ? JSONObject.NULL : value);
    }

    public void setModule(String value)
    {
        // Null text becomes JSON null so the key stays present.
        put("module", value == null ? JSONObject.NULL : value);
    }

    public void setPrediction(String value)
    {
        put("prediction", value == null ? JSONObject.NULL : value);
    }

    public void setPurchaseorder(Long value)
    {
        putReference("purchase_order", value);
    }

    public void setPurchaserequest(Long value)
    {
        putReference("purchase_request", value);
    }

    public void setRelease(Long value)
    {
        putReference("release", value);
    }

    public void setRequest(Long value)
    {
        putReference("request", value);
    }
}
