package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Helpers for service catalog questions: question metadata, placing questions in a resource's
 * two-column layout, and avoiding clashes between additional-field display names.
 */
public class ServiceCatalogUtil {

	private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());
	
	public JSONObject getQuestionsMetaData() throws Exception {
		return getQuestionsMetaInfo(getQuestionDO());
	}

	/**
	 * Builds a map from question key to metadata, using only questions with ISDELETED false. Any
	 * TYPE not listed, null included, is shown as "Single Line". Every type except "text" gets an
	 * options href. If two rows produce the same key, the later one replaces the earlier.
	 */
	public JSONObject getQuestionsMetaInfo(DataObject questinsDO) throws Exception {
		JSONObject returnJSONObject = new JSONObject();
		Criteria cri = new Criteria(Column.getColumn("Questions", "ISDELETED"), false, 0);
		Iterator iter = questinsDO.getRows("Questions", cri);
		while (iter.hasNext()) {
			JSONObject questionObject = new JSONObject();
			Row questionRow = (Row) iter.next();

			Long questionId = (Long) questionRow.get("QUESTIONID");
			String answerType = (String) questionRow.get("TYPE");
			String displayAnswerType = "Single Line";
			if ("select".equals(answerType)) {
				displayAnswerType = "Pick List";
			} else if ("checkbox".equals(answerType)) {
				displayAnswerType = "CheckBox";
			} else if ("radio".equals(answerType)) {
				displayAnswerType = "Radio";
			}
			String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, questionId);

			questionObject.put("id", (Long) questionRow.get("QUESTIONID"));
			questionObject.put("display_name", (String) questionRow.get("QUESTION"));
			questionObject.put("is_encrypted", (Boolean) questionRow.get("IS_PII"));
			questionObject.put("default_value", JSONObject.NULL);
			questionObject.put("type", "String");
			questionObject.put("display_type", displayAnswerType);
			if(!("text").equals(answerType)) {
				questionObject.put("href", "/requests/questions/" + questionId + "/options");
			}

			returnJSONObject.put(questionKey, questionObject);
		}
		return returnJSONObject;
	}

	/**
	 * With null or empty resourceIds no criteria are set, so every association is read. Deleted
	 * questions are still dropped by getQuestionsMetaInfo. A question shared by several resources
	 * yields one entry.
	 */
	public JSONObject getResourceQuestionsMetaData(ArrayList<Long> resourceIds) throws Exception {
		JSONObject questionsJson = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource_Question"));
		Join joinQuestions = new Join("Resource_Question", "Questions", new String[] { "QUESTIONID" },
				new String[] { "QUESTIONID" }, 2);
		sq.addJoin(joinQuestions);
		List list = new ArrayList(2);
		list.add(new SortColumn(Column.getColumn("Questions", "QUESTION"), true));
		sq.addSortColumns(list);
		sq.addSelectColumn(Column.getColumn("Questions", "*"));
		if(resourceIds != null && !resourceIds.isEmpty()) {
			Criteria cri = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceIds.toArray(), 8);
			cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
			cri = cri.and(new Criteria(Column.getColumn("Questions", "ISDELETED"), false, 0));
			sq.setCriteria(cri);
		}
		return getQuestionsMetaInfo(DataAccessUtil.getInstance().get(sq));
	}

	/**
	 * Appends a suffix when another field already uses displayName. Candidates come from the
	 * request, multi, common catalog and any ServiceReq_* field tables. The field itself is
	 * skipped only when both its table and its column match. For example, "Cost" becomes "Cost
	 * (Service Common Additional Field)" for the common table, and "Cost (<service name>
	 * Additional Field)" for a per-service table. The suffixed name is not checked again.
	 */
	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
		ArrayList<String> tableNames = new ArrayList();
		tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
		tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		
		Criteria cri= new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), displayName, 0, false);
		Criteria tableCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames.toArray(new String[0]), 8, false);
		tableCri = tableCri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2, false));
		
		Criteria excludeCurrentField = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 1, false);
		excludeCurrentField = excludeCurrentField.or(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 1, false));
		cri = cri.and(tableCri);
		cri = cri.and(excludeCurrentField);
		Iterator iter = udfDO.getRows("ColumnAliases", cri);
		
		if(iter.hasNext()) {
			if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
				displayName = displayName + " (Service Common Additional Field)";
			}else {
				Long serviceId = getServiceId(tableName);
				String categoryName = getServiceName(serviceId);
				displayName = displayName + " (" + categoryName + " Additional Field)";
			}
		}
		return displayName;
	}

	/**
	 * Returns null when the question id has no row. Otherwise REFERENCED decides the option type.
	 */
	public OPTIONTYPE getQuestionReferenceType(Long quesitonId) throws Exception {
		DataObject questionsDO = getQuestionDO();
		Criteria questionCri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesitonId, 0);
		Row questionRow = questionsDO.getRow("Questions", questionCri);
		if(questionRow != null) {
			Long referenceType = (Long) questionRow.get("REFERENCED");
			return determineOptionType(referenceType);
		}
		return null;
	}
	
	/**
	 * Gives one table per active service, in the key order of the map. The list is empty when
	 * there are none.
	 */
	public ArrayList getAllServiceTables() throws Exception {
		ArrayList tableNames = new ArrayList();
		HashMap serviceMap = (HashMap) getInstance().getActiveServiceMap();
		if (serviceMap != null && serviceMap.size()> 0) {
			ArrayList idList = new ArrayList(serviceMap.keySet());
			for (int i = 0; i < idList.size(); i++) {
				Long serviceId = (Long)idList.get(i);
				tableNames.add(getInstance().getServiceTable(serviceId));
			}
		}
		return tableNames;
	}

	/**
	 * Removes a question from its slot in the resource layout. The steps must run in this order.
	 * First close the gap, then park the association, then re-read the resource's rows, so the
	 * cleanup check below sees the parked value of -1.
	 */
	public void updateQuestionOrder(Long resourceId, Long questionId, Long resQuesAssoId, Integer columnOrder, Integer columnIndex, boolean isQuestionInUse, boolean fromResourceSectionEntity) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("Resource_Question");
		// Takes one off QUESTION_ORDER for the rows of this resource and column that the
		// comparison with columnOrder selects, so the others keep a contiguous order.
		Criteria crit = new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), columnOrder, 5);
		crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0));
		crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), columnIndex, 0));
		updateQuery.setCriteria(crit);
		Column questionOrder = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Resource_Question", "QUESTION_ORDER"), 1); 
		questionOrder.setType(-5);
		updateQuery.setUpdateColumn("QUESTION_ORDER", questionOrder);
		ResourcesUtil.getInstance().update(updateQuery);
		if(isQuestionInUse) {
			UpdateQuery updateQry = new UpdateQueryImpl("Resource_Question");
			updateQry.setCriteria(new Criteria(Column.getColumn("Resource_Question", "UID"), resQuesAssoId, 0));
			// A column and order of -1 mark an association as not placed in the layout. The later
			// checks rely on that value.
			updateQry.setUpdateColumn("QUESTION_COLUMN", -1);
			updateQry.setUpdateColumn("QUESTION_ORDER", -1);
			// Only a placed question (columnOrder not -1) is also soft-deleted when the call comes
			// from the section entity.
			if(fromResourceSectionEntity && columnOrder.intValue() != -1) {
				updateQry.setUpdateColumn("IS_DELETED", true);
			}
			ResourcesUtil.getInstance().update(updateQry);
		}
		// When called from the section entity, the resource itself is left as it is.
		if(fromResourceSectionEntity) {
			return;
		}
		DataObject resDO = getInstance().getResourceQuestionsDO(resourceId);
		// If this was the resource's only association and no request has answered it, the whole
		// resource section is deleted through the API.
		if(resDO.size("Resource_Question") == 1 && !isQuestionInUse) {
			SDPAPIUtil.invokeAPICall("resource_section", resourceId, EntityOperation.DELETE, null, null, null, false, ServiceDeskUtil.getInstance().getUserId(), false, null);
		} else {
			// Looks for any other question still placed in the layout. If none is left, the
			// catalog resource is flagged deleted.
			Criteria cri = new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"),-1,1);
			cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"),questionId,1));
			Iterator iter = resDO.getRows("Resource_Question",cri);
			if (!iter.hasNext()) {
				Criteria cr = new Criteria(Column.getColumn("CatalogResource", "UID"),resourceId, 0);
				UpdateQuery updateQry = new UpdateQueryImpl("CatalogResource");	
				updateQry.setCriteria(cr);
				updateQry.setUpdateColumn("ISDELETED", true);
				ResourcesUtil.getInstance().update(updateQry);
			}
		}
	}
	
	/**
	 * Returns [column, next order] for the next free slot. Rows parked at -1 are ignored. Example:
	 * the highest order in column 1 is 3 and in column 2 is 3, which gives [1, 4]. With 3 and 2 it
	 * gives [2, 3]. QUESTION_ORDER and QUESTION_COLUMN must be non-null, because they are unboxed.
	 */
	public ArrayList getQuestionOrderColumn(Long resID) throws Exception { 
		DataObject resDO = getInstance().getResourceQuestionsDO(resID);
		Iterator rows = resDO.getRows("Resource_Question");
		ArrayList list = new ArrayList();
		int orderCol1 = 0;
		int orderCol2 = 0;
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if((orderCol1 < (Integer)row.get("QUESTION_ORDER")) && ((Integer)row.get("QUESTION_COLUMN") == 1)){
				orderCol1 = (Integer)row.get("QUESTION_ORDER");
			} 
			else if((orderCol2 < (Integer)row.get("QUESTION_ORDER")) && ((Integer)row.get("QUESTION_COLUMN") == 2)){
				orderCol2 = (Integer)row.get("QUESTION_ORDER");
			}
		}
		if(orderCol1 <= orderCol2) {
			list.add(1);
			list.add(orderCol1 + 1);
		}
		else if(orderCol2 == 0) {
			DataObject catres = ResourceQuestionUtil.getInstance().getServiceResourcesDO();
			Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resID, 0);
			Row row = catres.getRow("CatalogResource", crit);
			if((Boolean) row.get("IS_EXPENDABLE")) {
				list.add(2);
				list.add(orderCol2 + 1);
			}
			else {
				list.add(1);
				list.add(orderCol1 + 1);
			}
		}
		else if(orderCol1 > orderCol2) {
			list.add(2);
			list.add(orderCol2 + 1);
		}
		return list;
	}

	/**
	 * True when at least one request resource row for this resource has an answer mapped to this
	 * question.
	 */
	public boolean isResourceQuestionUsedInRequest(Long resourceId, Long questionId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Resources"));
		Join resouceMappingJoin = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 2);
		query.addJoin(resouceMappingJoin);
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
		Criteria cri = new Criteria(Column.getColumn("WO_Resources", "RESOURCEID"), resourceId, 0);
		cri = cri.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, 0));
		query.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(query);
		return !dob.isEmpty() && dob.containsTable("ResourcesQAMapping");
	}

	/**
	 * With includeInActive false, only associations whose IS_DELETED is false are kept.
	 */
	public DataObject getResourceQuestionDOForQuestion(Long[] questionIds, boolean includeInActive) throws Exception {
		DataObject qDO = ResourceQuestionUtil.getInstance().getResourceQuestionDO();
		Criteria crit = new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionIds, 8);
		if(!includeInActive) {
			crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
		}
		qDO = qDO.getDataObject("Resource_Question", crit);
		return qDO;
	}

	/**
	 * Moves every active association of the given questions to the next free slot of its resource.
	 * All rows are written in a single update at the end.
	 */
	public void resetTheQuestionPositionInResourceAsso(Long[] questionIds) throws Exception {
		DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(questionIds, false);
		Iterator iter = dobj.getRows("Resource_Question");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long resQuesAssoId = (Long) row.get("UID");
			Long resId = (Long) row.get("CatResID");
			Long questionId = (Long) row.get("QUESTIONID");
			ArrayList list = getQuestionOrderColumn(resId);
			row.set("QUESTION_COLUMN", list.get(0));
			row.set("QUESTION_ORDER", list.get(1));
			dobj.updateRow(row);
			
		}
		ResourcesUtil.getInstance().update(dobj);
	}
	public boolean isValidQuestion(Long quesitonId) throws Exception {
		DataObject questionsDO = getQuestionDO();
		Criteria questionCri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesitonId, 0);
		Row questionRow = questionsDO.getRow("Questions", questionCri);
		return (questionRow != null);
	}
	public boolean isUserHasAccessForServiceBR() throws Exception{
	    return isServiceCatalogModuleEnabled() && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ServiceRequestConfig");
	}
	
	/**
	 * Only the value "true", in any case, enables it. A missing value gives false.
	 */
	public Boolean isUserSLAEnabled() throws Exception{
		String isUserSLAEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("USER_SELECTION_ENABLED","SERVICE_SLA");
		return "true".equalsIgnoreCase(isUserSLAEnabled);
	}
	
	/**
	 * Returns null when no lifecycle, business rule or custom trigger uses the question. Otherwise
	 * it writes a system log entry and returns the rule types and the message. Names are listed as
	 * "Name(#12)". Business rules come before custom triggers, and each rule type label carries
	 * its count.
	 */
	public JSONObject isQuestionUsedinAnyRule(Long questionId) throws Exception {
		JSONObject returnObject = null;
		JSONObject questionJson = getQuestionDetailsAsJSONObject(questionId); 
		String apiName = "resources." + WOTemplateUtil.getInstance().getResourceQuestionKey(questionJson.getString("answerType"),questionId);
		HashMap<String, HashMap<Long,String>> usageMap = WOTemplateUtil.getInstance().getRulesUsingThisField(apiName);
		StringBuilder logStrBldr = new StringBuilder();
		ArrayList<String> ruleTypeUsed = new ArrayList<>();
		// Only ids under "life_cycle" are passed on. When that key is absent, an empty list is
		// passed.
		ArrayList<Long> ruleIds = usageMap.containsKey("life_cycle") ? new ArrayList<> (usageMap.get("life_cycle").keySet()) : new ArrayList<> ();	
		HashMap<Long,String> lifecycles = WOTemplateUtil.getInstance().getLifeCyclesHavingField(apiName,ruleIds);		
		if(lifecycles != null && lifecycles.size() > 0) {
			ArrayList<String> lifecycleNames = new ArrayList<>();
			for(Map.Entry<Long,String> e : lifecycles.entrySet()) {
				String lcName = e.getValue()+"(#"+e.getKey()+")";
				lifecycleNames.add(lcName);
			}
			String lifecyclesStr = StringUtil.getInstance().makeString(new Vector(lifecycleNames));
			logStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle",null)+":");
			logStrBldr.append(lifecyclesStr);					
			ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.lifecycle",null));
		}
		if(usageMap.containsKey("business_rules") || usageMap.containsKey("custom_trigger")) {
			ArrayList<String> ruleTypes = new ArrayList<>();
			ruleTypes.add("business_rules");
			ruleTypes.add("custom_trigger");
			for(int i=0; i < ruleTypes.size(); i++) {
				String ruleType = ruleTypes.get(i);
				if(usageMap.containsKey(ruleType)) {
					ArrayList<String> rules = new ArrayList<>();
					HashMap<Long,String> ruleMap = usageMap.get(ruleType);
					for(Map.Entry<Long,String> e : ruleMap.entrySet()) {
						String brName = e.getValue();
						rules.add((brName+"(#"+e.getKey()+")"));
					}
					String ruleStr = StringUtil.getInstance().makeString(new Vector(rules));
					String msg = null;
					if("business_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.admin.leftpanel.helpdesk.rule",null);
					} else if("custom_trigger".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.request.externalaction.autoaction",null);
					}
					
					if(msg != null) {
						logStrBldr.append("\n"+(msg +":"));
						logStrBldr.append(ruleStr);
						ruleTypeUsed.add(msg+" (" + ruleMap.size() +")");
					}
				}
			}
		}	
		if(!ruleTypeUsed.isEmpty()) {
			String message = questionJson.getString("question") +" ("+ apiName +")" +
					"cannot be deleted as it is used in "+logStrBldr.toString(); //No I18N
			logger.log(Level.INFO,"Question delete failed: {0}", message); //No I18N
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Questions", "Failed to delete question" + questionJson.getString("question"),message,1,3);		
			returnObject = new JSONObject();
			returnObject.put("rule_types_associated",ruleTypeUsed);
			returnObject.put("message", message);
		}
		return returnObject;
	}
	
}
