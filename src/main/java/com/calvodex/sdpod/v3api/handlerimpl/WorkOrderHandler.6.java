package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired,JSONArray filterFields) throws Exception {
	if (filterFields != null && filterFields.length() > 0) {
			List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
			ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
			for (int i = 0; i < filterFields.length(); i++) {
				String fieldName = (String) filterFields.get(i);
				// The work order UDF table, the service catalog UDF table and the service category
				// tables are joined directly on WORKORDERID. Each is joined at most once.
				if (!fieldName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) && !fieldName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) && !serviceCategoryTables.contains(fieldName)) {
					Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
					Entity refEntity = fieldObj.getRefEntity();
					if (refEntity != null) {
						// Partial columns for a referenced entity are added when its data is
						// cached. They are also added when the field is neither a default list
						// view column nor among the required fields.
						if (APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName())))) {
							try {
								addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
							} catch (IllegalArgumentException ie) {
								// It's okay
							}
						}
					} else if (fieldObj.getTableName() !=null && !listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))) {
						if (fieldObj.getTableName().equals("RequestResolution")) {
							// RequestResolution is keyed by REQUESTID, which matches
							// WorkOrder.WORKORDERID.
							Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[] {"WORKORDERID"}, new String[] {"REQUESTID"}, 1);
							listViewQuery.addJoin(j);
						} else if (fieldObj.getTableName().equals("WorkOrderToDescription")) {
							Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
							listViewQuery.addJoin(j);
						}
					}
				} else {
					List<Table> tableList = listViewQuery.getTableList();
					if (!tableList.contains(Table.getTable(fieldName))) {
						String[] woIDColumn = new String[]{"WORKORDERID"};
						Join udfJoin = new Join("WorkOrder", fieldName, woIDColumn, woIDColumn, 1);
						listViewQuery.addJoin(udfJoin);
					}
				}
			}
			listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
		}
	}
 
	protected SelectQuery modifyListQuery(ListInfo input,SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()); 
		if("projects".equals(apiRequest.firstTokenInPath))
		{
		    transObj.addJoinTables("WOToProjects");
		}
		// The query is rebuilt only for a plain list call. Allowed-values lookups, convenience
		// operations and a null original query all return the original query unchanged.
		if (origQuery != null && input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) {
			Criteria origCrit = origQuery.getCriteria();
            // Every join table is added as a left join, so rows are kept even when joined data is
            // absent.
            boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
            Arrays.fill(isLeftJoins, true);
            SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins,null);
			handleSortField(input, sql);
			if (transObj.getFilterFields().length() > 0) {
				addJoinsToSelectQuery(sql,input.getRequiredFields(), transObj.getFilterFields());
			}
			// All select columns are cleared here, so addSelectColumnsToSelectQuery alone decides
			// the final columns.
			List<Column> cols = sql.getSelectColumns();
			for (Column column : cols) {
				sql.removeSelectColumn(column);
			}
			
			// Export requests get no range, so every matching row is returned.
			if(!transObj.getIsExport()){
				Range range = getRange(input, true);
				sql.setRange(range);
			}
			
			// Trash filtering under MSP or SCP needs the requester's SDUser row. The join is added
			// only if SDUser is not already in the query.
			if (ServiceDeskUtil.isMSPOrSCP() && input != null && input.getFilterBy() != null && input.getFilterName() != null && input.getFilterName().equalsIgnoreCase("TRASH") 
					&& sql !=null && !sql.getTableList().contains(new Table("SDUser"))){		
				sql.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
			}
			
			
			// On MS SQL the list is built in two passes. The first pass selects only WORKORDERID
			// under the original criteria and range. The second pass swaps that criteria for one
			// that matches just the collected ids.
			if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.setCriteria(origCrit);
				transObj.setListApiNewQuery(sql);
				ArrayList<Long> workorderIds = null;
				try {
					String PK = apiRequest.entity.getIdentifierField().getColumnName();
					Map<Long,Object []> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, PK);
					// Any entry keyed 0 is dropped before the ids are collected.
					resultObj.remove(0l);
					workorderIds = new ArrayList<Long>(resultObj.keySet());
				}catch(QueryConstructionException qex){
					logger.log(Level.SEVERE,qex.getMessage(),qex);
					// A query build failure whose message contains "Improper value" becomes error
					// 4001, and any other build failure becomes 4004. Other exceptions propagate
					// unchanged.
					if(qex.getMessage().contains("Improper value"))	{
						throw new SDPAPIException(4001);
					}else{
						throw new SDPAPIException(4004);
					}
					
				}
				transObj.setWoIdsSelectedInGetAll(workorderIds);
				// The id-criteria swap happens only when at least one id came back. The criteria
				// stored on the transient object is whatever the query held just before the swap.
				if(workorderIds.size() > 0) {
					sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					addSelectColumnsToSelectQuery(sql,input);
					Field idField = EntityFields.getIdentifierField(entity);
					Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
					Criteria idsCrit = new Criteria(pkCol,workorderIds.toArray(),8);
					origCrit = sql.getCriteria();
					sql.setCriteria(idsCrit);
				}
				transObj.setListviewApiCriteria(origCrit);
			} else {
				addSelectColumnsToSelectQuery(sql,input);
				sql.setCriteria(origCrit);
			}
			return sql;
		}
		return origQuery;
	}
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		JSONObject finfo = new JSONObject();
		String field_name = f.getName();
		try {
			if(f.isDynamicField()) {
				String tableName = f.getTableName();
				if(f.getEntity().getName().equals("request_maintenance")) {
					// Maintenance entity table names carry one extra leading character, which is
					// removed before the key is built.
					tableName = tableName.substring(1);
				}
				// The key is the column name alone for service catalog fields. For other tables it
				// is table and column, for example "WorkOrder_Fields" and "UDF_CHAR1" give
				// "WorkOrder_Fields_UDF_CHAR1".
				if(tableName.contains("ServiceCatalog_Fields")) {
					finfo.put("fafr_key",f.getColumnName());
				}else {
					finfo.put("fafr_key",tableName+"_"+f.getColumnName());
					if(tableName.startsWith("ServiceReq_")) {
						Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(tableName);
						String categoryName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
						finfo.put("service_category_name",categoryName);
					}
				}
				// Multi-select UDFs are reported as not sortable, and every other dynamic field as
				// sortable.
				if(field_name.startsWith("udf_multiselect_")){
					finfo.put("sortable",false);
				}else{
					finfo.put("sortable",true);
				}
				boolean is_pii=WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name,tableName );
				finfo.put("is_pii",is_pii);
				try{
					JSONObject constraintObj= WorkOrderAPIUtil.getInstance().getUDFConstraints( field_name,  tableName,  f.getColumnName());
					// An empty constraints object is left out of the field info.
					if(constraintObj!=null && (!constraintObj.toString().equals("{}")) ){ 
						finfo.put("constraints",constraintObj );
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)) {
				finfo.put("fafr_key",WorkOrderAPIUtil.getFAFRKeys().get(field_name));
			}	
			
			if(apiRequest != null) {
				InputData inputData = apiRequest.inputData;
				JSONObject inputJson = inputData.getInputJSON();
				if(inputJson != null) {
					String forStr = inputJson.optString("for");
					RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
					// For field update meta, the dependency chain is category, then subcategory,
					// then item.
					if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isFieldUpdateMetaInfo()) {
						//Add dependent field info for ex: subcategory depends on category
						if("subcategory".equals(f.getName())){
							finfo.put("depends_on","category");
						}
						else if("item".equals(f.getName())){
							finfo.put("depends_on","subcategory");
						}
					} else if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isCriteriaMetaInfo()) {
						
						WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
							
						
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return finfo;
		
	}
	
	@Override
	protected boolean includeChildFields(Field f, Field childfield , InputData inputData) {
		
		ArrayList<String> userSubFieldsList = new ArrayList<String>();
		userSubFieldsList.add("employee_id");
		userSubFieldsList.add("email_id");
		userSubFieldsList.add("secondary_emailids");
		// is_vipuser is not offered under an SCP license.
		if(!ServiceDeskUtil.isSCPLicense()) {
			userSubFieldsList.add("is_vipuser");
		}		
		userSubFieldsList.add("jobtitle");
		userSubFieldsList.add("cost_per_hour");
		// is_technician is not offered as a child of the technician field itself.
		if(!"technician".equals(f.getName())){
			userSubFieldsList.add("is_technician");	
		}
		ArrayList<String> siteSubFieldsList = new ArrayList<String>();
		siteSubFieldsList.add("name");
		siteSubFieldsList.add("description");
		siteSubFieldsList.add("city");
		siteSubFieldsList.add("state");
		siteSubFieldsList.add("postal_code"); 
		siteSubFieldsList.add("country");
		siteSubFieldsList.add("region");			
		
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			String forParam = inputData.getInputJSON().optString("for");
			RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);//criteria - automation or request_rule
			if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) { //both for request and workorder
				if("status".equals(f.getName()) && "name".equals(childfield.getName())) {
					return true;
				}
			}else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()) {
				if("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName()) || "created_by".equals(f.getName())) {
					if(userSubFieldsList.contains(childfield.getName())) {
						// cost_per_hour is withheld for timer, pre-rule and post-rule criteria,
						// but offered for other criteria.
						if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && ("request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam))) {
							return false;
						} else {
							return true;
						}
					}
				} else if("status".equals(f.getName())) {
					if("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
						return true;
					}
				} else if("site".equals(f.getName())){
					if(siteSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
				// In criteria meta, any field with a referenced entity exposes its name child.
				if(f.getRefEntity() != null) {
					if("name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
				}
			} else if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()) { // only request
				if("group".equals(f.getName()) && "name".equals(childfield.getName()))
				{
					return true;
				}
				if("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName()))
				{
					if(userSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
				if("site".equals(f.getName())){
					if(siteSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
			} else if(forStrEnum != null && forStrEnum.forStr.equals("request_pre_rule.field_update")){
				if("group".equals(f.getName()) && "name".equals(childfield.getName()))
				{
					return true;
				}
			}
		} 
		// Child fields not matched above fall back to the default rules.
		return super.includeChildFields(f, childfield ,inputData);
	}
	@Override
	 protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    	{
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
    	SDResourceBundle bnd = new SDResourceBundle(userId);
    	HashSet allowedFieldSet = null;
	    	InputData inputData = apiRequest.inputData;
	    	JSONObject inputJson = inputData.getInputJSON();
	    	String forStr="";
	    	Long templateID = null;
	    	WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
	    	if(inputJson != null){
	    		// optString returns an empty string when "for" is missing, so forStr is never null
	    		// after this.
	    		forStr = inputJson.optString("for");
				if(forStr !=null && forStr.equalsIgnoreCase("requestproperties")){
					allowedFieldSet = new HashSet();
					// Without a template in the input, the allowed fields are looked up with a
					// null template id.
					if(inputJson.has("template")){
						templateID = inputJson.getJSONObject("template").getLong("id");
					}
					HashSet templateFields =  WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
					allowedFieldSet.addAll(templateFields);
				}/*Service catalog Template Cases Handling**/
				else if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr))) {
					transObj.setLoadUdfFor("service");
				}
				else if (inputJson.optJSONArray("templates") != null && inputJson.optJSONArray("templates").length()>0) {
			        JSONArray templates = inputJson.optJSONArray("templates");
			        allowedFieldSet = new HashSet();
			        for(int i=0; i< templates.length(); i++){
			            Long templateId = templates.getJSONObject(i).getLong("id");
			            HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
			            allowedFieldSet.addAll(templateFields);
			        }
				}
	    	}
	    	// allowedFieldSet stays null when no template rules applied.
	    	transObj.setTemplateFields(allowedFieldSet);
	    	JSONObject meta_info = super.getMetaInfoFor(apiRequest);
    		// maintenance and service_category are always reported as not sortable.
    		if(meta_info.getJSONObject("fields").has("maintenance")){
    			meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable", false);
    		}
    		if(meta_info.getJSONObject("fields").has("service_category")){
    			meta_info.getJSONObject("fields").getJSONObject("service_category").put("sortable", false);
    		}
	    	JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info,forStr,allowedFieldSet);
	    	// Templates and resources are added only when no "for" value was given, or for
	    	// requestproperties.
	    	if (forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
	    		JSONObject arr = metaObj.getJSONObject("fields");
	    		Long entityID = inputData.getEntityId();
	    		// An explicit template in the input takes precedence over the template of the
	    		// existing work order.
	    		if(inputJson != null && inputJson.has("template")){
	    			templateID = inputJson.getJSONObject("template").getLong("id");
	    		}else if(entityID != null){
	    			templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
	    		}
	    		// Only catalog templates contribute a resources entry.
	    		if(templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)){
		    		JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
		    		JSONObject templateFieldsJson = new JSONObject();
		    		WOTemplateUtil.getInstance().addResourceInfo(catalogResources,templateFieldsJson);
		    		arr.put("resources",templateFieldsJson);
	    		}
	    		
	    	// requestproperties also lists requester, attachments and resolution, with display
	    	// names from the user's resource bundle.
	    	if (forStr.equalsIgnoreCase("requestproperties")) {
				JSONObject requesterObj = new JSONObject();
				requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
				arr.put("requester", requesterObj);
				JSONObject attachmentsObj = new JSONObject();
				attachmentsObj.put("display_name", bnd.getString("sdp.common.attachments"));
				arr.put("attachments",attachmentsObj);
				JSONObject resolutionObj = new JSONObject();
				resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
				arr.put("resolution",resolutionObj);	
	    	}	
			metaObj.put("fields", arr);
	    	}
	    	return metaObj;
    	}
	@Override
	protected boolean isMergedField(Column leftCol, Column rightCol) {
		if(leftCol!=null && rightCol!=null) { 
		// A RECIPIENT_EMAIL column paired with TO_CC_BCC counts as one merged field.
		if((leftCol.getColumnName().equals("RECIPIENT_EMAIL")) && (rightCol.getColumnName().equals("TO_CC_BCC"))) {
			return true;
		}	
		}
		return super.isMergedField(leftCol, rightCol);
	}

	@Override
	protected Field getFieldForColumn(Column leftcol, Object rightVal) {
		 if(leftcol == null)
		    {
		    	return null;
		    }
	    	
	        /*
	         * if mailid_to is email_to/email-cc
	         */
	        if(leftcol.getColumnName().equals("RECIPIENT_EMAIL")){
	        	// "to" and "cc" are matched case-insensitively and mapped to email_to and
	        	// email_cc. Any other value is lowercased and used as the field name.
	        	if(rightVal.toString().equalsIgnoreCase("to")){
	            	rightVal ="email_to";
	            }else if(rightVal.toString().equalsIgnoreCase("cc")){
	            	rightVal  = "email_cc";
	            }
	        	return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
	        }
	        
	        else if(leftcol.getTableAlias().startsWith("ServiceReq_")) {
	        	try {
	        		/*
	        		 * handling all the custom fields for requets
	        		 */
	        		String udfTableName = leftcol.getTableAlias();
					DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
					// When the base UDF table has no ColumnAliases and the helpdesk is not the
					// default one, the table name with the helpdesk id as a suffix is tried.
					if (!dob.containsTable("ColumnAliases")) {
						Long hepDeskId = MDHThreadLocal.getHelpdesk();
						if(hepDeskId!=null && !MDHSettings.getInstance().isDefaultHelpdesk(hepDeskId)){
							dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName+"_"+hepDeskId);
						}
					}
					if(dob.containsTable("ColumnAliases")) {
						Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),(Object)leftcol.getColumnName(),0);
						Row row = dob.getRow("ColumnAliases", cri);
						if(row!=null) {	
								Long id =(Long) row.get("COLUMNALIASESID"); //No I18N
								String fieldType= (String) row.get("FIELD_TYPE"); //NO I18N
								CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
								String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
								JSONObject fieldJson = new JSONObject();
								fieldJson.put("name",name);
								fieldJson.put("type", customType.getApiType());
								fieldJson.put("display_name",(String) row.get("ALIASNAME"));	
								fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable() );
								String tableName=(String) row.get("TABLENAME");
								String relTable = tableName;
								String columnName=(String) row.get("COLUMNNAME");
								fieldJson.put("relational_mapping",relTable+"."+columnName);
								List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
								Field udfHolder = null;
								// The dynamic field is built only under the udf_fields holder.
								// Without that holder, or without a matching alias row, the
								// default lookup is used.
								for (int i = 0; i < udfHolders.size(); i++) {
									udfHolder =  udfHolders.get(i);
									if(udfHolder.getName().equals("udf_fields")){
										return new DynamicField(udfHolder,fieldJson,id);
									}
								}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	      }	     
	        return super.getFieldForColumn(leftcol, rightVal);
	}
}
