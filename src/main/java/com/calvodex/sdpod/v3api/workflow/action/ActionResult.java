/*
 * Mutable outcome that an action fills in: it starts not failed, with no message and an empty
 * JSON, and dispatchers change its public fields directly.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

/**
 * The outcome of an action: failed or not, a message, and what the action handed back.
 */
public class ActionResult {

    public boolean isActionFailed = false;
    public String actionResultMessage = null;
    public JSONObject actionResultJSON = new JSONObject();

    public ActionResult() {
    }

    public ActionResult(boolean isActionFailed, String actionResultMessage) {
        this.isActionFailed = isActionFailed;
        this.actionResultMessage = actionResultMessage;
    }
}
