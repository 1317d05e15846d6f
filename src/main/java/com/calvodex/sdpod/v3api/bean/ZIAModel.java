/*
 * Records a trained AI model as JSON: its model id, enabled flag, module and training references,
 * and who last updated it and when. Only the model id can be read back here.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A trained AI model. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class ZIAModel extends EntityBeanObject
{
    public ZIAModel()
    {
        super();
    }

    public String getModelId()
    {
        return beanStringValue("model_id");
    }

    public void setEnabled(boolean value)
    {
        put("is_enabled", value);
    }

    public void setLastUpdatedBy(Long value)
    {
        putReference("last_updated_by", value);
    }

    public void setLastUpdatedTime(long value)
    {
        put("last_updated_time", value);
    }

    public void setModelId(String value)
    {
        // Null becomes JSON null, keeping the key present.
        put("model_id", value == null ? JSONObject.NULL : value);
    }

    public void setModule(Long value)
    {
        putReference("module", value);
    }

    public void setTraining(Long value)
    {
        putReference("training", value);
    }
}
