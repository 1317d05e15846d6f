/*
 * Builds one "pm_task" JSON payload per stored work-order record so that
 * DefaultEntityMigrationHandler can transform and send it. getTotalCount runs first and seeds two
 * shared values: the task-template id offset (keyValue) and the target's org roles
 * (orgRolesFromOD). getData then loads the record with getRequestDetailsDO and fills lookup
 * objects from the joined rows. It adds assets, task template ids and user-defined fields, and for
 * catalog templates it also adds resource answers and approvers. getData sets serviceReqTable
 * before getUDFieldsJSON runs, because getColumnAliasesDoForPMTask reads that field. The static
 * schedule helpers turn Calendar and Periodic rows into scheduler JSON for getScheduleAsJson.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold state across calls. keyValue and orgRolesFromOD are written by getTotalCount and
 * read by getTaskTemplateIds and getApproversJSON. serviceReqTable is written by getData and read
 * by getColumnAliasesDoForPMTask. If one instance handled two records at the same time, they would
 * share these values.
 */
public class PMTaskMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(PMTaskMigrationHandler.class.getName());
    
    private WorkOrderUtil woUtil = null;
    
    /**
     * Offset added to every RequestTaskTemplate MAPPINGID that getTaskTemplateIds emits. It stays
     * 0 until getTotalCount finds at least one TaskDetails row.
     */
    private Long keyValue = 0L;
	/**
	 * Target org roles keyed by role name, where each entry carries an "xpath" value. It is filled
	 * only when getTotalCount sees a positive count and ServiceCatalog is enabled. Otherwise it
	 * stays null, and getApproversJSON reads it.
	 */
	private JSONObject orgRolesFromOD;
	/**
	 * Holds the service request table of the most recent catalog template seen by getData. It
	 * starts empty and is not cleared for non-catalog records, so it keeps the last value set on
	 * this instance.
	 */
	private String serviceReqTable = "";

    public PMTaskMigrationHandler() {
        logger.log(Level.INFO, "PMTaskMigrationHandler instantiated");
    }
    
    @Override
    public Long getTotalCount() throws Exception {
        // The base count decides whether any setup is needed. With zero records, neither keyValue
        // nor orgRolesFromOD is loaded.
        Long totalCount = super.getTotalCount();
        if (totalCount > 0) {
        	SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			// Sorting TASKID in descending order and limiting the range to one row fetches only
			// the highest TASKID, not the whole table.
			taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
			Range range = new Range(1, 1);
			taskQuery.setRange(range);
			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			if (dob.containsTable("TaskDetails")) {
				Row row = dob.getFirstRow("TaskDetails");
				// Example: if the highest TASKID is 5000, keyValue becomes 6000, and a task
				// template MAPPINGID of 12 is later sent as "6012". Because the offset lies above
				// every TaskDetails id, the shifted ids start past the existing task ids.
				keyValue = ((Long)row.get("TASKID")) + 1000;
			}
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				// Fetched once per count and reused by getApproversJSON for every catalog record.
				// This means getTotalCount must run before getData reaches a catalog template.
				orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap);
			}
        }
        return totalCount;
    }
    
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // Stays "" when the record has no RequestTemplate_List row. The template id parsed from it
        // drives the catalog check, the task template lookup and the service table lookup below.
        String reqTemplateID = "";
        boolean isCatalogTemplate = false;
    	JSONObject entityData = new JSONObject();
		JSONObject entityFields = new JSONObject();
        Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
        // One query returns the work order with every lookup table joined to it. Each optional
        // table may be missing from the result, so each getRow below is checked for null before
        // use.
        DataObject dataObject = getRequestDetailsDO(primaryKeyValue);
        if(!dataObject.isEmpty()) {
            Row row = dataObject.getRow("RequestTypeDefinition");
            JSONObject jsonObject = null;
            if(row!=null) {
                jsonObject = new JSONObject();
                // Lookup ids are sent as strings through toString(), and names are sent as stored.
                // The same {"id","name"} shape repeats for the other definition tables.
                jsonObject.put("id", row.get("REQUESTTYPEID").toString());
                jsonObject.put("name", row.get("NAME"));
                entityFields.put("request_type", jsonObject);
            }
            row = dataObject.getRow("ModeDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("MODEID").toString());
                jsonObject.put("name", row.get("MODENAME"));
                entityFields.put("mode", jsonObject);
            }
            row = dataObject.getRow("StatusDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("STATUSID").toString());
                jsonObject.put("internal_name", row.get("INTERNALNAME"));
                jsonObject.put("name", row.get("STATUSNAME"));
                entityFields.put("status", jsonObject);
            }
            row = dataObject.getRow("LevelDefinition");
            if(row!=null){
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("LEVELID").toString());
                jsonObject.put("name", row.get("LEVELNAME"));
                entityFields.put("level", jsonObject);
            }
            row = dataObject.getRow("ImpactDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("IMPACTID").toString());
                jsonObject.put("name", row.get("NAME"));
                entityFields.put("impact", jsonObject);
            }
            
            // SWorkOrderStates supplies the impact details and the WORKORDERID. Under an MSP
            // license, that WORKORDERID later picks the account mapping row.
            row = dataObject.getRow("SWorkOrderStates");
            Long workorderId = null;
            if(row!=null) {
                entityFields.put("impact_details", row.get("IMPACTDETAILS"));
                workorderId = row.getLong("WORKORDERID");
            }
            
            row = dataObject.getRow("PriorityDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("PRIORITYID").toString());
                jsonObject.put("name", row.get("PRIORITYNAME"));
                entityFields.put("priority", jsonObject);
            }
            row = dataObject.getRow("CategoryDefinition");
            if(row!=null){
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("CATEGORYID").toString());
                jsonObject.put("name", row.get("CATEGORYNAME"));
                entityFields.put("category", jsonObject);
            }
            row = dataObject.getRow("SubCategoryDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id",row.get("SUBCATEGORYID").toString());
                jsonObject.put("name",row.get("NAME"));
                entityFields.put("subcategory",jsonObject);
            }
            
            row = dataObject.getRow("ItemDefinition");
            if(row!=null){
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("ITEMID").toString());
                jsonObject.put("name", row.get("NAME"));
                // The item keeps its own SUBCATEGORYID as a string, so the item carries its
                // subcategory link inside the same object.
                jsonObject.put("subcategory", row.get("SUBCATEGORYID").toString());
                entityFields.put("item", jsonObject);
            }
            
            row = dataObject.getRow("RequestTemplate_List");
            if(row!=null){
                jsonObject = new JSONObject();
                // The template id is captured here because it is reused below for
                // isCatalogTemplate, getTaskTemplateIds and the PARENT_SERVICE lookup.
                reqTemplateID = row.get("TEMPLATEID").toString();
                jsonObject.put("id",reqTemplateID);
                jsonObject.put("name",row.get("TEMPLATENAME"));
                entityFields.put("template",jsonObject);
            }
            // A catalog template switches on the resources, service_approvers and service-table
            // UDF steps that come after the common fields.
            isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.parseLong(reqTemplateID));
            
            row = dataObject.getRow("AaaUser");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id",row.get("USER_ID").toString());
                // The email comes from a separate lookup by USER_ID. The requester object leaves
                // out "email_id" when no email is found.
                String emailId = ServiceDeskUtil.getInstance().getUserEMailID((Long)row.get("USER_ID"));
                if(emailId!=null){
                    jsonObject.put("email_id",emailId);
                }
                jsonObject.put("name", row.get("FIRST_NAME"));
                entityFields.put("requester", jsonObject);
            }
            // The technician comes from OWNERID on SWorkOrderStates. No "technician" key is
            // written when OWNERID is null.
            if(dataObject.getRow("SWorkOrderStates").get("OWNERID") != null) {
                Long ownerId = (Long) dataObject.getRow("SWorkOrderStates").get("OWNERID");
                jsonObject = new JSONObject();
                jsonObject.put("id", ownerId.toString());
                jsonObject.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(ownerId));
                entityFields.put("technician", jsonObject);
            }
            entityFields.put("subject", dataObject.getRow("SWorkOrder").get("TITLE"));
            if(dataObject.getRow("SWorkOrder").get("DESCRIPTION") != null) {
                entityFields.put("description",dataObject.getRow("SWorkOrder").get("DESCRIPTION"));
            }
            if(dataObject.getRow("SWorkOrder").get("RESOLUTION") != null) {
            	// The resolution text is nested as {"content": text}, whereas the description is
            	// sent as a plain string.
            	entityFields.put("resolution",new JSONObject().put("content",dataObject.getRow("SWorkOrder").get("RESOLUTION")));
            }
            if(dataObject.getRow("SWorkOrderStates").get("EMAIL_CC") != null) {
                // The stored EMAIL_CC string is turned into a JSON array by WorkOrderAPIUtil
                // before it is sent as email_ids_to_notify.
                entityFields.put("email_ids_to_notify",WorkOrderAPIUtil.getInstance().getJSONArrayFromString(dataObject.getRow("SWorkOrderStates").getString("EMAIL_CC")));
            }
            
            // Always present: it is an empty array when the work order has no linked assets.
            entityFields.put("assets", getAssetsJSON(primaryKeyValue));
            
            row = dataObject.getRow("SDOrganization");
            if(row!=null) {
            	jsonObject = new JSONObject();
            	jsonObject.put("id", row.get("ORG_ID").toString());
            	jsonObject.put("name", row.get("NAME"));
            	entityFields.put("site", jsonObject);
            }
            row = dataObject.getRow("QueueDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("QUEUEID").toString());
                jsonObject.put("name", row.get("QUEUENAME"));
                // The group embeds a copy of the site object when a site was found above, so the
                // site step must run before the group step.
                if(entityFields.has("site")) {
                	jsonObject.put("site", entityFields.getJSONObject("site"));
                }
                
                entityFields.put("group", jsonObject);
            }
            row = dataObject.getRow("ServiceDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("SERVICEID").toString());
                jsonObject.put("name", row.get("NAME"));
                entityFields.put("service_category", jsonObject);
            }
            row = dataObject.getRow("UrgencyDefinition");
            if(row!=null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", row.get("URGENCYID").toString());
                jsonObject.put("name", row.get("NAME"));
                entityFields.put("urgency", jsonObject);
            }
            // Only task templates of this request template that are linked to the work order are
            // listed, and their ids are shifted by keyValue.
            entityFields.put("request_template_task_ids", getTaskTemplateIds(primaryKeyValue.longValue(), Long.parseLong(reqTemplateID)));
            
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                // Under an MSP license, the account mapping row for this WORKORDERID is looked up
                // in the already-loaded DataObject. Its ACCOUNTID is then matched to
                // AccountDefinition ORG_ID, which gives the customer id and ORG_NAME.
                Criteria crit = new Criteria(Column.getColumn("SWorkOrderAccountMapping", "WORKORDERID"), workorderId, 0);
        	    row= dataObject.getRow("SWorkOrderAccountMapping",crit);
                if(row != null){
                    Long accountId = row.getLong("ACCOUNTID");
                    crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0);
                    row = dataObject.getRow("AccountDefinition",crit);
                    jsonObject = new JSONObject();
                    jsonObject.put("id", row.get("ORG_ID"));
                    jsonObject.put("name", row.get("ORG_NAME"));
                    entityFields.put("customer", jsonObject);
                }
            }
    	}
        
        // scheduler is always an empty object here, because getData does not call
        // getScheduleAsJson.
        entityFields.put("scheduler", new JSONObject());
        entityFields.put("id", primaryKeyValue.toString());
        // STATE comes from the MaintenanceDetails row joined by WORKORDERID = MAINTENANCEID in
        // getRequestDetailsDO.
        entityFields.put("maintenancestate", dataObject.getRow("MaintenanceDetails").get("STATE"));
        String pmTaskServiceReqTable = "";
        if(isCatalogTemplate) {
        	// getResourcesJSON writes "resources" directly into entityFields, and only when at
        	// least one answer resolved.
        	getResourcesJSON(primaryKeyValue, entityFields);
        	entityFields.put("service_approvers", getApproversJSON(primaryKeyValue));
        	Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, 0);
    		// The template's PARENT_SERVICE gives the service id, which is used for both the PM
    		// task table and the service request table.
    		Long serviceId = (Long) dataObject.getRow("RequestTemplate_List",sercrit).get("PARENT_SERVICE");
    		pmTaskServiceReqTable = ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceId);
			// serviceReqTable has to be set before getUDFieldsJSON runs, because
			// getColumnAliasesDoForPMTask reads it to pick the service request aliases.
			serviceReqTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
        }
        // For non-catalog templates pmTaskServiceReqTable stays "", so only the work-order field,
        // multi-field and service catalog field tables supply values.
        entityFields.put("udf_fields", getUDFieldsJSON(primaryKeyValue.longValue(), pmTaskServiceReqTable));

        entityData.put("pm_task", entityFields);
        // The fields are wrapped under "pm_task" and then passed to the inherited transform, which
        // produces the final payload.
        return getTransformedEntityData(entityData);
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // For "pm_task" this returns one map with module REQUEST. For any other entity name it
        // returns an empty list.
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        if (entityName.equals("pm_task")) {
            udfMap.put("module", "REQUEST");
            udfModuleMap.add(udfMap);
        }
        return udfModuleMap;
    }

    @Override
    public Criteria getUDFCriteria() throws Exception {
        if (entityName.equals("pm_task")) {
            // Selects ColumnAliases rows by TABLENAME against the starred work-order field
            // strings. The service catalog strings are added only when that module is enabled. Any
            // entity name other than "pm_task" gets null.
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
            if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            	criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2));
            	criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2));
            }
            return criteria;
        }

        return null;
    }

    @Override
    public Boolean appendCreatedTimeCriteria() {
        return false;
    }
    
    @Override
    public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames = new ArrayList<>();
		htmlFieldNames.add("description");
		htmlFieldNames.add("resolution");
		return htmlFieldNames;
	}
    
    private DataObject getResourcesDo(long woId) throws Exception {

        // Loads, in one query, every resource of the work order with its question-to-answer
        // mappings, the questions, and the option, software and component tables. getResourcesJSON
        // then resolves answers in memory. Rows are sorted by MAPPINGID and QUESTIONID, then by
        // ANSWER in the other direction.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SWO_Resources"));
        sq.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
        sq.addSelectColumn(Column.getColumn("Questions", "*"));
        sq.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
        sq.addSelectColumn(Column.getColumn("Question_Options", "*"));
        sq.addSelectColumn(Column.getColumn("Question_Software_Options", "*"));
        sq.addSelectColumn(Column.getColumn("Question_Component_Options", "*"));
        sq.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), true));
        sq.addSortColumn(new SortColumn(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), true));
        sq.addSortColumn(new SortColumn(Column.getColumn("SResourcesQAMapping", "ANSWER"), false));
        // SWO_Resources.UID links to SResourcesQAMapping.MAPPINGID. The three option tables join
        // on QUESTIONID. Software options reach SoftwareList by SOFTWAREID, and component options
        // reach ComponentDefinition by PRODUCTID = COMPONENTID.
        sq.addJoin(new Join("SWO_Resources", "SResourcesQAMapping", new String[] {"UID"}, new String[] {"MAPPINGID"}, 1));
        sq.addJoin(new Join("SResourcesQAMapping", "Questions", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1));
        sq.addJoin(new Join("SResourcesQAMapping", "Question_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1));
        sq.addJoin(new Join("SResourcesQAMapping", "Question_Component_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1));
        sq.addJoin(new Join("SResourcesQAMapping", "Question_Software_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1));
        sq.addJoin(new Join("Question_Software_Options", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, 1));
        sq.addJoin(new Join("Question_Component_Options", "ComponentDefinition", new String[] {"PRODUCTID"}, new String[] {"COMPONENTID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "WOID"), woId, 0));
        return DataAccessUtil.getInstance().get(sq);
    }

	/**
	 * Builds "resources" from the answers stored for each resource of the work order. Each answer
	 * is resolved in this order: first an option of the same question with equal text, then a
	 * numeric id looked up as a component, then as a software. An answer that is not a whole number
	 * and has no matching option is kept as plain text, and a whole-number one with no component or
	 * software match is dropped.
	 */
	private void getResourcesJSON(long woId, JSONObject entityFields) throws Exception {
		DataObject dObj = getResourcesDo(woId);
		JSONObject resJson = new JSONObject();
		if (!dObj.isEmpty()) {
			Iterator resourceIter = dObj.getRows("SWO_Resources");
	        while (resourceIter.hasNext()) {
	            Row resToPMTaskRow = (Row)resourceIter.next();
	            String resID = resToPMTaskRow.get("RESOURCEID").toString();
	            Long resTempMappingId = resToPMTaskRow.getLong("RESOURCE_ASSOCIATION_ID");
	            // Only the QA mapping rows linked to this resource row through the join are
	            // walked, so answers stay grouped per resource.
	            Iterator qAMappingiter = dObj.getRows("SResourcesQAMapping",resToPMTaskRow); 
	            JSONObject quesJson = new JSONObject();
	            while (qAMappingiter.hasNext()) {
	                Row quesToAnsMap = (Row) qAMappingiter.next();
	                // String.valueOf turns a null ANSWER into the text "null". The check below
	                // treats that the same as an empty answer and skips it.
	                String answer = String.valueOf(quesToAnsMap.get("ANSWER"));
	                Long quesID = (Long) quesToAnsMap.get("QUESTIONID");
	                // First try: an option row of the same question whose OPTIONS text equals the
	                // answer. The search runs on the loaded DataObject, not on the database.
	                Criteria criteria = new Criteria(Column.getColumn("Question_Options", "OPTIONS"), answer, 0);
	                criteria = criteria.and(Column.getColumn("Question_Options", "QUESTIONID"), quesID, 0);
	                Row ansDetRow = dObj.getRow("Question_Options", criteria);
	                // Defaults: id 0 and empty text. These are used only when a branch below does
	                // not overwrite them.
	                Long ansId = 0l;
	                String ans = "";
	                boolean isPlainText = false;
	                if(answer != null && !answer.equals("null") && !answer.equals("")) {
	                	if(ansDetRow != null) {
	                		ansId = (Long) ansDetRow.get("UID");
	                		ans = ansDetRow.get("OPTIONS").toString();
	                	} else if (answer.matches("-?\\d+")){
	                        criteria = new Criteria(Column.getColumn("Question_Component_Options", "PRODUCTID"), Long.parseLong(answer), 0);
	                        ansDetRow = dObj.getRow("Question_Component_Options", criteria);
	                        if(ansDetRow != null) {
	                            ans = ansDetRow.get("PRODUCTID").toString();
	                            criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), Long.parseLong(ans), 0);
	                            Row row = dObj.getRow("ComponentDefinition",criteria);
	                            ans = row.get("COMPONENTNAME").toString();
	                            ansId = (Long) row.get("COMPONENTID");
	                        } else {
	                            criteria = new Criteria(Column.getColumn("Question_Software_Options", "SOFTWAREID"), Long.parseLong(answer), 0);
	                            ansDetRow = dObj.getRow("Question_Software_Options", criteria);
	                            if(ansDetRow != null) {
	                                ans = ansDetRow.get("SOFTWAREID").toString();
	                                criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), Long.parseLong(ans), 0);
	                                Row row = dObj.getRow("SoftwareList",criteria);
	                                ans = row.get("SOFTWARENAME").toString();
	                                ansId = (Long) row.get("SOFTWAREID");
	                            }
	                        }
	                    } else {
	                    	isPlainText = true;
	                    }
	                
		                // Skips answers that are whole numbers but match no component or software.
		                // Both flags are false for those answers, so nothing is written for them.
		                if(ansDetRow != null || isPlainText) {
		                	// For option, component or software matches, the question row is found
		                	// through the matched row. Plain-text answers have no matched row, so
		                	// the question is fetched by QUESTIONID instead.
		                	Row quesDetRow = dObj.getRow("Questions", ansDetRow);
		                    if(isPlainText) {
		                    	criteria = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesID, 0);
		                    	quesDetRow = dObj.getRow("Questions", criteria);
		                    	ans = answer;
		                    }
		                    String quesType = (String) quesDetRow.get("TYPE");
		                    boolean isCheckBox = false;
		                    if ("checkbox".equals(quesType)) {
		                        quesType = "check";
		                        isCheckBox = true;
		                    } else if ("radio".equals(quesType)) {
		                        quesType = "select";
		                    }
		                    // Example: checkbox question 42 becomes key "qstn_check_42", radio
		                    // question 42 becomes "qstn_select_42", and other question types keep
		                    // their stored TYPE in the key.
		                    String quesKey = "qstn_" + quesType + "_" + quesID;
		                    JSONObject ansObj = new JSONObject();
		                    // Resolved answers become {"id","name"}, and plain-text answers become
		                    // {"value": raw answer}.
		                    if(!isPlainText) {
		                   		ansObj.put("id", ansId);
		                    	ansObj.put("name", ans);
		                    } else {
		                    	ansObj.put("value", ans);
		                    }
		                    // Checkbox answers for the same question collect into one array, and
		                    // the first answer creates it. For other types, a later row with the
		                    // same key replaces the earlier one.
		                    if (isCheckBox && quesJson.isNull(quesKey)) {
			                    quesJson.put(quesKey, new JSONArray().put(ansObj));
		                    }else if (isCheckBox) {
		                        quesJson.getJSONArray(quesKey).put(ansObj);
		                    } else {
		                        quesJson.put(quesKey, ansObj);
		                    }
		                }
	                }
	            }
	            // Each resource is keyed "res_" plus its RESOURCE_ASSOCIATION_ID and is added only
	            // if it produced at least one answer.
	            if (quesJson.length() != 0) {
	                resJson.put("res_" + resTempMappingId, quesJson);
	            }
	        }
		}
		if (resJson.length() != 0) {
			entityFields.put("resources", resJson);
		}
	}
    
    /**
     * Joins the work order's approval rows to OrgRoles by ORGROLEID. Each role name is mapped to
     * its target name, and only roles found in orgRolesFromOD are kept, as {"xpath":{"path":...}}.
     * Each approval row with a USERID becomes a user entry holding id, name and email. The result
     * always has both "org_roles" and "users", and either array may be empty.
     */
    private JSONObject getApproversJSON(long woId) throws Exception{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SApprovalDetails")); 
        selectQuery.addSelectColumn(Column.getColumn("SApprovalDetails","*"));
        selectQuery.addSelectColumn(Column.getColumn("OrgRoles","*"));
        selectQuery.addJoin(new Join("SApprovalDetails","OrgRoles",new String[]{"ORGROLEID"},new String[]{"ORGROLEID"},1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("SApprovalDetails","WOID"), woId, 0));
        DataObject dOb = DataAccessUtil.getInstance().get(selectQuery);
        JSONObject orgRolesJson = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray userDetailsArray = new JSONArray();
        
        if(!dOb.isEmpty()) {
        	Iterator it =	dOb.getRows("OrgRoles");
            while(it.hasNext()) {
                Row approverRow = (Row) it.next();
                String orgRoleName = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP((String)approverRow.get("ORGROLENAME"));
                // Roles that have no matching entry in the target's role list are dropped rather
                // than sent.
                if(!orgRolesFromOD.isNull(orgRoleName)) {
                	String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
                	jsonArray.put(new JSONObject().put("xpath", new JSONObject().put("path", pathName)));
                }
            }
            
            // Users come from the SApprovalDetails rows, separately from the roles. Rows without a
            // USERID add nothing.
            it =	dOb.getRows("SApprovalDetails");
            while(it.hasNext()) {
            	Row row = (Row)it.next();
            	if(row.get("USERID") != null) {
                    JSONObject userJsonObj = new JSONObject();
                    Long userID = (Long)row.get("USERID");
                    userJsonObj.put("id", userID.toString());
                    userJsonObj.put("name", ServiceDeskUtil.getInstance().getUserName(userID));
                    userJsonObj.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userID));
                    userDetailsArray.put(userJsonObj);
                }
            }
        }
        
        orgRolesJson.put("org_roles", jsonArray);
        orgRolesJson.put("users", userDetailsArray);
        return orgRolesJson;
        
    }
    
    /**
     * First gathers the stored values per column name from the dynamic field tables, plus the
     * service table when one is given. A later putAll replaces an earlier value under the same
     * column name. Each ColumnAliases row is then emitted under the key
     * "udf_<kind>_<COLUMNALIASESID>", holding the value of its column. Field types not listed
     * below produce no key.
     */
    public JSONObject getUDFieldsJSON(long woId, String serviceCattable) throws Exception{

        // Physical table names come from MDHSettings by logical name, so the same logical names
        // work however the tables are stored.
        Map<String, String> udfColumnNames=getUdfColNamesForPMTask(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), "WORKORDERID", woId);
        udfColumnNames.putAll(getUdfColNamesForPMTask(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), "WORKORDERID", woId));
        udfColumnNames.putAll(getUdfColNamesForPMTask(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), "WORKORDERID", woId));
        if(serviceCattable != "") {
        	udfColumnNames.putAll(getUdfColNamesForPMTask(serviceCattable, "WORKORDERID", woId));
        }
        DataObject dob = getColumnAliasesDoForPMTask();
        JSONObject jsonObject = new JSONObject();
        // Nothing is emitted when there are no alias rows or the work order has no stored UDF
        // values.
        if(dob.containsTable("ColumnAliases") && !udfColumnNames.isEmpty()){
            Iterator itr = dob.getRows("ColumnAliases");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String columnAliasID = ((Long)row.get("COLUMNALIASESID")).toString();
                String field_type = (String) row.get("FIELD_TYPE");
                String columnName = (String) row.get("COLUMNNAME");
                String columnAliasTableName = (String) row.get("TABLENAME");
                // Adds the same "SReq_" prefix that getUdfColNamesForPMTask puts on ServiceReq_
                // columns, so the alias and the value keys match.
                if(columnAliasTableName.startsWith("ServiceReq_")) {
                	columnName = "SReq_"+columnName;
                }
                if("Single Line".equals(field_type)) {
                    field_type = "udf_sline_"+columnAliasID;
                    // With org.json, putting a null value removes the key, so a field with no
                    // stored value simply does not appear.
                    jsonObject.put(field_type, udfColumnNames.get(columnName));
                } else if("Multi Line".equals(field_type)) {
                    field_type = "udf_mline_"+columnAliasID;
                    jsonObject.put(field_type, udfColumnNames.get(columnName));
                } else if ("Pick List".equals(field_type) || "Radio".equals(field_type)) {
                    // Pick List and Radio share the udf_pick_ key form. Example: alias id 301
                    // becomes "udf_pick_301".
                    field_type = "udf_pick_"+columnAliasID;
                    jsonObject.put(field_type, udfColumnNames.get(columnName));
                }  else if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
                    field_type = "udf_date_"+columnAliasID;
                    // A stored date is wrapped as {"value": stored string}. A missing date falls
                    // to the plain put, which adds no key.
                    if(udfColumnNames.get(columnName) != null) {
                        JSONObject udfDate = new JSONObject();
                        udfDate.put("value", udfColumnNames.get(columnName));
                        jsonObject.put(field_type, udfDate);
                    }else {
                        jsonObject.put(field_type, udfColumnNames.get(columnName));
                    }
                } else if("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
                    field_type = "udf_long_"+columnAliasID;
                    jsonObject.put(field_type, udfColumnNames.get(columnName));
                } else if("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
                    field_type = "udf_decimal_"+columnAliasID;
                    jsonObject.put(field_type, udfColumnNames.get(columnName));
                } else if ("MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
                    field_type = "udf_multiselect_"+columnAliasID;
                    JSONArray multiSelJSNArr = new JSONArray();
                    // Example: "Red;Blue" becomes ["Red","Blue"]. A null or empty value still
                    // emits an empty array, unlike the other types.
                    if(!(null == udfColumnNames.get(columnName) || "".equals(udfColumnNames.get(columnName)))) {
                        multiSelJSNArr = new JSONArray(Arrays.asList(udfColumnNames.get(columnName).split(";")));
                    }
                    jsonObject.put(field_type, multiSelJSNArr);
                }
            }
        }
        return jsonObject;
    }
    
    /**
     * Reads only the first row found for the work order and keeps non-null columns whose names
     * start with udf_, gudf_, UDF_ or GUDF_. Values are stored as strings. Example: column
     * udf_char3 holding "abc" in a table whose name contains ServiceReq_ is stored as
     * "SReq_udf_char3" → "abc". An empty result gives an empty map.
     */
    private Map<String, String> getUdfColNamesForPMTask(String tableName, String critColName, long woId) throws Exception {
    	Map<String, String> udfColumnNames=new HashMap<>();
    	SelectQuery sq=new SelectQueryImpl(Table.getTable(tableName));
    	sq.addSelectColumn(Column.getColumn(tableName, "*"));
    	sq.setCriteria(new Criteria(Column.getColumn(tableName, critColName), woId, 0));
    	DataObject dataObject=DataAccessUtil.getInstance().get(sq);
    	if(!dataObject.isEmpty()){
    		List<String> columnNames=dataObject.getFirstRow(tableName).getColumns();
    		for(String udfColName:columnNames){
    			if(udfColName.startsWith("udf_") || udfColName.startsWith("gudf_") || udfColName.startsWith("UDF_") || udfColName.startsWith("GUDF_")){
    				Row row=dataObject.getFirstRow(tableName);
    				if(row.get(udfColName) != null) {
    					if(tableName.contains("ServiceReq_")) {
    						udfColumnNames.put("SReq_"+udfColName, row.get(udfColName).toString());
    					} else {
    						udfColumnNames.put(udfColName, row.get(udfColName).toString());
    					}
    				}
    			}
    		}
    	}
    	return udfColumnNames;
    }
    
    /**
     * Uses the same TABLENAME strings as getUDFCriteria, except that the service request part uses
     * serviceReqTable itself rather than "ServiceReq_*". As a result, only aliases of the table
     * last set by getData are included.
     */
    public DataObject getColumnAliasesDoForPMTask() throws Exception{
        SelectQuery columnAliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
        columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
        criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
        if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
        	criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2));
        	if(serviceReqTable != "") {
            	criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceReqTable, 2));
        	}
        }
        if(criteria!=null){
            columnAliasQuery.setCriteria(criteria);
        }
        return DataAccessUtil.getInstance().get(columnAliasQuery);
    }
    
    /**
     * One {"id": ASSETID as string} entry per SWorkOrderToAsset row of the work order, in the
     * order the rows are returned.
     */
    public JSONArray getAssetsJSON(long woId) throws Exception {
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SWorkOrderToAsset"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderToAsset", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrderToAsset", "WORKORDERID"), woId, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        JSONArray jsonArray = new JSONArray();
        if(!dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("SWorkOrderToAsset");
            while(it.hasNext()){
                Row row = (Row)it.next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", row.get("ASSETID").toString());
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }
    
    /**
     * Joins the work order's tasks to RequestTaskTemplate on TASKTEMPLATEID = TEMPLATEID, keeping
     * only templates whose REQTEMPLATEID matches. Each MAPPINGID is then shifted by keyValue.
     */
    public JSONArray getTaskTemplateIds(long woId, long templateID ) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SWorkOrderTasks"));
        sq.addJoin(new Join("SWorkOrderTasks", "RequestTaskTemplate",new String[] {"TASKTEMPLATEID"},new String[] {"TEMPLATEID"},2));
        sq.addSelectColumn(Column.getColumn("SWorkOrderTasks", "TASKTEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderTasks","SWORKORDERID"));
        sq.addSelectColumn(Column.getColumn("RequestTaskTemplate","TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("RequestTaskTemplate","MAPPINGID"));
        sq.addSelectColumn(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"));
        Criteria criteria = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"), templateID, 0));
        sq.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        JSONArray jsonArray = new JSONArray();
        if(dataObject.containsTable("RequestTaskTemplate")) {
        	Iterator it = dataObject.getRows("RequestTaskTemplate");
        	while(it.hasNext()) {
        		Row row = (Row)it.next();
        		// Example: with keyValue 6000 and MAPPINGID 12 the entry is {"id":"6012"}. Before
        		// getTotalCount runs, keyValue is 0 and the raw MAPPINGID is sent.
        		Long taskTempID = (Long)row.get("MAPPINGID") + keyValue;
        		jsonArray.put(new JSONObject().put("id", taskTempID.toString()));
        	}
        } 
        return jsonArray;
    }
    
    /**
     * Loads one work order with every lookup that getData reads. Status, priority, category and
     * the other definitions are joined from SWorkOrderStates. Mode, template, requester, site,
     * service and maintenance details are joined from SWorkOrder.
     */
    public DataObject getRequestDetailsDO(long woID) throws Exception {

    	SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ModeDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("MaintenanceDetails", "*"));
        
        String[] woIdColumn = new String[]{"WORKORDERID"};
        String[] priorityDefCol = new String[]{"PRIORITYID"};
        String[] categoryDefCol = new String[]{"CATEGORYID"};
        String[] subCategoryCol = new String[]{"SUBCATEGORYID"};
        String[] itemDefCol = new String[]{"ITEMID"};
        String[] statusDefCol = new String[]{"STATUSID"};
        String[] levelDefCol = new String[]{"LEVELID"};
        String[] impactDefCol = new String[]{"IMPACTID"};
        String[] urgencyDefCol = new String[]{"URGENCYID"};
        String[] reqTypeDefCol = new String[]{"REQUESTTYPEID"};
        String[] modeDefCol = new String[]{"MODEID"};
        String[] reqTemplateListCol = new String[]{"TEMPLATEID"};
        String[] groupCol = new String[]{"QUEUEID"};
        String[] siteDefCol = new String[]{"SITEID"};
        String[] serviceDefCol = new String[]{"SERVICEID"};
        
	    sq.addJoin(new Join("SWorkOrder", "SWorkOrderStates", woIdColumn, woIdColumn, 2));
        sq.addJoin(new Join("SWorkOrderStates", "PriorityDefinition", priorityDefCol, priorityDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "CategoryDefinition", categoryDefCol, categoryDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "SubCategoryDefinition", subCategoryCol, subCategoryCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "ItemDefinition", itemDefCol, itemDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "StatusDefinition", statusDefCol, statusDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "LevelDefinition", levelDefCol, levelDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "ImpactDefinition", impactDefCol, impactDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "UrgencyDefinition", urgencyDefCol, urgencyDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "RequestTypeDefinition", reqTypeDefCol, reqTypeDefCol, 1));
        sq.addJoin(new Join("SWorkOrderStates", "QueueDefinition", groupCol, groupCol, 1));
        
	    sq.addJoin(new Join("SWorkOrder", "ModeDefinition", modeDefCol, modeDefCol, 1));
	    sq.addJoin(new Join("SWorkOrder", "RequestTemplate_List", reqTemplateListCol, reqTemplateListCol, 1));
	    sq.addJoin(new Join("SWorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
	    // The requester is reached in two steps: SWorkOrder.REQUESTERID to SDUser.USERID, then to
	    // AaaUser.USER_ID, which getData reads for the name and email.
	    sq.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
	    sq.addJoin(new Join("SWorkOrder", "SiteDefinition", siteDefCol, siteDefCol, 1));
	    // SiteDefinition.SITEID is matched to SDOrganization.ORG_ID, which produces the "site"
	    // object in getData.
	    sq.addJoin(new Join("SiteDefinition", "SDOrganization", siteDefCol, new String[]{"ORG_ID"}, 1));
	    sq.addJoin(new Join("SWorkOrder", "ServiceDefinition", serviceDefCol, serviceDefCol, 1));
	    // MaintenanceDetails is keyed by MAINTENANCEID, which is matched to the work order id.
	    sq.addJoin(new Join("SWorkOrder", "MaintenanceDetails", woIdColumn, new String[] {"MAINTENANCEID"}, 1));
	    sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), woID, 0));
        // The account joins and columns are added only under an MSP license, the same condition
        // getData checks before reading them.
        if(ServiceDeskUtil.getInstance().isMSPLicense())
        {
        	sq.addJoin(new Join("SWorkOrderStates","SWorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
            sq.addJoin(new Join("SWorkOrderAccountMapping","AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("SWorkOrderAccountMapping", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("SWorkOrderAccountMapping", "ACCOUNTID"));
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
        }
        return DataAccessUtil.getInstance().get(sq);
    }
    
    /**
     * Looks for Calendar rows under "ScheduledRequest" plus the work-order id first. Daily and
     * NONE become "Daily" and "Once" with a start date in epoch milliseconds. Weekly lists the
     * days. Yearly is sent as "Monthly", with a day of month and a list of months. Only when no
     * calendar rows exist does it try a Periodic schedule.
     */
    public JSONObject getScheduleAsJson(Long woId) throws Exception {
    	String scheduleName = "ScheduledRequest"+woId;
        DataObject calendarDO = getCalendarDO(scheduleName);
        JSONObject scheduler = new JSONObject();
        if(!calendarDO.isEmpty()){
        	Row calendarRow = calendarDO.getRow("Calendar");
            String repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
            boolean result = false;
            // Only the first Calendar row's REPEAT_FREQUENCY is compared, ignoring case. An
            // unrecognized value leaves the scheduler empty.
            if(repeat_frequency.equalsIgnoreCase("Daily")) {
                scheduler.put("schedule_type", "Daily");
                scheduler.put("start_date", new JSONObject().put("value", getScheduleStartDate(calendarRow)));
                result = true;
            } else if(repeat_frequency.equalsIgnoreCase("NONE")) {
                scheduler.put("schedule_type", "Once");
                scheduler.put("start_date", new JSONObject().put("value", getScheduleStartDate(calendarRow)));
                result = true;
            } else if(repeat_frequency.equalsIgnoreCase("Weekly")) {
                scheduler.put("schedule_type", "Weekly");
                scheduler.put("days_of_week", new JSONArray(getSelectedDaysForSchedule(calendarDO)));
                result = true;
            } else if(repeat_frequency.equalsIgnoreCase("Yearly")) {
                scheduler.put("schedule_type", "Monthly");
                scheduler.put("day_of_month", String.valueOf(getDayOfMonth(calendarDO)));
                scheduler.put("months", new JSONArray(getSelectedMonthsForSchedule(calendarDO)));
                result = true;
            }
            // Hours and minutes are added only for the four recognized frequencies and come from
            // the same TIME_OF_DAY column.
            if(result) {
                scheduler.put("hours", String.valueOf(getHoursForSchedule(calendarDO)));
                scheduler.put("minutes", String.valueOf(getMinutesForSchedule(calendarDO)));
            }
        } else {
        	// Periodic schedules are matched by the exact schedule name and produce "Periodic"
        	// with repeat_after.
        	DataObject periodicDo = getPeriodicDOForSchedule(scheduleName);
            if(!periodicDo.isEmpty()) {
            	scheduler.put("schedule_type", "Periodic");
            	scheduler.put("repeat_after", getRepeatAfterForSchedule(periodicDo).toString());
            }
        }
        
    
        return scheduler;
        
    }
    
    /**
     * TIME_PERIOD is divided by 24 using integer division and capped at 999. Examples: 72 gives 3,
     * 50 gives 2, and 30000 gives 1250, which is capped to 999. Any failure is logged and returns
     * -1.
     */
    private Long getRepeatAfterForSchedule(DataObject periodicDo){
        Long inter = -1L;
            try{
                Row periodicRow = periodicDo.getFirstRow("Periodic");
                Long interval = (Long) periodicRow.get("TIME_PERIOD");
                if(interval.toString() != null) {
                    inter = interval / 24 ;
                }
            }catch(Exception ex) {
                logger.log(Level.SEVERE, "Error occurred while trying to fetch schedule details", ex);
            }
        
        return inter>999L?999:inter;
	}
    
    private DataObject getPeriodicDOForSchedule(String scheduleName) throws Exception{
       
        // The Periodic join keeps only schedules that have a Periodic row sharing the same
        // SCHEDULE_ID.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "*"));
        sq.addSelectColumn(Column.getColumn("Periodic", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        String[] base = { "SCHEDULE_ID" };
        sq.addJoin(new Join("Schedule", "Periodic", base, base, 2));
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        return periodicDO;
    }
    
    private DataObject getCalendarDO(String scheduleName) throws Exception {
        
        // The schedule name is matched either as the string scheduleName + "_*" under comparator 2
        // or as scheduleName itself, and Calendar rows are joined by SCHEDULE_ID.
        String schNameWithRegex = scheduleName + "_*";
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "*"));
        sq.addSelectColumn(Column.getColumn("Calendar", "*"));
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schNameWithRegex, 2);
        c = c.or(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        sq.setCriteria(c);
        String[] base  =  {"SCHEDULE_ID"};
        Join j = new Join("Schedule", "Calendar", base, base, 2);
        sq.addJoin(j);
        return DataAccessUtil.getInstance().get(sq);
    }
    
    /**
     * TIME_OF_DAY is divided by 3600. Example: 34200 gives 9. A missing row or value is logged and
     * gives 0.
     */
    public static int getHoursForSchedule(DataObject calendarDO) {
        int hours = 0;
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            hours = (int) (time_Of_Day/3600);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get hours", e);
        }
        return hours;
    }

    /**
     * Takes the remainder after whole hours, then divides by 60. Example: 34200 % 3600 = 1800, and
     * 1800 / 60 = 30. On failure it gives 0.
     */
    public static int getMinutesForSchedule(DataObject calendarDO) {
        int minutes = 0;
        try {
        	Row calendarRow = calendarDO.getRow("Calendar");
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            minutes = (int) ((time_Of_Day%3600)/60);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get minutes", e);
        }
        return minutes;
    }

    /**
     * Collects DAY_OF_WEEK from each Calendar row into a seven-slot array, in row order. Unused
     * slots stay null and are removed below.
     */
    public static List<String> getSelectedDaysForSchedule(DataObject calendarDO) {
        String daysOfWeek[] = new String[7];
        try {
            Iterator iterator = calendarDO.getRows("Calendar");
            int count = 0;
            while (iterator.hasNext()) {
                Row calendarRow = (Row) iterator.next();
                daysOfWeek[count++] = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to getSelectedDays",ex);
        }
        List<String> days = new ArrayList<>(Arrays.asList(daysOfWeek));
        // remove(null) removes one null and returns true while one was found, so the loop clears
        // every null. Example: 3 rows leave 4 nulls, which are removed, giving a list of 3.
        for (boolean flag = true; flag; flag = days.remove(null));
        return days;
    }
    
    /**
     * Same approach as the weekly days, with twelve slots for MONTH_OF_YEAR values.
     */
    public static List<String> getSelectedMonthsForSchedule(DataObject calendarDO) {
        String selectedMonths[] = new String[12];
        try {
            int count = 0;
            Iterator allMonthsIterator = calendarDO.getRows("Calendar");
            while (allMonthsIterator.hasNext()) {
                Row calendarRow = (Row) allMonthsIterator.next();
                selectedMonths[count++] = ((Integer) calendarRow.get("MONTH_OF_YEAR")).toString();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get selected months", e);
        }
        List<String> months = new ArrayList<>(Arrays.asList(selectedMonths));
        for (boolean flag = true; flag; flag = months.remove(null));
        return months;
    }
    
    /**
     * Returns -1 when the first Calendar row's DATE_OF_MONTH is null or -1, or on any error.
     * MONTH_OF_YEAR is zero-based (getScheduleStartDate adds 1), so month 1 is February. The
     * stored day is replaced when USE_DATE_IN_REVERSE is set: a reversed February gives 28, a
     * reversed other month gives 30, and 31 is used when every selected month is one of 0, 2, 4,
     * 6, 7, 9 or 11 (the 31-day months) and February is not reversed.
     */
    public static int getDayOfMonth(DataObject calendarDO) {
        int dayOfMon = -1;
        try {
            Iterator allMonthsIterator = calendarDO.getRows("Calendar");
            Row calendarRow = (Row) allMonthsIterator.next();
            Integer dayOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH");
            if (dayOfMonth != null && dayOfMonth != -1) {
                Iterator febMonIterator = calendarDO.getRows("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), Integer.valueOf(1), 0));
                boolean noFeb = true;
                // A February row marked reversed sets 28 and clears noFeb. A non-reversed February
                // row keeps noFeb true but takes its DATE_OF_MONTH.
                if (febMonIterator.hasNext()) {
                    Row febMon = (Row) febMonIterator.next();
                    if ((Boolean) febMon.get("USE_DATE_IN_REVERSE")) {
                        dayOfMon = 28;
                        noFeb = false;
                    } else {
                        dayOfMon = (Integer) febMon.get("DATE_OF_MONTH");
                    }
                }
                
                Iterator nonFebMonthIterator = calendarDO.getRows("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), Integer.valueOf(1), 1));
                Row nonFebMon = null;
                if (nonFebMonthIterator.hasNext()) {
                    nonFebMon = (Row) nonFebMonthIterator.next();
                }
                // nonFebMonthIterator's rows are counted. Eleven rows together with a reversed
                // February and a reversed first row give 31, because that covers all twelve
                // months.
                if (nonFebMon != null) {
                    int noOfMonthsSelected = 1;
                    while (nonFebMonthIterator.hasNext()) {
                    	nonFebMonthIterator.next();
                        noOfMonthsSelected++;
                    }
                    if ((noOfMonthsSelected == 11) && !noFeb && (Boolean) nonFebMon.get("USE_DATE_IN_REVERSE")) {
                        dayOfMon = 31;
                    } else {
                        if ((Boolean) nonFebMon.get("USE_DATE_IN_REVERSE")) {
                            dayOfMon = 30;
                            ArrayList knuckleMonths = new ArrayList();
                            knuckleMonths.add(Integer.valueOf(0));
                            knuckleMonths.add(Integer.valueOf(2));
                            knuckleMonths.add(Integer.valueOf(4));
                            knuckleMonths.add(Integer.valueOf(6));
                            knuckleMonths.add(Integer.valueOf(7));
                            knuckleMonths.add(Integer.valueOf(9));
                            knuckleMonths.add(Integer.valueOf(11));
                            // knuckleMonthsRow finds a selected month among the 31-day months, and
                            // nonKnuckleMonthsRow finds a selected month outside that set and
                            // February. Example: months 0, 2 and 4, all reversed with no February
                            // row, first give 30, then 31.
                            Iterator knuckleMonthsItr = calendarDO.getRows("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), knuckleMonths.toArray(), 8));
                            Row knuckleMonthsRow = null;
                            if (knuckleMonthsItr.hasNext()) {
                                knuckleMonthsRow = (Row) knuckleMonthsItr.next();
                            }
                            knuckleMonths.add(Integer.valueOf(1));
                            Iterator nonKnuckleMnthsItr = calendarDO.getRows("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), knuckleMonths.toArray(), 9));
                            Row nonKnuckleMonthsRow = null;
                            if (nonKnuckleMnthsItr.hasNext()) {
                                nonKnuckleMonthsRow = (Row) nonKnuckleMnthsItr.next();
                            }
                            if ((knuckleMonthsRow != null) && noFeb && (nonKnuckleMonthsRow == null)) {
                                dayOfMon = 31;
                            }
                        } else {
                            dayOfMon = (Integer) nonFebMon.get("DATE_OF_MONTH");
                        }
                    }
                } else if (dayOfMon == 29) {
                    dayOfMon = 28;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Unable to add getDayOfMonth",ex);
        }
        return dayOfMon;
    }
    
	/**
	 * Builds a "dd-MM-yyyy" string from the Calendar row, zero-padding the day and month. Example:
	 * DATE_OF_MONTH 5 becomes "05", and MONTH_OF_YEAR 0 plus 1 becomes "01". It returns epoch
	 * milliseconds parsed in the JVM's default time zone, and a parse failure is thrown to the
	 * caller.
	 */
	private static long getScheduleStartDate(Row calendarRow) throws Exception{
		String day = calendarRow.get("DATE_OF_MONTH").toString();
		if(day.length() == 1){
			day = "0"+day;
		}
		Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
		String month = (monthInt + 1)+"";
		if(month.length() == 1){
			month = "0"+month;
		}
		String year = calendarRow.get("YEAR_OF_DECADE").toString();
		String date = day + "-" + month + "-" + year;
		
		Date date1 = new SimpleDateFormat("dd-MM-yyyy").parse(date);
		return date1.getTime();
	}

	@Override
	public String getPluralName() throws Exception {
		// Appends "s" to the entity name, so "pm_task" becomes "pm_tasks".
		return entityName+"s";
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("subject");
		list.add("impact_details");
		return list;
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// When ServiceCatalog is disabled, only rows with IS_CATALOG_TEMPLATE false are selected
		// from entityTableName. Otherwise the query is returned unchanged.
		if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			Criteria criteria = new Criteria(Column.getColumn(entityTableName, "IS_CATALOG_TEMPLATE"),false, 0);
			sql.setCriteria(criteria);
		}
		return sql;
	}
	
	@Override
	public List<String> getDependentsList() throws Exception {
		// For "pm_task" the incident UDF fields are always listed as a dependent, and the service
		// UDF fields are added only when ServiceCatalog is enabled. Other entity names get an
		// empty list.
		List<String> dependentsList = new ArrayList<>();
		if(entityName.equals("pm_task")) {
			dependentsList.add("incident_udf_field");
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				dependentsList.add("service_udf_field");
			}
		}
		return dependentsList;
	}
}
