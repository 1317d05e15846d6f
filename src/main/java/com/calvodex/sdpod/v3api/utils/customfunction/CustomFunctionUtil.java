/*
 * Reads one CustomFunctionDetails row by FUNCTIONID into a small JSON object. Every execution path
 * goes through that lookup before it builds its fixed failure result. The callback path takes the
 * function id and arguments straight to executeScript. No state is kept between calls.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Custom functions (admin-written scripts, CustomFunctionDetails). Their details are read from the
 * database; this desk has no script engine, so running an active one answers a failure that names
 * the function, with that message under "output" as the bot's reply (an inactive one fails, 4001).
 */
public class CustomFunctionUtil
{
    private CustomFunctionUtil()
    {
    }

    /** The function's details: id, name, module, is_active, param_details. */
    public static JSONObject getCustomFunctionByID(Long functionId) throws Exception
    {
        DataObject dobj = DataAccess.get("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), functionId, 0));
        Row r = dobj.getFirstRow("CustomFunctionDetails");
        // An unknown id raises 4007 naming custom_function, so callers never receive a null
        // details object.
        if (r == null) {
            throw new SDPAPIException(4007, "custom_function");
        }
        JSONObject f = new JSONObject();
        // The id is stored as a string. A null NAME or MODULE_ID becomes JSON null, so all four
        // keys are always present.
        f.put("id", String.valueOf(r.get("FUNCTIONID")));
        f.put("name", r.get("NAME") == null ? JSONObject.NULL : r.get("NAME"));
        f.put("module", r.get("MODULE_ID") == null ? JSONObject.NULL : String.valueOf(r.get("MODULE_ID")));
        // Only a Boolean TRUE counts as active; a null or non-Boolean ISACTIVE reads as false, and
        // executeScript then refuses it with 4001.
        f.put("is_active", Boolean.TRUE.equals(r.get("ISACTIVE")));
        // param_details is always the literal string "{}", not a nested JSON object.
        f.put("param_details", "{}");
        return f;
    }

    /**
     * Boxes the primitive id and delegates, so both overloads share the same lookup and the same
     * 4007 on a missing row.
     */
    public static JSONObject getCustomFunctionByID(long functionId) throws Exception
    {
        return getCustomFunctionByID(Long.valueOf(functionId));
    }

    /** Runs a function with the arguments: an inactive or missing function fails; no script engine runs here, so the result is a failure, its message also the output's bot message. */
    public static JSONObject executeScript(Long functionId, JSONObject arguments) throws Exception
    {
        JSONObject f = getCustomFunctionByID(functionId);
        // Because the lookup throws first, an unknown id fails with 4007 before this 4001 check is
        // reached.
        if (!f.optBoolean("is_active")) {
            throw new SDPAPIException(4001, "custom_function");
        }
        JSONObject result = new JSONObject();
        result.put("result", "failure");
        result.put("message", "No script engine is available to run custom function " + f.optString("name"));
        // The output block reuses the stored message, so the bot's reply text and the result
        // message always match.
        result.put("output", new JSONObject().put("action", "sendActivity").put("type", "message").put("text", result.getString("message")));
        return result;
    }

    /** The function a callback names, when the callback's token is valid; no callback token is issued in this desk, so every callback is refused (4002). */
    public static Long validateCallbackFunction(Long helpdeskId, String authToken, String apiName) throws Exception
    {
        throw new SDPAPIException("sdp.api.unauthorized", 4002);
    }

    public static JSONObject executeCallbackFunction(Long functionId, JSONObject arguments, Long helpdeskId, String authToken, String apiName) throws Exception
    {
        // The helpdesk id, token and API name play no part here; the result is exactly what
        // executeScript gives for the function and arguments.
        return executeScript(functionId, arguments);
    }
}
