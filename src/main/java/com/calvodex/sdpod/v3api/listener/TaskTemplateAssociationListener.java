/*
 * When a request task template is saved, works out whether it carries any request properties and,
 * on updates only, stores that flag in the HASPROPERTIES column of its RequestTaskTemplate row.
 * The flag comes only from the event's new bean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateAssociationListener implements EntityListener {
    
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
                
        if(event.getEntity().getName().equals("request_task_template"))
        {
            EntityBeanObject reqtaskjson  = event.new_beanobj;
            EntityOperation operation = event.request.operation;

            // A null new bean, or one without a request_template object holding an id, skips
            // everything and leaves HASPROPERTIES untouched.
            if (reqtaskjson != null) {
                Long id = reqtaskjson.getId();
                JSONObject reqtmplJson = reqtaskjson.optJSONObject("request_template");
                if (reqtmplJson != null && (reqtmplJson).has("id")) {
                    // Long.parseLong throws NumberFormatException for a non-numeric id, and that
                    // exception propagates out of afterDBEvent.
                    Long reqTmplID = Long.valueOf(Long.parseLong(reqtmplJson.optString("id")));
                    Boolean hasprops = false;
                    JSONObject reqProps = reqtaskjson.optJSONObject("request_properties");
                    if (reqProps != null) {
                        JSONArray def_fields = reqProps.optJSONArray("system_fields");
                        JSONArray udf_fields = reqProps.optJSONArray("request_udf_fields"); 
                        JSONArray resource = reqProps.optJSONArray("resources");
                        // True if any one of the three arrays is non-empty. For example, an empty
                        // system_fields plus one resources entry gives true, while a missing
                        // request_properties leaves false, so an update then writes false.
                        if (((def_fields != null && def_fields.length() != 0) || (udf_fields != null && udf_fields.length() != 0)) || (resource != null && resource.length() != 0)) {
                            hasprops = true;     
                        }
                    }
                    // Only UPDATE writes the flag; on any other operation it is computed and then
                    // dropped.
                    if ("request_task_template".equals(event.getEntity().getName()) &&  EntityOperation.UPDATE.equals(operation)) {
                        UpdateQuery hasPropsUpdate = new UpdateQueryImpl("RequestTaskTemplate");
                        // Matches rows whose MAPPINGID equals the id of the saved bean.
                        hasPropsUpdate.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "MAPPINGID"), id, 0));
                        hasPropsUpdate.setUpdateColumn("HASPROPERTIES", hasprops);
                        DataAccessUtil.getInstance().update(hasPropsUpdate);            		
                    }
                }
            }
        }

    }
    
    /**
     * Answers false whatever the event.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
