/*
 * Request-module handler for additional fields, layered over the base handler. initDeleteUdf
 * extends the base pre-delete check and blocks deletion when any rule still references the field.
 * It reports the blocking rule types to the user and writes log entries. deleteUDF and updateUDF
 * call the base operation first, then purge template and rule references, including the service
 * scope for common fields. viewAllUDF builds a paged, sorted and filtered query over ColumnAliases
 * for a submodule. getUDFAPI loads one field by its column alias id. Every method reads
 * udfFieldObj, which must already be populated.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestAdditionalFieldHandler extends AdditionalFieldHandler {
	
	private static Logger logger = Logger.getLogger(RequestAdditionalFieldHandler.class.getName());

	public RequestAdditionalFieldHandler(AdditionalFieldDetails obj, String entity_module) {
		super(obj, entity_module);
	}
	
	public RequestAdditionalFieldHandler() {
		
	}

	@Override
	protected void initDeleteUdf() {
		super.initDeleteUdf();
		if(getIsInitSuccessful()) {
			boolean isUsed=false;
			try {
				// Rules reference the field by this key, "udf_fields." followed by its dynamic
				// field name.
				String apiName = "udf_fields."+WOTemplateUtil.getInstance().getDynamicFieldName(udfFieldObj.getFieldtype(), udfFieldObj.getColumnAliasesId());
				HashMap <String, HashMap<Long, String>> usageMap = WOTemplateUtil.getInstance().getRulesUsingThisField(apiName);
				// logStrBldr collects rule names for the info log, syslogStrBldr collects only
				// rule ids for the system error log, and ruleTypeUsed collects one "label (count)"
				// entry per rule type for the user message.
				StringBuilder logStrBldr = new StringBuilder();
				StringBuilder syslogStrBldr = new StringBuilder();
				ArrayList<String> ruleTypeUsed = new ArrayList<String>();
				/** Check if the field is being used by lifecycle **/
				ArrayList <Long> ruleIds = usageMap.containsKey("life_cycle") ? new ArrayList<>(usageMap.get("life_cycle").keySet()) : new ArrayList<>();
				// The lifecycle ids found in usageMap are passed along; when the "life_cycle" key
				// is absent the list is empty.
				HashMap <Long, String>  lifecycles = WOTemplateUtil.getInstance().getLifeCyclesHavingField(apiName, ruleIds);
				if(lifecycles != null && lifecycles.size() >0){
					ArrayList<String> lcycle = new ArrayList<String>();
					logStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle", null)+":");
					syslogStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle", null)+": ");
					for(Map.Entry<Long, String> e : lifecycles.entrySet()){
						// Each rule is rendered as name plus id, for example "Close flow(#12)".
						String ruleName=e.getValue()+"(#"+e.getKey()+")";
						lcycle.add(ruleName);
						syslogStrBldr.append(e.getKey()+",");
					}
					String lifecycleStr = StringUtil.getInstance().makeString(new Vector<String>(lcycle));
					logStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle", null)+":");
					logStrBldr.append(lifecycleStr);
					// The count is the number of lifecycles found, for example "(3)" for three.
					ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.lifecycle",null)+" ("+lifecycles.size()+")");
					
				}
				
				/** Check if the field is being used by timer action **/
				ArrayList <Long> timerRuleIds = usageMap.containsKey("pre_rules") ? new ArrayList<>(usageMap.get("pre_rules").keySet()) : new ArrayList<>();
				// Timer actions are searched under both during-timer and after-timer rule ids
				// combined.
				if(usageMap.containsKey("post_rules")){
					timerRuleIds.addAll(usageMap.get("post_rules").keySet());
				}
				HashMap <Long, String>  timers = WOTemplateUtil.getInstance().getTimerActionsHavingField(apiName, timerRuleIds);
				if(timers != null && timers.size() >0){
					ArrayList<String> tmActn = new ArrayList<String>();
					logStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null)+":");
					syslogStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null)+": ");
					for(Map.Entry<Long, String> e : timers.entrySet()){
						String ruleName=e.getValue()+"(#"+e.getKey()+")";
						tmActn.add(ruleName);
						syslogStrBldr.append(e.getKey()+",");
					}
					String timerStr = StringUtil.getInstance().makeString(new Vector<String>(tmActn));
					logStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null)+":");
					logStrBldr.append(timerStr);
					ruleTypeUsed.add(SDResourceBundle.getI18nMsg("timer.action",null)+" ("+timers.size()+")");
					
				}
				
				/** Check if the field is being used by business rules/auto actions/during timer rule/after timer rule **/
				if(usageMap.containsKey("business_rules") || usageMap.containsKey("custom_trigger") || usageMap.containsKey("pre_rules") || usageMap.containsKey("post_rules")){
					// rules is declared outside the loop, so each ruleStr lists the names of all
					// rule types processed so far, not just the current one.
					ArrayList<String> rules = new ArrayList<String>();
					ArrayList<String> ruleTypes = new ArrayList<String>();
					ruleTypes.add("business_rules");
					ruleTypes.add("custom_trigger");
					ruleTypes.add("pre_rules");
					ruleTypes.add("post_rules");
					// The fixed list order sets the order of sections in both logs. Pre and post
					// rule ids may also appear in the timer action section above.
					for(int i=0; i < ruleTypes.size() ; i++){
						String ruleType = ruleTypes.get(i);
						if(usageMap.containsKey(ruleType)){
							HashMap <Long, String>  ruleMap = usageMap.get(ruleType);
							String msg =null;
							if("business_rules".equals(ruleType)){
								msg = SDResourceBundle.getI18nMsg("sdp.admin.leftpanel.helpdesk.rule", null);
							}else if("custom_trigger".equals(ruleType)){
								msg = SDResourceBundle.getI18nMsg("sdp.request.externalaction.autoaction", null);
							}else if("pre_rules".equals(ruleType)){
								msg = SDResourceBundle.getI18nMsg("timer.during.rules", null);
							}else if("post_rules".equals(ruleType)){
								msg = SDResourceBundle.getI18nMsg("timer.after.rules", null);
							}
							if(msg != null){
								logStrBldr.append("\n"+msg+":");
								syslogStrBldr.append("\n"+msg+":");
								ruleTypeUsed.add(msg+" ("+ruleMap.size()+")");
							}
							for (Map.Entry<Long, String> e : ruleMap.entrySet()){
							String brName = e.getValue();
							rules.add(brName+"(#"+e.getKey()+")");
							syslogStrBldr.append(e.getKey()+",");
							
							}
							String ruleStr = StringUtil.getInstance().makeString(new Vector<String>(rules));
							if(msg != null){
								logStrBldr.append(ruleStr);
							}
						}
					}
				}
				// Any recorded usage fails initialisation, so the base delete should not go ahead.
				if(ruleTypeUsed != null && ruleTypeUsed.size() >0){
					setInitSuccessful(false);
					// A message already set earlier, for example by the base check, is kept; only
					// an empty one is replaced with the joined rule type list.
					if(udfFieldObj.getResponseObj().getMessageKey() == null || udfFieldObj.getResponseObj().getMessageKey().isEmpty()) {
						String message=StringUtil.getInstance().makeString(new Vector<>(ruleTypeUsed));
						udfFieldObj.setResponseObj("admin.rules.field.used", "Error",  Arrays.asList(new String[]{message}), null);
					}
					if(logStrBldr != null)
					{
						String message=udfFieldObj.getAliasname()+" ("+apiName+")"+"cannot be deleted as it is used in "+logStrBldr.toString();
						logger.log(Level.INFO, "Additional field "+message);
						message=udfFieldObj.getAliasname()+" ("+apiName+")"+"cannot be deleted as it is used in "+syslogStrBldr.toString();
						// The system log gets the id-only variant built in syslogStrBldr.
						populateSystemErrorLog(getEntity_Name(),  new StringBuffer(message), 2, 3);
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while deleting entries related to UDF");
				e.printStackTrace();
				// A failed usage check also blocks deletion rather than allowing it unchecked.
				setInitSuccessful(false);
			}
		}
	}
	
	@Override
	public boolean deleteUDF() {
		boolean delUDFStatus = false;
		try {
			delUDFStatus = super.deleteUDF();
			if (delUDFStatus) {
				// Removes the field from all templates of this entity, keyed by column alias id
				// and field type.
				WOTemplateUtil.getInstance().deleteTemplateInfoForRemovedUDFFromAllTemplates(
						getEntity_Name().toUpperCase(),
						new ArrayList<Long>(Arrays.asList(udfFieldObj.getColumnAliasesId())),
						new ArrayList<String>(Arrays.asList(udfFieldObj.getFieldtype())));
				WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(
						getEntity_Name().toUpperCase(), udfFieldObj.getEntityId(),
						new ArrayList(Arrays.asList(udfFieldObj.getColumnname())),
						udfTableObj.getTableNameForUDF());
				// Common fields are also referenced from service rules, so their rule details are
				// purged under the service entity too.
				if (udfFieldObj.isIscommon()) {
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(
							"SERVICE", udfFieldObj.getEntityId(),
							new ArrayList(Arrays.asList(udfFieldObj.getColumnname())),
							udfTableObj.getTableNameForUDF());
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while deleting entries related to UDF");
			e.printStackTrace();
		}
		return delUDFStatus;
	}
	
	@Override
	protected boolean setUDFFromJsontoForm(JSONObject obj) {
		return super.setUDFFromJsontoForm(obj);
	}
	
	@Override
	public boolean updateUDF() {
		boolean isUpdated=false;
		try {
			isUpdated = super.updateUDF();
			if (isUpdated) {
				ArrayList updatedParams = udfFieldObj.getUpdatedParams();
				Boolean isCommon = udfFieldObj.isIscommon();
				if (updatedParams.contains("isCommon") && !isCommon) {
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE",
							udfFieldObj.getEntityId(), new ArrayList(Arrays.asList(udfFieldObj.getColumnname())),
							udfTableObj.getTableNameForUDF());
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isUpdated;
	}
	
	/**
	 * Paging defaults to start 1 and 10 rows. A row_count above 100 is reset to 10, not capped at
	 * 100. end_index is used only when row_count is absent; for example, start 11 and end 30 give
	 * 20 rows.
	 */
	public JSONArray viewAllUDF() {
		try {		
			JSONObject listInfoJson = udfFieldObj.getListViewInfo();
			String submodule = udfFieldObj.getSubModule();
			Long servCatId = udfFieldObj.getEntityId();
			Boolean is_common = false;
			String sortBy = "A";
			int start = 1, rowCount = 10;
			int end;
			if(listInfoJson.has("start_index")) {
				start = Integer.parseInt(listInfoJson.get("start_index").toString());
			}
			if(listInfoJson!=null && listInfoJson.has("row_count")) {
				rowCount = Integer.parseInt(listInfoJson.get("row_count").toString());
				if(rowCount > 100){
					rowCount = 10;
				}
			} else if(listInfoJson != null && listInfoJson.has("end_index")) {
				end = Integer.parseInt(listInfoJson.get("end_index").toString());
				rowCount = end - start + 1;
			}
			if(listInfoJson.has("sort_order")) {
				sortBy = listInfoJson.get("sort_order").toString();
			}
			// Sorting defaults to ALIASNAME. A client sort field is used only if
			// serverToClientParam maps it; unknown names keep the default, and the result is
			// upper-cased to match the column name.
			String sort_field = "ALIASNAME";
			if(!listInfoJson.optString("sort_field").equals("")) {
				String inputSortField = listInfoJson.get("sort_field").toString();
				if(serverToClientParam.containsKey(inputSortField)) {
					sort_field = serverToClientParam.get(inputSortField);
				}
				sort_field = sort_field.toUpperCase();
			}
			
			// getJSONObject throws when search_fields is absent, and the catch below then makes
			// the method return null.
			JSONObject search_fields = listInfoJson.getJSONObject("search_fields");
			
			Criteria crit = null;
			// With no submodule, only common fields are listed.
			if(submodule == null) {
				is_common = true;
			}

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			// one extra row is fetched to detect whether more rows exist
			Range limit = new Range(start, rowCount + 1);
			sql.setRange(limit);
			// The requested size is stored so the extra fetched row can be recognised as "more
			// rows" rather than returned.
			udfFieldObj.setRowCount(rowCount);
			if(sortBy.equals("A")) {
				sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", sort_field), true));
			}
			else {
				sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", sort_field), false));	
			}
			
			Boolean showModuleDetails = true;
			if(is_common || submodule != null){
				showModuleDetails = false;
			}
			
			// Incident lists request fields from both request field tables plus common fields.
			// Service lists service catalog fields, plus the given service's own table when an id
			// is present, plus common fields. Any other submodule leaves crit null.
			if(is_common) {
				crit = new Criteria( Column.getColumn("ColumnAliases", "IS_COMMON"), is_common, 0);
			}
			else if(submodule.equalsIgnoreCase("Incident")) {
				crit = new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0);
				crit = crit.or( new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), 0));
				crit = crit.or(new Criteria( Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.TRUE, 0));
			}
			else if(submodule.equalsIgnoreCase("Service")) {
				String tableName = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");
				crit = new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
				if(servCatId!=null) {
					tableName = ServiceCatalogUtil.getInstance().getServiceTable(servCatId);
					crit = crit.or( new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
				}
				crit = crit.or(new Criteria( Column.getColumn("ColumnAliases","IS_COMMON"), Boolean.TRUE, 0));
			}
			
			// Each search filter is ANDed onto the submodule criteria; the field type is converted
			// to its server value first.
			if(search_fields.has("name")) {
				String aliasname = search_fields.get("name").toString();
				crit = crit.and(new Criteria( Column.getColumn("ColumnAliases","ALIASNAME"), aliasname, 12 ));
			}
			if(search_fields.has("field_type")) {
				String fieldType = search_fields.get("field_type").toString();
				fieldType = udfFieldObj.convertFieldTypeToServerParam(fieldType);
				crit = crit.and(new Criteria( Column.getColumn("ColumnAliases","FIELD_TYPE"), fieldType, 12 ));
			}
			if(search_fields.has("column_name")) {
				String columnName = search_fields.get("column_name").toString();
				crit = crit.and(new Criteria( Column.getColumn("ColumnAliases","COLUMNNAME"), columnName, 12 ));
			}
			sql.setCriteria(crit);
			DataObject columnAliasDO = ResourcesUtil.getInstance().get(sql);
			JSONObject addFieldsObj = super.getAdditionalFieldsJSON(columnAliasDO, showModuleDetails);
			JSONArray addFieldsList = addFieldsObj.getJSONArray("additional_fields");
			int total_count = addFieldsObj.getInt("total_count");
			// The list info is rewritten from what came back. For example, start 1 with 10 fields
			// returned gives end_index 10, and no fields gives end_index 0, one before start.
			listInfoJson.put("total_count", total_count);
			listInfoJson.put("start_index", start);
			listInfoJson.put("row_count", addFieldsList.length());
			listInfoJson.put("end_index", start+addFieldsList.length()-1);
			if(addFieldsObj.has("has_more_rows")) {
				listInfoJson.put("has_more_rows", addFieldsObj.getBoolean("has_more_rows"));
			}
			List paramList = new ArrayList<>();
			 paramList.add("sdp.admin.leftpanel.customfields.home");
			udfFieldObj.setResponseObj("api.fetched.success", "Success", paramList, null);
			return addFieldsList;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null when initialisation failed. Otherwise returns the first entry of the field list
	 * built with module details; if no row matches, getJSONObject(0) throws and the method returns
	 * null.
	 */
	public JSONObject getUDFAPI() {
		try {
			if(!getIsInitSuccessful()){
				return null;
			}
			Long columnAliasID = udfFieldObj.getColumnAliasesId();
			Criteria columnAliasesCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasID, 0);
			DataObject columnAliasDO = DataAccessUtil.getInstance().get("ColumnAliases", columnAliasesCriteria);
			JSONObject addFieldsObj = super.getAdditionalFieldsJSON(columnAliasDO,true).getJSONArray("additional_fields").getJSONObject(0);
			return addFieldsObj;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
