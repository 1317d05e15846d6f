package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base validator of workflow actions.
 */
public class WFActionValidator extends RuleActionValidator
{
    public WFActionValidator(Entity entity)
    {
        super(entity);
    }

    /** A notification action needs a subject. */
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean bean) throws Exception
    {
        if (notificationAction != null && notificationAction.has("subject") && notificationAction.optString("subject").trim().isEmpty()) {
            throw new SDPAPIException(4012, "subject");
        }
    }
}
