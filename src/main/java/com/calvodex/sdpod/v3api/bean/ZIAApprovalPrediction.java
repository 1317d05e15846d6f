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
        return getLongValue("action_date") == null ? 0L : getLongValue("action_date");
    }

    public String getModule()
    {
        return getStringValue("module");
    }

    public void setActionDate(long value)
    {
        put("action_date", value == null ? JSONObject.NULL : value);
    }

    public void setApprovalId(Long value)
    {
        setReferEntityID("approval", null, value);
    }

    public void setChange(Long value)
    {
        setReferEntityID("change", null, value);
    }

    public void setMailContent(String value)
    {
        put("mail_content", value == null ? JSONObject.NULL : value);
    }

    public void setModule(String value)
    {
        put("module", value == null ? JSONObject.NULL : value);
    }

    public void setPrediction(String value)
    {
        put("prediction", value == null ? JSONObject.NULL : value);
    }

    public void setPurchaseorder(Long value)
    {
        setReferEntityID("purchase_order", null, value);
    }

    public void setPurchaserequest(Long value)
    {
        setReferEntityID("purchase_request", null, value);
    }

    public void setRelease(Long value)
    {
        setReferEntityID("release", null, value);
    }

    public void setRequest(Long value)
    {
        setReferEntityID("request", null, value);
    }
}
