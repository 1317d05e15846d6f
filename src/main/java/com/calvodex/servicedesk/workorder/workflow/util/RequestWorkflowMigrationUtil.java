/*
 * Converts workflow request rules that still point at a stored query id into a criteria JSON
 * array, one portal at a time. queryIdCriteriaToJSONConversion walks every HelpDeskDetails row and
 * skips portals whose GlobalConfig completion flag is already "true". For each remaining portal it
 * pages through WFRuleToQueryIDMapping joined to WFRule, rebuilds each rule's SelectQuery and
 * turns its Criteria into a rule object through the request entity handler. That object is
 * normalized by modifyAndUpdateCriteriaValuesAndConditions and its helpers, and the flat result is
 * written to WFRule.CRITERIAJSON. A rule whose conversion fails is disabled and its error is
 * recorded, and the failures collected for a portal raise a system notification. The MDH
 * thread-local helpdesk is switched for each portal and restored at the end.
 */
package com.calvodex.servicedesk.workorder.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkflowMigrationUtil {
	/**
	 * Created lazily on the first getInstance call and then returned on every later call; the
	 * class keeps no per-instance state.
	 */
	private static RequestWorkflowMigrationUtil migUtil = null;
	
	private static Logger logger = Logger.getLogger(RequestWorkflowMigrationUtil.class.getName());
	
	public static RequestWorkflowMigrationUtil getInstance(){
		if(migUtil == null){
			migUtil = new RequestWorkflowMigrationUtil();
		}
		return migUtil;
	}
	/**
	 * For recording request rules which is having some error during QueryId to criteria Json conversion 
	 * @param ruleId - Current rulr Id
	 * @param ruleName - Current ruleName
	 * @param ruleType - Current ruleType
	 * @param catchedRuleIdsInfo - previous rule ids which is having some error
	 */
	private void setRuleErrorInfo(Long ruleId,String ruleName,String ruleType,JSONArray catchedRuleIdsInfo,DataObject ruleDO,Long helpdeskId,String errorMsg) {
		// Everything here, including the ErrorLog row, is best effort: a failure is only logged,
		// and the caller still disables the rule and stores the error on the mapping row.
		try {
		JSONObject infoObject = new JSONObject();
			infoObject.put("id", ruleId);
			infoObject.put("name", ruleName);
			infoObject.put("type", ruleType);
			// The "error" key is left out when the exception had no message, so the notification
			// JSON then carries only id, name and type.
			if(errorMsg != null && !"".equals(errorMsg)) {
				infoObject.put("error", errorMsg);
			}
			catchedRuleIdsInfo.put(infoObject);
			// The error row is added to the same DataObject as the page being processed, so it is
			// saved by the DataAccess.update call made once per page, not written here.
			populateDataInErrorLogTable(infoObject.toString(), ruleDO, helpdeskId);
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while populating error info for ruleid : {0}", new Object[] {ruleId});
			e.printStackTrace();
		}
	}

	/**
	 * Populates data in error log table for the corresponding error rules 
	 * @param message - message
	 * @param ruleDO - Current do object
	 * @param helpdeskId - Current portal Id
	 * @throws Exception
	 */
	private void populateDataInErrorLogTable(String message,DataObject ruleDO,Long helpdeskId) throws Exception {
		// Builds an ErrorLog row in memory only; it reaches the database only when ruleDO is later
		// passed to DataAccess.update.
		Row elRow = new Row("ErrorLog");
		elRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
		elRow.set("MESSAGE", "Error while converting queryid to Criteria Json. Rule details : "+message);
		elRow.set("ERRORMODULE", "Workflow Request Rules");
		elRow.set("PROBABLECAUSE", "Rule criteria conversion from QueryId");
		elRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
		elRow.set("TYPE", "Error");
		elRow.set("ACTION", "Update");
		elRow.set("HELPDESKID", helpdeskId);
		ruleDO.addRow(elRow);
	}
	/**
	 * To check if rules criteria conversion is completed for the given help desk
	 * @param helpdeskId - current portal id
	 * @return true or false
	 * @throws Exception 
	 */
	public Boolean isCriteriaConversionSuccessfulInGivenPortal(Long helpdeskId,Boolean isCustomFilter) throws Exception {
		logger.log(Level.INFO,"Checking criteria conversion status for the portal : {0}",new Object[] {helpdeskId});
		Boolean isConversionSuccessful = Boolean.FALSE;
		Criteria c = null;
		// true checks the filter conversion category and false checks the rule conversion
		// category, which is the category the conversion method below later marks as done.
		if(isCustomFilter) {
			c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FilterQueryIdToCriteriaJsonConversion",0);
		}else {
			c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RuleQueryIdToCriteriaJsonConversion",0);
		}
		c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED",0));
		c = c.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId,0));
		DataObject globalConfigObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigObject != null && !globalConfigObject.isEmpty()) {
			Row row = globalConfigObject.getRow("GlobalConfig",c);
			if(row != null) {
				String paramValue = (String) row.get("PARAMVALUE");
				if(paramValue != null && "true".equals(paramValue)) {
					isConversionSuccessful = Boolean.TRUE;
				}
			}
		}
		return isConversionSuccessful;
		
	}
	
	/**
	 * To convert existing workflow rule's query id criteria to new criteria json object 
	 * @throws DataAccessException 
	 */
	public void queryIdCriteriaToJSONConversion() throws DataAccessException,Exception {
		logger.log(Level.INFO,"After rules migration - queryIdCriteriaToJSONConversion called only once to convert queryId to criteria json ");
		// Saved so that the finally block can put the caller's helpdesk back after the loop has
		// switched it for every portal.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
		// A null Criteria fetches every portal row.
		DataObject helpdeskDO = DataAccess.get("HelpDeskDetails", (Criteria)null);
		Iterator hdItr = helpdeskDO.getRows("HelpDeskDetails");
		while(hdItr.hasNext()) {
			Row helpDeskRow = (Row) hdItr.next();
			Long helpDeskId = (Long) helpDeskRow.get("ID");
			// Sets the thread-local helpdesk so that the util and handler calls below act on this
			// portal.
			MDHThreadLocal.setHelpdeskId(helpDeskId);
			logger.log(Level.INFO,"Criteria conversion started for the portal : {0}",new Object[] {helpDeskRow.getString("DISPLAYNAME")});
			Criteria hdCrit = new Criteria(Column.getColumn("WFRuleToQueryIDMapping", "HELPDESKID"), helpDeskId, 0);
			// false selects the RuleQueryIdToCriteriaJsonConversion category, which is the same
			// flag that is set to "true" at the end of this portal's branch.
			Boolean isCriteriaConversionSuccessful = isCriteriaConversionSuccessfulInGivenPortal(helpDeskId,false);
			if(isCriteriaConversionSuccessful) {
				logger.log(Level.INFO,"Rules criteria conversion is already completed for {0} portal. Hence ignoring current conversion",new Object[] {helpDeskRow.getString("DISPLAYNAME")});
			}else {
				ServiceDefUtil.getInstance().populateMissingServiceUDFTables();
			SelectQuery sqi = new SelectQueryImpl(Table.getTable("WFRuleToQueryIDMapping"));
			sqi.addSelectColumn(Column.getColumn("WFRuleToQueryIDMapping", "*"));
			String[] ruleIdCol = new String[]{"RULEID"};
			String[] parentTableRuleIdCol = new String[]{"RULEID"};
			Join join = new Join("WFRuleToQueryIDMapping", "WFRule", ruleIdCol, parentTableRuleIdCol, 1);
			sqi.addJoin(join);
			sqi.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
			sqi.addSelectColumn(Column.getColumn("WFRule", "CRITERIAJSON"));
			sqi.addSelectColumn(Column.getColumn("WFRule", "IS_ENABLED"));
			sqi.addSelectColumn(Column.getColumn("WFRule", "NAME"));
			sqi.addSelectColumn(Column.getColumn("WFRule", "RULE_TYPE"));
			// Sorting by RULEID keeps the offset paging below stable between fetches.
			sqi.addSortColumn(new SortColumn(Column.getColumn("WFRuleToQueryIDMapping", "RULEID"),true));
			sqi.setCriteria(hdCrit);
			// Range is 1-based with a page size of 25, so successive pages start at 1, 26, 51 and
			// so on. The filter is only HELPDESKID, so rows updated in one page stay in the result
			// set and the offsets do not skip rows.
			int startIndex = 1;
			sqi.setRange(new Range(startIndex, 25));
			DataObject queryMappingDO = DataAccess.get(sqi);
			JSONArray catchedRuleIdsInfo = new JSONArray(); 
			// The loop ends when a fetched page has no mapping rows, which means the previous page
			// was the last.
			while(queryMappingDO.containsTable("WFRuleToQueryIDMapping")) {
				Iterator itr = queryMappingDO.getRows("WFRuleToQueryIDMapping");
				while(itr.hasNext()) {
					Row queryRow = (Row) itr.next();
					Long queryId = queryRow.getLong("QUERYID");
					Row ruleRow = queryMappingDO.getRow("WFRule",new Criteria(Column.getColumn("WFRule", "RULEID"), queryRow.getLong("RULEID"),0));
					// A mapping row with no matching WFRule row in the page is logged and left
					// untouched.
					if(ruleRow == null) {
						logger.log(Level.INFO,"No rule row available for the query ID :{0}",new Object[] {queryRow.getLong("RULEID")});
						continue;
					}
					String criteriaStr = ruleRow.getString("CRITERIAJSON");
					// A rule is treated as converted if it already has non-empty CRITERIAJSON or
					// its mapping row is flagged complete, so running this method again does not
					// convert it twice.
					if((criteriaStr != null && !"".equals(criteriaStr)) || queryRow.getBoolean("IS_CONVERSION_COMPLETED")) {
						logger.log(Level.INFO,"Criteria json conversion already completed for rule id: {0}",new Object[] {ruleRow.getLong("RULEID")});
						continue;
					}
					String previousErrorMsg = queryRow.getString("ERROR_MESSAGE");
					// A rule that failed in an earlier run keeps its ERROR_MESSAGE and is not
					// retried until that column is cleared.
					if(previousErrorMsg != null && !"".equals(previousErrorMsg)) {
						logger.log(Level.INFO,"Rule id {0} already processed but conversion is not completed due to the error : {1} . Hence ignoring same in this iteration",new Object[] {ruleRow.getLong("RULEID"),previousErrorMsg});
						continue;
					}
					SelectQuery selectQuery = null;
					try {
						// If this throws, selectQuery stays null, so neither conversion branch
						// below runs, and the rule is disabled with the error recorded.
						selectQuery = QueryUtil.getSelectQuery(queryId);
					} catch(DataAccessException dae) {
						setRuleErrorInfo(ruleRow.getLong("RULEID"), ruleRow.getString("NAME"), ruleRow.getString("RULE_TYPE"),catchedRuleIdsInfo,queryMappingDO,helpDeskId,dae.getMessage());
						String errorMsg = dae.getMessage();
						// An empty message becomes "Unknown Error" so that the ERROR_MESSAGE check
						// above will still skip this rule on the next run. The generic catch below
						// stores the full stack trace instead.
						if(errorMsg == null || "".equals(errorMsg)) {
							errorMsg = "Unknown Error";
						}
						queryRow.set("ERROR_MESSAGE", errorMsg);
						queryRow.set("IS_CONVERSION_COMPLETED", false);
						queryMappingDO.updateRow(queryRow);
						ruleRow.set("IS_ENABLED", false);
						queryMappingDO.updateRow(ruleRow);
						logger.log(Level.SEVERE,"DataAcess exception occurred while converting queryid to selectQuery for WFRules");
						dae.printStackTrace();
					} catch(Exception e) {
						setRuleErrorInfo(ruleRow.getLong("RULEID"), ruleRow.getString("NAME"), ruleRow.getString("RULE_TYPE"),catchedRuleIdsInfo,queryMappingDO,helpDeskId,e.getMessage());
						String errorMsg = getExceptionAsString(e);
						queryRow.set("ERROR_MESSAGE", errorMsg);
						queryRow.set("IS_CONVERSION_COMPLETED", false);
						queryMappingDO.updateRow(queryRow);
						ruleRow.set("IS_ENABLED", false);
						queryMappingDO.updateRow(ruleRow);
						logger.log(Level.SEVERE,"Some unknown error occurred while converting queryid to selectQuery for WFRules");
						e.printStackTrace();
					}
					// A stored query with no criteria is marked complete without writing
					// CRITERIAJSON, and the rule stays enabled.
					if(selectQuery != null && selectQuery.getCriteria() == null) {
						try {
							logger.log(Level.INFO, "No criteria available for rule. Hence updating conversion completed as true");
							queryRow.set("IS_CONVERSION_COMPLETED",true);
							queryMappingDO.updateRow(queryRow);
						}catch(Exception e) {
							logger.log(Level.SEVERE,"Error occurred while converting criteria to criteria Json");
							setRuleErrorInfo(ruleRow.getLong("RULEID"), ruleRow.getString("NAME"), ruleRow.getString("RULE_TYPE"),catchedRuleIdsInfo,queryMappingDO,helpDeskId,e.getMessage());
							queryRow.set("IS_CONVERSION_COMPLETED",false);
							String errorMsg = getExceptionAsString(e);
							queryRow.set("ERROR_MESSAGE",errorMsg);
							queryMappingDO.updateRow(queryRow);
							ruleRow.set("IS_ENABLED", false);
							queryMappingDO.updateRow(ruleRow);
							e.printStackTrace();
						}
					}else if(selectQuery != null && selectQuery.getCriteria() != null) {
						try {
							// Set again because the calls made for earlier rows may rely on it.
							MDHThreadLocal.setHelpdeskId(helpDeskId);
							Criteria crit = selectQuery.getCriteria();
							logger.log(Level.FINE, "Going to convert criteria : {0} to criteria json object", new Object[] {crit});
							JSONArray finalCriteriaArray = new JSONArray();
							DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
							// The returned object has the top condition's field, condition, values
							// and optional logical_operator at its root, and the other conditions
							// in an optional children array.
							JSONObject critObj = handler.getCriteriaAsRuleObject(crit, true);
							logger.log(Level.FINE, "criteria object fetched from FW : {0} for rule id {1}", new Object[] {critObj,ruleRow.getLong("RULEID")});
							if(critObj != null) {
								// Only the top condition's own keys are copied, so the children
								// are handled separately and not carried along under the parent.
								JSONObject parentCriteria = new JSONObject();
								parentCriteria.put("field", critObj.optString("field"));
								parentCriteria.put("condition", critObj.optString("condition"));
								parentCriteria.put("values", critObj.opt("values"));
								// Captured before the first-child handling below, which can empty
								// the children and clear this flag.
								Boolean hasChildrenObject = Boolean.FALSE;
								if(critObj.has("children")) {
									hasChildrenObject = Boolean.TRUE;
								}
								if(critObj.has("logical_operator") && critObj.optString("logical_operator") != null) {
									parentCriteria.put("logical_operator", critObj.optString("logical_operator").toLowerCase());
								}
								modifyAndUpdateCriteriaValuesAndConditions(parentCriteria);
								if(hasChildrenObject) {
									logger.log(Level.INFO, "Special handling for rule/trigger children criteria");
									JSONArray childCriteriaArr = critObj.optJSONArray("children");
									if(childCriteriaArr != null && childCriteriaArr.length() > 0) {
										// Handles a first child that repeats the parent's field
										// and condition and has explicit null values. For example,
										// parent {field:"udf_fields.udf_sline_2", condition:"is"}
										// and first child {same field, condition "is",
										// values:null}: the child becomes {…, value:null} and is
										// nested under the parent. It is then removed from the
										// top-level children.
										JSONObject immediateObject = childCriteriaArr.optJSONObject(0);
										if(!JSONObject.NULL.equals(immediateObject)) {
											String parentFieldName = parentCriteria.optString("field");
											String childFieldName = immediateObject.optString("field");
											String parentCondition = parentCriteria.optString("condition");
											String childCondition = immediateObject.optString("condition");
											if(parentFieldName != null && childFieldName != null && parentCondition != null && childCondition != null && parentCondition.equals(childCondition) && parentFieldName.equals(childFieldName) && (immediateObject.has("values") && JSONObject.NULL.equals(immediateObject.opt("values")))) {
												logger.log(Level.INFO, "Inner criteria condition satisfied.Hence modifying children criteria for first object");
												// Same null-value rewriting as
												// modifyAndUpdateCriteriaValuesAndConditions
												// applies: department.name and pick fields under
												// conditions other than is or is not get a single
												// "value" of null.
												if(parentFieldName.equals("department.name") || (parentFieldName.contains("udf_fields.udf_pick_") && !"is".equals(parentCondition) && !"is not".equals(parentCondition))) {
													immediateObject.put("value", JSONObject.NULL);
													immediateObject.remove("values");
												} else if(parentFieldName.startsWith("udf_fields.udf_sline_") || parentFieldName.startsWith("udf_fields.udf_mline_")) {
									    			immediateObject.put("value", JSONObject.NULL);
									    			immediateObject.remove("values");
									    		} else {
													// All other fields keep "values", as a one-element
													// array holding null.
													JSONArray nullArr = new JSONArray();
													nullArr.put(JSONObject.NULL);
													immediateObject.put("values", nullArr);
												}
												String logicalOperator = immediateObject.has("logical_operator") ? immediateObject.optString("logical_operator") : null;
												if(logicalOperator != null && !"".equals(logicalOperator)) {
													immediateObject.put("logical_operator", logicalOperator.toLowerCase());
												}
												// This puts the nested child under parentCriteria's
												// own children, not into the flat list built below.
												parentCriteria.put("children", new JSONArray().put(immediateObject));
												childCriteriaArr.remove(0);
												if(childCriteriaArr.length() == 0) {
													critObj.remove("children");
													hasChildrenObject = Boolean.FALSE;
												}else {
													critObj.put("children", childCriteriaArr);
												}
											}
										}
									}
								}
								// The parent always comes first, so the stored array is flat:
								// [parent, child1, child2, …], with the remaining children
								// appended in their order by modifyChildrenCriteriaForWFRule.
								finalCriteriaArray.put(parentCriteria);
								if(hasChildrenObject) {
									JSONArray childCriteriaArr = critObj.optJSONArray("children");
									logger.log(Level.FINE, "Children array of criteria Object : {0}", new Object[] {childCriteriaArr});
									modifyChildrenCriteriaForWFRule(childCriteriaArr,finalCriteriaArray);
								}
								// This is always true here because the parent was added. If
								// critObj was null, nothing is written and the mapping row stays
								// unmarked, so the rule is picked up again on the next run.
								if(finalCriteriaArray.length() > 0) {
									logger.log(Level.FINE, "Criteria after successful modification is : {0}", new Object[] {finalCriteriaArray.toString()});
									ruleRow.set("CRITERIAJSON", finalCriteriaArray.toString());
									queryMappingDO.updateRow(ruleRow);
									queryRow.set("IS_CONVERSION_COMPLETED", true);
									queryMappingDO.updateRow(queryRow);
								}
							}
						}catch(Exception e) {
							logger.log(Level.SEVERE,"Error occurred while converting criteria to criteria Json");
							setRuleErrorInfo(ruleRow.getLong("RULEID"), ruleRow.getString("NAME"), ruleRow.getString("RULE_TYPE"),catchedRuleIdsInfo,queryMappingDO,helpDeskId,e.getMessage());
							queryRow.set("IS_CONVERSION_COMPLETED",false);
							String errorMsg = getExceptionAsString(e);
							queryRow.set("ERROR_MESSAGE",errorMsg);
							queryMappingDO.updateRow(queryRow);
							ruleRow.set("IS_ENABLED", false);
							queryMappingDO.updateRow(ruleRow);
							e.printStackTrace();
						}
					}
				}
				logger.log(Level.INFO, "Fetching next set of 25 rules for criteria conversion");
				// Saves the changed WFRule and mapping rows, along with the ErrorLog rows added by
				// setRuleErrorInfo, once per page before the next page is fetched.
				DataAccess.update(queryMappingDO);
				startIndex+=25;
				sqi.setRange(new Range(startIndex, 25));
				queryMappingDO = DataAccess.get(sqi);
			}
			logger.log(Level.INFO,"Criteria conversion completed for the portal : {0}",new Object[] {helpDeskRow.getString("DISPLAYNAME")});
			
			//Send invalid rule info to that corresponding portal
			try {
				// A notification is sent only if at least one rule in this portal failed. It lists
				// every failed rule's id, name, type and error.
				if(catchedRuleIdsInfo.length() > 0) {
					logger.log(Level.INFO,"Exception occurred while converting query Id to criteria json for these ruleIds : {0}",new Object[] {catchedRuleIdsInfo});
					String title = "Alert!Some Request Business Rules and Custom Triggers has been disabled as they contained some invalid criteria during migration for the portal : "+helpDeskRow.getString("DISPLAYNAME");
					String content = "During the current migration, some request <b>Business Rules</b> and <b>Custom Trigger</b> were disabled because they contained some invalid criteria. Can be due to deleted additional fields columns in criteria.<br><br>The details of the disabled rules are : <br>"+catchedRuleIdsInfo.toString()+".<br><br>To resolve rules, please contact support.";
					logger.log(Level.INFO, "Going to send system error notifications");
					WorkOrderUtil.getInstance().notifySystemError(title, content);
					logger.log(Level.INFO, "System error notifications successful. Going to update global config for header information");
					// This only changes an existing header GlobalConfig row for this portal; if no
					// such row matches, nothing is updated.
					UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
					Criteria gcCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "header",0);
					gcCrit = gcCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowInvalidRequestRulesInfo",0));
					gcCrit = gcCrit.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpDeskId,0));
					updateQuery.setCriteria(gcCrit);
					updateQuery.setUpdateColumn("PARAMVALUE", "true");
					DataAccess.update(updateQuery);
					logger.log(Level.INFO, "Global config update successful");
				}
			}catch(Exception e) {
				logger.log(Level.SEVERE,"Error while sending system error notification for invalid request rules for the portal : {0}",new Object[] {helpDeskRow.getString("DISPLAYNAME")});
				e.printStackTrace();
			}
			
			//Update conversion as successful
			try {
				logger.log(Level.INFO, "Going to update conversion successful for the portal : {0}", new Object[] {helpDeskRow.getString("DISPLAYNAME")});
				UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
				Criteria gcCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RuleQueryIdToCriteriaJsonConversion",0);
				gcCrit = gcCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED",0));
				gcCrit = gcCrit.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpDeskId,0));
				updateQuery.setCriteria(gcCrit);
				updateQuery.setUpdateColumn("PARAMVALUE", "true");
				DataAccess.update(updateQuery);
				logger.log(Level.INFO, "Global config conversion update successful");
			}catch(Exception e) {
				logger.log(Level.SEVERE,"Error during conversion completion update in global config table for the portal : {0}",new Object[] {helpDeskRow.getString("DISPLAYNAME")});
				e.printStackTrace();
			}
			
			}
			
		}
		logger.log(Level.INFO,"QueryId to criteriaJson conversion processed for all portals");
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while converting rules queryid to criteria json");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "WorkFlow Rules", "Exception occurred while converting rules QueryId to Criteria Json"+e.getMessage(), "", 1, 2);
			e.printStackTrace();
		} finally {
			// Runs whether the loop finished or failed, so the caller's thread keeps its original
			// helpdesk.
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
		
		
	}
	
	/**
	 * Returns the full printed stack trace, used as the stored ERROR_MESSAGE. The 5000 is only the
	 * buffer's starting size, and "UnKnown Error" is returned if writing the trace fails.
	 */
	public String getExceptionAsString(Exception e) {
		String commonError = "UnKnown Error";
		try {
		StringWriter errors = new StringWriter(5000);
		e.printStackTrace(new PrintWriter(errors));
		return errors.toString();
		}catch(Exception exp) {
			logger.log(Level.SEVERE,"Error while converting exception to string");
			exp.printStackTrace();
			return commonError;
		}
	}
	/**
	 * Modify children criteria array as per criteria json format according to existing workflow rules for a given rule
	 * @param childrenArray - children array existing criteria array
	 * @throws Exception 
	 */
	public void modifyChildrenCriteriaForWFRule(JSONArray childrenArray,JSONArray finalCriteriaArray) throws Exception {
		if(childrenArray != null) {
			logger.log(Level.FINE, "Going to modify children criteria array. Array before modifications : {0}", new Object[] {childrenArray.toString()});
			for(int i=0; i<childrenArray.length(); i++) {
				// A non-object entry gives null here, and the exception from has() reaches the
				// caller's catch, which disables the rule.
				JSONObject criteriaObject = childrenArray.optJSONObject(i);
				Boolean hasChildren = Boolean.FALSE;
				if(criteriaObject.has("children")) {
					hasChildren = Boolean.TRUE;
				}
				modifyAndUpdateCriteriaValuesAndConditions(criteriaObject);
				if(hasChildren) {
					JSONArray childCriteriaArr = criteriaObject.optJSONArray("children");
					if(childCriteriaArr != null) {
						// The rebuilt array always has as many entries as the input, so the
						// removal below happens only when the input children array was empty.
						JSONArray modifiedChildCriteriaArray = new JSONArray();
						for(int j=0; j<childCriteriaArr.length(); j++) {
							JSONObject childCriteriaObject = childCriteriaArr.optJSONObject(j);
							modifyAndUpdateCriteriaValuesAndConditions(childCriteriaObject);
							modifiedChildCriteriaArray.put(childCriteriaObject);
						}
						if(modifiedChildCriteriaArray.length() > 0) {
							criteriaObject.put("children", modifiedChildCriteriaArray);
						}else {
							criteriaObject.remove("children");
						}
					}
				}
				finalCriteriaArray.put(criteriaObject);
			}
		}
	}
	
	/**
	 * To modify criteria operation and values based on conditions
	 * @param criteriaObject - Current criteria object
	 * @throws Exception 
	 */
	public void modifyAndUpdateCriteriaValuesAndConditions(JSONObject criteriaObject) throws Exception {
		try {
			// JSONObject.NULL.equals is true for both Java null and JSON null, so both end the
			// method.
			if(JSONObject.NULL.equals(criteriaObject)) {
				return;
			}
			logger.log(Level.FINE, "Inside modifyAndUpdateCriteriaValuesAndConditions method for criteria Object : {0}",new Object[] {criteriaObject});
			String condition = criteriaObject.optString("condition");
			String fieldName = criteriaObject.optString("field");
			String logicalOperator = criteriaObject.has("logical_operator") ? criteriaObject.optString("logical_operator") : null;
			if(logicalOperator != null && !"".equals(logicalOperator)) {
				criteriaObject.put("logical_operator", logicalOperator.toLowerCase());
			}
			// Explicit null values become a null "value" for department.name, for pick fields not
			// under is or is not, and for single-line and multi-line fields. For example,
			// {field:"department.name", values:null} becomes {field:"department.name",
			// value:null}.
			if(criteriaObject.has("values") && JSONObject.NULL.equals(criteriaObject.opt("values"))) {
				if(fieldName.equals("department.name") || (fieldName.contains("udf_fields.udf_pick_") && !"is".equals(condition) && !"is not".equals(condition))) {
					criteriaObject.put("value", JSONObject.NULL);
					criteriaObject.remove("values");
				} else if(fieldName.startsWith("udf_fields.udf_sline_") || fieldName.startsWith("udf_fields.udf_mline_")) {
	    			criteriaObject.put("value", JSONObject.NULL);
	    			criteriaObject.remove("values");
	    		} else {
	    			// Under an MSP license, a POCID criterion is renamed to
	    			// requester.is_point_of_contact with values ["true"]. Every other field gets
	    			// values [null].
	    			if(ServiceDeskUtil.isMSPLicense() && fieldName.equals("POCID")) {
	    				JSONArray modifieldValues = new JSONArray();
	    				modifieldValues.put("true");
	    				criteriaObject.put("field", "requester.is_point_of_contact");
						criteriaObject.put("values", modifieldValues);
	    			}
	    			else {
						JSONArray nullArr = new JSONArray();
						nullArr.put(JSONObject.NULL);
						criteriaObject.put("values", nullArr);
	    			}
				}
			}else {
				// condition is read once at the top, so the later steps below still see "contains"
				// or "not contains" even if the star handling rewrites the object's condition.
				if(condition != null && criteriaObject.has("values") && ("contains".equals(condition) || "not contains".equals(condition))) {
					populateStringConditionsBasedOnStarPos(criteriaObject,condition);
				}else if(fieldName != null && (fieldName.equals("department.name") || fieldName.contains("udf_fields.udf_pick_")) && ("is".equals(condition) || "is not".equals(condition))) {
					// This expects the framework to store a Java Object array. A JSONArray here,
					// or a non-String element in the copy below, throws into the outer catch and
					// leaves values unchanged.
					Object[] values = (Object[]) criteriaObject.opt("values");
					if(values != null) {
						String[] valuesArr = Arrays.copyOf(values, values.length, String[].class);
						JSONArray modifieldValues = new JSONArray();
						for(int j=0; j<valuesArr.length; j++) {
							String valueStr = valuesArr[j];
							// null or "-3" become JSON null, except for department.name, where
							// they are dropped. For example, ["-3","Sales"] gives [null,"Sales"]
							// on a pick field and ["Sales"] on department.name.
							if(valueStr == null || "-3".equals(valueStr)) {
								if(!fieldName.equals("department.name")) {
									modifieldValues.put(JSONObject.NULL);
								}
							}else {
								modifieldValues.put(valueStr);
							}
						}
						criteriaObject.put("values",modifieldValues);
					}
				}else if(fieldName != null && fieldName.equals("requester.is_vipuser")) {
					try {
						Object[] values = (Object[]) criteriaObject.opt("values");
						// Applies only when the first element is a Boolean: [true,false] becomes
						// ["true","false"], and a null element becomes "false".
						if(values != null && values.length >0 && values[0] instanceof Boolean) {
							JSONArray modifieldValues = new JSONArray();
							for(int k=0; k<values.length; k++) {
								if(values[k] != null && (Boolean) values[k]) {
									modifieldValues.put("true");
								}else {
									modifieldValues.put("false");
								}
							}
							criteriaObject.put("values",modifieldValues);
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE,"Exception while modifying is_vipuser field");
						e.printStackTrace();
					}
				}
				// These steps run in order for every criterion whose values were not null.
				// Pick-list cleanup removes null entries before the "is not" and "not contains"
				// check looks for them.
				removeInvalidValuesInObject(fieldName, criteriaObject); 
				removePickListInvalidValues(condition, fieldName, criteriaObject);
				if(("is not".equals(condition) || "not contains".equals(condition))) {
					populateExtraCriteriaBasedOnConditions(condition, criteriaObject,fieldName);
				}
				
			}
			
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Error while modifying critria object based on condition");
			e.printStackTrace();
		}
	}
	
	/**
	 * To populate conditions based on the data(starts with,ends with, wildcard and un wildcard)
	 * @param criteriaObject - Current criteria object
	 * @throws Exception
	 */
	public void populateStringConditionsBasedOnStarPos(JSONObject criteriaObject,String condition) throws Exception {
		try {
			if(JSONObject.NULL.equals(criteriaObject)) {
				return;
			}
			if(criteriaObject.has("value")) {
				criteriaObject.put("values", new JSONArray().put(criteriaObject.opt("value")));
				criteriaObject.remove("value");
			}
			if(criteriaObject.opt("values") == null || JSONObject.NULL.equals(criteriaObject.opt("values"))) {
				criteriaObject.put("values", new JSONArray().put(JSONObject.NULL));
			}
			JSONArray valuesArr = null;
			if(criteriaObject.opt("values") instanceof JSONArray) {
				valuesArr = criteriaObject.optJSONArray("values");
			}else {
				
				// Builds a JSONArray from a Java array. A value that is not an array throws and is
				// only logged by the catch below.
				valuesArr = new JSONArray(criteriaObject.opt("values"));
			}
			// Only string values are rewritten, and the check looks at the first element alone.
			if(valuesArr != null && valuesArr.opt(0) instanceof String) {
				JSONArray modifieldValues = new JSONArray();
				for(int j=0; j < valuesArr.length(); j++) {
					String valueStr = valuesArr.optString(j);
					if(valueStr != null) {
						// "*abc*" becomes "abc" with the condition kept, "*abc" becomes "abc" with
						// "ends with", and "abc*" becomes "abc" with "starts with". For either
						// contains or not contains, the condition is replaced outright. A lone "*"
						// makes substring(1, 0) throw, which leaves values unchanged.
						if (valueStr.startsWith("*") && valueStr.endsWith("*") ) {
			    			valueStr = valueStr.substring(1, valueStr.length()-1);
			    		} else {
			    			if (valueStr.startsWith("*")) {
			    				valueStr = valueStr.substring(1, valueStr.length());
			    				// condition is shared across the loop, so the last single-star
			    				// value decides the condition for the whole object. For example,
			    				// ["ab*","x"] ends with "starts with".
			    				condition = "ends with";
			    			} else if (valueStr.endsWith("*")) {
			    				valueStr = valueStr.substring(0, valueStr.length() - 1);
			    				condition = "starts with";
			    			}
			    		}
						if (valueStr.equals("-3")) {
			    			modifieldValues.put(JSONObject.NULL);
			    		} else {
			    			modifieldValues.put(valueStr);
			    		}
					}else {
						modifieldValues.put(JSONObject.NULL);
					}
				}
				criteriaObject.put("values",modifieldValues);
				// Written even when no star was found, in which case it puts back the original
				// condition.
				criteriaObject.put("condition", condition);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception inside populateStringConditionsBasedOnStarPos method");
			e.printStackTrace();
		}
	}
	/**
	 * to remove invalid values in criteria json object
	 * @param fieldName - Current field name
	 * @param criteriaObject - current criteria object
	 */
	private void removeInvalidValuesInObject(String fieldName, JSONObject criteriaObject) {
		try {
			if(JSONObject.NULL.equals(criteriaObject)) {
				return;
			}
			if(fieldName != null && (fieldName.equals("requester") || fieldName.equals("technician"))) {
				logger.log(Level.INFO, "Going to remove invalid values for fields");
				JSONArray values = null;
				if(criteriaObject.opt("values") instanceof JSONArray) {
					values = criteriaObject.optJSONArray("values");
				}else {
					
					// Missing values make this throw, which the catch only logs, leaving the
					// object unchanged.
					values = new JSONArray(criteriaObject.opt("values"));
				}
				JSONArray modifiedValues = new JSONArray();
				if(values != null) {
					for(int i=0;i<values.length();i++) {
						JSONObject valueObj = values.optJSONObject(i);
						// optJSONObject returns null for any entry that is not an object, so
						// string or number entries become JSON null here.
						if(JSONObject.NULL.equals(valueObj)) {
							modifiedValues.put(JSONObject.NULL);
						}else {
							if(valueObj.has("name")) {
								valueObj.remove("name");
							}
							modifiedValues.put(valueObj);
						}
					}
					criteriaObject.put("values", modifiedValues);
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Error while removing invalid values in object");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Special handling for pick list additional fields for string conditions
	 * @param condition - Current condition
	 * @param fieldName - Field Name
	 * @param criteriaObject - current criteria object
	 */
	private void removePickListInvalidValues(String condition, String fieldName, JSONObject criteriaObject) {
		try {
			if (fieldName != null && fieldName.contains("udf_fields.udf_pick_") && !"is".equals(condition) && !"is not".equals(condition)) {
				JSONArray values = null;
				if(criteriaObject.opt("values") instanceof JSONArray) {
					values = criteriaObject.optJSONArray("values");
				}else {
					
					values = new JSONArray(criteriaObject.opt("values"));
				}
				if(values != null) {
					JSONArray modifieldValues = new JSONArray();
					for(int i=0; i<values.length(); i++) {
						if(!JSONObject.NULL.equals(values.opt(i)) && !"-3".equals(values.opt(i))) {
							modifieldValues.put(values.opt(i));
						}
					}
					criteriaObject.put("values",modifieldValues);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Error during special handling for picklist additional fields for string conditions");
			e.printStackTrace();
		}
	}
	/**
	 * Populate extra criteria based on current criteria and its conditions
	 * @param condition - Current condition
	 * @param criteriaObject - Current criteria object
	 * @param fieldName - Current field name
	 */
	private void populateExtraCriteriaBasedOnConditions(String condition, JSONObject criteriaObject,String fieldName) {
		try  {
			if(fieldName == null || criteriaObject.has("children")) {
				return;
			}
			ArrayList<String> fieldsList = getFieldsForSplCriteriaConditionHandling();
			JSONArray childrenArray = new JSONArray();
			JSONObject childCriteriaObject = new JSONObject();
			childCriteriaObject.put("field", fieldName);
			childCriteriaObject.put("condition", "is not");
			childCriteriaObject.put("value", JSONObject.NULL);
			childCriteriaObject.put("logical_operator", "and");
			childrenArray.put(childCriteriaObject);
			if("is not".equals(condition)) {
				// For the listed fields and pick fields, the child is added only when no value is
				// null. For example, {field:"priority", condition:"is not", values:["High"]} gains
				// the child, but values [null,"High"] do not.
				if(fieldsList.contains(fieldName) || fieldName.startsWith("udf_fields.udf_pick_")) {
					JSONArray values = null;
					if(criteriaObject.opt("values") instanceof JSONArray) {
						values = criteriaObject.optJSONArray("values");
					}else {
						
						values = new JSONArray(criteriaObject.opt("values"));
					}
					if(values != null) {
						Boolean isNoneValuePresent = Boolean.FALSE;
						for(int i=0; i<values.length(); i++) {
							if(JSONObject.NULL.equals(values.opt(i))) {
								isNoneValuePresent = Boolean.TRUE;
								break;
							}
						}
						if(!isNoneValuePresent) {
							criteriaObject.put("children", childrenArray);
						}
					}
				} else if(fieldName.equals("requester.email_id") || fieldName.startsWith("udf_fields.udf_long_") || fieldName.startsWith("udf_fields.udf_sline_") || fieldName.startsWith("udf_fields.udf_mline_") || fieldName.startsWith("udf_fields.udf_decimal_")) {
					criteriaObject.put("children", childrenArray);
				}
			} else if("not contains".equals(condition)) {
				
				// For pick fields, the earlier pick-list cleanup has already removed nulls, so by
				// this point the child is normally added.
				if(fieldName.startsWith("requester.email_id") || fieldName.startsWith("udf_fields.udf_sline_") || fieldName.startsWith("udf_fields.udf_mline_")) {
					criteriaObject.put("children", childrenArray);
				} else if(fieldName.startsWith("udf_fields.udf_pick_")) {
					Boolean isNoneValuePresent = Boolean.FALSE;
					JSONArray values = null;
					if(criteriaObject.opt("values") instanceof JSONArray) {
						values = criteriaObject.optJSONArray("values");
					}else {
						
						values = new JSONArray(criteriaObject.opt("values"));
					}
					if(values != null) {
						for(int i=0; i<values.length(); i++) {
							if(JSONObject.NULL.equals(values.opt(i))) {
								isNoneValuePresent = Boolean.TRUE;
								break;
							}
						}
					}
					if(!isNoneValuePresent) {
						criteriaObject.put("children", childrenArray);
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Error occurred while adding extra empty criteria to criteria Object");
			e.printStackTrace();
		}
	} 
	
	/**
	 * To get fields for which special criteria handling is required
	 * @return list of field names
	 */
	private ArrayList<String> getFieldsForSplCriteriaConditionHandling() {
		ArrayList<String> list = new ArrayList<>();
		list.add("priority");
		list.add("category");
		list.add("level");
		list.add("mode");
		list.add("group");
		list.add("subcategory");
		list.add("item");
		list.add("impact");
		list.add("urgency");
		list.add("site");
		list.add("technician");
		list.add("request_type");
		list.add("assets");
		list.add("service_category");
		list.add("description");
		list.add("email_to");
		list.add("email_cc");
		return list;
	}
	
	/**
	 * Returns true when ColumnAliases, read through ResourcesUtil, has no row for this table and
	 * column name pair.
	 */
	private boolean isColumnRemoved(String tableName, String columnName) throws Exception {
		 Criteria cri = new Criteria(new Column("ColumnAliases", "TABLENAME"), tableName, 0);
		 cri = cri.and(new Column("ColumnAliases", "COLUMNNAME"), columnName, 0);
		 DataObject dObj = ResourcesUtil.getInstance().get("ColumnAliases", cri);
		 if(dObj.size("ColumnAliases") > 0) {
			 return false;
		 }
		 return true;		
	}
}
