/*
 * Builds the JSON reply a chatbot node shows when its content has to be computed at run time.
 * getDynamicSections loads the conversation memory for the user's bot session and picks one branch
 * by the variable string. That branch either calls service desk APIs and ZiaBotUtil helpers, or
 * runs a custom function, and wraps the outcome as one message inside
 * {"type":"list","list":[...]}. Branches read values that earlier nodes left in memory, such as
 * selected ids and templates, and some put or remove flags that later branches test, so the order
 * in which nodes run matters. A few branches also move the bot state or rewire the next node of
 * the flow.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the dynamic options hook; only getDynamicSections produces content, while getTitle
 * returns an empty string and isMultiselect always answers false.
 */
public class DynaBotOps implements DynamicBotOptions {
		
	/**
	 * One logger shared by every instance; used for the custom function count error and for the
	 * outer catch that turns failures into BotException.
	 */
	private static Logger logger = Logger.getLogger(DynaBotOps.class.getName());

	/**
	 * Dispatches on variable through an if/else chain where the first match wins, so "contains"
	 * tests such as pendingapproval_list must stay ahead of broader ones. An unmatched variable
	 * returns an empty JSONObject. The reply is nested as json.list[0] = messageObject,
	 * messageObject.message_details = responseObject, plus a message_type. Some branches rewrite
	 * variable before the hit count at the end is recorded.
	 */
	public JSONObject getDynamicSections(String userBotId, BotMemory memory, BotState state, String variable) throws BotException {
		// Shared by several branches and compared after auto-unboxing, so it must hold a value
		// before any != or == check that reads it.
		Long status_code = null;
		JSONObject json = new JSONObject();
		// Starts as an empty array so branches whose API call does not return 2000 still send an
		// empty data list instead of nothing.
		JSONArray dataArray = new JSONArray();
		JSONObject responseObject = new JSONObject();
		JSONObject messageObject = new JSONObject();
		// The bot object is used only where the flow is navigated or altered: the pending
		// approval, feedback and exit branches.
		Bot bot = ZiaBotUtil.getBot();
		try {
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			// Every user-facing text below is resolved through this bundle for the current user,
			// so the strings are localized keys rather than literal text.
			SDResourceBundle bnd = new SDResourceBundle(userid);
			// The map is read and changed in place: branches remove one-shot flags such as
			// is_request_add_more_details and put values such as request_input that later calls to
			// this method depend on.
			Map memMap = memory.load(userBotId);
			// Custom function variables look like "customfunction_<id>"; "customfunction_42"
			// splits into ["customfunction","42"] and gives id 42, while a missing or non-numeric
			// part throws and ends in the catch that replies with the invalid output text.
			if(variable.startsWith("customfunction")) {
				String messageType = "";
				JSONObject outputMessageObj = null;
				// Prefix for every failure text in this branch; API messages or error details are
				// appended after the trailing space.
				String output_message = bnd.getString("dre.failure") + " ";
				try {
	                Long customFunctionId = Long.valueOf(variable.split("_")[1]);
	                JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(customFunctionId);
	                // The keys of param_details name both the script parameters and the memory
	                // entries that hold the user's answers; each memory value is cast to String,
	                // so a non-String value throws and is reported through the catch below.
	                JSONObject paramDetails = new JSONObject(customFunction.getString("param_details"));
					paramDetails.keySet();
					JSONObject userInput = new JSONObject();
					for (String param : paramDetails.keySet()) {
						String input = (String) memMap.get(param);
						userInput.put(param, input);
					}
	                // The script result carries "result" = "success" plus an "output" object, or
	                // an "errorMessage" that is shown after the failure prefix.
	                JSONObject result = CustomFunctionUtil.executeScript(customFunctionId, userInput);
					if(result.getString("result").equals("success")) {
		                JSONObject output = result.getJSONObject("output");
						// The action row tied to this custom function holds VIEWDETAILS JSON
						// naming the module and the render type: text, list, count or summary; any
						// other type leaves messageType empty and sends only action_status.
						Row actionRow = ZiaBotUtil.getActionRowByCF(customFunctionId);
						JSONObject viewDetails = new JSONObject(actionRow.getString("VIEWDETAILS"));
						String module = viewDetails.getString("module");
						String type = viewDetails.getString("type");		
						// output message to be rendered if CF type is "text"
						if(type.equals("text")){
							// display_message is preferred; otherwise the whole output JSON is
							// shown, and either way the text is cut to its first 1500 characters.
							String message = output.has("display_message") ? output.get("display_message").toString() : output.toString();
							message = message.length()>1500 ? message.substring(0,1500) : message;
							responseObject.put("text", message);	                
			                messageType = "text";
						}else {
							// response_status may come as an array, where the first element's
							// status_code is taken, or as an object, where the first message is
							// also appended to the failure text.
							Object response_status = output.get("response_status");  
							if(response_status instanceof JSONArray){
								status_code = output.getJSONArray("response_status").getJSONObject(0).getLong("status_code");
							}else{
								JSONObject responseStatusObj = (JSONObject) response_status;	
								if(responseStatusObj.has("messages")){
									outputMessageObj = responseStatusObj.getJSONArray("messages").getJSONObject(0);
									output_message += outputMessageObj.getString("message");
								}	
								// A direct status_code on the object wins; otherwise the
								// status_code string inside the first message is parsed, and if
								// neither exists status_code stays unset.
								if(responseStatusObj.has("status_code")){
				                    status_code = responseStatusObj.getLong("status_code");
				                }else if(outputMessageObj != null){
									status_code = Long.valueOf(outputMessageObj.getString("status_code"));
								}					
							}	
							// Both 2000 and 200 count as success; any other code shows the failure
							// prefix plus the first API message if one was found.
							if(status_code!=2000 && status_code != 200){
								messageType = "text";					
								responseObject.put("text", output_message);
							}else{
								// Entity properties are keyed by entity name and give plural
								// names, list and mini-list fields, icon class, display name,
								// details page and sub-entity settings used below.
								JSONObject entityPropertiesJSON = ZiaBotUtil.getEntityPropertiesJSON();
								// output will be "module_name" and the "module_plural_name" nested object
								if(type.equals("list") || type.equals("count")){	
									JSONObject listview_properties = new JSONObject();
									String entity = module;
									String subEntity = "";
									// A module such as "request-tasks" splits into entity
									// "request" and subEntity "tasks"; a module without a dash
									// keeps subEntity empty and is treated as a top-level list.
									if(module.contains("-")){
										String[] entitySplit = module.split("-");
										entity = entitySplit[0];
										subEntity = entitySplit[1];
									}
									JSONObject listInfo = output.getJSONObject("list_info");
									JSONObject entityObj = entityPropertiesJSON.getJSONObject(entity);
									String entityPluralName, entityID, callbackURL;															
									// Top-level lists read rows from the output array named by the
									// entity's plural name, and the same plural name serves as the
									// callback URL.
									if(subEntity.isEmpty()){
										entityPluralName = entityObj.getString("entity_plural_name");
										callbackURL = entityPluralName;
										dataArray = output.getJSONArray(entityPluralName);
									}else{
										// For a sub-entity, rows come from the output array named
										// by the sub-entity, and entityObj is swapped to the
										// sub-entity module's properties so columns, icon and
										// display name describe the child records.
										entityPluralName = subEntity;
										String entityParameter = entityObj.getString("entity_id_param");
										String parentEntityPluralName = entityObj.getString("entity_plural_name");
										JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(subEntity);
										String subEntityModule = subEntityObj.getString("module");
										entityObj = entityPropertiesJSON.getJSONObject(subEntityModule);
										dataArray = output.getJSONArray(subEntity);
										// The parent record id is the custom function input whose
										// name is the parent's entity_id_param; if it was not
										// supplied, getString throws and the catch replies with
										// the invalid output text.
										entityID = userInput.getString(entityParameter);
										// Only the presence of these keys in the sub-entity config
										// matters; each one present is copied to the list view
										// properties as a flag, and meta_info_entity is copied
										// only when is_meta_info_entity is also set.
										if(subEntityObj.has("is_associated_entity")){
											listview_properties.put("row_data_field", subEntityModule);
										}										
										if(subEntityObj.has("search_disabled")){
											listview_properties.put("search_disabled", true);
										}
										if(subEntityObj.has("column_chooser_disabled")){
											listview_properties.put("column_chooser_disabled", true);
										}
										if(subEntityObj.has("sorting_disabled")){
											listview_properties.put("sorting_disabled", true);
										}
										if(subEntityObj.has("metainfo_disabled")){
											listview_properties.put("metainfo_disabled", true);
										}
										if(subEntityObj.has("is_meta_info_entity")){
											listview_properties.put("is_meta_info_entity", true);
											if(subEntityObj.has("meta_info_entity")){
												listview_properties.put("meta_info_entity", subEntityObj.getString("meta_info_entity"));
											}
										}	
										// Parent plural name, parent id and child name form the
										// callback path, for example "requests/15/tasks".
										callbackURL = parentEntityPluralName + "/" + entityID + "/" + entityPluralName;
									}
									// The compact columns come from the possibly swapped
									// entityObj, so a sub-entity list shows the child module's
									// mini list fields.
									JSONArray displayColumns = entityObj.getJSONArray("mini_list_view_fields");
									JSONArray discardedFields = new JSONArray();
									if(entityObj.has("discarded_fields")){
										discardedFields = entityObj.getJSONArray("discarded_fields");
									}
									// Always set, as an empty array when the entity declares no
									// discarded fields.
									listview_properties.put("discarded_fields", discardedFields);
									JSONArray listViewColumns;
									// When the script asked for specific fields, "id" is forced to
									// the front if missing: ["subject","status"] becomes
									// ["id","subject","status"] and is written back into
									// list_info.
									if(listInfo.has("fields_required")){
										listViewColumns = listInfo.getJSONArray("fields_required");				
										boolean isIdFieldAvailable = false;
										for(Object field: listViewColumns){
											if("id".equals(field.toString())){
												isIdFieldAvailable = true;
												break;
											}
										}
										if(!isIdFieldAvailable){
											JSONArray tempListViewColumns =  listViewColumns;
											listViewColumns = new JSONArray();
											listViewColumns.put("id");
											for(Object listViewColumn : tempListViewColumns){
												listViewColumns.put(listViewColumn);
											}
											listInfo.put("fields_required", listViewColumns);
										}
									}else{
										// Without fields_required the entity's full
										// list_view_fields are used and recorded as the fields
										// required.
										listViewColumns = entityObj.getJSONArray("list_view_fields");
										listInfo.put("fields_required", listViewColumns);
									}
	
									// If the field the details page link reads is not among the
									// list columns, the link falls back to "id", which the step
									// above guarantees is present.
									if(entityObj.has("details_page")){
										JSONObject detailsPage = entityObj.getJSONObject("details_page");									
										String detailsPageURLField = detailsPage.getString("field");
										boolean isDetailsPageURLFieldAvailable = false;											
										for(Object field: listViewColumns){
											if(detailsPageURLField.equals(field.toString())){
												isDetailsPageURLFieldAvailable = true;
												break;
											}
										}												
										if(!isDetailsPageURLFieldAvailable){											
											detailsPage.put("field", "id");
										}
										listview_properties.put("details_page", detailsPage);
									}
									// display_name in the properties is a bundle key, not final
									// text.
									String displayName = bnd.getString(entityObj.getString("display_name"));
									if(entityObj.has("list_view_fields_display_name")){
										listview_properties.put("list_view_fields_display_name", entityObj.getJSONObject("list_view_fields_display_name"));
									}
									listview_properties.put("custom_function_id", customFunctionId);
									listview_properties.put("list_view_columns", listViewColumns);
									listview_properties.put("display_name", displayName);
									listview_properties.put("entity_name", entityPluralName);
									listview_properties.put("callback_url", callbackURL);
									// Only the first three rows are sent inline; for example 10
									// rows are cut to rows 0 to 2, while list_info still describes
									// the full result.
									if(!dataArray.isEmpty() && dataArray.length() > 3){
										JSONArray trimmedDataArray1 = new JSONArray();
										for(int i=0;i < 3;i++){
											trimmedDataArray1.put(dataArray.get(i));
										}
										dataArray = trimmedDataArray1;
									}
									// "list" sends the rows with their columns and icon; "count"
									// sends only a count sentence, and both share the properties
									// attached afterwards.
									if(type.equals("list")){
										messageType = "list";
										responseObject.put("response_format", "json")
													  .put("module", module)
													  .put("show_entityid", true)
												      .put("data", dataArray)
												      .put("empty_message", bnd.getString("sdp.listview.nodataavailble"))
												      .put("display_columns", displayColumns)
													  .put("icon-class", entityObj.getString("icon-class"));			
									}else{
										messageType = "show_count";
										String message;
										int total_count = 0;
										// If total_count is missing or not an int, the error is
										// logged, the failure text is shown, and total_count is
										// set to 0 so list_info still has the key.
										try{
											total_count = listInfo.getInt("total_count");
											message = bnd.getString("zia.bot.cf.count.label", new String[]{String.valueOf(total_count)});
										}catch(Exception e){
											logger.log(Level.SEVERE,"Exception while getting the 'total_count' attribute from the list info object");
											message = output_message + bnd.getString("zia.bot.cf.countview.error.msg");
											listInfo.put("total_count", total_count);
										}
										responseObject.put("text",message);
									}
									// Marks the reply as custom-function output so the list view
									// properties and list_info travel with it for list and count
									// alike.
									responseObject.put("is_custom_function", true)
												  .put("listview_properties" , listview_properties)
												  .put("list_info", listInfo);
								}else if(type.equals("summary")){
									// A summary expects the output to hold a single record under
									// the module name and takes field labels and types from that
									// module's metainfo.
									JSONObject entityObj = entityPropertiesJSON.getJSONObject(module);
									JSONArray summaryFields = entityObj.getJSONArray("list_view_fields");
									JSONArray data = new JSONArray();
									JSONObject entityData = output.getJSONObject(module);
									String entityID = entityData.getString("id"); 
									// Fetches the record's metainfo through a GET call so each
									// summary field's display name and data type can be looked up.
									APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(module, Long.valueOf(entityID), null,
			                    			EntityOperation.GET, null, null, "metainfo", null, false, true, false, false, null, false);
									JSONObject metaInfo = (JSONObject) apiRequest.result.er.getData();
									JSONObject metaData = metaInfo.getJSONObject("fields");
									// Each list_view_field except id becomes one {label: value}
									// row; a field absent from the record or JSON null shows "-".
									for(Object summaryFieldObj : summaryFields){
										String summaryField = summaryFieldObj.toString();						
										if(!summaryField.equals("id")){
											String displayName = metaData.getJSONObject(summaryField).getString("display_name");
											String fieldValue = "-";
											if(entityData.has(summaryField) && entityData.get(summaryField) != JSONObject.NULL){
												String fieldType = metaData.getJSONObject(summaryField).getString("type");		
												// Strings are shown as is, lookups by their name and
												// datetimes by their display_value; any other field
												// type keeps "-".
												if(fieldType.equals("string")){
													fieldValue = entityData.getString(summaryField);
												}else if(fieldType.equals("lookup")){
													fieldValue = entityData.getJSONObject(summaryField).getString("name");
												}else if(fieldType.equals("datetime")){
													fieldValue  = entityData.getJSONObject(summaryField).getString("display_value");
												}
											}
											data.put(new JSONObject().put(displayName, fieldValue));
										}
									}
									// The details page URL template has its "{id}" placeholder
									// replaced by the record id and is added as a markdown link
									// row at the end.
									if(entityObj.has("details_page")){
										String detailsPageURL = entityObj.getJSONObject("details_page").getString("url");
										detailsPageURL = StringUtils.replace(detailsPageURL, "{id}", entityID);
										data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "["+bnd.getString("common.viewdetails")+"](" +detailsPageURL +")"));
									}
									responseObject.put("data",data);
									messageType = "summary";
								}
							}
						}
					}else{
						// The script itself reported failure, so its errorMessage follows the
						// failure prefix.
						messageType = "text";
						responseObject.put("text",output_message + result.getString("errorMessage"));
					}
				}catch(Exception e){
					messageType = "text";
					responseObject.put("text", output_message + bnd.getString("sdp.api.errormessage.invalid.output.data"));
					logger.log(Level.SEVERE,"Exception while processing the Custom Function output",e);
				}
				// The custom function branch always reports completion, whether it succeeded or
				// failed.
				responseObject.put("action_status","action_completion");			
				messageObject.put("message_details",responseObject).put("message_type",messageType);
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("solutionsuggest_createrequest")){
				// Display the additional details form to the user.
				if(!memMap.containsKey("is_incident_catalog_shown") && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE","SSP"))){
					//If the default template is disabled for requesters, user should choose the required incident template to create request
					json.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("select_incident_category")).put("type", "text")
							.put("text", bnd.getString("sdp.searchitem.select", new String[] {bnd.getString("common.tech.issuecatalog")}));
				}else{
					// Reached when the incident catalog was already shown, the user is not a
					// requester, or the default request template is not disabled; otherwise the
					// reply forwards to the select_incident_category node with a prompt to pick an
					// issue catalog.
					responseObject.put("action_status", "param_prompt");
					// These flags are left in memory by create_request_in_solution_suggest when it
					// showed solutions instead of the form; they are removed here so the form
					// reopens in add-more-details mode, with the mandatory warning, only once.
					if(memMap.containsKey("is_request_add_more_details")){
						responseObject.put("is_add_more_details", true);
						memMap.remove("is_request_add_more_details");
						if(memMap.containsKey("is_mandatory_warning")){
							responseObject.put("is_mandatory_warning", true);
							memMap.remove("is_mandatory_warning");
						}
					}
					// The default template is used unless the incident catalog was shown, in which
					// case the template picked at select_incidenttemplate replaces it and
					// is_template_id_selected is recorded in memory.
					Long templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
					if(memMap.containsKey("is_incident_catalog_shown")){
						templateID = Long.valueOf((String)memMap.get("select_incidenttemplate"));
						memMap.put("is_template_id_selected", true);
					}
					responseObject.put("incident_template_id", templateID);
					// The form is built from the chosen template's mandatory fields so the client
					// can prompt for them.
					responseObject.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(templateID));			
					messageObject.put("message_details", responseObject).put("message_type","add_request_form");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
			}
			else if(variable.equalsIgnoreCase("order_resource")) 
            {
				// The service template chosen at select_servicetemplate is stored as a String;
				// parsing it fails if that node has not run yet.
				Long template_id = Long.valueOf((String)memMap.get("select_servicetemplate"));
            	responseObject.put("action_status", "param_prompt");  
            	responseObject.put("service_template_id", template_id);           
            	responseObject.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(template_id));
            	messageObject.put("message_details",responseObject).put("message_type","add_request_form");
            	json.put("type", "list").put("list", new JSONArray().put(messageObject));
            }  
			else if(variable.equalsIgnoreCase("create_request_in_solution_suggest")){
				// If user feels some more details to be provided after seeing the solution
				// create request with the updated input
				Long templateID;
				//If the default template is disabled for requesters, user could have chosen a template from "select_incidenttemplate" node
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE","SSP"))){
					// Mirrors the rule in solutionsuggest_createrequest: requesters barred from
					// the default template must have picked one at select_incidenttemplate.
					templateID = Long.valueOf((String)memMap.get("select_incidenttemplate"));
				}else{
					templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
				}

				// The flag means an earlier pass showed solutions first, so this pass reopens the
				// form in add-more-details mode and consumes the flag.
				if(memMap.containsKey("is_request_add_more_details")){
					memMap.remove("is_request_add_more_details");
					responseObject.put("incident_template_id", templateID);
					responseObject.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(templateID)).put("action_status", "param_prompt").put("is_add_more_details", true);
					if(memMap.containsKey("is_mandatory_warning")){
						responseObject.put("is_mandatory_warning", true);
						memMap.remove("is_mandatory_warning");
					}
					messageObject.put("message_details", responseObject).put("message_type", "add_request_form");
					json.put("type","list").put("list", new JSONArray().put(messageObject));
				}
				else{
					// The original submission is taken from solutionsuggest_createrequest, or from
					// request_input where a later pass stored it; either value is re-parsed from
					// its string form.
					String userinput  = memMap.containsKey("solutionsuggest_createrequest") ? memMap.get("solutionsuggest_createrequest").toString() : memMap.get("request_input").toString();
					JSONObject request_object = new JSONObject(userinput);
					String subject = request_object.getString("subject");
					String description = request_object.getString("description");
					boolean showSolution = false;
					boolean isAddMoreDetails = false;
					boolean isAlreadyRequestCreated = false;
					// Only an original submission marked as add-more-details, together with a new
					// submission stored under this node's key, leads to comparing the two.
					if(request_object.has("is_add_more_details") && memMap.containsKey("create_request_in_solution_suggest")){
						JSONObject new_request_object = new JSONObject(memMap.get("create_request_in_solution_suggest").toString());
						// If the new submission says a request already exists, the reply shows the
						// created request link and forwards to the further_assistance node without
						// creating another.
						if(new_request_object.has("is_request_created")){
							isAlreadyRequestCreated = true;
							responseObject.put("text",bnd.getString("common.request.created"));
							responseObject.put("link_required",true);
							responseObject.put("link_details",new JSONObject().put("id", new_request_object.getLong("id")).put("module", "request"));
							responseObject.put("action_status","action_completion");
							messageObject.put("message_details",responseObject).put("message_type","text"); 
							json.put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("further_assistance"));
						}else{
							// Descriptions are compared as plain text with HTML stripped, so a
							// change in markup alone does not count as a change.
							String new_subject = new_request_object.getString("subject").trim();
							String new_description = new_request_object.getString("description").trim();
							String htmlStrippedDesc = !description.isEmpty() ? HtmlParser.getInstance().getPlainTextFromHtml(description):"";
							String htmlStrippedNewDesc = !new_description.isEmpty() ? HtmlParser.getInstance().getPlainTextFromHtml(new_description):"";
							// Solutions are searched again only when the subject or plain-text
							// description differs from the first submission.
							if(!new_subject.equals(subject) || !htmlStrippedNewDesc.equals(htmlStrippedDesc)) {
								JSONObject resultObject = null;
								// The search string is the subject alone, the description alone,
								// or both as a two-element array when both are filled; with both
								// empty no search runs.
								if(!new_subject.isEmpty() || !htmlStrippedNewDesc.isEmpty()){
									JSONObject inputObj = new JSONObject().put("user_id", userid).put("bnd", bnd).put("action", variable) ;
									if(htmlStrippedNewDesc.isEmpty()){
										inputObj.put("search_str", new_subject);
									}else if(new_subject.isEmpty()){
										inputObj.put("search_str", htmlStrippedNewDesc);
									}else{
										inputObj.put("search_str",new JSONArray().put(new_subject).put(htmlStrippedNewDesc));  
									}
									inputObj.put("is_search_solution", false);
									resultObject = ZiaBotUtil.getSolutionResponse(inputObj);
								}
								// A search that returns at least one solution replaces the whole
								// reply and forwards to the "Options Menu 2" node, which stops
								// request creation in this pass.
								if(resultObject != null && !resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").getJSONArray("data").isEmpty()){
									json = resultObject;
									json.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("Options Menu 2"));
									showSolution = true;
								}
							}
							// From here on the new subject and description are the ones used for
							// the request, whether or not a search ran.
							subject = new_subject;
							description = new_description;
							// If the user asked to add more details, the form is shown now when no
							// solutions were shown; otherwise the flags go into memory so the next
							// pass through solutionsuggest_createrequest or this branch opens the
							// form.
							if(new_request_object.has("is_add_more_details")){
								isAddMoreDetails = true;
								if(!showSolution){
									responseObject.put("action_status", "param_prompt").put("is_add_more_details", true);
									responseObject.put("incident_template_id", templateID);
									responseObject.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(templateID));
									messageObject.put("message_details", responseObject).put("message_type", "add_request_form");
									json.put("type", "list").put("list", new JSONArray().put(messageObject));
								}else{
									memMap.put("is_request_add_more_details", true);
								}
								if(new_request_object.has("is_mandatory_warning")){
									if(!showSolution){
										responseObject.put("is_mandatory_warning", true);								
									}else{
										memMap.put("is_mandatory_warning", true);
									}
								}
							}
							// The new submission becomes request_input and both source keys are
							// removed, so the next pass reads request_input and the comparison
							// above does not repeat.
							memMap.put("request_input", new_request_object);
							memMap.remove("solutionsuggest_createrequest");
							memMap.remove("create_request_in_solution_suggest");
						}
					}
					// The request is created only when this pass neither showed solutions,
					// reopened the form, nor found an existing request.
					if(!showSolution && !isAddMoreDetails && !isAlreadyRequestCreated){
						JSONObject messObj = new JSONObject();
						// checkDefaultTemplateSite may set defaultTemplateSite on messObj, in
						// which case the site prompt below is skipped.
						ZiaBotUtil.checkDefaultTemplateSite(messObj, templateID);		
						WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
						woBean.setSubject(subject);
						// An empty description is left unset on the bean rather than stored as an
						// empty string.
						if(!description.isEmpty()){
							woBean.setDescription(description);	
						}
						woBean.setRequesterID(ServiceDeskUtil.getInstance().getUserId());
						woBean.setTemplateID(templateID);
						// When no site comes from the template and a site choice is required, the
						// reply is replaced with a site selection prompt and the request is not
						// created yet.
						if(!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userid, memMap)){
							json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value",new String[]{bnd.getString("common.site")}));
						}
						else{
							APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, woBean, userid, false, false, true, false, null, false, false);
							status_code = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getLong("status_code");
							// Status 2000 yields a success text with a link to the new request;
							// any other status shows the first API message.
							if(status_code == 2000){
								JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("request");
								if(reqObj!=null){
									Long requestId = reqObj.getLong("id");
									responseObject.put("text",bnd.getString("common.request.created")).put("link_required",true).put("link_details",new JSONObject().put("id", requestId).put("module", "request"));
								}
							}else{
								responseObject.put("text",apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
							}			
							responseObject.put("action_status","action_completion");
							messageObject.put("message_details",responseObject).put("message_type","text"); 
							// Both outcomes complete the action and forward to the
							// further_assistance node.
							json.put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("further_assistance"));
						}
					}						
				}
			}else if(variable.equalsIgnoreCase("view_all_solutions")){
				// The topic id chosen at select_solutiontopic filters solutions with topic.id eq
				// that id; the list asks for three rows from index 1 and the total count.
				String topic_id = (String)memMap.get("select_solutiontopic");
				JSONArray fieldsReq = new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("title");
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count", 3);
				listInfo.put("get_total_count", true);
				listInfo.put("start_index", 1);
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field", "topic.id").put("condition", "eq").put("value", topic_id);
				listInfo.put("search_criteria", searchCriteria);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
				// response_status may be an array or an object, and the status code is taken from
				// the first element or the object itself.
				Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
				if(statusObj instanceof JSONArray){
					status_code = ((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
				}else{
					status_code = ((JSONObject)statusObj).getLong("status_code");
				}
				if(status_code == 2000){
					// On 2000 the rows are read from the array named by the entity's plural name;
					// optJSONArray yields null when that array is absent.
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}
				listInfo.remove("page");
				responseObject.put("response_format", "json")
							  .put("module", "solution")
							  .put("show_entityid", false)
						      .put("data", dataArray)
						      .put("empty_message", bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"))
						      .put("display_columns", fieldsReq)
						      .put("list_info", listInfo)
						      .put("action_status", "action_completion");		
				// Adds the module's list view settings to the same responseObject after the common
				// list keys.
				ZiaBotUtil.setListViewPropertiesForModule("solution", bnd, responseObject);			
				messageObject.put("message_details",responseObject).put("message_type","list");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("view_all_announcements")){
				String announcement_type = (String) memMap.get("select_announcementtype");
				JSONArray fieldsReq = new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("title");
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count", 3);
				listInfo.put("get_total_count", true);
				listInfo.put("start_index", 1);
				// The stored type "null" as a string is mapped to JSON null so announcements
				// without a type can be matched; any other value is compared as is.
				JSONObject search_criteria = new JSONObject().put("field", "announcement_type").put("condition", "=").put("value", announcement_type.equals("null") ? JSONObject.NULL : announcement_type);
                listInfo.put("search_criteria", search_criteria);
                listInfo.put("fields_required", fieldsReq);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
				// Unlike the solution branch, this reads response_status only as an array and
				// takes its first element.
				JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
				status_code = statusObj.getLong("status_code");
				if(status_code == 2000){
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}
				responseObject.put("response_format", "json")
							  .put("module", "announcement")
							  .put("show_entityid", false)
						      .put("data", dataArray)
						      .put("empty_message", bnd.getString("zia.bot.announcements.empty"))
						      .put("display_columns", fieldsReq)
						      .put("list_info", listInfo)
						      .put("action_status", "action_completion");
				ZiaBotUtil.setListViewPropertiesForModule("announcement", bnd, responseObject);
				messageObject.put("message_details",responseObject).put("message_type","list");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else  if(variable.contains("pendingapproval_list")){
				// A stored my_approval value of "a" selects requests; any other value selects
				// changes, which also decides the empty-result action name and the variable used
				// for hit counts.
				String moduleOpt = (String) memMap.get("my_approval");
				String  variable_empty = moduleOpt.equals("a") ? "request_pendingapproval" : "change_pendingapproval";
				String module = moduleOpt.equals("a") ? "request" : "change";
				dataArray = ZiaBotUtil.searchPendingApproval(new JSONObject().put("memory_map", memMap));
				// The node that follows the current state node is the one whose next node is
				// rewired below.
				String currentNodeId = bot.getFlow().getBotNode(state.getState(userBotId)).getNextNode();
				// With no pending approvals, that node is sent back to the bot's start node and an
				// empty response is shown.
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable_empty).put("bnd", bnd);
					bot.getFlow().getBotNode(currentNodeId).setNextNode("mainbot:::" + bot.getFlow().getStartNode());
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}else{
					// With pending approvals, the choices are offered as radio options and the
					// node's next node is cleared.
					responseObject.put("data", dataArray).put("action_status","param_prompt");					
					messageObject.put("message_details",responseObject).put("message_type","radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
					bot.getFlow().getBotNode(currentNodeId).setNextNode(null);
				}
				// Hit counts are recorded under the module-specific action name rather than the
				// incoming variable.
				variable = module.equals("request") ? "my_pending_approvals_request" : "my_pending_approvals_change";
			}else if(variable.equalsIgnoreCase("listusers_assign")){
				String requestId = (String) memMap.get("requestid_for_techupdate");
				// Only the request id, module and entity are sent; the data array is left empty.
				responseObject .put("response_format", "json").put("module", "technician").put("entity_name", "request").put("entity_id", requestId).put("data", new JSONArray()) .put("empty_message", bnd.getString("zia.bot.users.empty")) .put("action_status","param_prompt");
				messageObject.put("message_details",responseObject).put("message_type","radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("assigntech_request")){
				String request_id = (String) memMap.get("requestid_for_techupdate");
				String tech = (String) memMap.get("listusers_assign");
				WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
				// Skipping the template mandatory field check lets the technician be changed even
				// if the request lacks other mandatory values.
				woTransObj.setSkipTemplateMandatoryFieldsCheck(true);	
				HashMap transientMap = new HashMap();	
				transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);		
				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("technician", new JSONObject().put("id", tech));
				// Updates only the request's technician, using the request id and technician id
				// stored by the earlier nodes.
				APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("request", new Long(request_id), null, ownerJSON, userid, false, false, false, false, transientMap, false,false);
				JSONObject message_details = new JSONObject().put("action_status", "action_completion");
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				// Status 2000 shows the localized success text; otherwise the first API message is
				// shown.
				if (responseStatus.getLong("status_code") == 2000) {
					message_details.put("text", bnd.getString("sdp.admin.technician.update.success"));
				}else {
					JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
					message_details.put("text", failureMsg.getString("message"));
				}
				messageObject.put("message_details", message_details).put("message_type", "text");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("addcomments_task")){
				// The second argument names the memory key holding the request whose tasks are
				// listed; with no tasks, the reply forwards back to the node that asks for the
				// request.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "requestid_add_taskcomments");
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("addcomment_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}else{					
					responseObject.put("data", dataArray).put("action_status","param_prompt");					
					messageObject.put("message_details",responseObject).put("message_type","radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}			
			}else if(variable.equalsIgnoreCase("updatecomments_task")){ 				
				// Same pattern as addcomments_task, reading the request id from
				// requestid_update_taskcomments and falling back to updatecomment_task_1 when no
				// tasks exist.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "requestid_update_taskcomments");
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("updatecomment_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}else{					
					responseObject.put("data", dataArray).put("action_status","param_prompt");					
					messageObject.put("message_details",responseObject).put("message_type","radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}											
			}else if(variable.equalsIgnoreCase("updatecomments_comment")){ 				
				// Lists the comments of the chosen task; with none, the reply forwards back to
				// updatecomment_task_2.
				dataArray = ZiaBotUtil.searchTaskComment(new JSONObject().put("memory_map", memMap).put("user_id", userid));
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("updatecomment_task_2")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}else{					
					responseObject.put("data", dataArray).put("action_status","param_prompt");					
					messageObject.put("message_details",responseObject).put("message_type","radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}											
			}else if(variable.equalsIgnoreCase("pickuptask_taskid")){								
					// Tasks to pick up are listed for the request stored under
					// pickuptask_requestid; with none, the reply forwards back to pickup_task_1.
					dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "pickuptask_requestid");
					if(dataArray.isEmpty()){
						JSONObject inputObj = new JSONObject();
						inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("pickup_task_1")).put("bnd", bnd);
						json = ZiaBotUtil.getEmptyResponse(inputObj);
					}else{					
						responseObject.put("data", dataArray).put("action_status","param_prompt");					
						messageObject.put("message_details",responseObject).put("message_type","radio");
						json.put("type", "list").put("list", new JSONArray().put(messageObject));
					}					
			}else if(variable.equalsIgnoreCase("pickup_request_task")){
				String request_id = (String) memMap.get("pickuptask_requestid");
				String task_id = (String) memMap.get("pickuptask_taskid");				
				// The task update goes through the request's tasks path, setting the current user
				// as the task owner.
				String urlPath = "/requests/"+request_id+"/tasks";
				JSONObject inputJSON = new JSONObject();
				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("id", userid);
				inputJSON.put("owner", ownerJSON);
				APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("request_task", new Long(task_id), urlPath, inputJSON, userid, false, false, false, true, null, false, false);
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
                JSONObject message_details = new JSONObject().put("action_status","action_completion");
				// Status 2000 confirms the pickup; otherwise the first API message is shown.
				if(responseStatus.getLong("status_code") == 2000){
					message_details.put("text", bnd.getString("zia.bot.task.pickup.success"));
				}else{
					JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
					message_details.put("text",failureMsg.getString("message"));
				}
				messageObject.put("message_details",message_details).put("message_type","text");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("assigntask_listtask")){
				// Tasks to assign are listed for the request under assigntask_requestid; with
				// none, the reply forwards back to assigntech_task_1.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "assigntask_requestid");
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("assigntech_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}else{					
					responseObject.put("data", dataArray).put("action_status","param_prompt");					
					messageObject.put("message_details",responseObject).put("message_type","radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}					
			}else if(variable.equalsIgnoreCase("assigntask_listusers")){
				String requestId = (String) memMap.get("assigntask_requestid");
				// As with listusers_assign, the technician list is sent with empty data and only
				// the request id and module.
				responseObject .put("response_format", "json").put("module", "technician").put("entity_name", "request").put("entity_id", requestId).put("data", new JSONArray()) .put("empty_message", bnd.getString("zia.bot.users.empty")) .put("action_status","param_prompt");
				messageObject.put("message_details",responseObject).put("message_type","radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("assigntech_request_task")){
				// Combines three earlier answers: the request, the task chosen from
				// assigntask_listtask and the technician from assigntask_listusers.
				String request_id = (String) memMap.get("assigntask_requestid");
				String task_id = (String) memMap.get("assigntask_listtask");
				String tech_id = (String) memMap.get("assigntask_listusers");
				String urlPath = "/requests/"+request_id+"/tasks";
				JSONObject inputJSON = new JSONObject();
				JSONObject ownerJSON = new JSONObject();
				// The chosen technician id becomes the task owner.
				ownerJSON.put("id", tech_id);
				inputJSON.put("owner", ownerJSON);
				APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("request_task", new Long(task_id), urlPath, inputJSON, userid, false, false, false, true, null, false, false);
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
                JSONObject message_details = new JSONObject().put("action_status","action_completion");
				if(responseStatus.getLong("status_code") == 2000){
					message_details.put("text", bnd.getString("zia.bot.task.assign.success"));
				}else{
					JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
					message_details.put("text",failureMsg.getString("message"));
				}
				messageObject.put("message_details",message_details);
                messageObject.put("message_type","text");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("updatenotes_noteslist")){ 				
				// Lists the notes of the request in memory; with none, the reply forwards back to
				// update_notes_1.
				dataArray = ZiaBotUtil.searchRequestNotes(new JSONObject().put("memory_map", memMap).put("user_id", userid));
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("update_notes_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}else{					
					responseObject.put("data", dataArray).put("action_status","param_prompt");					
					messageObject.put("message_details",responseObject).put("message_type","radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}											
			}else if(variable.equalsIgnoreCase("select_servicecatalog")) {
				// fetch service categories
				dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id", userid), true);
                responseObject.put("data", dataArray).put("action_status","param_prompt");
                messageObject.put("message_details",responseObject).put("message_type","radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            }else if(variable.equalsIgnoreCase("select_servicetemplate")) {
				// fetch service templates
            	dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id", userid), true);
                responseObject.put("data", dataArray).put("action_status","param_prompt");
                messageObject.put("message_details",responseObject).put("message_type","radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));            	
            }else if(variable.equalsIgnoreCase("select_incidentcatalog")) {
            	// fetch incident categories
            	memMap.put("is_incident_catalog_shown", true);
                // The is_incident_catalog_shown flag set just before makes
                // solutionsuggest_createrequest skip its forward and use the template chosen at
                // select_incidenttemplate.
                dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id", userid), false);
                responseObject.put("data", dataArray).put("action_status","param_prompt");
                messageObject.put("message_details",responseObject).put("message_type","radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            }else if(variable.equalsIgnoreCase("select_incidenttemplate")) {
            	// fetch incident templates
            	dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id", userid), false);
                responseObject.put("data", dataArray).put("action_status","param_prompt");
                messageObject.put("message_details",responseObject).put("message_type","radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));            	
            }else if(variable.equalsIgnoreCase("select_announcementtype")) {
    			// fetch announcement type
            	dataArray =	ZiaBotUtil.searchAnnouncementType(new JSONObject().put("user_id", userid));
                responseObject.put("data", dataArray).put("action_status","param_prompt");
                messageObject.put("message_details",responseObject).put("message_type","radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
    		}else if(variable.equalsIgnoreCase("select_solutiontopic")) {
    			// fetch solution topic
    			dataArray =	ZiaBotUtil.searchSolutionTopic(new JSONObject().put("user_id", userid));
                responseObject.put("data", dataArray).put("action_status","param_prompt");
                messageObject.put("message_details",responseObject).put("message_type","radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
    		}else  if(variable.equalsIgnoreCase("pendingapproval_summary")){  
				// The approval record chosen at pendingapproval_list, read with the same
				// my_approval rule as the list branch to decide request or change.
				String id = (String) memMap.get("pendingapproval_list");
				String moduleOpt = (String) memMap.get("my_approval");
				String module = moduleOpt.equals("a") ? "request" : "change";
				JSONArray data = new JSONArray();
				JSONArray display_columns = new JSONArray();
				if("request".equalsIgnoreCase(module)){
					display_columns.put("id").put("subject").put("priority").put("technician").put("duebytime") ;
					// The request is first fetched as the current user.
					APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", new Long(id),  null, userid,false, false, false, null);
					status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
					JSONObject approvalObj = ZiaBotUtil.getApproval(userid, module, Long.valueOf(id));
					Long approvalID = approvalObj.getLong("id");
					// If that fetch fails and validateRequestApproval returns no entries for this
					// approval, the request is fetched again as the system user so the approver
					// can still see the summary.
					if(status_code != 2000 && ApprovalUtil.getInstance().validateRequestApproval(approvalID,Long.valueOf(id),userid,null).size() == 0){
						apiRequest = SDPAPIUtil.invokeGetAPI("request", new Long(id),  null, ServiceDeskUtil.getInstance().getSystemUser(),false, false, false, null);
						status_code = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code");
					}
					if(status_code == 2000){
						JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
						// Missing or null technician, due-by time or priority fall back to "not
						// assigned" or "-" rather than failing.
						String technician = bnd.getString("sdp.request.common.notassigned");
						String duebytime = "-";
						String priority = "-";
						if(reqObj.has("technician") && reqObj.get("technician")!=JSONObject.NULL){
							technician = reqObj.getJSONObject("technician").getString("name");
						}
						if(reqObj.has("due_by_time") && reqObj.get("due_by_time")!=JSONObject.NULL){
							duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
						}	
						if(reqObj.has("priority") && reqObj.get("priority")!=JSONObject.NULL){
							priority = reqObj.getJSONObject("priority").getString("name");
						}				
						data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject")));
						data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
						data.put(new JSONObject().put(bnd.getString("common.technician"), technician));
						data.put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"), duebytime));	
						// The details link opens the approval page with the approval id and
						// request id, marked as coming from the bot.
						data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/approval/Approve.jsp?MODULE=Request&approval_id="+approvalID+"&woID="+id+"&FROM=zia_bot)"));	
					}
				}else{
					display_columns.put("id").put("title").put("priority").put("category").put("changeowner") ;
					// Changes are fetched only as the current user, with no system user retry.
					APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change", new Long(id),  null, userid,false, false, false, null);
					status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
					if(status_code == 2000){
						JSONObject chObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
						String changeowner = bnd.getString("sdp.request.common.notassigned");
						String category = "-";
						String priority = "-";
						if(chObj.has("change_owner") && chObj.get("change_owner")!=JSONObject.NULL){
							changeowner = chObj.getJSONObject("change_owner").getString("name");
						}					
						if(chObj.has("category") && chObj.get("category")!=JSONObject.NULL){
							category = chObj.getJSONObject("category").getString("name");
						}	
						if(chObj.has("priority") && chObj.get("priority")!=JSONObject.NULL){
							priority = chObj.getJSONObject("priority").getString("name");
						}				
						data.put(new JSONObject().put(bnd.getString("common.title"), chObj.getString("title")));
						data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
						data.put(new JSONObject().put(bnd.getString("sdp.common.category"), category));
						data.put(new JSONObject().put(bnd.getString("sdp.change.rfc.changeowner"), changeowner));	
						// The change link uses the change id returned by the API.
						data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/ui/changes?entity_id="+chObj.get("id")+"&mode=detail)"));	
					}
				}
				// The summary keeps param_prompt with the entity and id, so the approval decision
				// can be made from the next step.
				messageObject.put("message_details",new JSONObject().put("data", data).put("entity", module).put("entity_id", id).put("summary_type", "approval").put("action_status", "param_prompt")).put("message_type","summary");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}else if(variable.equalsIgnoreCase("feedback_followup")) {
				// Sends the feedback reply and then moves the bot state back to the start node, so
				// the next message begins a fresh flow.
				messageObject.put("message_details",new JSONObject().put("text", bnd.getString("zia.bot.feedback.reply")).put("action_status","action_completion")).put("message_type","feedback_followup");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
				// Reset the bot state to the start node
				state.setState(userBotId, "mainbot:::" + bot.getFlow().getStartNode());
			}else if(variable.equalsIgnoreCase("exit_bot_action")) {
                // Sends the exit text and resets the state to the start node in the same way as
                // feedback_followup.
                messageObject.put("message_details",new JSONObject().put("text", bnd.getString("zia.bot.exits")).put("action_status","action_completion")).put("message_type","exit_bot");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));	
				// Reset the bot state to the start node
				state.setState(userBotId, "mainbot:::" + bot.getFlow().getStartNode());
            }else if(variable.startsWith("request") && variable.endsWith("list")){
            	// Strips the 8-character "request_" prefix and the 5-character "_list" suffix:
            	// "request_priority_list" gives "priority", whose options are then listed.
            	String entity_name = variable.substring(8, variable.length()-5);
            	JSONArray optionJsonArray = ZiaBotUtil.searchRequestFields(new JSONObject().put("user_id", userid), entity_name);
            	responseObject.put("data", optionJsonArray).put("action_status","param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.contains("_based_request_")){
            	// The field name is the text before "_based_request_";
            	// "priority_based_request_count" searches priority, using the value stored under
            	// "request_priority_list".
            	String searchField = variable.substring(0 , variable.indexOf("_based_request_"));
            	String searchFieldValue = (String)memMap.get("request_"+searchField+"_list");
            	JSONArray fieldsReq = new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("subject");
				fieldsReq.put("is_service_request");
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count", 3);
				listInfo.put("get_total_count", true);
				listInfo.put("start_index", 1);
				listInfo.put("sort_field", "subject");
				listInfo.put("sort_order", "asc");
				JSONObject search_criteria = new JSONObject().put("field", searchField).put("condition", "=").put("value", searchFieldValue);
                listInfo.put("search_criteria", search_criteria);
                JSONObject filterBy = new JSONObject();
                // Technicians search with the All_User filter and everyone else with
                // All_Requester, sorted by subject, three rows from index 1.
                String filterName = ServiceDeskUtil.getInstance().isTechnician() ? "All_User" : "All_Requester";
                filterBy.put("name", filterName);
                listInfo.put("filter_by", filterBy);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
				JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
				status_code = statusObj.getLong("status_code");
				if(status_code == 2000){
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}
				ZiaBotUtil.setListViewPropertiesForModule("request", bnd, responseObject);	
				// A variable ending in "count" shows the total count read from listInfo and
				// records hits as my_request_count; any other variable shows the rows and records
				// hits as my_request_details.
				if(variable.endsWith("count")){
					responseObject.put("text",bnd.getString("zia.bot.total.request.count") + ": " + listInfo.get("total_count"))
						.put("action_status","action_completion")
						.put("list_info",listInfo);
					messageObject.put("message_details",responseObject).put("message_type", "show_count");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
					variable = "my_request_count";
				}else{
					responseObject.put("response_format", "json")
								  .put("module", "request")
								  .put("show_entityid", true)
							      .put("data", dataArray)
							      .put("empty_message", bnd.getString("zia.bot.requests.empty"))
							      .put("display_columns", fieldsReq)
							      .put("list_info", listInfo)
							      .put("action_status", "action_completion");
					messageObject.put("message_details",responseObject).put("message_type","list");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
					variable = "my_request_details";
				}
			}else if(variable.equalsIgnoreCase("site_list")){
				// The site map in memory is keyed by site id; each entry becomes a radio option
				// with the id as a string and the site name as label.
				Map<Long, String> sites = (Map<Long, String>) memMap.get("site_map");
				for(Long key : sites.keySet()){
					dataArray.put(new JSONObject().put("id",String.valueOf(key)).put("label", sites.get(key)));
				}
				responseObject.put("data", dataArray).put("action_status","param_prompt");
				messageObject.put("message_details",responseObject).put("message_type","radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			// Records the hit under the possibly rewritten variable; it is skipped when an
			// exception escapes the branch.
			ZiaBotUtil.loadActionHitCount(variable);
		} catch (Exception e) {
			// Any failure outside the custom function branch's own catch is logged with its stack
			// trace and rethrown as a BotException carrying only a fixed message.
			logger.log(Level.SEVERE, "Exception occured in Zia bot operations", e);
			throw new BotException("Exception occured in Zia bot operations");
		}
		return json;
	}

	/**
	 * No title is shown for dynamic options; the empty string is returned for every variable.
	 */
	public String getTitle(String userId, BotMemory memory, BotState state, String variable) {
    	return "";
  	}

	/**
	 * Every dynamic choice in this class is single-select, which matches the radio message types
	 * built above.
	 */
	@Override
	public boolean isMultiselect(String userId, BotMemory memory, BotState state, String variable) {
		return false;
	}

    
}
