/*
 * Keeps release roles and release statuses consistent with the records that depend on them, and
 * turns workflow history rows into JSON. After a role is deleted or marked deleted, the role's
 * dynamic field is removed from release templates. After a status is deleted, its notification
 * template is removed and the release workflow is told about it. Before a status is added or
 * updated, its notification template gets a module and a type. Before a role is added, alias and
 * mapping rows are added to the same DataObject.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.workflow.util.ReleaseOPWorkFlowUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseAdminEntityListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(ReleaseAdminEntityListener.class.getName());
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(event.getEntity().getName().equals("release_role")) {
            // Both a real delete and a soft mark count here; the "roles.<id>" key matches the
            // API_NAME written by addRoleInfoInMappingTable.
            if(EventType.DELETE.equals(event.getType()) || event.isMarkedAsDeleted()) {
                String roleId = event.old_ro_beanobj.getId().toString();
                TemplateUtil.handleDynamicFieldDelete("release", "release_template", "roles." + roleId);
            }
        }
        if(event.getEntity().getName().equals("release_status")) {
            EntityBeanObject oldStatusObj = event.old_ro_beanobj;
            // The notification template is removed only on a real delete, not on a soft mark, and
            // the system user runs the delete. A failed delete is only logged, so the status
            // removal still goes ahead.
            if(EventType.DELETE.equals(event.getType())) {
                Long notificationId = oldStatusObj.getJSONObject("notification_template").getLong("id");
                JSONObject notifResult = SDPAPIUtil.invokeDeleteAPI("user_notification_template", notificationId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null).er.getResultJSON(EntityOperation.DELETE);
                if(!"success".equals(notifResult.getJSONObject("response_status").getString("status"))) {
                    LOGGER.log(Level.SEVERE,"Unable to delete notification template internally during release status delete");
                }
            }
            if(EventType.DELETE.equals(event.getType()) || event.isMarkedAsDeleted()) {
                Long stageId = oldStatusObj.getEntityBeanObject("stage").getId();
                String stageName = oldStatusObj.getEntityBeanObject("stage").optString("name");
                // The last argument is true only for a real delete and false when the status is
                // just marked deleted.
                WorkflowUtil.getInstance("release").handleStatusDelete(stageId, stageName,
                        oldStatusObj.getId(), oldStatusObj.optString("name"), !event.isMarkedAsDeleted());
            }
        }

    }

    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(event.getEntity().getName().equals("release_status")) {
            if(EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
                EntityBeanObject statusBean = event.new_beanobj;
                EntityBeanObject notification = statusBean.getEntityBeanObject("notification_template");
                notification.put("module", "Release");
                EntityBeanObject stageBean = statusBean.getEntityBeanObject("stage");
                // For example, a stage internal name "build" and a status internal name "review"
                // give the type "ReleaseStatus_E-Mail_build_review".
                String notificationType = "ReleaseStatus_E-Mail_" + stageBean.opt("internal_name") + "_" + statusBean.opt("internal_name");
                notification.put("type", notificationType);
            }
        }
    }

    /**
     * This static hook works on the raw DataObject, unlike the instance hook above. It acts only
     * when a release_role is added.
     */
    public static void beforeDBEvent(APIRequest apiRequest, DataObject dob) throws Exception {
        if(apiRequest.entity.getName().equals("release_role")) {
            if(apiRequest.operation.equals(EntityOperation.ADD)){
                addRoleInfoInMappingTable(dob);
            }
        }
    }

    private static void addRoleInfoInMappingTable(DataObject dob) throws Exception {
        Long entityID = CustomModuleUtil.getModuleDetails("release_role").getId();
        Long categoryId = CustomModuleUtil.getModuleDetails("release").getCategoryId();
        Long moduleId = CustomModuleUtil.getModuleDetails("release").getId();
        // Generated values must be filled first so the new role's key exists before it is read
        // from column 1 of the first ReleaseRoles row.
        dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
        String releaseRoleID = dob.getFirstRow("ReleaseRoles").get(1).toString();
        Row fieldRow = new Row("ColumnAliases");
        fieldRow.set("TABLENAME","ReleaseRoleUserMapping");
        fieldRow.set("COLUMNNAME","ROLETOUSERMAPPINGID");
        fieldRow.set("CATEGORY_ID",categoryId);
        // For a role key of 42, this writes the alias "release.roles.42" and the API name
        // "roles.42". That API name is the key the delete path removes from templates.
        fieldRow.set("ALIASNAME","release.roles."+releaseRoleID);
        fieldRow.set("FIELD_TYPE","Pick List");
        fieldRow.set("IS_UDF","false");
        fieldRow.set("API_NAME","roles."+releaseRoleID);
        fieldRow.set("REFERENCE_ENTITY_ID",entityID);
        fieldRow.set("ADMINLABEL","Reference Field "+releaseRoleID);
        dob.addRow(fieldRow);
        Row entityFieldRow = new Row("EntityFieldMapping");
        entityFieldRow.set("ENTITY_ID",moduleId);
        // Links the release module to the new alias by taking the id from the alias row added just
        // above.
        entityFieldRow.set("FIELD_ID",fieldRow.get("COLUMNALIASESID"));
        dob.addRow(entityFieldRow);
    }
    
    
    /**
     * Builds one history entry from the history JSON and its stored row, or returns null for a
     * logged-in requester so they get no workflow history.
     */
    public static JSONObject transformWorkflowHistoryJSON(JSONObject historyJSON , Row row) throws Exception
	{
		if(ServiceDeskUtil.getInstance().isLoggedInUserRequester())
		{
			return null;
		}
		JSONObject historyObject=new JSONObject();
    	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
    	String operationTime = row.get("OPERATIONTIME").toString();
    	String operation = (String) row.get("OPERATION");
    	historyObject.put("id",row.get("HISTORYID"));
    	historyObject.put("releases",historyJSON.get("release"));
    	historyObject.put("by",historyJSON.get("by"));
    	historyObject.put("operation",row.get("OPERATION"));
    	historyObject.put("className", ReleaseOPWorkFlowUtil.getClassName(row));
    	// The operation code picks the resource key for the operation label, which is then read in
    	// the current user's language.
    	historyObject.put("operation_name",bnd.getString(ReleaseOPWorkFlowUtil.WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.get(operation)));
    	historyObject.put("diff", ReleaseOPWorkFlowUtil.populateWorkFlowHistory(operation, row.get("DESCRIPTION"), bnd));
		// The value set here is the text "null", not a JSON null.
		historyObject.put("description","null");
		historyObject.put("time",new JSONObject().put("value", operationTime));
		// The stored operation time is parsed as a long and shown as the user's date and time,
		// with "N/A" as the fallback. The raw value stays in time.value.
		String date = ServiceDeskUtil.getDateAsString(userId, Long.valueOf(Long.parseLong(operationTime)),"N/A", true);
		String time = ServiceDeskUtil.getTimeOnlyAsString(userId, Long.parseLong(operationTime),"N/A");
		JSONObject client_time_Object = new JSONObject();
		client_time_Object.put("date",date);
		client_time_Object.put("time",time);
		historyObject.put("client_time", client_time_Object);

		return historyObject;
	}
    
}
