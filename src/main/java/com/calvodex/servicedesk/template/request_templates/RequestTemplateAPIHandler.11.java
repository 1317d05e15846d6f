package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {
	public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception {
		JSONArray userGroupsArray = new JSONArray();
		return userGroupsArray;
	}
	public Boolean fieldNotAllowedCheck(String field_name, boolean fieldNotAllowed)throws Exception {
		return fieldNotAllowed;
	}
	
	private DataObject getTemplateApprovalLvlDefDO(Long templateId) throws Exception{
		// The cache is keyed by template ID and tied to TemplateApprovalLevelDefinition. An empty
		// result is cached as well, so a template with no custom names is not queried again.
		Object Obj=SDCacheUtil.getFromLRUCache("TEMPLATE_APPROVAL_LEVEL_DEF_DO", templateId);   
		DataObject templateApprovalLevelDefDO = (DataObject)Obj;
		if(templateApprovalLevelDefDO == null) {
			List<String> cacheTables=new ArrayList<String>();
			cacheTables.add("TemplateApprovalLevelDefinition");
			SelectQuery select = new SelectQueryImpl(Table.getTable("TemplateApprovalLevelDefinition"));
			Criteria crit = new Criteria(Column.getColumn("TemplateApprovalLevelDefinition", "TEMPLATEID"), templateId, 0);
			select.addSelectColumn(Column.getColumn("TemplateApprovalLevelDefinition", "*"));
			select.setCriteria(crit);
			templateApprovalLevelDefDO = DataAccessUtil.getInstance().get(select);
			SDCacheUtil.addToLRUCache("TEMPLATE_APPROVAL_LEVEL_DEF_DO", templateId, templateApprovalLevelDefDO, cacheTables);
		}
		return templateApprovalLevelDefDO;
	}
	
	public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId,DataObject templateConfiguredApprDO) throws Exception{
		// Clone the cached default map so that per-template names written below never leak into
		// the shared global defaults.
		HashMap<Integer, String> approvalLevelNamesMap = (HashMap<Integer, String>) getDefaultLevelNamesMap().clone();
		DataObject templateApprovalLevelDefDO = getTemplateApprovalLvlDefDO(templateId);       
		if(!templateApprovalLevelDefDO.isEmpty()) {
			Iterator iter = templateApprovalLevelDefDO.getRows("TemplateApprovalLevelDefinition");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				// LEVEL is parsed from its string form, so it works whatever numeric type the
				// column holds. Custom rows override the default names level by level.
				int level =Integer.parseInt(row.get("LEVEL").toString());
				String displayName = (String)row.get("DISPLAYNAME");
				approvalLevelNamesMap.put(level, displayName);
			}
		}
		
		return approvalLevelNamesMap;
	}
	
	private void updateApprovalLevelDisplayName(Long templateId, ServiceTemplateForm serviceTemplateForm) throws Exception {

		HashMap<Integer, String> approvalLevelNamesMap = serviceTemplateForm.getApprovalLevelDisplayNames();
		HashMap<Integer, String> defaultLevelNamesMap = getDefaultLevelNamesMap();
		DataObject templateApprovalLevelDefDO = getTemplateApprovalLvlDefDO(templateId);
		boolean isDOUpdated = false;
			/**
			 * Following logic updates the template's TemplateApprovalLevelDefinition dataObject
			 * 
			 * (1) When form Has custom name u have to change the TemplateApprovalLevelDefinition Table 
			 * Whether or not already approvallevel is present create that or add a row
			 * (2) When form sends same name as global default name
			 *  If already persists in template custom db remove that row. 
			 */
		for (int level = 1; level <= defaultLevelNamesMap.size(); level++) {
			Criteria levelCrit = new Criteria(Column.getColumn("TemplateApprovalLevelDefinition", "LEVEL"), Long.valueOf(level), 0);					
			Row templateApprLvlDefRow = templateApprovalLevelDefDO.getRow("TemplateApprovalLevelDefinition", levelCrit);
			if(approvalLevelNamesMap.containsKey(level)){
				// When request contains key then check whether they differ from default Value?
				if(approvalLevelNamesMap.get(level).equalsIgnoreCase(defaultLevelNamesMap.get(level)) == false) {
					if(templateApprLvlDefRow != null) {
						// When row already contains in the Table then just update
						templateApprLvlDefRow.set("DISPLAYNAME", approvalLevelNamesMap.get(level));
						templateApprovalLevelDefDO.updateRow(templateApprLvlDefRow);
					}
					else {
						// If not create new row 
						templateApprLvlDefRow = new Row("TemplateApprovalLevelDefinition");
						templateApprLvlDefRow.set("TEMPLATEID",templateId);
						templateApprLvlDefRow.set("LEVEL", Long.valueOf(level));
						templateApprLvlDefRow.set("DISPLAYNAME", approvalLevelNamesMap.get(level));
						templateApprovalLevelDefDO.addRow(templateApprLvlDefRow);
					}
					isDOUpdated = true;
				}
				else if(templateApprLvlDefRow != null){
					// If it matches the default value then delete the row
					templateApprovalLevelDefDO.deleteRow(templateApprLvlDefRow);
					isDOUpdated = true;
				}
			}
			else if(templateApprLvlDefRow != null){
				// If not in the form request and persists then delete that row
				templateApprovalLevelDefDO.deleteRow(templateApprLvlDefRow);
				isDOUpdated = true;
			}
		}

		// A single write covers all the adds, updates and deletes made above, and it happens only
		// if at least one level changed.
		if(isDOUpdated) {			
			DataAccessUtil.getInstance().update(templateApprovalLevelDefDO);
		}
	}
	
	/**
	 * Returns the global stage names keyed by STAGEID. On a cache miss, the map returned is the
	 * same instance that was just cached, so callers must not modify it.
	 */
	public HashMap<Integer, String> getDefaultLevelNamesMap() throws Exception {
			HashMap<Integer, String> defaultLevelNamesMap = (HashMap<Integer, String>) CacheUtil.getFromCache("DEFAULT_APPROVAL_LEVEL_NAMES");
			if(defaultLevelNamesMap == null) {
			SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalStageDefinition"));
			select.addSelectColumn(Column.getColumn("ApprovalStageDefinition", "*"));
			DataObject approvalLevelDetailsDO = DataAccessUtil.getInstance().get(select);
			Iterator approvalLevelRows = approvalLevelDetailsDO.getRows("ApprovalStageDefinition");
				if(approvalLevelRows != null) {
					defaultLevelNamesMap = new HashMap<>();
					while(approvalLevelRows.hasNext()) {
						Row approvalLevelRow = (Row)approvalLevelRows.next();
						int level =Integer.parseInt(approvalLevelRow.get("STAGEID").toString());
						String levelName = (String)approvalLevelRow.get("STAGENAME");
						defaultLevelNamesMap.put(level, levelName);
					}

					List<String> cacheTables=new ArrayList<String>();
					cacheTables.add("ApprovalStageDefinition");
					CacheUtil.addToCache("DEFAULT_APPROVAL_LEVEL_NAMES", defaultLevelNamesMap, cacheTables);
					
				}
			}
			return defaultLevelNamesMap;
		}
			
	private void populateSysLogEntryForApprovalConf(DataObject templateDO) throws Exception{
		// Uses the first RequestTemplate_List row in the data object.
		Row tempRow = templateDO.getRow("RequestTemplate_List");

		StringBuffer templateInfo = new StringBuffer();

		// Each setting goes on its own line, with the value in quotes.
		templateInfo.append("Template Name: \""+tempRow.get("TEMPLATENAME")+"\"\n");
		templateInfo.append("All approvers must approve the Service Request: \""+tempRow.get("ALLSHOULDAPPROVE")+"\"\n");
		templateInfo.append("Apply first approval action: \""+tempRow.get("FIRSTRESPONSE")+"\"\n");
		// The two notification and assignment lines are logged only for catalog templates. Which
		// column feeds each label depends on isMSPOrSCP.
		if((Boolean)tempRow.get("IS_CATALOG_TEMPLATE")) {
			if(ServiceDeskUtil.isMSPOrSCP()) {
				templateInfo.append("Send approval notification automatically when a Service Request is raised: \""+tempRow.get("AUTOAPPROVAL")+"\"\n");
				templateInfo.append("Assign technician only after Service Request approval: \""+tempRow.get("ASSIGNTECHIFAPPROVED")+"\"\n");
			}
			else {
				templateInfo.append("Send approval notification automatically when a Service Request is raised: \""+tempRow.get("ASSIGNTECHIFAPPROVED")+"\"\n");
				templateInfo.append("Assign technician only after Service Request approval: \""+tempRow.get("AUTOAPPROVAL")+"\"\n");
			}
		}
		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template - Approval Configurations", templateInfo.toString(), "", 2, 2);
	}
}
