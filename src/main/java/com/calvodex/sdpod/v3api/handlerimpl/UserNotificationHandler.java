/*
 * Handles API reads and writes of user notification templates, stored as a NotificationContent row
 * linked to an EscalateToMediator row and its EscalateToN recipient rows. On create and edit, the
 * input JSON is reshaped first: a sub-request's type is resolved against its parent, and notify_to
 * xpath objects become plain strings. The parent handler then builds the DataObject, and this
 * class rebuilds the recipient rows from the input. A mediator row is created only when users or
 * xpaths are supplied, and on edit it is deleted once both lists are empty. GET requests take the
 * record from a cached DataObject, list queries are limited by notification type and licensed
 * modules, and Release or Change records need module access.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ChangeUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.WFLicenseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNotificationHandler extends EscalateToHandler {
	public UserNotificationHandler(Entity entity) {
		super(entity);
	}
	
		
	/**
	 * Decides whether a notification type may carry a technician list; null gives false. It is
	 * true for the email or SMS business-rule prefixes, a "wfnotification" prefix, an exact name
	 * from the fixed list, or any change, release or workflow format. For example, "ProblemClosed"
	 * is true through the list alone.
	 */
	protected boolean isTechListAllowed(String type) {
		
		if(type==null) {
			return false;
		}
					
		if (type.startsWith(SDUtil.emailBusinessRuleStr) || type.startsWith(SDUtil.smsBusinessRuleStr) || type.startsWith("wfnotification") 
				)
		{
			return true;
		}
		else
		{
			List<String> ruleType = Arrays
					.asList("TechIntimation_SMS","TechIntimation_E-Mail","RequestCloseTechNotify_E-Mail","RequestCloseTechNotify_SMS","ProblemCreated","ProblemCreated_SMS","ProblemClosed",
							"ChangeCreated","ChangeCreated_SMS","ChangeClosed","NotifyAdd_UpdateSolution","NotifyAdd_UpdateComment","SystemErrorNotification_E-Mail");
			
			// Each format is tried both as a regular expression for the whole type and as a plain
			// prefix, so a pattern containing regex symbols can still match literally as a prefix.
			List<String> excludeRuleFormat = new ArrayList<>();
			excludeRuleFormat.add(ChangeUtil.getNotificationType());
			excludeRuleFormat.add(ReleaseUtil.getNotificationType());
			excludeRuleFormat.addAll(WorkflowUtil.NOTIFICATION_TEMPLATE_TYPE_FORMAT);
			
			boolean canExclude=false;
			for(int i=0;i<excludeRuleFormat.size();i++) {
				if(type.matches(excludeRuleFormat.get(i)) || type.startsWith(excludeRuleFormat.get(i))) {
					canExclude=true;
				}
			}
					
			return ruleType.contains(type) || canExclude;
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject eob = apiRequest.inputData.getCurrentBeanObject();
		// The type is rewritten before super.convertToDO so that the parent builds the row with
		// the resolved name, which NotificationUtil derives from the short type and the parent id.
		if(apiRequest.isSubRequest() && apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getParentId()!=null) {
			eob.put("type", NotificationUtil.getInstance().getNotificationTypeName(eob.get("type").toString(), apiRequest.navigationInfo.getParentId()));
		}		
		
		transformEscalationXPath(apiRequest.inputData.getCurrentBeanObject());
		
		// Clearing the navigation info makes the parent conversion run as a top-level request;
		// later users of this same request object also see it as null.
		apiRequest.navigationInfo = null;
		DataObject dobj = super.convertToDO(apiRequest);
		Field userField = EntityFields.getFieldByName(entity, "users"); // NO I18N
		Field xpathField = EntityFields.getFieldByName(entity, "xpaths"); // NO I18N
		// A mediator row is needed only when there is at least one user or xpath. An existing
		// ESCALATETOID is kept; otherwise the new row's first column value becomes the id.
		if((eob.has(userField) && eob.getJSONArray(userField).length()>0) || (eob.has(xpathField) && eob.getJSONArray(xpathField).length()>0)) {
			Object escid = dobj.getFirstValue("NotificationContent", "ESCALATETOID"); // NO I18N
			if(escid==null) {				
				Row r = new Row("EscalateToMediator"); // NO I18N
				dobj.addRow(r);
				escid = r.get(1);
			}
			dobj.set("NotificationContent", "ESCALATETOID", escid); // NO I18N			
		}
		// Must run after ESCALATETOID is set, because every recipient row it adds copies that id.
		addEscalationsFromJSON(eob, dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		if(dobj.containsTable("NotificationContent")) {
			Object escId = dobj.getFirstValue("NotificationContent", "ESCALATETOID"); // NO I18N
			boolean isEnabled = inputJSON.has("isenabled") ? 
			inputJSON.optBoolean("isenabled") :
			((Boolean)dobj.getFirstValue("NotificationContent", "ISENABLED")).booleanValue(); // NO I18N
			// The module falls back to the stored value when the input omits it, so an edit
			// without a module is still checked against the record's module.
			String module = inputJSON.has("module") ? 
					inputJSON.optString("module") :
						(String)dobj.getFirstValue("NotificationContent", "MODULE"); // NO I18N
			// A non-null push_notification object is accepted only for the Request module; any
			// other module fails with error 4001.
			if(inputJSON.has("push_notification") && inputJSON.optJSONObject("push_notification")!=null && !"Request".equalsIgnoreCase(module)) {
				throw new SDPAPIException(4001);
			}
			Field userField = EntityFields.getFieldByName(entity, "users"); // NO I18N
			Field xpathField = EntityFields.getFieldByName(entity, "xpaths"); // NO I18N
			// The type checked is the stored one, so the edit input cannot change which rule
			// applies.
			String type = (String)dobj.getFirstValue("NotificationContent", "NOTIFICATIONTYPE"); // NO I18N
			if(isTechListAllowed(type)==false) {
				throw new SDPAPIException(4001);
			}
			// A mediator is added here, before super.updateDOForEdit, only when none is linked and
			// the input brings users or xpaths.
			if(escId==null && (inputJSON.optJSONArray(userField).length()!=0 || inputJSON.optJSONArray(xpathField).length()!=0) ) {
				Row r = new Row("EscalateToMediator"); // NO I18N
				dobj.addRow(r);
				escId = r.get(1);
				dobj.set("NotificationContent", "ESCALATETOID", escId); // NO I18N
			}
			// A notif_type key is renamed to type so the parent edit logic sees the standard field
			// name.
			if(inputJSON.has("notif_type")) {
				inputJSON.put("type", inputJSON.getString("notif_type"));
				inputJSON.remove("notif_type");
			}
			transformEscalationXPath(inputJSON);
			super.updateDOForEdit(apiRequest, dobj);
			
			// Recipients are rebuilt after the parent update, using whatever ESCALATETOID the
			// DataObject holds at that point.
			addEscalationsFromJSON(inputJSON, dobj);
			
			// When both lists arrive empty, the mediator row is deleted directly in persistence
			// rather than through the DataObject, and the link column is cleared.
			if(escId!=null && inputJSON.optJSONArray(userField).length()==0 && inputJSON.optJSONArray(xpathField).length()==0) {				
				ResourcesUtil.getInstance().getPersistenceLite().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escId, 0));
				dobj.set("NotificationContent", "ESCALATETOID", null);
			}
		}
	}

	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// For GET, the record is cut out of the DataObject returned by getFromCache by matching
		// the identifier column to id, keeping only the three notification tables.
		if(apiRequest!=null && apiRequest.operation.equals(EntityOperation.GET)) {
			DataObject cachedDO = getFromCache();
			Field identifierField = EntityFields.getIdentifierField(entity);
			Row row = new Row(identifierField.getTableName());
			row.set(identifierField.getColumnName(), id);		
			
			List<String> tablesList = new ArrayList<String>();
			tablesList.add("EscalateToN");
			tablesList.add("EscalateToMediator");
			tablesList.add("NotificationContent");
			DataObject entityDO = cachedDO.getDataObject(tablesList, row);
			return entityDO;
		}
		else {
			return super.getEntityDO(id);
		}
	}


	/**
	 * Runs only when notify_to is present. It replaces each xpath object with its "xpath" string,
	 * so [{"xpath":"a"},{"xpath":"b"}] becomes ["a","b"], and an object without that key becomes
	 * "".
	 */
	private static void transformEscalationXPath(EntityBeanObject inputJSON) {
		if(inputJSON.has("notify_to")==false) {
			return;
		}
		Field xpathField = EntityFields.getFieldByName(Entity.getByName("user_notification_template"), "xpaths");
		if(!inputJSON.isNull(xpathField)) {
			JSONArray xpaths = new JSONArray();
			JSONArray xpathsAvl = inputJSON.optJSONArray(xpathField);
			for(int index=0;index<xpathsAvl.length();index++) {
				JSONObject xpath = xpathsAvl.getJSONObject(index);
				xpaths.put(xpath.optString("xpath"));
			}
			inputJSON.put(xpathField, xpaths);
		}
	}

	private void addEscalationsFromJSON (EntityBeanObject inputJSON, DataObject dobj) throws Exception {
		// All existing recipient rows are removed first, so after this call the recipients match
		// the input exactly; an input with no lists leaves none.
		dobj.deleteRows("EscalateToN", (Criteria)null);
		
		Object escId = dobj.getFirstValue("NotificationContent", "ESCALATETOID"); // NO I18N
		
		// Each user entry adds one EscalateToN row holding that user's id.
		JSONArray users = inputJSON.optJSONArray(EntityFields.getFieldByName(entity, "users"));
		if(users!=null) {
			for(int i=0;i<users.length();i++) {
				if(users.get(i)!=null) {
					Row row = new Row("EscalateToN"); // NO I18N
					row.set("USERID", ((EntityBeanObject) users.getJSONObject(i)).getId()); // NO I18N
					row.set("ESCALATETOID", escId); // NO I18N
					dobj.addRow(row);
				}
			}
		}
		
		if(inputJSON.isNull("notify_to")==false) {
			JSONArray xpath = inputJSON.optJSONObject("notify_to").optJSONArray("xpaths");
			if(xpath!=null) {
				// Every xpath recipient uses the id of the user whose FIRST_NAME is "$DEPT_HEAD$".
				// That id is looked up once, before the loop, and only when xpaths are present.
				Object departmentHeadId = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0)).getFirstValue("AaaUser", "USER_ID"); // NO I18N
				for(int i=0;i<xpath.length();i++) {
					if(xpath.optString(i)!=null) {
						Row row = new Row("EscalateToN"); // NO I18N
						row.set("USERID", departmentHeadId); // NO I18N
						row.set("ESCALATETOID", escId); // NO I18N
						// Each xpath gets its own row, so two xpaths give two department-head rows
						// that differ only in XPATH.
						row.set("XPATH", xpath.get(i)); // NO I18N
						dobj.addRow(row);
					}
				}
			}
		}
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if (apiRequest != null) {
			String[] enabledModules = getEnabledModules();
			Criteria emailBRCrit = new Criteria(new Column("NotificationContent", "NOTIFICATIONTYPE"), SDUtil.emailBusinessRuleStr, 13);
			Criteria smsBRCrit = new Criteria(new Column("NotificationContent", "NOTIFICATIONTYPE"), SDUtil.smsBusinessRuleStr, 13);
			Criteria moduleEnbldCrit = new Criteria(new Column("NotificationContent", "MODULE"), enabledModules, 8);
			Criteria originalCrit = query.getCriteria();
			if (originalCrit != null) {
				query.setCriteria(originalCrit.and(emailBRCrit.and(smsBRCrit.and(moduleEnbldCrit))));
			} else {
				query.setCriteria(emailBRCrit.and(smsBRCrit.and(moduleEnbldCrit)));
			}
		}
	}
	
	/**
	 * Roots the query at NotificationContent and adds no select columns.
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		return sql;
	}
	
	/**
	 * Request, Solution, Task and General_Templet are always included. Each other module is added
	 * only when WFLicenseUtil reports it enabled, and the license names differ from the stored
	 * values, for example "Problems" for "Problem".
	 */
	private String[] getEnabledModules() {
		List<String> enabledModules = new ArrayList<>();
		enabledModules.add("Request");
		enabledModules.add("Solution");
		enabledModules.add("Task");
		enabledModules.add("General_Templet");
		if (WFLicenseUtil.isModuleEnabled("Problems")) { // NO I18N
			enabledModules.add("Problem");
		}
		if (WFLicenseUtil.isModuleEnabled("Changes")) { // NO I18N
			enabledModules.add("Change");
		}
		if (WFLicenseUtil.isModuleEnabled("Projects")) { // NO I18N
			enabledModules.add("Project");
		}
		if (WFLicenseUtil.isModuleEnabled("Assets")) { // NO I18N
			enabledModules.add("Asset");
		}
		if (WFLicenseUtil.isModuleEnabled("Purchase")) { // NO I18N
			enabledModules.add("Purchase");
		}
		if (WFLicenseUtil.isModuleEnabled("Contract")) { // NO I18N
			enabledModules.add("Contract");
		}
		if (WFLicenseUtil.isModuleEnabled("Releases")) { // NO I18N
			enabledModules.add("Release");
		}
		return enabledModules.toArray(new String[enabledModules.size()]);
	}
	
	/**
	 * Returns null, so no relationship criteria are added when this entity is reached from another
	 * entity.
	 */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId,
			Field referringField) throws SDPAPIException {
		return null;
	}
		
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		return get(id);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    
    // For non-system users on GET with a non-empty record, Release needs release tab access,
    // Change needs change module access, and any other module takes the default check. All other
    // cases are allowed.
    if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && apiRequest.operation.equals(EntityOperation.GET) && eob !=null && !eob.isEmpty()){
      // optString gives "" when module is absent, so such a record goes to the default check.
      String module = eob.optString("module");
      if(module.equalsIgnoreCase("Release")){
        if(!ReleaseAuthUtil.getInstance().canAccessReleaseTab()){
        	return false;
        }
      } else if(module.equalsIgnoreCase("Change")){
        if(!AccessTheChange.getInstance().toAccessChangeModule()){
          return false;
        }
      }
      
      else{
    	  return super.isAuthorized(info, definedRoles, eob, apiRequest);
      }
        
    }
    
		return true;
	}
}
