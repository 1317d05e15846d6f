/*
 * Runs v2 API calls. A URL module name selects an executor class from a fixed table; the executor
 * is built on an SDPAPIForm and fills the form's output and operation statuses, and
 * getResponseJSON turns those into the response with its response_status. makeInternalAPIV3Call
 * lets server code call along a navigation path: it takes the executor route when the module has
 * one, and otherwise resolves the path to a v3 entity through invokeV3. invokeAPIOperation builds
 * such a navigation for a record's sub-module. getInputAsRequestWrapper serves executors that need
 * an HTTP request, falling back to a proxy request when the form has none.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.request.RequestFieldsExecutor;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.additional_fields.SDPAPIAdditionalFields;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIActionMenusExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.history.SDPAPIHistoryExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.notification.SDPAPINotificationExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.request.RequestDetailsAPIExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate.SDPAPIRequestTemplateExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations.SDPAPISendSmsExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations.SDPAPISmsConfigExecutor;
import com.calvodex.servicedesk.sdpapi.v2.executor.timesheet.TimesheetConfigExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.executor.admin.ConfigurationsExecutor;
import com.calvodex.servicedesk.sdpapi.v3.executor.conversation.ConversationAPIExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the v2 API: the modules and their executors, running a call on a form and building
 * its response, internal calls by navigation (a v2 executor where the module has one, else the
 * v3 entity of that path), and conversions of the executors' input and output.
 */
public class SDPAPIV2Util {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIV2Util.class.getName());

	private static SDPAPIV2Util instance = null;

	/** URL module name -> executor. */
	private static final Map<String, Class<? extends SDPAPIV2ModuleExecutor>> EXECUTORS = new HashMap<>();

	static {
		// getInternalRequest matches keys exactly, so a module name in another case, e.g.
		// "Notifications", finds no executor and the call takes the v3 route.
		EXECUTORS.put("request_fields", RequestFieldsExecutor.class);
		EXECUTORS.put("share", ShareAPIExecutor.class);
		EXECUTORS.put("request_templates", SDPAPIRequestTemplateExecutor.class);
		// Three module names share the request-template executor; which one was asked for reaches
		// it through the form's entity.
		EXECUTORS.put("request_template_request", SDPAPIRequestTemplateExecutor.class);
		EXECUTORS.put("resources", SDPAPIRequestTemplateExecutor.class);
		EXECUTORS.put("action_menus", SDPAPIActionMenusExecutor.class);
		EXECUTORS.put("request_details", RequestDetailsAPIExecutor.class);
		EXECUTORS.put("history", SDPAPIHistoryExecutor.class);
		EXECUTORS.put("notifications", SDPAPINotificationExecutor.class);
		EXECUTORS.put("additional_fields", SDPAPIAdditionalFields.class);
		EXECUTORS.put("timesheet_configurations", TimesheetConfigExecutor.class);
		EXECUTORS.put("send_sms", SDPAPISendSmsExecutor.class);
		EXECUTORS.put("sms_configurations", SDPAPISmsConfigExecutor.class);
		EXECUTORS.put("configurations", ConfigurationsExecutor.class);
		EXECUTORS.put("conversations", ConversationAPIExecutor.class);
	}

	public SDPAPIV2Util() {
	}

	public static synchronized SDPAPIV2Util getInstance() {
		if (instance == null) {
			instance = new SDPAPIV2Util();
		}
		return instance;
	}

	/**
	 * The executor of a module; a module below a parent (notifications of a request) is looked up
	 * as parent-less only for the top-level modules.
	 */
	public Class<? extends SDPAPIV2ModuleExecutor> getExecutorClass(String module, String parentModule) {
		// Only the notifications module is special-cased. Under any parent (e.g.
		// /requests/5/notifications) it has no executor, so makeInternalAPIV3Call sends it to the
		// v3 entity of the path. Other modules resolve the same with or without a parent.
		if ("notifications".equals(module) && parentModule != null) {
			return null;
		}
		return EXECUTORS.get(module);
	}

	/**
	 * Runs the call of the form with the module's executor and returns the response JSON.
	 */
	public JSONObject execute(SDPAPIForm apiForm, String requestPath) throws Exception {
		// A null class means the module has no executor; the caller gets null and nothing runs.
		Class<? extends SDPAPIV2ModuleExecutor> execClass = getExecutorClass(apiForm.getEntity(), apiForm.getParentEntity());
		if (execClass == null) {
			return null;
		}
		// Each executor class needs a public constructor taking the form; without one
		// getConstructor throws NoSuchMethodException.
		SDPAPIV2ModuleExecutor executor = execClass.getConstructor(SDPAPIForm.class).newInstance(apiForm);
		executor.execute(requestPath);
		// The executor reports only through the form, so the response is read back from the form
		// after execute returns.
		return getResponseJSON(apiForm);
	}

	/**
	 * The output of the form with its "response_status" (one entry per record id, status
	 * "success" or "failed" with the message) and its "list_info" where one was set.
	 */
	public JSONObject getResponseJSON(SDPAPIForm apiForm) throws Exception {
		// The output is copied through its text, so the response_status and list_info added below
		// leave the form's output unchanged.
		JSONObject response = new JSONObject(apiForm.getOutput().toString());
		JSONArray statuses = new JSONArray();
		boolean failed = false;
		// Every status under every record id becomes one entry, and a single failure marks the
		// whole response failed.
		for (Map.Entry<String, List<StatusMessageForm>> entry : apiForm.getOperationStatus().entrySet()) {
			for (StatusMessageForm status : entry.getValue()) {
				String type = status.getStatusType();
				// A status counts as a failure when its type contains "error" or "fail", e.g.
				// "failure" or "errorMessage"; a null type counts as success.
				boolean isFailure = type != null && (type.contains("error") || type.contains("fail"));
				failed = failed || isFailure;
				JSONObject statusJSON = new JSONObject();
				// An entry under the key "0" is written without an id; any other key is copied as
				// the entry's id.
				if (!"0".equals(entry.getKey())) {
					statusJSON.put("id", entry.getKey());
				}
				statusJSON.put("status", isFailure ? "failed" : "success");
				statusJSON.put("status_code", isFailure ? 4000 : 2000);
				List params = status.getParamsList();
				String key = status.getMessageKey();
				// The message text is the i18n string of the message key with the status's params,
				// and a status with no key gets an empty message. Inner codes are 200 or 4000,
				// while the entry's own code is 2000 or 4000.
				statusJSON.put("messages", new JSONArray().put(new JSONObject().put("message", key == null ? "" : SDPAPIUtil.getI18NString(key, params == null ? null : params.toArray()))
						.put("status_code", isFailure ? 4000 : 200).put("type", isFailure ? "failed" : "success")));
				statuses.put(statusJSON);
			}
		}
		JSONObject overall = new JSONObject().put("status", failed ? "failed" : "success").put("status_code", failed ? 4000 : 2000);
		if (statuses.length() > 0) {
			// A single status gives its own messages array directly, e.g.
			// [{"message":"...","status_code":200,"type":"success"}]. Two or more give the array
			// of whole entries with their ids. With no statuses the overall object has no messages
			// at all.
			overall.put("messages", statuses.length() == 1 ? statuses.getJSONObject(0).getJSONArray("messages") : statuses);
		}
		response.put("response_status", overall);
		// list_info is added only when the form both has one and asks for it.
		if (apiForm.getListInfoJson() != null && apiForm.isListInfoRequired()) {
			response.put("list_info", apiForm.getListInfoJson());
		}
		return response;
	}

	/**
	 * An internal call along a navigation: a list of {"entity": URL module name, "id": record id}
	 * maps, the last one being the target. The operation is GET, GET_ALL, add, update or delete.
	 * A module with a v2 executor runs it for the logged-in user, its records given as a v3 call
	 * gives them (see {@link #toV3Records}); any other runs the v3 entity of that path. Returns
	 * the response JSON.
	 */
	public JSONObject makeInternalAPIV3Call(String operation, LinkedList navigationInfo, JSONObject input) throws Exception {
		// An empty navigation has no target, so nothing is called.
		if (navigationInfo == null || navigationInfo.isEmpty()) {
			return null;
		}
		// The last map is the target and the one before it, if any, is its parent; maps before
		// those only shape the path.
		Map target = (Map) navigationInfo.getLast();
		Map parent = navigationInfo.size() > 1 ? (Map) navigationInfo.get(navigationInfo.size() - 2) : null;
		// The module keeps its case for the executor lookup, while the parent's name and every
		// path segment are lowercased.
		String module = String.valueOf(target.get("entity")).trim();
		String parentModule = parent == null ? null : String.valueOf(parent.get("entity")).trim().toLowerCase();
		StringBuilder path = new StringBuilder();
		// Builds the path segment by segment, e.g.
		// [{"entity":"Requests","id":5},{"entity":"notes"}] gives "/requests/5/notes"; a map
		// without an id adds only its name.
		for (Object o : navigationInfo) {
			Map nav = (Map) o;
			path.append('/').append(String.valueOf(nav.get("entity")).trim().toLowerCase());
			if (nav.get("id") != null) {
				path.append('/').append(nav.get("id"));
			}
		}
		// The operation is normalised before either route, so both routes see one spelling.
		String op = normalizeOperation(operation);
		// The executor route wins whenever the target module has an executor under this parent.
		if (getExecutorClass(module, parentModule) != null) {
			SDPAPIForm apiForm = new SDPAPIForm();
			apiForm.setEntity(module);
			apiForm.setEntityID(toLong(target.get("id")));
			if (parent != null) {
				apiForm.setParentEntity(parentModule);
				apiForm.setParentEntityID(toLong(parent.get("id")));
			}
			apiForm.setOperationName(op);
			// The call runs as the logged-in user.
			apiForm.setTechnicianID(ServiceDeskUtil.getInstance().getUserId());
			// Missing input becomes an empty object, so the flags below read false.
			JSONObject data = input == null ? new JSONObject() : input;
			apiForm.setAPIInputData(data);
			apiForm.setApiInputString(data.toString());
			// These three flags are read from the input itself, so callers pass them as input
			// keys, e.g. {"fromApproval": true}.
			apiForm.setFromApproval(data.optBoolean("fromApproval"));
			apiForm.setForMoveRequest(data.optBoolean("forMove"));
			apiForm.setSystemUser(data.optBoolean("is_system_user"));
			// Whether the target had an id decides the shape of the records: one record under a
			// singular name, otherwise a list.
			return toV3Records(execute(apiForm, path.toString()), module, target.get("id") != null);
		}
		// invokeV3 returns null only when the path resolves to no v3 entity.
		JSONObject result = invokeV3(op, path.toString(), toLong(target.get("id")), input);
		Entity named = Entity.getByName(module);
		// Only a plain GET gets this second try by entity name; GET_ALL, add, update and delete
		// keep the null.
		if (result == null && named != null && "GET".equals(op)) {
			// a v3 entity named in place of a URL module (the migration's calls): its record by id, under the entity's name
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall(module, toLong(target.get("id")), EntityOperation.GET, null, null, Boolean.FALSE, null);
			result = apiRequest.result == null ? new JSONObject() : apiRequest.result.getResultJSON(EntityOperation.GET);
			// The record is moved from the entity's JSON name to the module name the caller gave,
			// unless the two already match.
			if (result.has(named.getJSONName()) && !named.getJSONName().equals(module)) {
				result.put(module, result.remove(named.getJSONName()));
			}
		}
		return result;
	}

	/**
	 * The records of an executor's response as a v3 call gives them: the record of a call on one
	 * id of the module under its singular name, any other record under a plural name as a list.
	 */
	private JSONObject toV3Records(JSONObject response, String module, boolean oneRecord) {
		if (response == null) {
			return null;
		}
		// Iterates over a copy of the keys because the loop adds and removes keys.
		for (String key : new java.util.ArrayList<>(response.keySet())) {
			Object value = response.get(key);
			// Only object values under a key ending in "s" are reshaped; response_status and array
			// values are left alone.
			if (value instanceof JSONObject && key.endsWith("s") && !"response_status".equals(key)) {
				// For a call on one id of the module, the plural key loses its last letter, e.g.
				// {"notifications": {...}} becomes {"notification": {...}}. Every other such
				// object is wrapped in a one-element array, e.g. {"notifications": [{...}]}.
				if (oneRecord && key.equals(module)) {
					response.put(key.substring(0, key.length() - 1), response.remove(key));
				} else {
					response.put(key, new JSONArray().put(value));
				}
			}
		}
		return response;
	}

	/**
	 * An operation on a sub-module of a record given as {"entity", "entityid"}, e.g. the
	 * attachments of a project; the result holds the records under the sub-module's name.
	 */
	public JSONObject invokeAPIOperation(String operation, JSONObject entityData, String subModule, Long entityId) throws Exception {
		LinkedList navigation = new LinkedList();
		HashMap parent = new HashMap();
		// The entity name is lowercased and given a trailing "s" unless it has one, e.g. "Project"
		// becomes "projects"; the sub-module gets the same suffix, e.g. "attachment" becomes
		// "attachments".
		String entity = entityData.getString("entity").toLowerCase();
		parent.put("entity", entity.endsWith("s") ? entity : entity + "s");
		// An "entityid" in the data takes precedence over the entityId argument.
		parent.put("id", entityData.opt("entityid") == null ? entityId : entityData.get("entityid"));
		navigation.add(parent);
		HashMap target = new HashMap();
		target.put("entity", subModule.endsWith("s") ? subModule : subModule + "s");
		navigation.add(target);
		// The target carries no id and no input is passed, so an executor's records come back as a
		// list and add or update send no record data.
		JSONObject result = makeInternalAPIV3Call(operation, navigation, null);
		// Callers read the records under the name they gave. The plural key's value is copied
		// there, or an empty array when there is none; a result that already has that name is kept
		// as it is.
		if (result != null && !result.has(subModule)) {
			Object records = result.opt(subModule + "s");
			result.put(subModule, records == null ? new JSONArray() : records);
		}
		return result;
	}

	private JSONObject invokeV3(String operation, String path, Long entityId, JSONObject input) throws Exception {
		// The path decides the entity and may carry its id and navigation. A path that names no
		// entity is logged and yields null, which makeInternalAPIV3Call takes as the cue for its
		// fallback.
		URIParseResult parsed = EntityLocator.getURIParseResult(path);
		if (parsed == null || parsed.entity == null) {
			LOGGER.log(Level.INFO, "No entity for path {0}", path);
			return null;
		}
		EntityOperation entityOp;
		// Only add, update and delete map to their own operations; GET, GET_ALL and any unknown
		// name all run as GET.
		switch (operation) {
			case "add":
				entityOp = EntityOperation.ADD;
				break;
			case "update":
				entityOp = EntityOperation.UPDATE;
				break;
			case "delete":
				entityOp = EntityOperation.DELETE;
				break;
			default:
				entityOp = EntityOperation.GET;
		}
		Entity entity = parsed.entity;
		Object v3Input = input;
		// Add and update input not already keyed by the entity's name is re-keyed: an object under
		// a key that ends the entity's name, e.g. "task" for a name ending in "task", is put under
		// the full name. If no key fits, the input goes as given.
		if (input != null && (entityOp == EntityOperation.ADD || entityOp == EntityOperation.UPDATE) && !input.has(entity.getName())) {
			JSONObject wrapped = new JSONObject();
			for (String key : input.keySet()) {
				Object value = input.get(key);
				// If several keys fit, the last one visited replaces the earlier ones under the
				// entity's name.
				if (value instanceof JSONObject && entity.getName().endsWith(key)) {
					wrapped.put(entity.getName(), value);
				}
			}
			v3Input = wrapped.length() > 0 ? wrapped : input;
		}
		// An id parsed from the path takes precedence over the id argument.
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity.getName(), parsed.entityId != null ? parsed.entityId : entityId, entityOp, v3Input, parsed.navigationInfo, Boolean.FALSE, null);
		// A call with no result gives an empty object, not null, so only an unresolved path
		// returns null.
		return apiRequest.result == null ? new JSONObject() : apiRequest.result.getResultJSON(entityOp);
	}

	private String normalizeOperation(String operation) {
		// No operation means a read.
		if (operation == null) {
			return "GET";
		}
		// Read names match in any case and come back in capitals, e.g. "Get_All" gives "GET_ALL".
		// Others are only lowercased, e.g. "Update" gives "update", the spelling invokeV3 switches
		// on.
		switch (operation.toLowerCase()) {
			case "get":
				return "GET";
			case "get_all":
				return "GET_ALL";
			default:
				return operation.toLowerCase();
		}
	}

	private Long toLong(Object value) {
		// Null or empty text gives no id.
		if (value == null || "".equals(value.toString())) {
			return null;
		}
		// Numbers are cut to long, e.g. 3.0 gives 3; text is trimmed and parsed, e.g. " 42" gives
		// 42.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public JSONObject convertMapToJson(Map map) throws Exception {
		// A null map gives an empty object rather than null.
		return map == null ? new JSONObject() : new JSONObject(map);
	}

	/**
	 * The form's HTTP request with the entity input as its parameters (JSON values as text), for
	 * the executors that run an old-UI action: under the names the executor's server logic reads
	 * (its client-to-server mappings, the parent's id as a parameter and an attribute), with the
	 * executor's submitaction.
	 */
	public SDRequestWrapper getInputAsRequestWrapper(Map inputMap, SDPAPIForm apiForm) throws Exception {
		// One parameter map feeds all four overridden methods below, so every change made to it
		// here is what the executor reads.
		final Map<String, String[]> params = new HashMap<>();
		HttpServletRequest base = apiForm.getHttpRequest();
		if (base != null) {
			// The form's own parameters go in first, so input entries with the same name replace
			// them.
			params.putAll(base.getParameterMap());
		}
		if (inputMap != null) {
			Iterator it = inputMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Object value = entry.getValue();
				// Each input value becomes one parameter value: a Map as JSON object text, a List
				// as JSON array text, anything else by toString, and null as a single null.
				String text = value == null ? null : (value instanceof Map ? new JSONObject((Map) value).toString()
						: value instanceof List ? new JSONArray((List) value).toString() : value.toString());
				params.put(String.valueOf(entry.getKey()), new String[]{text});
			}
		}
		Map<String, Object> attributes = new HashMap<>();
		SDPAPIV2ModuleExecutor executor = apiForm.getExecutor();
		Map mappings = executor == null ? null : executor.getClientToServerParamMappings();
		// Each mapping either fills the server name with the parent's id, when the client name is
		// the parent module and an id is set, or renames a client parameter to the server name. A
		// client name absent from the parameters is skipped.
		if (mappings != null) {
			for (Object o : mappings.entrySet()) {
				Map.Entry mapping = (Map.Entry) o;
				String client = String.valueOf(mapping.getKey());
				String server = String.valueOf(mapping.getValue());
				if (client.equals(apiForm.getParentEntity()) && apiForm.getParentEntityID() != null) {
					params.put(server, new String[]{apiForm.getParentEntityID().toString()});
					// The parent id is also set as an attribute of the wrapper under the same
					// server name.
					attributes.put(server, apiForm.getParentEntityID().toString());
				} else if (params.containsKey(client)) {
					params.put(server, params.remove(client));
				}
			}
		}
		String submitAction = executor == null ? null : executor.getSubmitAction();
		if (submitAction != null) {
			// The executor's submitaction replaces any submitaction parameter the request or input
			// carried.
			params.put("submitaction", new String[]{submitAction});
		}
		if (base == null) {
			// Without an HTTP request, the proxy request of getInternalRequest is wrapped instead.
			base = getInternalRequest();
		}
		// Only the parameter methods are overridden; attributes, session and headers come from the
		// wrapped request.
		HttpServletRequest paramRequest = new HttpServletRequestWrapper(base) {
			@Override
			public String getParameter(String name) {
				String[] values = params.get(name);
				return values == null || values.length == 0 ? null : values[0];
			}

			@Override
			public String[] getParameterValues(String name) {
				return params.get(name);
			}

			@Override
			public Map<String, String[]> getParameterMap() {
				return Collections.unmodifiableMap(params);
			}

			@Override
			public Enumeration<String> getParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		};
		SDRequestWrapper wrapper = new SDRequestWrapper(paramRequest);
		// Attributes are set on the outer wrapper once it is built.
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			wrapper.setAttribute(attribute.getKey(), attribute.getValue());
		}
		return wrapper;
	}

	/**
	 * The request of an internal call, which has no HTTP request: it keeps attributes and has no
	 * parameters, session or headers.
	 */
	private HttpServletRequest getInternalRequest() {
		// Attributes live in a map owned by this one proxy, so each internal request starts empty.
		final Map<String, Object> attributes = new HashMap<>();
		// Every HttpServletRequest method lands in this handler and is answered by its name.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getAttribute":
					return attributes.get((String) args[0]);
				case "setAttribute":
					attributes.put((String) args[0], args[1]);
					return null;
				case "removeAttribute":
					attributes.remove((String) args[0]);
					return null;
				case "getAttributeNames":
					return Collections.enumeration(attributes.keySet());
				case "getParameterMap":
					return Collections.emptyMap();
				case "getParameterNames":
				case "getHeaderNames":
				case "getHeaders":
					return Collections.emptyEnumeration();
				// The real path is the working directory of the process, whatever path is asked
				// for.
				case "getRealPath":
					return System.getProperty("user.dir");
				case "getMethod":
					return "GET";
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "toString":
					return "InternalRequest";
				// Any other method returns false, 0 or 0L for boolean, int and long results and
				// null otherwise, e.g. getSession() and getHeader(...) give null.
				default:
					Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
			}
		});
	}

	public APIReferEntityInterface getReferEntityUtilInstance() {
		return SDPAPIReferEntityUtil.getInstance();
	}

	/**
	 * A value for a JSON field: an absent value becomes the empty string rather than null.
	 */
	public static Object replaceJSONNullString(Object value) {
		// Both null and a value whose text is "null", such as org.json's JSONObject.NULL, become
		// ""; any other value is returned unchanged.
		return value == null || "null".equals(value.toString()) ? "" : value;
	}
}
