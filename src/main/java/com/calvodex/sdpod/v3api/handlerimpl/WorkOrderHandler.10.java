package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	@Override
	protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
		Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("request");
		if(util.isPresent()) {
			String value = util.get().getLinkToReplace(fieldName, entityObj);
			if(value != null) {
				return value;
			}
		}
		return super.generateLink(woID, fieldName, entityObj);
	}

	@Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		WorkOrder bean = (WorkOrder) entityObj;
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		transObj.setLoadUdfFor("service");
		if(colName != null && !"site".equals(colName) && colName.startsWith("site") && ((WorkOrder) entityObj).getSiteID() != null){
			if(transObj.getSiteDetailsDO() == null && ((WorkOrder) entityObj).getSiteID() != null) {
				DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(((WorkOrder) entityObj).getSiteID());
				transObj.setSiteDetailsDO(dob);
			}
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if("siteAddress".equals(colName)) {
				if( transObj.getSiteDetailsDO() != null){
					DataObject siteDetailsDO = transObj.getSiteDetailsDO();
					Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
					String siteAddrStr = "";
					if(siteAdd != null) {
						if(siteAdd.get("DOOR_NO") != null) {
							siteAddrStr = (String)siteAdd.get("DOOR_NO");
						}
						if(siteAdd.get("STREET") != null) {
							siteAddrStr = siteAddrStr.isEmpty() ? (String) siteAdd.get("STREET") : siteAddrStr + " " + (String) siteAdd.get("STREET");
						}

						if(siteAdd.get("LANDMARK") != null) {
							siteAddrStr = siteAddrStr.isEmpty() ? (String) siteAdd.get("LANDMARK") : siteAddrStr + " " + (String) siteAdd.get("LANDMARK");
						}
					}
					if(encode) {
						return IAMEncoder.encodeHTML(siteAddrStr);
					}
					return siteAddrStr;
				}
			}
		}
		Boolean showCostDetails =null;
		if("ResourceSummaryWithCost".equals(colName)){
			return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE);
		}
		else if("ResourceSummaryWithoutCost".equals(colName)){
			return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE);
		}
			if(colName.contains("udf_mline_")) {
				String value = super.getValueToReplace(colName, entityObj, encode);
				value = value.replaceAll("(\\r\\n)|(\\r)|(\\n)", "<br>");
				return value;
			}
		return super.getValueToReplace(colName, entityObj, encode);
	}
	@Override
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
		try {//Hide fields a requester may not view when replacement is restricted
			if(field != null && obj instanceof WorkOrder) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				if(wfTransObj.restrictedDollarVariableReplacement.isPresent() && (Boolean) wfTransObj.restrictedDollarVariableReplacement.get()) {
					JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder) obj).getTemplateID(), "view", "Requester");
					ArrayList<String> nonTemplateFieldsForTech =  WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();
					String fieldName = field.getName();
					if(field.getEntity().equals(this.entity) && (nonTemplateFieldsForTech.contains(fieldName) || (templateFields.has(fieldName) && !(Boolean) ((JSONObject) templateFields.get(fieldName)).get("requester_can_view")))) {
						return null;	
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return super.traverse(path, pos, field, obj);
	}

	@Override
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(transObj == null){
			transObj = new WorkOrderTransientObject();
		}
		transObj.setLoadUdfFor("service");
		return super.replaceVariables(eid, toReplace, entityObj, encode);
	}

	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		logger.log(Level.FINE, "addHistoryForChildUpdate ");
		persistWorkFlowHistory(newdo);
		if(childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && isHistoryNeededForMSPChilds(childEntity))){
			super.addHistoryForChildUpdate(parentId, childEntity, operationName,desc,differingValues, newdo, entityIDMap, additionalInfo);
		}
	}

	private void persistWorkFlowHistory(DataObject entityDO) {
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		workFlowTransObj.workFlowHistory.ifPresent(wfHistory -> {
			if(wfHistory.getExtendedModule() != null) {
				wfHistory.persistHistoryEntries(entityDO);
			}
		});
	}

	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if(entityName.contains("task")) {
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		}
		else if("request_worklog".equals(entityName)) {
			columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
		}
		return columnName;
	}

	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		String entityName = entityObj.getName();
		String operationName = operation;
		if("request_worklog".equals(entityName)) {

			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
			operationName = operationName+"worklog";
		}
		return operationName;
	}
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {

		if("request_worklog".equals(entityObj.getName())) {
			partialObj.remove("id");
			Long timeSpentValue = partialObj.optLong("time_spent");
			partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
		}

		return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
	}

	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
		if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
			WorkOrder woBean = (WorkOrder) entityJSON;
			if(woTransObj.getIsFromMail()) {
				RequestMail requestMail = woTransObj.getRequestMail();
				requestMail.setHTMLContent(woBean.getDescription());
			}
		}
	}

	protected boolean isHistoryNeededForMSPChilds(Entity childEntity) {
		return false;
	}
	/**
	 * The global search string has the form category::search string.
	 * The categories notes, resolution, tags and worklog are searched directly;
	 * any other search string is handled by the Lucene search, if it is enabled.
	 */
	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		Criteria toRet = null;
		if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
			String[] globalSearchString = input.getGlobalSearchString().split("::");
			ArrayList<String> gsearchCategory = new ArrayList<>(Arrays.asList(
					"notes",
					"resolution",
					"tags",
					"worklog"
					));
			String searchStr = input.getGlobalSearchString().substring(input.getGlobalSearchString().indexOf("::")+2);
			if(globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0])) {
				ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
				toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
			} else {
				boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
				if(isEnableLucene) {
					return super.getGlobalSearchCriteria(input, query);
				} else {
					throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
				}
			}
		}
		return toRet;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.inputData != null) {
			ListInfo listInfoObj = apiRequest.inputData.listInfoObj;
			if (listInfoObj != null && listInfoObj.getGroupByFields() != null) {
				List<String> groupByFields = listInfoObj.getGroupByFields();
				for(int i=0; i<groupByFields.size();i++ ){
					String groupName = groupByFields.get(i);
					if(groupName.contains("ola_group")){
						Join wo_group_ola_Join = new Join("WorkOrder","WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
						sql.addJoin(wo_group_ola_Join);
					}
				}
			}
		}
		return sql;
	}
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		InputData inputData = apiRequest.inputData;
		if(inputData != null){
			JSONObject apiInputJson = inputData.getInputJSON();
			if(apiInputJson != null){
				String forStr = apiInputJson.optString("for");
				if (input != null && input.getListInfo() != null && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter")) ){
					JSONObject listInfoObj = input.getListInfo();
					JSONObject clonedinput = new JSONObject(listInfoObj.toString());
					if(clonedinput.has("search_criteria")){
						Object searchObj =  clonedinput.get("search_criteria");
						searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj,this.entity,Boolean.TRUE,null);
						if(searchObj instanceof JSONObject) {
							Rule searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(this.entity, null));
							input.setSearchRule(searchRule);
						}
						else if(searchObj instanceof JSONArray) {
							Rule searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(this.entity, null));
							input.setSearchRule(searchRule);
						}
					}
				}
			}
		}
		return super.getSearchCriteria(input, sq);
	}

	@Override
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
		if("technician".equals(refEntity.getName())) {
			List listViewTables = new ArrayList();
			listViewTables.add("AaaUser");
			listViewTables.add("AaaUserContactInfo");
			listViewTables.add("AaaContactInfo");
			listViewTables.add("SDUser");
			listViewTables.add("UserAdditionalFields");
			SelectQuery subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
			subQuery.setRange(null);
			return subQuery;
		}
		return super.getSubQueryForRefEntity(refEntity);
	}

	protected Criteria getCriteriaForTrashFilter(){
		return new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.FALSE,0);
	}


	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		logger.log(Level.INFO, "Inside Request canCopyInlineMedia method");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {
			WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			WorkOrder workOrder = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			if(workOrderTransientObject != null) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				boolean isInvokedFromWorkFlow = wfTransObj != null && wfTransObj.getInvokedFromPostDBWorkFlow();
				if(isInvokedFromWorkFlow && !imgSrcVsToken.containsKey(imageUrl)){
					return false;
				}
				RequestMail requestMail = workOrderTransientObject.getRequestMail();
				if(workOrderTransientObject.getIsFromMail()) {
					if (requestMail.getHTMLContent() != null) {
						return true;
					}
					else if(!imgSrcVsToken.containsKey(imageUrl)){
						return false;
					}
				}//inline images are always copied when the ticket is moved
				else if (workOrderTransientObject.getForMoveTicket()){
					return true;
				}
			}
			//inline images of the request's own template may be copied
			if("request_template".equals(mediaNavigationInfo.getParentEntity().getName()) && imageUrl.startsWith("/api/v3/requests/template") && mediaNavigationInfo.getParentId().equals(workOrder.getTemplateID())){
				return true;
			}
		}
		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData,currentValueInDB,apiRequest);
		if (referringField.getName().equals("request") && apiRequest.navigationInfo != null) {
			if(apiRequest.navigationInfo.getParentEntity().getName().equals("problem_request_association") || apiRequest.navigationInfo.getParentEntity().getName().equals("problem_arcrequest_association")){
				Criteria serviceCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
				Criteria crit = serviceCrit.and(new Criteria(Column.getColumn("WorkOrder", "HASPROBLEM"), Boolean.FALSE, 0));
				if(criteria == null) {
					criteria = crit;
				}
				else {
					criteria = criteria.and(crit);
				}
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("project_request_association")){
				return new Criteria(Column.getColumn("WorkOrder", "HASPROJECT"), Boolean.FALSE, 0);
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("request_initiated_change")){
				Long changeId =apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
				criteria = new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), changeId, 1).
						or(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0)));
				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("request_caused_by_change")){
				Long changeId =apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));

				criteria = new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), changeId, 1).
						or(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0)));
				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);

			}
		}
		return criteria;
	}


	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}
}
