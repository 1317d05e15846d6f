/*
 * Handles the v2 API operations for additional fields: it maps the API operation name to a task
 * action, checks permissions, turns the request JSON into an AdditionalFieldDetails object and
 * hands it to a module-specific handler. The handler is loaded and built by reflection, and the
 * method invoked on it has the same name as the task action. Control runs performOperation →
 * invokeServerLogic → addorUpdateUDF, getUDF or deleteUDF → invokeHandler, which calls
 * setUDFDetailsToForm or setSearchCriteria before calling the handler. Validation problems are
 * recorded on the details object rather than thrown, so invokeHandler can still build an error
 * response. All these methods read and write the shared apiForm, which holds the entity id, the
 * input data, the list info and the outputs.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.additional_fields;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldDetails;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldHandler;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIAdditionalFields extends SDPAPIV2ModuleExecutor {
	SDResourceBundle bnd; 
	private static String syncUDFActions = "Sync";

	private static Logger logger = Logger.getLogger(SDPAPIAdditionalFields.class.getName());
	private static SDPAPIAdditionalFields udf = null;

	/**
	 * Builds the parent executor from the form, then a resource bundle keyed by the technician id
	 * taken from the same form.
	 */
	public  SDPAPIAdditionalFields(SDPAPIForm apiForm) throws Exception {
		super(apiForm);
		Long userid = apiForm.getTechnicianID();
		bnd = new SDResourceBundle(userid);
	}

	/**
	 * The first call caches an instance built from this object's apiForm in the static field.
	 * Every later call returns that same cached object, whichever form the caller holds.
	 */
	public SDPAPIAdditionalFields getInstance() throws Exception {
		if (udf == null) {
			udf = new SDPAPIAdditionalFields(apiForm);
		}
		return udf;
	}

	public String[] getDefaultFields() {
		String[] defaultFields = new String[] {};
		return defaultFields;
	}

	/**
	 * The first entity input map is wrapped as a request, and the task action is stored under
	 * "submitaction" for the dispatcher. The method returns null because results reach the client
	 * through apiForm.addOutput and addOperationStatus.
	 */
	public Object performOperation() throws SDPAPIException, Exception {

		SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		String submitAction = getSubmitAction();
		requestWrapper.setAttribute("submitaction", submitAction);
		invokeServerLogic(requestWrapper);
		return null;
	}

	/**
	 * Dispatches on the five actions that getSubmitAction can produce. View, delete and view-all
	 * pass no input JSON, so their handler works only from the entity id or the list info.
	 */
	public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
		Long entityId = apiForm.getEntityID();
		String operation = (String) requestWrapper.getAttribute("submitaction");
		if (operation.equals("addUDF") || operation.equals("updateUDF")) {

			addorUpdateUDF(operation);

		}

		else if (operation.equals("viewUDF")) {
			getUDF(operation);
		}

		else if (operation.equals("deleteUDF")) {
			deleteUDF(operation);

		}

		else if (operation.equals("viewAllUDF")) {
			invokeHandler(operation, null);
		}
	}

	public String getSingularModuleName() throws Exception {
		return "additional_field";
	}

	@Override
	public
	String getSubmitAction() {
		// Keys are case-sensitive and mixed: "add", "update" and "delete" are lowercase, while
		// "GET" and "GET_ALL" are uppercase. For example, operation name "update" gives
		// "updateUDF", and any other name gives null.
		Map apiOperationToTaskAction = new HashMap();
		apiOperationToTaskAction.put("add","addUDF");
		apiOperationToTaskAction.put("update","updateUDF");
		apiOperationToTaskAction.put("delete","deleteUDF");
		apiOperationToTaskAction.put("GET","viewUDF");
		apiOperationToTaskAction.put("GET_ALL","viewAllUDF");
		return (String)(apiOperationToTaskAction.get(apiForm.getOperationName()));
		
	}

	public void addorUpdateUDF(String operation) throws Exception {
		try {
			// The field definition is expected under the "additional_fields" key of the input
			// data.
			JSONObject inputData = apiForm.getAPIInputData().getJSONObject("additional_fields");
			String module = inputData.optString("module");
			// For example, module "Request" matches ignoring case, so if neither incident nor
			// service request configuration is allowed, an authorization error is thrown before
			// any details are parsed.
			if("request".equalsIgnoreCase(module) && !((HdServiceDeskUtil.getInstance().isIncidentRequestConfig())|| HdServiceDeskUtil.getInstance().isServiceRequestConfig() )) {
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			// Checklist fields additionally require the HelpdeskConfig role.
			if("checklist".equalsIgnoreCase(module) & !(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))) { 
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
				invokeHandler(operation, inputData);
			
		} catch (Exception e) {
			// The exception is printed and then rethrown unchanged, so the caller still receives
			// it.
			e.printStackTrace();
			throw e;
		}
	}

	public void invokeHandler(String operation, JSONObject inputData) throws Exception {
		String field_module = null;
		String handlerName = null;
		AdditionalFieldDetails udfDetailsobj;
		Long entityId = apiForm.getEntityID();
		ArrayList paramList = null;
		Boolean isFormInitSuccessful = true;
		// With null input this returns a bare details object, which the view, delete and view-all
		// paths then fill from the entity id or the list info.
		udfDetailsobj = setUDFDetailsToForm(inputData);
		udfDetailsobj.setOperation(operation);
		Method addMethod = null;
		field_module = udfDetailsobj.getModule();
		// A sub-module, when present, takes priority over the module as the key used to find the
		// handler.
		if(udfDetailsobj.getSubModule() != null) {
			field_module = udfDetailsobj.getSubModule();
		}
		// For an existing field, the table stored for the entity id decides the module, replacing
		// whatever the input said. checkForModuleUpdate then compares the requested module against
		// that stored one.
		if (operation.equals("deleteUDF") || operation.equals("viewUDF") || operation.equals("updateUDF")) {

			udfDetailsobj.setColumnAliasesId(entityId);
			String tableName = udfDetailsobj.getTableName(entityId);
			if (tableName != null) {
				JSONObject moduleObj = udfDetailsobj.getModuleJSON(tableName); 
				String oldModule = moduleObj.get("module").toString();
				String oldSubModule = null;
				// isNull is true both for a missing key and for a JSON null, and in either case
				// oldSubModule stays null.
				if(!moduleObj.isNull("sub_module")) {
					oldSubModule = moduleObj.get("sub_module").toString();	
				}
				udfDetailsobj.setModule(oldModule);
				udfDetailsobj.setSubModule(oldSubModule);
				field_module = oldModule;
				if(oldSubModule != null) {
					field_module = oldSubModule;
				}
				if (operation.equals("updateUDF")) {

					checkForModuleUpdate(inputData, udfDetailsobj, oldModule, oldSubModule);
					
				}
			}
		}

		if (operation.equals("viewAllUDF")) {
			// View-all takes its module from the list_info search fields, defaulting to "General".
			field_module = setSearchCriteria(udfDetailsobj);
		}
		if (field_module != null) {
			// The lookups below use the lowercase key, so for example "Incident" becomes
			// "incident".
			field_module = field_module.toLowerCase();
		}

		// A message key means setUDFDetailsToForm or checkForModuleUpdate recorded an error. The
		// handler's operation is then skipped, and the "general" handler is used only to build the
		// error response.
		if (udfDetailsobj.getResponseObj().getMessageKey() != null) {
			isFormInitSuccessful = false;
			field_module = "general";
		}

		if (AdditionalFieldHandler.getUdfEntityJson(field_module) != null) {
			udfDetailsobj.setColumnAliasesId(entityId);
			Object handlerObject = null;
			if (handlerName == null) {
				handlerName = AdditionalFieldHandler.getModuleHandler(field_module);
			}
			// Constructor arguments are the details object and the module key. getHandlerObject
			// matches the constructor by their runtime classes.
			handlerObject = getHandlerObject(handlerName, new Object[] { udfDetailsobj, field_module });
			if (handlerObject != null && isFormInitSuccessful) {
				// The public no-argument method named after the action is invoked, for example
				// "updateUDF" on the handler.
				addMethod = handlerObject.getClass().getMethod(operation);
				addMethod.invoke(handlerObject);
			}
			Method responseMethod = handlerObject.getClass().getMethod("constructAPIResponse");
			JSONObject respJson = (JSONObject) responseMethod.invoke(handlerObject);
			// Only a successful response adds its UDFJson to the output, but an operation status
			// is recorded in every case.
			if (respJson.get("status").toString().equals("success")) {
				apiForm.addOutput(respJson.getJSONObject("UDFJson"));
			}
			JSONArray params = respJson.optJSONArray("paramList");
			String entityID = "0";
			// optString returns an empty string when entityId is absent, and that empty string is
			// then used as the status key.
			entityID = respJson.optString("entityId");
			if(entityID != null && !entityID.equals("")) {
				entityID = respJson.get("entityId").toString();
			}
			if (params != null) {
				paramList = AdditionalFieldHandler.populateListFromJsonArray(params);
			}
			// The status, message key and parameters from the handler response form the message
			// recorded against this entity.
			apiForm.addOperationStatus(entityID, messageUtil.constructMSGForm(respJson.get("status").toString(), respJson.get("message").toString(), paramList));
		} else {
			throw MessageUtil.getInstance().constructSDException("module.not.specified.for.additional.fields.msg");
		}
	}
	
	/**
	 * Records an error, without throwing, when an update tries to move a field to another module
	 * or sub-module. Example: stored sub-module "service" and requested "Service" are accepted;
	 * stored "service" and requested "incident" are rejected.
	 */
	public void checkForModuleUpdate(JSONObject inputData, AdditionalFieldDetails udfFieldObj, String old_module, String old_subModule) throws Exception {
		String module = inputData.optString("module");
		String subModule = inputData.optString("sub_module");
		// The module comparison ignores case, so "Request" against stored "request" passes.
		if(!module.equalsIgnoreCase(old_module)) {
			udfFieldObj.setResponseObj("Module.type.cannot.be.changed.msg", "Error", null, null);
			return;
		}
		
		// This comparison is exact, unlike the module check above, so only the lowercase value
		// "request" enters the sub-module rules.
		if("request".equals(module)) {
				// Requesting "Incident" while nothing is stored is accepted with no change
				// recorded.
				if((subModule.equalsIgnoreCase("Incident"))
			         && (old_subModule == null || old_subModule.equals("null") || old_subModule.equals("")))
			    {
				}
				else if(subModule.equals("") || subModule.equals("null"))
			    {
					// An empty requested sub-module is rejected only when the stored one is set,
					// is not incident and differs.
					if(old_subModule != null && !old_subModule.equalsIgnoreCase("Incident") && !subModule.equalsIgnoreCase(old_subModule)) {
						udfFieldObj.setResponseObj("subModule.type.cannot.be.changed.msg", "Error", null, null);
						return;
					}
				}
				else if(!subModule.equalsIgnoreCase(old_subModule)) 
				{
					 udfFieldObj.setResponseObj("subModule.type.cannot.be.changed.msg", "Error", null, null);
					 return; 
			    }
		}
	}

	/**
	 * Maps a display field type to a column data type, for example "Decimal" to "DOUBLE" and
	 * "Radio" to "CHAR". Any unlisted type gives null.
	 */
	public String getFieldDataType(String field_type) {
		String dataType = null;
		if (field_type.equals("Single Line") || field_type.equals("Pick List") || field_type.equals("Multi Line") ||field_type.equals("MultiSelect") || field_type.equals("CheckBox") ||field_type.equals("Radio")) {
			dataType = "CHAR";

		} else if (field_type.equals("Numeric")) {
			dataType = "LONG";
		} else if (field_type.equals("Date/Time")) {
			dataType = "DATE";
		} else if (field_type.equals("Decimal")) {
			dataType = "DOUBLE";
		} else if (field_type.equals("Boolean")) {
			dataType = "BOOLEAN";
		}

		return dataType;

	}

	/**
	 * Builds the details object from the input JSON. Each validation failure records a message
	 * with setResponseObj and returns early. Exceptions, such as those from get() on a missing
	 * "name" or "field_type", are printed and swallowed, and the partly filled object is returned.
	 */
	public AdditionalFieldDetails setUDFDetailsToForm(JSONObject inputData) {
		AdditionalFieldDetails udfObj = new AdditionalFieldDetails();
		ArrayList allowedFieldTypes = new ArrayList();
		String module = null, sub_module = null;
		Boolean  only_numbers = false;
		if (inputData != null) {
			String field_module = null, field_type = null;
			Long entityId = null;
			String dataType = null, lengthStr = null;
			String default_value = null, aliasName = null, desc = null;
			List paramList = new ArrayList();
			try {
				if (inputData.has("module")) {
					module = inputData.optString("module");
					// Besides the empty string, the text "null" is treated as no value.
					if (!module.equals("") && !module.equals("null")) {
						udfObj.setModule(module.toLowerCase());
					}
				}
				if (inputData.has("sub_module")) {
					sub_module = inputData.optString("sub_module");
					if (!sub_module.equals("") && !sub_module.equals("null")) {
						udfObj.setSubModule(sub_module.toLowerCase());
					}
				}
				// An unknown module records an error but parsing continues, and invokeHandler acts
				// on the message later. A missing module leaves module null, so this call throws
				// and the catch below handles it.
				if (!getAllowedModules().contains(module.toLowerCase())) {
					udfObj.setResponseObj("module.not.specified.for.additional.fields.msg", "Error", null, null);

				}
				field_module = module;
				if (sub_module != null && !sub_module.equals("null")) {
					field_module = sub_module;
				}
				// A request field with no sub-module is stored as an incident field. It is marked
				// common unless the MSP or SCP setup lacks ServiceCatalog.
				if((module.equalsIgnoreCase("Request")) && (sub_module == null || sub_module.equals("")  || "null".equals(sub_module))) {
						udfObj.setModule("Incident");
						field_module = "Incident";
						if(ServiceDeskUtil.isMSPOrSCP() && !(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
							udfObj.setIscommon(false);
						}
						else {
							udfObj.setIscommon(true);	
					}
				}
				else {
					udfObj.setIscommon(false);
				}
				// Allowed field types come from the module's entity JSON. Without that JSON the
				// list stays empty, so every field type is rejected below.
				JSONObject udfJson = AdditionalFieldHandler.getUdfEntityJson(field_module.toLowerCase());
				if (udfJson != null) {
					allowedFieldTypes = AdditionalFieldHandler.populateListFromJsonArray(udfJson.getJSONArray("allowed_fields"));
				}

				aliasName = inputData.get("name").toString();
				if (aliasName  != null  && !aliasName.isEmpty() ) {
					aliasName = checkJSONString(aliasName);
					// Collapses runs of spaces, so "  My   Field " becomes "My Field".
					aliasName = aliasName.trim().replaceAll("( )+", " "); // To avoid leading and trailing spaces
					udfObj.setAliasname(aliasName.trim());
				}
				field_type = inputData.get("field_type").toString();
				// The lowercased API type is converted to a server name, which is then compared
				// with names such as "Pick List" and "Single Line" below.
				field_type = udfObj.convertFieldTypeToServerParam(field_type.toLowerCase());
				if (field_type != null && !field_type.isEmpty() && allowedFieldTypes.contains(field_type)) {
					udfObj.setFieldtype(field_type);
					dataType = udfObj.getDataTypeFromFieldType(field_type);
					if (dataType != null) {
						udfObj.setDatatype(dataType);
					}
					udfObj.setMaxSize();
					// Choice types need a non-empty allowed_values array, and each element is read
					// as an object with a "name".
					if (field_type.equals("Pick List") || field_type.equals("MultiSelect") || field_type.equals("CheckBox") || field_type.equals("Radio")) {
						JSONArray pickListJSON = inputData.optJSONArray("allowed_values");
						if(pickListJSON == null || pickListJSON.length() == 0)
						{
							udfObj.setResponseObj("option.values.for.picklist.not.specified.msg", "Error", paramList,
								null);
							return udfObj;
						}
						String pickListStr = pickListJSON.toString();
						ArrayList listValues = new ArrayList();
						if (pickListStr != null && pickListStr != "") {
							pickListStr = checkJSONString(pickListStr);
							for (int i = 0; i < pickListJSON.length(); i++) {
								String val = pickListJSON.getJSONObject(i).get("name").toString();
								listValues.add(val);
							}
						}
						udfObj.setPickListValues(listValues);
						udfObj.setPicklist_sorted(true);
					}
					desc = inputData.optString("description");
					// An absent description is set explicitly to null, while a present one is
					// decoded first.
					if(!inputData.has("description")) {
						desc = null;
						udfObj.setDescription(desc);
					}
					else if(desc != null) {
						desc = checkJSONString(desc);
						udfObj.setDescription(desc);
					}
						// The field type becomes the message parameter. The constraint errors
						// below insert a label at index 0, so their messages receive [label,
						// type].
						paramList.add(field_type);
					
					if (inputData.has("constraints")) {
						JSONObject constraintsObj = inputData.getJSONObject("constraints");
						lengthStr = constraintsObj.optString("fixed_length");
						if (!lengthStr.equals("") && lengthStr != null) {

							// fixed_length is accepted only for Numeric and Single Line fields.
							// Non-numeric text makes parseInt throw, which the catch below
							// handles.
							if (field_type.equals("Numeric") || field_type.equals("Single Line")) {
								udfObj.setLength(Integer.parseInt(lengthStr));
							} else {
									paramList.add(0, "common.maximum.length");
									udfObj.setResponseObj("constraints.not.allowed.for.field.type", "Error",
											paramList, null);
									return udfObj;
							}
						}
						// allow_numbers_only is accepted only for Single Line fields.
						if( constraintsObj.has("allow_numbers_only")) {
							if (field_type.equals("Single Line")) {
							only_numbers = constraintsObj.getBoolean("allow_numbers_only");
							udfObj.setOnly_numbers(only_numbers);
						}
						else {
							paramList.add(0, "common.allow.numbers.only.label");
							udfObj.setResponseObj("constraints.not.allowed.for.field.type", "Error",
									paramList, null);
							return udfObj;
						}
						}
					}
					
					// Defaults are accepted only for the four types in
					// getFieldTypewithDefaultValues. Example: with allow_numbers_only true, "12a"
					// is rejected, and a 3501-character default is rejected as too long.
					default_value = inputData.optString("default_value");
					if (default_value  != null &&  !default_value.equals("")) {
							if(getFieldTypewithDefaultValues().contains(field_type)) {
								default_value = checkJSONString(default_value);
								udfObj.setDefaultValue(default_value);
								if(only_numbers && !default_value.matches("[0-9]+"))
								{
									paramList.add(" ");
									udfObj.setResponseObj("api.request.additionalfield.allowonlynumbertextfield.invalidlength", "Error", paramList, null);
									return udfObj;
								}
								if(default_value.length()>3500){
									paramList.add(" ");
									udfObj.setResponseObj("api.request.additionalfield.textfield.invalidlength", "Error", paramList, null);
									return udfObj;	
								}
								
							}
							else {
								paramList.add(0, "common.default.value");
								udfObj.setResponseObj("constraints.not.allowed.for.field.type", "Error",
										paramList, null);
								return udfObj;
							}
					}
					// With both fixed_length and a default value, the lengths must match exactly.
					// For example, fixed length 5 with default "123" is rejected, with "5" as the
					// parameter.
					if(lengthStr != null && !lengthStr.isEmpty() && !default_value.equals("")   && default_value != null) {
						if(default_value.length() != Integer.valueOf(lengthStr))
						{
							paramList.add(lengthStr);
							udfObj.setResponseObj("api.request.additionalfield.textfield.invalidlength", "Error", paramList, null);
							return udfObj;
						}
					}
					// Repeats the common-flag decision for request fields whose input has no
					// sub_module key.
					if((module.equalsIgnoreCase("Request")) && (sub_module == null)) {
						if(ServiceDeskUtil.isMSPOrSCP() && !(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
							udfObj.setIscommon(false);
						}
						else {
							udfObj.setIscommon(true);	
					}
					}
					
					
					// A Service sub-module field is tied to a service category. A missing category
					// means entity 0, and an id that is not an active service records
					// "Invalid.service.Id".
					if (sub_module != null && sub_module.equalsIgnoreCase("Service")) {
						JSONObject serviceCategoryObj = inputData.optJSONObject("service_category");
						if (serviceCategoryObj != null) {
							if(serviceCategoryObj.optString("id") == null)
							{
								udfObj.setResponseObj("Service.id.missing.msg", "Error",
										null, null);
								return udfObj;
							}
							// optLong returns 0 for a missing or unparsable id, and
							// checkIfValidServiceId accepts 0.
							entityId = serviceCategoryObj.optLong("id");
							if (entityId !=  null && checkIfValidServiceId(entityId)) {
								udfObj.setEntityId(new Long(entityId));
							}
							else
							{
								udfObj.setResponseObj("Invalid.service.Id", "Error",
										null, null);
							}
						}
						else {
							udfObj.setEntityId(0L);
						}
					}
					// The PII and encryption flags are set only when their keys are present.
					if (inputData.has("isPII")) {
						Boolean isPI_Field = inputData.optBoolean("isPII");
						udfObj.setIsPII(isPI_Field);
					}
					if (inputData.has("encrypt_field")) {
						Boolean encrypt_field = inputData.optBoolean("encrypt_field");
						udfObj.setIsEncrypted(encrypt_field);
					}
				}
				else {
					// A type that is not in the module's allowed list is reported with the
					// converted type name as the parameter.
					paramList.add(field_type);
					udfObj.setResponseObj("sdp.request.udf.notAllowedType", "Error",
							paramList, null);
					return udfObj;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return udfObj;
	}
	
	public boolean checkIfValidServiceId(Long serviceId) {
		boolean validity = false;
		try {
			// Id 0 passes without a lookup. Otherwise the id must be a key of the active service
			// map, and any lookup failure leaves the result false.
			validity = (serviceId.longValue() == 0L) || ServiceCatalogUtil.getInstance().getActiveServiceMap().containsKey(serviceId);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return validity;
	}

	/**
	 * getConstructor needs a public constructor whose parameter types exactly match the runtime
	 * classes of the arguments, here (AdditionalFieldDetails, String). A null name or any
	 * reflection failure is logged or printed, and the method returns null.
	 */
	private Object getHandlerObject(String handlerName, Object... constructorObjects) {

		try {

			if (handlerName != null) {
				Class handlerClass = Class.forName(handlerName);
				Object constructorArgs[] = new Object[constructorObjects.length];
				for (int i = 0; i < constructorObjects.length; i++) {
					constructorArgs[i] = constructorObjects[i];
				}
				Class constructorArgsType[] = new Class[constructorArgs.length];
				for (int i = 0; i < constructorArgs.length; i++) {
					constructorArgsType[i] = constructorArgs[i].getClass();
				}
				Constructor udfHandlerConstructor = handlerClass.getConstructor(constructorArgsType);
				return udfHandlerConstructor.newInstance(constructorArgs);
			} else {
				logger.log(Level.INFO, "Invalid Json File/File details");
			}
		} catch (ClassNotFoundException ce) {
			logger.log(Level.INFO, "Invalid handler name specified");
			ce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void getUDF(String operation) throws Exception  {
		invokeHandler(operation, null);
	}

	public void deleteUDF(String operation) throws Exception {
		// Deletion requires incident or service request configuration, whatever the field's
		// module.
		if(!(HdServiceDeskUtil.getInstance().isIncidentRequestConfig() || HdServiceDeskUtil.getInstance().isServiceRequestConfig() ) ) {
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
		Long entityId = apiForm.getEntityID();
		// Without a single entity id, each id in the list is set on the form before invokeHandler
		// runs, because invokeHandler reads the id from the form. Each deleted id gets its own
		// status.
		if (entityId == null) {
			List entityIds = apiForm.getEntityIDs();
			for (int i = 0; i < entityIds.size(); i++) {
				entityId = (Long) entityIds.get(i);
				apiForm.setEntityID(entityId);
				invokeHandler(operation, null);
			}
		} else {
			invokeHandler(operation, null);
		}
	}
	/**
	 * A list_info supplied in the input replaces the form's list_info and is stored back on the
	 * form. Module, sub-module and service category are then taken from its search_fields. The
	 * returned handler key maps "Request" to "Incident" and defaults to "General".
	 */
	public String setSearchCriteria(AdditionalFieldDetails udfDetailsobj) throws Exception{
		String module = "General";
		JSONObject list_info =  apiForm.getListInfoJson();
		JSONObject inputData = apiForm.getAPIInputData();

		if(inputData != null && inputData.has("list_info")) {
			list_info = inputData.getJSONObject("list_info");
			apiForm.setListInfoJson(list_info);
			
		}
		udfDetailsobj.setListViewInfo(list_info);
		// If search_fields is missing or not an object, "General" is returned and the details
		// module is left unset.
		if(list_info.has("search_fields") && list_info.get("search_fields") instanceof JSONObject) {

			String subModule = null;
			JSONObject search_fields = list_info.getJSONObject("search_fields");
			if (search_fields.has("module")) {
				module = search_fields.get("module").toString();
			}
			if (search_fields.has("sub_module")) {
				 subModule = search_fields.get("sub_module").toString();
			}
			if(search_fields.has("service_category")) {
				Long servCatId = search_fields.getJSONObject("service_category").optLong("id");
				// optLong never returns null, so a missing or unparsable id sets entity 0.
				if (servCatId != null ) {
					udfDetailsobj.setEntityId(servCatId);
				}
			}
			udfDetailsobj.setModule(module);
			udfDetailsobj.setSubModule(subModule);
			if(module.equalsIgnoreCase("Request")) {
				module = "Incident";
			}
		}
		return module;
	}

	private static String checkJSONString(String str) {
		str = str.replaceAll("@@hash@@", "#");
		str = str.replaceAll("@@ampersand@@", "&");
		str = str.replaceAll("@@percentage@@", "%");
		str = str.replaceAll("@@question@@", "?");
		str = str.replaceAll("@@rightarrow@@", ">");
		str = str.replaceAll("@@leftarrow@@", "<");
		return str;
	}

	@Override
	public
	Map getFieldTypeMap() throws Exception {
		// Declares the expected type of each input attribute. Dotted keys such as
		// "constraints.fixed_length" address fields nested under the constraints sub-section.
		Map attributeToType = new HashMap();
			attributeToType.put("field_type", "String");
			attributeToType.put("name", "String");
			attributeToType.put("isPII", "Boolean");
			attributeToType.put("encrypt_field", "Boolean");
			attributeToType.put("description", "String");
			attributeToType.put("default_value",SDPAPIFieldTypeConstants.OBJECT);
			attributeToType.put("allowed_values","String_Array");
			attributeToType.put("service_category", SDPAPIFieldTypeConstants.OBJECT);
			attributeToType.put("module", "String");
			attributeToType.put("sub_module", "String");
			attributeToType.put("constraints", "Sub_Section");
			attributeToType.put("constraints.fixed_length", "Integer");
			attributeToType.put("constraints.allow_numbers_only", "Boolean");
			attributeToType.put("field_key", "String");
			attributeToType.put("column_name", "String");
		return attributeToType;
	}

	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		String submitAction = getSubmitAction();
		// Module, name and field type are mandatory only for add and update.
		if (submitAction.equals("addUDF") || submitAction.equals("updateUDF")) {
			mandatoryFields.add("module");
			mandatoryFields.add("name");
			mandatoryFields.add("field_type");
		}
		return mandatoryFields;
	}

	public ArrayList getFieldTypewithDefaultValues() {
		// These are the only field types for which setUDFDetailsToForm accepts a default_value.
		ArrayList FieldTypes = new ArrayList();
		FieldTypes.add("Single Line");
		FieldTypes.add("Multi Line");
		FieldTypes.add("Pick List");
		FieldTypes.add("Radio");
		return FieldTypes;
	}

	public ArrayList getAllowedModules() {
		// Lowercase module names accepted by setUDFDetailsToForm, which lowercases the input
		// before testing.
		ArrayList modules = new ArrayList();
		modules.add("request");
		modules.add("checklist");
		return modules;
	}
}
