/*
 * Reshapes one rule entity's JSON for API output. It first fills "criteria" and "actions" from the
 * request's "rules" transient value when they are missing, and it maps the numeric event to its
 * rule type name through a cached table. It then rewrites each criterion row and each action row.
 * Criterion rows that share an id merge into one entry whose "values" array holds every row's
 * value. Action rows that share an id add their field to the first entry's field array. Mobile
 * clients get names and "not_in_db" markers, other clients get id objects, and
 * mobileRequestApiChangesForItemSubCategory builds category paths for both loops.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFRTransformer extends EntityTransformer
{
	private static Logger logger = Logger.getLogger(FFRTransformer.class.getName());
	
	public FFRTransformer(Entity entity)
	{
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		// The "rules" value is read as a JSONObject keyed by rule id, each entry holding
		// "criteria" and "actions" arrays. When it is absent, an empty object makes the has(id)
		// test below fail, so nothing is filled.
		JSONObject rules = (JSONObject) APIContext.getAPIRequest().getTransientValue("rules");
		Boolean isMobileApp =APIContext.getAPIRequest().isFromMobileClient();
		if(rules == null)
		{
			rules = new JSONObject();
		}
		String id = entityJson.getString("id");
		if(rules.has(id))
		{
			// Only missing keys are filled, so values already on the entity take precedence over
			// the request's rules.
			if(!entityJson.has("criteria"))
			{
				entityJson.put("criteria",rules.getJSONObject(id).getJSONArray("criteria"));
			}
			if(!entityJson.has("actions"))
			{
				entityJson.put("actions", rules.getJSONObject(id).getJSONArray("actions"));
			}
		}
		if(entityJson.has("event")) {
			// The RuleEventTypes table is read once and cached under "FAFR_RULEEVENT_TYPE", with
			// RuleEventTypes passed as its table list.
			DataObject ruleEventTypeDO = (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
			if(ruleEventTypeDO == null) {
				ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria)null);
				CacheUtil.addToCache("FAFR_RULEEVENT_TYPE",ruleEventTypeDO, Arrays.asList("RuleEventTypes"));
			}
			// Selects the RuleEventTypes row by RULETYPEID using the stored event id, and the
			// event is replaced by that row's RULETYPE string.
			Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes","RULETYPEID") ,entityJson.get("event") , 0);
			String ruleevent = (String) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPE",ruleTypeCrit);
			entityJson.put("event",ruleevent);
		}
		// Lowercasing must happen before the criteria and actions loops, because they compare
		// module with "incident" and "service".
		if(entityJson.has("module"))
		{
			entityJson.put("module", entityJson.getString("module").toLowerCase());//module keys are in lower case. eg: task,project
		}
		if(entityJson.has("applies_to_all_templates")) {
			// The stored value "3" becomes true and any other value becomes false, so "1" gives
			// false.
			entityJson.put("applies_to_all_templates", entityJson.get("applies_to_all_templates").toString().equals("3"));
		}
		if(entityJson.has("on_field_change") && !entityJson.isNull("on_field_change")) {
			// The on_field_change object is replaced by the converted API key of its "name".
			entityJson.put("on_field_change",WOTemplateUtil.getInstance().fafrKeyConversion(entityJson.getJSONObject("on_field_change").getString("name")));
		}
		if(entityJson.has("criteria"))
		{
			// The criteria are re-parsed from their string form, so the loop edits a copy.
			// criteriaMap maps each criterion id to its index in the new criteria array.
			JSONArray criteriaArray = new JSONArray(entityJson.get("criteria").toString());
			JSONArray criteria = new JSONArray();
			JSONObject criteriaMap = new JSONObject();
			for(int i =0; i< criteriaArray.length(); i++)
			{
				JSONObject valueObj = new JSONObject();
				JSONObject ruleObj = criteriaArray.getJSONObject(i);
				String ruleid = ruleObj.getString("id");
				String ffr_key = ruleObj.getString("field");
				String apiKey = WOTemplateUtil.getInstance().fafrKeyConversion(ffr_key);
				ruleObj.put("field",apiKey);
				Long childID = null;
				// Partial data from the referenced entity is looked up only for incident or
				// service modules and only for non-udf request fields that have a reference
				// entity. Group, site, empty values and "0" are excluded.
				if(!(apiKey.equals("group") || apiKey.equals("site") || "".equals(ruleObj.getString("values")) ||
				 "0".equals(ruleObj.getString("values")))  && 
						(entityJson.getString("module").equals("incident") || entityJson.getString("module").equals("service") ) 
						&& apiKey.indexOf("udf") == -1 && Entity.getByName("request").getFieldByName(apiKey) != null && Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null)
				{
					// If parsing or lookup fails, mobile clients get the raw value wrapped as
					// {"id": value}.
					try {
						childID = new Long((ruleObj.get("values").toString()));
						ruleObj.put("values", ((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(new Long(ruleObj.get("values").toString()))); 
						if(isMobileApp && (apiKey.equals("item") || apiKey.equals("subcategory"))) {
							JSONObject dataObj = (JSONObject) ruleObj.get("values");
							dataObj=mobileRequestApiChangesForItemSubCategory(apiKey,childID,dataObj);
							ruleObj.put("values", dataObj);
						}
						}catch (Exception e) {
						if(isMobileApp)
							ruleObj.put("values",new JSONObject().put("id", ruleObj.get("values").toString()));
						else
						ruleObj.put("values",ruleObj.get("values")); 
					}
				}
				
				else if("ROLES".equals(ffr_key))
				{
					if(isMobileApp)
					{
						ruleObj.put("values",ruleObj.get("values").toString());
					}
					else
					{
						valueObj.put("name",ruleObj.get("values").toString());
						ruleObj.put("values",UserAPIUtil.getInstance().getRoleId(ruleObj.get("values").toString()));
					}
					
				}
				if(isMobileApp)
				{
					//Checking for the removed options from the mapped question for mobile app
					if (apiKey.startsWith("resource."))
					{
						// The third dot segment holds the question, and its id is the number after
						// the last underscore. For example "resource.r1.qs_17" gives "qs_17",
						// which gives 17.
						String quesInfo = apiKey.split("\\.")[2];
	                    Long quesId = Long.valueOf(quesInfo.substring(quesInfo.lastIndexOf("_") + 1));
	                    JSONObject quesObj = ServiceCatalogUtil.getInstance().getQuestionDetails(quesId);

	                    // When referenceBy is not "0", the selected option id is swapped for the
	                    // option's name. If no option matches, the value becomes {apiKey:
	                    // "not_in_db"}, marking the option as removed.
	                    if(!"0".equals(quesObj.getString("referenceBy"))){
	                        String selectedOpt = ruleObj.getString("values");
	                        JSONArray options = quesObj.getJSONArray("options");
	                        int optionsLen = options.length(), count = 0;

	                        for(int index = 0; index < optionsLen; index++)
	                        {
	                            JSONObject option = options.getJSONObject(index);
	                            String optionId = option.getString("id");
	                            if(optionId.equals(selectedOpt))
	                            {
	                                ruleObj.put("values", option.getString("name"));
	                                count++;
	                            }
	                        }

	                        if(count == 0)
	                        {
	                            ruleObj.put("values", new JSONObject().put(apiKey, "not_in_db"));
	                        }
	                    }
					}
					if(apiKey.equals("group") || apiKey.equals("site") || apiKey.equals("user")||apiKey.equals("user.department"))
					{
						
						ruleObj.put("values",new JSONObject().put("name", ruleObj.get("values").toString()));
					}
					// A value containing "_" names a role by the number before the underscore, so
					// "5_x" gives role 5. Otherwise the value is a user id. The name is then
					// dropped for an inactive user or a role that no longer exists, leaving only
					// the id.
					if(apiKey.equals("service_approvers") && !ruleObj.get("values").toString().isEmpty())
					{
						String approverName = "";
						if(ruleObj.get("values").toString().indexOf("_") >= 0 ){
							approverName = RoleUtils.getInstance().getRoleNameFromId(new Long(ruleObj.get("values").toString().split("_")[0]));
						}
						else{
							approverName = ServiceDeskUtil.getInstance().getUserName(new Long(ruleObj.get("values").toString()));
						}
						ruleObj.put("values",new JSONObject().put("name", approverName).put("id", ruleObj.get("values").toString()));
						if(ruleObj.getJSONObject("values").getString("id").indexOf("_") < 0 && !UserAdminUtil.getInstance().isActiveUser(ruleObj.getJSONObject("values").getLong("id")) && ruleObj.getJSONObject("values").has("name")){	
							ruleObj.getJSONObject("values").remove("name");
						}
						if(ruleObj.getJSONObject("values").getString("id").indexOf("_") >= 0 && !RoleUtils.getInstance().isRoleExist(new Long(ruleObj.getJSONObject("values").getString("id").split("_")[0])) && ruleObj.getJSONObject("values").has("name")){
							ruleObj.getJSONObject("values").remove("name");
						}
					}
				}
				else{
					// Non-mobile rows carry {"id": value} unless the value was turned into an
					// object, which replaces valueObj just below.
					valueObj.put("id",ruleObj.get("values")); 
				}
				
				if(ruleObj.get("values") instanceof JSONObject) {
					valueObj = ruleObj.getJSONObject("values");
				}
				// An empty value string sets valueObj to null. The row then ends with no "values"
				// key, because org.json's put with null removes the key.
				if(ruleObj.get("values").toString().length() == 0) {
					valueObj = null; 
				}
				// Rows with an id seen before append to the first row's array: mobile clients
				// append the raw value and others append valueObj. For example, rows with id 7 and
				// values "1" then "2", with no lookup, give one criterion with values
				// [{"id":"1"},{"id":"2"}].
				if(criteriaMap.has(ruleid))
				{
					// The array is recreated when it is missing because an empty first value left
					// the key removed.
					if(!criteria.getJSONObject(criteriaMap.getInt(ruleid)).has("values")) {
						criteria.getJSONObject(criteriaMap.getInt(ruleid)).put("values", new JSONArray());
					}
					criteria.getJSONObject(criteriaMap.getInt(ruleid)).getJSONArray("values").put(isMobileApp ? ruleObj.get("values") :valueObj);
					if(ruleObj.get("values") == null ) {
						criteria.getJSONObject(criteriaMap.getInt(ruleid)).put("values", valueObj);
					}
				}
				else
				{
					JSONArray value = new JSONArray();
					value.put(isMobileApp ? ruleObj.get("values") :valueObj);
					if(valueObj == null) {
						value = null;
					}
					ruleObj.put("values",value);
					criteria.put(ruleObj);
					criteriaMap.put(ruleid,criteria.length()-1);
				}	
			}
			entityJson.put("criteria", criteria);
		}

		if(entityJson.has("actions"))
		{
			// The actions are re-parsed as a copy. actionMap maps each action id to its index in
			// the new actions array.
			JSONArray actionArray = new JSONArray(entityJson.get("actions").toString());
			JSONArray actions = new JSONArray();
			JSONObject actionMap = new JSONObject();
			for(int i =0; i< actionArray.length(); i++)
			{
				JSONObject actionObj = actionArray.getJSONObject(i);
				String actionid = actionObj.getString("id");
				String actionname = actionObj.getString("actionname");
				if("execute_script_action".equals(actionname))
				{
					// For non-mobile clients the script action takes the entity's jscode as
					// values, and the row is then nested under its actionname key like the other
					// actions. Mobile clients get the row unchanged.
					if(!isMobileApp)
					{
						actionObj.remove("field");
						actionObj.put("values",entityJson.getString("jscode"));
						entityJson.remove("jscode");
						actionObj.put(actionObj.getString("actionname"), new JSONObject(actionObj.toString()));
						actionObj.remove("actionname");
						actionObj.remove("field");
						actionObj.remove("values");
					}
					actions.put(actionObj);
					actionMap.put(actionid,actions.length()-1);
				}
				else{
					String ffr_key = actionObj.get("field").toString();
					String apiKey = WOTemplateUtil.getInstance().fafrKeyConversion(ffr_key);
					if(apiKey.length() != 0){
						// For task actions only the text after the first "templateTask" in the
						// converted key is kept.
						if(actionObj.getString("actionname").endsWith("task_action"))
						{
							apiKey = apiKey.split("templateTask")[1];
						}
						actionObj.put("field",apiKey);
					}
					// A repeated action id contributes only its field, which goes into the first
					// row's nested field array. Its values are ignored.
					if(actionMap.has(actionid)){
						actions.getJSONObject(actionMap.getInt(actionid)).getJSONObject(actionObj.getString("actionname")).getJSONArray("field").put(actionObj.get("field"));
					}
					else{
						
						// A missing "values" key or the string "null" skips value processing.
						if(actionObj.has("values") && !(actionObj.get("values").toString().equals("null")))
						{
							JSONArray value = new JSONArray(actionObj.get("values").toString());
							Long childID = null;
							for(int j =0; j<value.length();j++)
							{
								JSONObject valueObj = new JSONObject();
								valueObj.put("id",value.get(j)); 
								// These are the same lookup conditions as for criteria, except
								// that the string "null" is excluded here instead of an empty
								// string.
								if(!(apiKey.equals("group") || apiKey.equals("site") || 
										"null".equals(value.get(j).toString()) || "0".equals(value.get(j).toString()))  
										&& (entityJson.getString("module").equals("incident") || entityJson.getString("module").equals("service")) 
										&& apiKey.indexOf("udf") == -1 && Entity.getByName("request").getFieldByName(apiKey) != null && Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null)
								{
									try {
										// A plain id is replaced by partial data. For an object
										// its id is read, and for mobile clients a failed lookup
										// drops its name and the id is stored as a string.
										if(!(value.get(j) instanceof JSONObject)) {
											childID = Long.valueOf(value.get(j).toString());
											value.put(j, ((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(Long.valueOf(value.getLong(j)))); 
										}
										else {
											childID = Long.valueOf(value.getJSONObject(j).get("id").toString());
											if(isMobileApp) {
												try {
													((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(childID);
												}
												catch(Exception e) {
													if(value.getJSONObject(j).has("name")) {
														value.getJSONObject(j).remove("name");
													}
												}
												value.getJSONObject(j).put("id", value.getJSONObject(j).get("id").toString());
											}
										}
										// For mobile clients item and subcategory get the category
										// path in their name. A failed lookup removes the name.
										if(isMobileApp) {
											if(apiKey.equals("item") || apiKey.equals("subcategory")) {
												JSONObject dataObj = (JSONObject) value.get(j);
												dataObj=mobileRequestApiChangesForItemSubCategory(apiKey,childID,dataObj);
												value.put(j, dataObj);
											}
											try {
												((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(childID);
											}
											catch(Exception e) {
												if(value.getJSONObject(j).has("name")) {
													value.getJSONObject(j).remove("name");
												}
											}
										}
										
									} catch (Exception e) {
										// Any failure falls back to {"id": element}.
										value.put(j, valueObj);
									}

								}
								else {
									// Elements outside the lookup are kept raw for mobile clients
									// and wrapped as {"id": element} for others.
									value.put(j,isMobileApp ? value.get(j):valueObj);
								}
								if(isMobileApp)
								{
									//Checking for the removed options from the mapped question for mobile app
									if (apiKey.startsWith("resource."))
									{
										String quesInfo = apiKey.split("\\.")[2];
					                    Long quesId = Long.valueOf(quesInfo.substring(quesInfo.lastIndexOf("_") + 1));
					                    JSONObject quesObj = ServiceCatalogUtil.getInstance().getQuestionDetails(quesId);
					                    
					                    if(!"0".equals(quesObj.getString("referenceBy"))){
					                        String selectedOpt = value.getString(j);
					                        JSONArray options = quesObj.getJSONArray("options");
					                        int optionsLen = options.length(), count = 0;
					                        
					                        for(int index = 0; index < optionsLen; index++)
					                        {
					                            JSONObject option = options.getJSONObject(index);
					                            String optionId = option.getString("id");
					                            if(optionId.equals(selectedOpt))
					                            {
					                                value.put(j, option.getString("name"));
					                                count++;
					                            }
					                        }
					                        
					                        if(count == 0)
					                        {
					                            value.put(j, new JSONObject().put(apiKey, "not_in_db"));
					                        }
					                    }
									}
									if(apiKey.equals("group") || apiKey.equals("site"))
									{
										// A group name found among the cached QueueDefinition rows
										// becomes {"name": value, "id": "-1"}. Otherwise, and when
										// the cache is empty, it becomes {"group": "not_in_db"}.
										if(apiKey.equals("group")){

											DataObject groupDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
											
											if(!(groupDO.isEmpty())){
												DataObject reqGrpDO = groupDO.getDataObject("QueueDefinition", new Criteria(new Column("QueueDefinition", "QUEUENAME"), value.get(j).toString(), 0, Boolean.TRUE));
												
												if(!(reqGrpDO.isEmpty()))
													value.put(j, new JSONObject().put("name", value.get(j).toString()).put("id", "-1"));
												else
													value.put(j, new JSONObject().put(apiKey, "not_in_db"));													
											}
											else
												value.put(j, new JSONObject().put(apiKey, "not_in_db"));
										}

										else if (apiKey.equals("site")){
											try {
												// A site is looked up by name. If found it becomes
												// {name, id}; otherwise it gets the "not_in_db"
												// marker.
												if(ServiceDeskUtil.getInstance().getSiteId(value.get(j).toString())!=null)
												{
													value.put(j,new JSONObject().put("name", ServiceDeskUtil.getInstance().getSiteName(ServiceDeskUtil.getInstance().getSiteId(value.get(j).toString()))).put("id", ServiceDeskUtil.getInstance().getSiteId(value.get(j).toString())));
												}
												else
													value.put(j, new JSONObject().put(apiKey, "not_in_db"));
											}catch(Exception e){
				
											}
										}
											
									}
									// Approvers follow the same role and user rules as the
									// criteria branch, applied element by element.
									if(apiKey.equals("service_approvers")){
										String approverName = "";
										if(value.get(j).toString().indexOf("_") >= 0 ){
											approverName = RoleUtils.getInstance().getRoleNameFromId(new Long(value.get(j).toString().split("_")[0]));
										}
										else{
											approverName = ServiceDeskUtil.getInstance().getUserName(new Long(value.get(j).toString()));
										}
										value.put(j,new JSONObject().put("name", approverName).put("id", value.get(j).toString()));
										if(value.getJSONObject(j).getString("id").indexOf("_") < 0 && !UserAdminUtil.getInstance().isActiveUser(value.getJSONObject(j).getLong("id")) && value.getJSONObject(j).has("name")){	
											value.getJSONObject(j).remove("name");
										}
										if(value.getJSONObject(j).getString("id").indexOf("_") >= 0 && !RoleUtils.getInstance().isRoleExist(new Long(value.getJSONObject(j).getString("id").split("_")[0])) && value.getJSONObject(j).has("name")){
											value.getJSONObject(j).remove("name");
										}
									}
								}
							}
							actionObj.put("values",value);
						}
						// The field is wrapped in an array so that later rows with the same id can
						// append to it.
						if(apiKey.length() != 0) {
							JSONArray field = new JSONArray();
							field.put(actionObj.get("field"));
							actionObj.put("field",field);
						}
						
						if("execute_script_action".equals(actionObj.getString("actionname")))
						{
							actionObj.remove("field");
							actionObj.put("values",entityJson.getString("jscode"));
							entityJson.remove("jscode");
						}
						// The row is copied under its actionname key, and the outer copies are
						// removed. For example,
						// {"id":"3","actionname":"a","field":["f"],"values":[...]} becomes
						// {"id":"3","a":{"id":"3","actionname":"a","field":["f"],"values":[...]}}.
						actionObj.put(actionObj.getString("actionname"), new JSONObject(actionObj.toString()));
						actionObj.remove("actionname");
						actionObj.remove("field");
						actionObj.remove("values");
						actions.put(actionObj);
						actionMap.put(actionid,actions.length()-1);
						
					}
				}	
			}
			entityJson.put("actions", actions);
		}
	}
	/**
	 * Appends the category path to the name. For an item, the id is mapped to its subcategory,
	 * giving "item>>subcategory", and the method falls through to add the category, giving
	 * "item>>subcategory>>category". A subcategory gives "subcategory>>category".
	 */
	public JSONObject mobileRequestApiChangesForItemSubCategory(String apiKey,Long apiId, JSONObject valObj) {
		// The work is done on a copy, so valObj changes only when every lookup succeeds.
		JSONObject dataObj = new JSONObject((valObj.toMap()));
		try {
		if(apiKey.equals("item")) {
			apiId = SDUtil.getSubCategoryId(apiId);
			String itemName = (String) dataObj.get("name");
			itemName = itemName + ">>"+SDUtil.getSubCategoryName(apiId, "");
			dataObj.put("id", dataObj.get("id")).put("name", itemName);
			}
		Long categoryId = SDUtil.getCategoryId(apiId);
		String subCatName = (String) dataObj.get("name");
		subCatName = subCatName + ">>"+SDUtil.getCategoryName(categoryId, "");
		dataObj.put("id", dataObj.get("id")).put("name", subCatName);
		valObj = new JSONObject(dataObj.toMap());
		}
		catch (Exception e) {
			// On failure the original object is returned with its name set to the id held at that
			// point. After the item step has run, that is the subcategory id.
			valObj.put("name",apiId);
		}
		return valObj;
	}
}
