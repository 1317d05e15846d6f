/*
 * Task closing rules handler that limits access to internal and web-client calls and adds readable
 * field names to history. isAuthorized grants internal calls, refuses anything not from the web
 * client and passes the rest to the parent check. transformHistoryJson fills in the display name
 * for task closure field entries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskClosingRulesHandler extends CachedEntityHandler{

    public TaskClosingRulesHandler(Entity entity){
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception
    {
        if(apiRequest.isInternalCall()){
            return true;
        }
        else if(!SDPAPIUtil.fromWebClient(apiRequest)){
            // Callers outside the web client are refused before any role check runs.
            return Boolean.FALSE;
        }
        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception{

        super.transformHistoryJson(historyJson, historyRowData);
        if("task_closure_field".equalsIgnoreCase(entity.getName())){
            // Requires a task_closure_field object and a non-empty diff array; only the first diff
            // entry's field gets the display name.
            String fieldName = historyJson.getJSONObject("task_closure_field").getString("field_name");
            JSONObject fieldJSON = historyJson.getJSONArray("diff").getJSONObject(0).getJSONObject("field");
            fieldJSON.put("display_name",TaskUtil.getInstance().getTaskFieldDispName(fieldName, false));
        }
        return historyJson;
    }

    @Override
    public DataObject getFromCache() throws Exception{
        // Delegates unchanged to the parent cache lookup.
        return super.getFromCache();
    }
}
