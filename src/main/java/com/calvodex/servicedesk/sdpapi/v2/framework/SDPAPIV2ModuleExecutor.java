/*
 * A subclass supplies performOperation and may override the hooks that describe its module: field
 * types, mandatory fields, singular name, URL acceptance, and whether record ids or validation may
 * be skipped. execute runs the checks in a fixed order: request path, record id, mandatory fields,
 * value types, then refer-entity resolution. The first failure ends the call with one error status
 * under id "0" and a null result. Only when every check passes does performOperation run, reading
 * inputs that resolution may have rewritten in place.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the v2 API module executors. An executor is made for one call with its form;
 * {@link #execute()} checks the call (URL, module id, the types of the given fields) and runs
 * {@link #performOperation()}, which adds output and operation statuses to the form.
 */
public abstract class SDPAPIV2ModuleExecutor {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIV2ModuleExecutor.class.getName());

	/**
	 * The form of the one call this executor serves; execute reads and writes it throughout.
	 */
	protected SDPAPIForm apiForm = null;

	protected MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
		this.apiForm = apiForm;
	}

	public abstract Object performOperation() throws SDPAPIException, Exception;

	/**
	 * The old API form of the operation (input text, URL tokens, format); executors of the v2 API
	 * do not take it unless they override it.
	 */
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception {
		throw new SDPAPIException("This operation is not supported.", 4000);
	}

	/** Field name to type name (see {@link SDPAPIFieldTypeConstants}) of the module's input. */
	public Map getFieldTypeMap() throws Exception {
		// null, the default, turns off both type checking and refer-entity resolution.
		return null;
	}

	/** The fields the input of the operation must give. */
	public List getMandatoryInputFields() throws Exception {
		// null, the default, means no field is mandatory.
		return null;
	}

	public String[] getDefaultFields() throws Exception {
		return new String[0];
	}

	public String getSingularModuleName() throws Exception {
		String entity = apiForm.getEntity();
		// Drops one trailing "s": "requests" gives "request", and a name without it is returned
		// unchanged.
		return entity != null && entity.endsWith("s") ? entity.substring(0, entity.length() - 1) : entity;
	}

	/**
	 * Client parameter (or parent module) name to the name the server logic reads it under; the
	 * request wrapper of the call gives the value (the parent's id) under that name.
	 */
	public Map getClientToServerParamMappings() {
		return null;
	}

	/** The old-UI action that the module's operation maps to, where it runs one. */
	public String getSubmitAction() throws Exception {
		return null;
	}

	public Boolean isValidationNeeded() throws Exception {
		return Boolean.TRUE;
	}

	/** Whether operations on one record may come without a record id. */
	public boolean skipModuleIDCheck() throws Exception {
		return false;
	}

	public boolean isValidAPIRequest(String requestPath) throws Exception {
		return true;
	}

	/**
	 * Runs the call: a request path refused by the executor, a missing record id of GET, update
	 * or delete (a module below a parent record is that record's), or a field given with the
	 * wrong type ends with an error status instead.
	 */
	public Object execute(String requestPath) throws Exception {
		// The form is linked to this executor first, and the entity input is cut out with the
		// singular name before any check reads it.
		apiForm.setExecutor(this);
		apiForm.setEntityInput(getSingularModuleName());
		if (requestPath != null && !isValidAPIRequest(requestPath)) {
			// A status already on the form is kept, and the generic invalid-URL message is only
			// added when there is none.
			if (apiForm.getOperationStatus().isEmpty()) {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.invalid.url"));
			}
			return null;
		}
		String operation = apiForm.getOperationName();
		// An id is needed only for GET, update and delete when neither the URL (the record's id, a
		// parent's id or a named operation) nor an "ids" input gives one: DELETE /requests without
		// ids fails here, while DELETE /requests/5 passes.
		if (!skipModuleIDCheck() && apiForm.getEntityID() == null && apiForm.getParentEntityID() == null && apiForm.getSophisticatedOperation() == null
				&& ("GET".equals(operation) || "update".equals(operation) || "delete".equals(operation)) && apiForm.getEntityIDs().isEmpty()) {
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.invalid", Arrays.asList("id")));
			return null;
		}
		String missingField = findMissingField();
		if (missingField != null) {
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.mandatory.notfound", Arrays.asList(missingField)));
			return null;
		}
		// Types are checked before refer entities are resolved, so resolution only sees values of
		// the declared type.
		if (Boolean.TRUE.equals(isValidationNeeded())) {
			String invalidField = findInvalidField();
			if (invalidField == null) {
				invalidField = resolveReferEntities();
			}
			if (invalidField != null) {
				LOGGER.log(Level.INFO, "Invalid value for field {0}", invalidField);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.invalid", Arrays.asList(invalidField)));
				return null;
			}
		}
		return performOperation();
	}

	/** The first mandatory input field that the module's input does not give, or null. */
	protected String findMissingField() throws Exception {
		List mandatory = getMandatoryInputFields();
		JSONArray inputs = getModuleInputs();
		for (int i = 0; mandatory != null && i < mandatory.size(); i++) {
			// With no input records the loop still runs once, and the null record makes the first
			// mandatory field count as missing; with records, every record must have every
			// mandatory key.
			for (int j = 0; j < Math.max(1, inputs.length()); j++) {
				JSONObject input = inputs.optJSONObject(j);
				if (input == null || !input.has(String.valueOf(mandatory.get(i)))) {
					return String.valueOf(mandatory.get(i));
				}
			}
		}
		return null;
	}

	/** The module's input records: the object under the module's name, else the entity inputs. */
	private JSONArray getModuleInputs() {
		// An object under the plural module name, such as "requests", is taken as the only record;
		// otherwise the entity inputs are used.
		JSONObject moduleInput = apiForm.getAPIInputData().optJSONObject(apiForm.getEntity());
		return moduleInput != null ? new JSONArray().put(moduleInput) : apiForm.getEntityInputArray();
	}

	/**
	 * The first input field whose value does not have its declared type, or null.
	 */
	protected String findInvalidField() throws Exception {
		Map types = getFieldTypeMap();
		if (types == null) {
			return null;
		}
		JSONArray inputs = getModuleInputs();
		for (int i = 0; i < inputs.length(); i++) {
			JSONObject input = inputs.optJSONObject(i);
			if (input == null) {
				continue;
			}
			Iterator<String> keys = input.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object type = types.get(key);
				Object value = input.get(key);
				// Fields with no declared type, and JSON null values, pass whatever their content.
				if (type != null && !JSONObject.NULL.equals(value) && !isOfType(String.valueOf(type), value)) {
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Turns each refer-entity value of the module's input (a "ReferEntity_..." field, a dotted
	 * name for a field of a sub-section, given as {"id": ...} or by name) into its id, as the
	 * executors take it; returns the first such field whose value names nothing, or null.
	 */
	protected String resolveReferEntities() throws Exception {
		Map types = getFieldTypeMap();
		if (types == null) {
			return null;
		}
		JSONArray inputs = getModuleInputs();
		for (int i = 0; i < inputs.length(); i++) {
			for (Object entry : types.entrySet()) {
				String path = String.valueOf(((Map.Entry) entry).getKey());
				String type = String.valueOf(((Map.Entry) entry).getValue());
				// A dotted path walks nested objects: for "a.b" the holder is the object under
				// "a", and "b" is the field resolved in it.
				String[] names = path.split("\\.");
				JSONObject holder = inputs.optJSONObject(i);
				for (int n = 0; holder != null && n < names.length - 1; n++) {
					holder = holder.optJSONObject(names[n]);
				}
				// Only object values are resolved; a plain value, a missing part of the path, or a
				// type without the "ReferEntity_" prefix is left as it is.
				JSONObject ref = holder == null || !type.startsWith("ReferEntity_") ? null : holder.optJSONObject(names[names.length - 1]);
				if (ref != null) {
					// A given "id" is taken as a Long without a lookup; otherwise the
					// APIReferEntityInterface implementation looks the object up by its name or
					// email_id.
					Object id = ref.has("id") ? Long.valueOf(ref.get("id").toString())
							: SDPAPIV2Util.getInstance().getReferEntityUtilInstance().getReferEntityID(type, new Object[]{ref});
					if (id == null) {
						return path;
					}
					// holder is part of the form's input, so the object is replaced there by its
					// id for performOperation to read.
					holder.put(names[names.length - 1], id);
				}
			}
		}
		return null;
	}

	private boolean isOfType(String type, Object value) {
		switch (type) {
			case SDPAPIFieldTypeConstants.BOOLEAN:
				// Accepts a Boolean or the text "true" or "false" in any case.
				return value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString());
			case SDPAPIFieldTypeConstants.INTEGER:
			case SDPAPIFieldTypeConstants.DATETIME:
				// Accepts numbers, whole-number text such as "-12", or any JSON object.
				return value instanceof Number || value.toString().matches("-?\\d+") || value instanceof JSONObject;
			case SDPAPIFieldTypeConstants.STRING:
				// Any value but an array counts as a string, numbers included.
				return !(value instanceof JSONArray);
			case SDPAPIFieldTypeConstants.STRING_ARRAY:
				return value instanceof JSONArray;
			case SDPAPIFieldTypeConstants.NUMERIC_ARRAY:
				if (!(value instanceof JSONArray)) {
					return false;
				}
				for (Object o : (JSONArray) value) {
					// Every element must be a number or whole-number text: [1,"2"] passes and
					// [1,"x"] fails.
					if (!(o instanceof Number) && !o.toString().matches("-?\\d+")) {
						return false;
					}
				}
				return true;
			default:
				// Unknown types, refer-entity types and OBJECT accept any value.
				return true;
		}
	}
}
