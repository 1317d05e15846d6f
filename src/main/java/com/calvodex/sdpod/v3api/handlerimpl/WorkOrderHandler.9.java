package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WorkOrderHandler  extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	
	/**
	 * Adds the calling user's own site to the given list and returns that same list instance.
	 */
	protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
		allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
		return allowedSiteIDS;
	}

	/**
	 * Matches the logged-in user and ANDs on the requester criteria derived from the SHOW_OBOUSERS
	 * requester setting.
	 */
	private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
		Criteria oboCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), loggedInUserID, 1);
		String oboCondition =  GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
		oboCriteria = oboCriteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(oboCondition, loggedInUserID));
		return oboCriteria;
	}
	
	/**
	 * Restricts allowed-values generation to the fields in the request's template, as seen by the
	 * caller's user type in the "add" layout, plus UDF holder fields. With no template the list is
	 * empty.
	 */
	@Override
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID)
	{
		List<Field> allowedFields = new ArrayList<Field>();
		
		try
		{
			//Template of the request being addressed
			Long templateId=null;
			
			// An existing request's stored template takes precedence over any template named in
			// the search criteria.
			Long requestId=APIContext.getAPIRequest().entityId;
			if(requestId!=null) {
				templateId=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId,"WORKORDERID");
			}
			
			//Otherwise the template given in the search criteria
			if(templateId==null) 
			{
				InputData input = APIContext.getAPIRequest().inputData;
				if(input != null && input.listInfoObj != null) 
				{
					ListInfo listInfoObj = input.listInfoObj;
					if(listInfoObj.getSearchInput()!=null)
					{
						listInfoObj.getSearchInput();
						for(Iterator iterator = listInfoObj.getSearchInput().iterator(); iterator.hasNext();) 
						{
							ListInfo.SearchInput searchInput = (ListInfo.SearchInput)iterator.next();
							
							// Only the first search entry named "template" is used. A value that
							// is not a number throws here and ends in the catch, which returns an
							// empty list.
							if("template".equals(searchInput.getFieldName()))
							{
								templateId=new Long(searchInput.getFieldValue());
								break;
							}
						}
					}
				}
			}
			
			if(templateId==null) {
				return allowedFields; 
			}
			
			String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
			
			JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "add",userType);
			HashSet templateFields = new HashSet(templateFieldsJson.keySet());
			
			//Get all fields of the super class and add the selected field names
			List<Field> fields = super.getFieldListToGenerateAllowedValues(entityJSON, entityID);
			if (fields != null)
			{
				for (Field field : fields)
				{
					// UDF holder fields are always kept, even when the template does not list them
					// by name.
					if (templateFields.contains(field.getName()) || field.isUDFFieldHolder())
					{
						allowedFields.add(field);
					}
				}
			}
			
			return allowedFields;
		}
		catch(Exception ex)
		{
			// Failures are only printed. The caller receives whatever fields were collected,
			// usually none, rather than an exception.
			ex.printStackTrace();
		}
		return allowedFields;
	}
	
	/**
	 * Resolves the authorization check as a (type, key) pair. The allowed-values operations win
	 * first, then any named operation, then the attachment sub-entities. Everything else stays
	 * "crud" with an empty key.
	 */
	public Pair<String,String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo info) throws Exception {
		
		String operationType = "crud";
		String operationKey = "";
		if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
				operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
		} else if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
			operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
		} else if (info.operationName != null) {
			operationType = "convenience_operation";
			if (apiRequest.convenienceOperationName != null) {
				WOConvenienceOperations woConvenienceOp = WOConvenienceOperations.getOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
				// Question allowed values are authorized like plain allowed values, but carry
				// their own operation key.
				if (woConvenienceOp != null && woConvenienceOp == WOConvenienceOperations.QUESTION_ALLOWED_VALUES) {
					operationKey = WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name();
					operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
				}
			}
		}
		else if(info.referringField != null)
		{
			String subEntityName = info.referringField.getName();
			// Only the two attachment sub-entities get a sub_entity check. Other referring fields
			// fall back to crud.
			if("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName))
			{
				operationType = "sub_entity";
				operationKey = subEntityName;
			}
		}
		return Pair.of(operationType, operationKey);
	}
	
	
	/**
	 * Every new query on requests starts from the request, its state and its queue tables.
	 */
	protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) 
	{
		woTransObj.addJoinTables("WorkOrder");
		woTransObj.addJoinTables("WorkOrderStates");
		woTransObj.addJoinTables("WorkOrder_Queue");
	}
	
	
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception {
		
		// Workflow history is persisted for every child operation before any of the history
		// branches below.
		persistWorkFlowHistory(childDO);
				
		URIParseResult uriParseResult = APIContext.getURIContext();
		
		//Add History
		if(uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation)))) 
		{
			WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId, childEntity, childDO, operation, APIContext.getAPIRequest().navigationInfo.getRefField().getName(), childObj);
		}
		
		String childEntityName = childEntity.getName();
		// Tasks and worklogs use the generic child history. Additional cost items use it only on
		// MSP or SCP setups. Notifications have their own history, and other children get none
		// here apart from the upload case.
		if(childEntityName.equals("request_task") || childEntityName.equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && childEntityName.equals("worklog_additional_cost_items")))
		{
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
		else if("request_notification".equals(childEntityName))
		{
			WorkOrderAPIUtil.getInstance().addHistoryForNotification(childObj,parentId,childDO);
		}
	}

	
	/**
	 * Child history is written in addHistoryForChildOperation. Because this override never calls
	 * the superclass, the superclass propagation to the parent does not run for requests.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception { 
		// Dummy call to avoid NPE
		logger.log(Level.FINE, "propagateHistoryToParent Dummy call to avoid NPE");
	}
	
	/**
	 * Converts criteria given on old table and column aliases into criteria on the request's fields
	 */
	@Override
	protected Criteria handleOldFormat(Criteria c) throws Exception 
	{	
		Column col = c.getColumn();
		String colAlias = col.getColumnAlias();
		String tabAlias = col.getTableAlias();
		// Null aliases become empty strings so the equals checks below and the contains("UDF_")
		// checks never hit a null; a column with no alias simply matches no alias branch.
		colAlias = colAlias == null ? "" : colAlias;	//No I18N
		tabAlias = tabAlias == null ? "" : tabAlias;	//No I18N
		
		String fieldName = null;
		
		// The helpdesk scope is saved and cleared so that the criteria built below are not
		// narrowed to the current helpdesk. Every way out of this method must put the saved value
		// back: the EMAILID branch, the CINAME early return and the final restore before the
		// superclass call.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		MDHThreadLocal.setHelpdeskId(null);		
		
		String columnName = col.getColumnName();
		
		// Checks on the raw column name come before all alias checks, so a DEPTNAME or ISVIPUSER
		// column is taken here whatever its table alias is.
		if(columnName.equals("DEPTNAME")) {
			
			fieldName = "department";
			c = new Criteria( Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator() );
			
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(columnName.equals("EMAILID")) {
			
			fieldName = "requester";
			// Requester lookups by email keep the helpdesk scope, so it is restored before the
			// branch builds its criteria rather than only at the end.
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
			
			// When the spam-filter flag is set, the incoming criteria is kept on its own column
			// and wrapped in a sub query. The sub query selects the requester entity's identifier,
			// and the request's requester column is then matched against that derived column.
			Object isForSpam = MDHThreadLocal.getAdditionalInfo("isForReqSpamFilter");
			
			if(isForSpam != null) 
			{
				Field userField = EntityFields.getFieldByName(entity, fieldName);
				Field idField = EntityFields.getIdentifierField(userField.getRefEntity());
				SelectQuery sq =  getSubQueryForRefEntity(userField.getRefEntity());
				sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
				sq.setCriteria(c);
				
				DerivedColumn derivedCol = new DerivedColumn( idField.getColumnName(), sq);
				c = new Criteria(getCriteriaColumnForField(userField), derivedCol, 8);
			}
			else
			{
				c = new Criteria( Column.getColumn("AaaContactInfo", columnName), c.getValue(), c.getComparator() );
				c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
			}
		}
		else if(columnName.equals("ISVIPUSER")) {
			
			fieldName = "requester";
			c = new Criteria( Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("cri")){
			
			fieldName = "created_by";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("MODENAME") && tabAlias.equals("mdd"))//No I18N
		{
			
			fieldName = "mode";
			c = new Criteria( Column.getColumn("ModeDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("QUEUENAME") && tabAlias.equals("qd")) //No I18N
		{	
			fieldName = "group";
			c = new Criteria( Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("QUEUENAME") && tabAlias.equals("qdsla")) //No I18N
		{	
			fieldName = "sla_violated_group";
			c = new Criteria( Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("QUEUENAME") && tabAlias.equals("qdfrsla")){
			
			fieldName = "fr_sla_violated_group";
			c = new Criteria( Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("aau")){
			
			fieldName = "requester";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("tisla")){
			
			fieldName = "sla_violated_technician";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("tifrsla")){
			
			fieldName = "fr_sla_violated_technician";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("ti")){
			
			fieldName = "technician";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("DEPTNAME") && tabAlias.equals("dpt")){
			
			fieldName = "department";
			c = new Criteria( Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("CATEGORYNAME") && tabAlias.equals("cd")){
			
			fieldName = "category";
			c = new Criteria( Column.getColumn("CategoryDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("scd")){
			
			fieldName = "subcategory";
			c = new Criteria( Column.getColumn("SubCategoryDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("icd")){
			
			fieldName = "item";
			c = new Criteria( Column.getColumn("ItemDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("rtdef")){//No I18N
			
			fieldName = "request_type";
			c = new Criteria( Column.getColumn("RequestTypeDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("urgdef")){//No I18N
			
			fieldName = "urgency";
			c = new Criteria( Column.getColumn("UrgencyDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("impdef")){//No I18N
			
			fieldName = "impact";
			c = new Criteria( Column.getColumn("ImpactDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("sdo")){//No I18N
			
			fieldName = "site";
			c = new Criteria( Column.getColumn("SDOrganization", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("serdef")){//No I18N
			
			fieldName = "service_category";
			c = new Criteria( Column.getColumn("ServiceDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("STATUSNAME") && tabAlias.equals("appStDef")){//No I18N
			
			fieldName = "approval_status";
			c = new Criteria( Column.getColumn("ApprovalStatusDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("CINAME") && tabAlias.equals("ci"))			//No I18N
		{
			// Match linked assets through a sub query on Resources
			Column col1 = c.getColumn();
			String tableName = "Resources";
			col1 = Column.getColumn(tableName, "RESOURCENAME");
			c = new Criteria(col1, c.getValue(), c.getComparator());
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "RESOURCEID"));
			sq.setCriteria(c);
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			
			DerivedColumn dc = new DerivedColumn("RESOURCEID", sq);
			// This branch returns directly, so it restores the helpdesk itself and skips the
			// superclass conversion.
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
			return new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), dc, 8);			
		}
		else if(colAlias.equals("REGIONNAME") && tabAlias.equals("regionDef")){		//No I18N	
			
			Column col1 = c.getColumn();
			String tableName = col1.getDefinition().getTableName();
			col1 = Column.getColumn(tableName, col1.getColumnName());
			c = new Criteria(col1, c.getValue(), c.getComparator());
			
			// Region sits two references away from the request. The criteria is first lifted onto
			// the site entity's region field, then onto the request's site field.
			c = getCriteriaForField(Entity.getByName("site").getFieldByName("region"), c, 8);
			c = getCriteriaForField(entity.getFieldByName("site"), c, 8);
		}
		else if(colAlias.equals("PRIORITYNAME") && tabAlias.equals("pd")){//No I18N
			
			fieldName = "priority";
			c = new Criteria( Column.getColumn("PriorityDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("LEVELNAME") && tabAlias.equals("lvd")){//No I18N
			
			fieldName = "level";
			c = new Criteria( Column.getColumn("LevelDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("oboau")) //No I18N
		{
			fieldName = "on_behalf_of";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("ISPENDING") && tabAlias.equals("std")) //No I18N
		{
			fieldName = "status";
			c = new Criteria( Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("SLANAME") && tabAlias.equals("slad")) //No I18N
		{
			fieldName = "sla";
			c = new Criteria( Column.getColumn("SLADefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("TEMPLATENAME") && tabAlias.equals("rtl")) //No I18N
		{
			fieldName = "template";
			c = new Criteria( Column.getColumn("RequestTemplate_List", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("rcode")) //No I18N
		{
			fieldName = "closure_code";
			c = new Criteria( Column.getColumn("RequestClosureCode", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("STATUSNAME") && tabAlias.equals("std")){ //No I18N
			
			fieldName = "status";
			c = new Criteria( Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("ISVIPUSER") && tabAlias.equals("SDUser")){ //No I18N
			
			fieldName = "requester";
			
			c = new Criteria( Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator() );
			
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		// UDFS - Technician and Requester
		else if("techuaf".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "technician";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if("requaf".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "requester";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		// UDFS - Technician and Requester, other table aliases
		else if("techAddFds".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "technician";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if("userAddFds".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "requester";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		
		// Restored before delegating so the superclass and the caller see the helpdesk scope they
		// started with.
		MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		
		return super.handleOldFormat(c);
	}
	
}
