/*
 * Wraps the HTTP calls this desk makes to a remote directory-management server, which create,
 * delete, reset, enable, disable, unlock and modify directory accounts, list users, groups,
 * domains and folders, and set or remove folder permissions. Each call builds a form-encoded body,
 * resolves the server base from the stored integration configuration through getAdmpURL, and sends
 * it through getResponseObjectFromURL, which attaches the auth token as a header or body field
 * depending on the stored build number. Failures are caught and logged, so callers get an empty or
 * null result instead of an exception. getMappedFields and getStatusFronResponse go through the
 * shared instance, so getInstance must run before them.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdmpIntegUtil {
	/**
	 * Shared logger; every catch block writes a SEVERE line here before printing the stack trace.
	 */
	private static Logger logger = Logger.getLogger(AdmpIntegUtil.class.getName());
	/**
	 * Lazily filled by getInstance and read directly by getMappedFields and getStatusFronResponse;
	 * it stays null until getInstance has run once.
	 */
	private static AdmpIntegUtil admpUtil = null;

	/**
	 * Returns the cached instance, first asking the ServiceDeskUtil registry for an object stored
	 * under "ADMPINTEG_UTIL", which may be a subclass. Only when the registry gives null does it
	 * build a plain instance, and that instance is then cached for every later call.
	 */
	public static AdmpIntegUtil getInstance() throws Exception {
		if (admpUtil == null) {
			// Initialises ServiceDeskUtil before its util-class registry is queried on the next
			// line.
			ServiceDeskUtil.getInstance();
			admpUtil = (AdmpIntegUtil) ServiceDeskUtil.getUtilClassInstance("ADMPINTEG_UTIL", null);
			if (admpUtil == null) {
				admpUtil = new AdmpIntegUtil();
			}
		}
		return admpUtil;
	}

	/**
	 * @param authToken
	 * @param userDetails
	 * @param domainName
	 * @param otherData
	 * @return JSONArray
	 */
	public JSONArray createADUser(String authToken, JSONObject userDetails, String domainName, JSONObject otherData) {
		JSONArray resultObject = new JSONArray();
		try {
			// Prepares the key generator before getKey is read; the key goes into the body as
			// HANDSHAKE_KEY.
			HSKeyGenerator.getInstance();
			String handShakeKey = HSKeyGenerator.getKey();
			// The server takes a list of users, so the single user object is sent as a one-element
			// array.
			JSONArray usersDetails = new JSONArray();
			usersDetails.put(userDetails);
			String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus"
					+ "&HANDSHAKE_KEY=" + handShakeKey + "&domainName=" + domainName + "&templateCategoryId=5"
					+ "&inputFormat=" + usersDetails.toString() + "&additionalData=" + otherData.toString();
			// The token is added by getResponseObjectFromURL, as a header or as an AuthToken body
			// field.
			String response = getResponseObjectFromURL(getAdmpURL() + "/RestAPI/CreateBulkUser", "POST", postContent,
					authToken);
			// A per-user result comes back as a JSON array, but an error arrives as one object.
			// That object is wrapped in an array so callers always receive an array. If the
			// response is neither form, the outer catch returns the empty array.
			try {
				resultObject = new JSONArray(response);
			} catch (JSONException e) {
				JSONObject resultObject1 = new JSONObject(response);
				resultObject.put(resultObject1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultObject;
	}
	/**
	 * @param authToken
	 * @param domainName
	 * @param range
	 * @param refresh
	 * @param fromIndex
	 * @param searchText
	 * @return JSONObject
	 */
	public JSONObject getADUsersList(String authToken, String domainName, String range, String refresh,
			String fromIndex, String searchText) {
		JSONObject usersList = new JSONObject();
		try {
			// Paging and search values go into the body unchanged; RANGE and FROM_INDEX are
			// strings, so callers must format them.
			String postContent = "domainName=" + domainName + "&RANGE=" + range + "&refresh=" + refresh + "&FROM_INDEX="
					+ fromIndex + "&searchText=" + searchText;
			String response = getResponseObjectFromURL(getAdmpURL() + "/MobileAPI/ADUserList", "POST", postContent,
					authToken);
			usersList = new JSONObject(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting admp users list");
			e.printStackTrace();
		}
		return usersList;
	}
	/**
	 * @return JSON of domains
	 */
	public JSONObject getDomainsList() {
		JSONObject domainList = null;
		try {
			String postContent = "methodToCall=domainList";
			// Sent through the three-argument CommonUtil call with no auth token, so nothing is
			// added as a header or body field.
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL() + "/MobileAPI/MobileLogin", "POST", postContent);
			domainList = new JSONObject(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in get admp domain list");
			e.printStackTrace();
		}
		return domainList;
	}
 	/**
	 * @param authToken
	 * @param userDetails
	 * @param domainName
	 * @param otherData
	 * @return
	 */
	public JSONArray deleteADUser(String authToken, JSONArray userDetails, String domainName, JSONObject otherData) {
		JSONArray resultObject = new JSONArray();
		try {
			String postContent = "domainName=" + domainName + "&inputFormat=" + userDetails.toString()
					+ "&additionalData=" + otherData.toString();
			String response = getResponseObjectFromURL(getAdmpURL() + "/MobileAPI/DeleteUser", "POST", postContent,
					authToken);
			// Only an array response is accepted; an object response throws into the catch and the
			// method returns an empty array.
			resultObject = new JSONArray(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Admp Delete User ");
			e.printStackTrace();
		}
		return resultObject;

	}
	/**
	 * @param authToken
	 * @param userDetails
	 * @param password
	 * @param domainName
	 * @return
	 */
	public JSONArray resetADUserPassword(String authToken, JSONArray userDetails, String password,
			String mustChangePassword, String domainName, boolean toEncrypt) {

		JSONArray resultObject = new JSONArray();
		try {
			HSKeyGenerator.getInstance();
			String handShakeKey = HSKeyGenerator.getKey();
			StringBuilder postContent = new StringBuilder();
			postContent.append("PRODUCT_NAME=CalvoDex ServiceDesk Plus");
			postContent.append("&HANDSHAKE_KEY=");
			postContent.append(handShakeKey);
			// Encryption is skipped silently when no public key can be fetched. The password is
			// then sent as given and isDataEncrypted is left out, so the server treats it as
			// plain.
			if (toEncrypt) {
				String publicKey = getPublicKeyFromADMP();
				if (publicKey != null) {
					// The incoming password is URL-encoded, so it is decoded first and the raw
					// text is what gets RSA-encrypted.
					password = URLDecoder.decode(password, "UTF-8");
					password = encryptData(publicKey, password);
					// URLEncoder writes a space as "+" and leaves "*" and "~" alone. The three
					// replacements turn "+" into "%20", "*" into "%2A" and "%7E" back into "~"
					// before the ciphertext goes into the body.
					password = URLEncoder.encode(password, "UTF-8");
					password = StringUtils.replace(password, "+", "%20");
					password = StringUtils.replace(password, "*", "%2A");
					password = StringUtils.replace(password, "%7E", "~");
					postContent.append("&isDataEncrypted=true");
				}
			}
			postContent.append("&domainName=");
			postContent.append(domainName);
			postContent.append("&inputFormat=");
			postContent.append(userDetails.toString());
			postContent.append("&pwd=");
			postContent.append(password);
			// mustChangePassword is wrapped in literal double quotes, so "true" is sent as
			// "\"true\"".
			postContent.append("&mustChangePassword=\"");
			postContent.append(mustChangePassword);
			postContent.append("\"");
			String response = getResponseObjectFromURL(getAdmpURL() + "/ADMPAPI/ResetPwd", "POST",
					postContent.toString(), authToken);
			resultObject = new JSONArray(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Admp Reset User Password");
			e.printStackTrace();
		}
		return resultObject;

	}

	/**
	 * @param authToken
	 * @param userDetails
	 * @param isEnable
	 * @param domainName
	 * @return
	 */
	public JSONArray enableDisableADUser(String authToken, JSONArray userDetails, String isEnable, String domainName) {
		JSONArray resultObject = new JSONArray();
		try {
			String url = getAdmpURL();
			String postContent = "domainName=" + domainName + "&inputFormat=" + userDetails.toString() + "&isEnable="
					+ isEnable;
			// Only "true", in any case, selects EnableUser; every other value, such as "false" or
			// "", selects DisableUser. A null isEnable throws into the catch and the method
			// returns an empty array.
			if (isEnable.equalsIgnoreCase("true")) {
				url = url + "/MobileAPI/EnableUser";
			} else {
				url = url + "/MobileAPI/DisableUser";
			}
			String response = getResponseObjectFromURL(url, "POST", postContent, authToken);
			resultObject = new JSONArray(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Enable/Disable ADMP Users");
			e.printStackTrace();
		}
		return resultObject;

	}

	/**
	 * @param authToken
	 * @param userDetails
	 * @param domainName
	 * @return
	 */
	public JSONArray unlockADUser(String authToken, JSONArray userDetails, String domainName) {
		JSONArray resultObject = new JSONArray();
		try {
			String postContent = "domainName=" + domainName + "&inputFormat=" + userDetails.toString();
			String response = getResponseObjectFromURL(getAdmpURL() + "/MobileAPI/UnlockUser", "POST", postContent,
					authToken);
			resultObject = new JSONArray(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Unlock ADMP Users, authToken");
			e.printStackTrace();
		}
		return resultObject;

	}

	/**
	 * Returns an empty object when the menu is not allowed for this request, or when its
	 * INTERNAL_NAME points to no mapping.
	 */
	public JSONObject getMappedFields(Long menuId, Long requestId) {
		JSONObject result = new JSONObject();
		try {
			JSONObject requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
			if (RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson, requestId.toString())) {
				String internalName = requestMenuJson.optString("INTERNAL_NAME");
				// optString returns "" rather than null for a missing key, so this check always
				// passes; an empty name simply finds no mapping in replaceDollarVariables.
				if (internalName != null) {
					result = admpUtil.replaceDollarVariables(internalName, requestId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Builds the create-user form description from the local Admp.xml and the stored integration
	 * mapping. The result has allFields (groups, each carrying its html fields), selectedFields
	 * (fields whose is_selected is true) and mappingFields (name/value pairs from the
	 * admp_create_user configuration).
	 */
	public JSONObject getCreateUserFields() {
		JSONObject responseJson = new JSONObject();
		JSONArray selectedFieldsArr = new JSONArray();
		JSONArray mappingFieldsArr = new JSONArray();
		try {
			// The three keys are set to empty arrays up front, so a failure partway through still
			// returns every key the caller reads.
			responseJson.put("allFields", new JSONArray());
			responseJson.put("selectedFields", new JSONArray());
			responseJson.put("mappingFields", new JSONArray());
			String findQuery = "menus>menu#name=create_user";
			// The path is resolved from the JVM working directory, one level up, then into
			// integration/resources/admp/conf, so it depends on where the server process was
			// started.
			String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration"
					+ File.separator + "resources" + File.separator + "admp" + File.separator + "conf" + File.separator
					+ "Admp.xml";
			Document admpDoc = CommonUtil.getInstance().getXmlDocument(xmlPath);
			Node node = CommonUtil.getInstance().findElement(admpDoc, findQuery);
			JSONObject configurationJson = new JSONObject();
			configurationJson = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
			configurationJson = configurationJson.getJSONObject("menu");
			JSONObject groupFieldsObject = new JSONObject();
			JSONObject groupFieldsJSON = new JSONObject();
			if (configurationJson.has("group_fields")) {
				String groupFields = configurationJson.get("group_fields").toString();
				if (!groupFields.equals("")) {
					groupFieldsJSON = new JSONObject(groupFields);
				}
				if (groupFieldsJSON.has("field")) {
					// The XML-to-JSON conversion gives a single object when there is one field
					// element and an array when there are several, so both shapes are handled the
					// same way.
					Object fields = groupFieldsJSON.get("field");
					if (fields instanceof JSONArray) {
						JSONArray fieldsArr = groupFieldsJSON.getJSONArray("field");
						for (int i = 0; i < fieldsArr.length(); i++) {
							JSONObject fieldJson = (JSONObject) fieldsArr.get(i);
							fieldJson.put("fields", new JSONArray());
							// Groups are indexed by groupid so html fields can be attached to them
							// below. A duplicate groupid replaces the earlier group.
							groupFieldsObject.put(fieldJson.get("groupid").toString(), fieldJson);
						}
					} else if (fields instanceof JSONObject) {
						JSONObject fieldJson = groupFieldsJSON.getJSONObject("field");
						fieldJson.put("fields", new JSONArray());
						groupFieldsObject.put(fieldJson.get("groupid").toString(), fieldJson);
					}
				}
			}
			JSONObject htmlFieldsJSON = new JSONObject();
			if (configurationJson.has("html_fields")) {
				String htmlFields = configurationJson.get("html_fields").toString();
				if (!htmlFields.equals("")) {
					htmlFieldsJSON = new JSONObject(htmlFields);
				}
				if (htmlFieldsJSON.has("field")) {
					Object fields = htmlFieldsJSON.get("field");
					if (fields instanceof JSONArray) {
						JSONArray fieldsArr = htmlFieldsJSON.getJSONArray("field");
						for (int i = 0; i < fieldsArr.length(); i++) {
							JSONObject fieldJson = (JSONObject) fieldsArr.get(i);
							String grpId = fieldJson.get("groupid").toString();
							// A field whose groupid matches no group is left out of allFields, but
							// it can still appear in selectedFields.
							if (groupFieldsObject.has(grpId)) {
								JSONObject grpJson = groupFieldsObject.getJSONObject(grpId);
								grpJson.getJSONArray("fields").put(fieldJson);
							}
							// getBoolean throws when is_selected is missing, which aborts the rest
							// of the build through the outer catch.
							if (fieldJson.getBoolean("is_selected")) {
								selectedFieldsArr.put(fieldJson);
							}
						}
					} else if (fields instanceof JSONObject) {
						JSONObject fieldJson = htmlFieldsJSON.getJSONObject("field");
						String grpId = fieldJson.get("groupid").toString();
						if (groupFieldsObject.has(grpId)) {
							JSONObject grpJson = groupFieldsObject.getJSONObject(grpId);
							grpJson.getJSONArray("fields").put(fieldJson);
						}
						if (fieldJson.getBoolean("is_selected")) {
							selectedFieldsArr.put(fieldJson);
						}
					}
				}
			}
			JSONArray allFieldsArr = new JSONArray();
			// allFields follows the key order of groupFieldsObject, which JSONObject does not keep
			// as insertion order.
			Iterator itr = groupFieldsObject.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				allFieldsArr.put(groupFieldsObject.getJSONObject(key));
			}
			responseJson.put("allFields", allFieldsArr);
			responseJson.put("selectedFields", selectedFieldsArr);
			JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService("ADManager Plus");
			JSONObject menuObj = serviceObject.optJSONObject("configuration").optJSONObject("admp_create_user");
			Iterator<String> keys = menuObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = menuObj.optString(key);
				JSONObject obj = new JSONObject();
				obj.put("name", key);
				// Mapping values are stored with a "request." prefix, and every occurrence of it
				// is removed. For example, "request.subject" becomes "subject".
				value = StringUtils.replace(value, "request.", "");
				obj.put("value", value);
				mappingFieldsArr.put(obj);
			}
			responseJson.put("mappingFields", mappingFieldsArr);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Getting User Creation Fields from Admp.xml");
			e.printStackTrace();
		}
		return responseJson;
	}
	/**
	 * Combines the request details and the resource info into one JSON object; returns null on any
	 * failure. additionalProps is not read.
	 */
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
		try {
			LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString());
			String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
			entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(),
					entityJSONString);
			JSONObject jsonObject = new JSONObject(entityJSONString);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * @param domainObj
	 * @param domain
	 * @return String
	 */
	public String getDomainFlatName(JSONObject domainObj, String domain) {
		String domainFlatName = domain;
		try {
			Iterator<String> keys = domainObj.keys();
			while (keys.hasNext()) {
				String value = keys.next();
				String name = domainObj.getString(value);
				if (value.equalsIgnoreCase(domain) || name.equalsIgnoreCase(domain)) {
					domainFlatName = name;
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting domain flat name");
			e.printStackTrace();
		}

		return domainFlatName;
	}
	/**
	 * @param authToken
	 * @param userId
	 * @param requiredTemplate
	 * @param isDeptListRequired
	 * @return JSONObject
	 */
	public JSONObject getAuthInfo(String authToken, Long userId, String requiredTemplate, Boolean isDeptListRequired) {
		return getAuthInfo(authToken, userId, requiredTemplate, isDeptListRequired, true);
	}

	/**
	 * Runs the GetAuthInfo call and, on one of the listed error codes, refreshes the stored token
	 * and tries once more. The recursive call passes false for retryOnAuthError, so there is never
	 * more than one retry.
	 */
	private JSONObject getAuthInfo(String authToken, Long userId, String requiredTemplate, Boolean isDeptListRequired,
			boolean retryOnAuthError) {
		JSONObject authInfo = null;
		try {
			HSKeyGenerator.getInstance();
			String handShakeKey = HSKeyGenerator.getKey();
			StringBuilder postContent = new StringBuilder();
			postContent.append("PRODUCT_NAME=CalvoDex ServiceDesk Plus");
			postContent.append("&HANDSHAKE_KEY=");
			postContent.append(handShakeKey);
			if (requiredTemplate != null) {
				postContent.append("&FILL_RESPONSE_WITH=");
				postContent.append(requiredTemplate);
			}
			// isDeptListRequired is unboxed here, so a null value throws into the catch and the
			// method returns null.
			if (isDeptListRequired) {
				postContent.append("&IS_DEPT_LIST_REQ=true");
			}
			String response = getResponseObjectFromURL(getAdmpURL() + "/RestAPI/GetAuthInfo", "POST",
					postContent.toString(), authToken);
			authInfo = new JSONObject(response);
			String[] errorStrings = { "00000007", "00001115", "00001104", "00001114" };
			List<String> errorList = Arrays.asList(errorStrings);
			if (retryOnAuthError && authInfo.has("ERROR_CODE") && errorList.contains(authInfo.get("ERROR_CODE").toString())) {
				
				// Clears the stored per-user integration data for userId, then asks for a fresh
				// token with getAuthToken.
				IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", userId.toString());
				JSONObject authObj = IntegrationUtil.getInstance().getAuthToken(userId, "ADManager Plus");
				if (authObj != null && authObj.has("AuthTicket")) {
					authToken = authObj.get("AuthTicket").toString();
					authInfo = getAuthInfo(authToken, userId, requiredTemplate, isDeptListRequired, false);
				} else if (authObj != null && authObj.has("STATUS_MESSAGE")) {
					authInfo.put("sdp_status", "auth_failed");
					authInfo.put("message", authObj);
				} else {
					authInfo.put("sdp_status", "server_down");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in ADMP getAuthInfo");
			e.printStackTrace();
		}
		return authInfo;
	}
	/**
	 * @return Integer
	 */
	public Integer getProductVersion() {
		// This fallback is returned when the server gives no BUILD_NUMBER or when the call or
		// parsing fails.
		Integer productVersion = 7223;
		try {
			String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus";
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL() + "/servlet/GetProductVersion", "POST", postContent);
			JSONObject responseObj = new JSONObject(response);
			if (responseObj.has("BUILD_NUMBER")) {
				// The cast requires BUILD_NUMBER to be a JSON string. A numeric value makes the
				// cast fail and leaves the fallback in place.
				productVersion = Integer.parseInt((String) responseObj.get("BUILD_NUMBER"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in ADMP getProductVersion");
			e.printStackTrace();
		}
		return productVersion;
	}
	/**
	 * @param actionIdsList
	 * @param action
	 * @return Boolean
	 */
	public boolean isActionAllowedForUser(JSONArray actionIdsList, String action) {
		boolean isActionAllowed = false;
		try {
			Set<Integer> actionIds = new HashSet<>();
			for (int i = 0; i < actionIdsList.length(); i++) {
				actionIds.add(actionIdsList.getInt(i));
			}
			if (action.equals("create_user") && (actionIds.contains(1002) || actionIds.contains(1003))) {
				return true;
			} else if (action.equals("delete_user") && actionIds.contains(1046)) {
				return true;
			} else if (action.equals("unlock_user") && actionIds.contains(1015)) {
				return true;
			} else if ((action.equals("enable_user") || action.equals("disable_user")) && actionIds.contains(1208)) {
				return true;
			} else if (action.equals("reset_password") && actionIds.contains(1012)) {
				return true;
			} else if (action.equals("add_to_group") && actionIds.contains(1233)) {
				return true;
			} else if (action.equals("remove_from_group") && actionIds.contains(1234)) {
				return true;
			} else if (action.equals("modify_dept") && actionIds.contains(1211)) {
				return true;
			} else if (action.equals("modify_manager") && actionIds.contains(1213)) {
				return true;
			} else if (action.equals("set_folder_permission") && actionIds.contains(1909)) {
				return true;
			} else if (action.equals("remove_folder_permission") && actionIds.contains(1910)) {
				return true;
			} else if (action.equals("modify_account_expires") && actionIds.contains(1209)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isActionAllowed;
	}
	/**
	 * @param authInfo
	 * @param action
	 * @param additionalProps
	 * @return JSONArray
	 */
	public JSONArray getAllowedDomains(JSONObject authInfo, String action, HashMap additionalProps) {
		JSONArray filteredDomains = new JSONArray();
		try {
			JSONArray allowedDomainsArray = authInfo.getJSONArray("domainNameList");
			JSONObject domainActionsListObj = authInfo.getJSONObject("domainsVsActionList");
			for (int i = 0; i < allowedDomainsArray.length(); i++) {
				JSONObject domainObj = allowedDomainsArray.getJSONObject(i);
				String domain = domainObj.getString("DOMAIN_NAME");
				JSONArray domainActionsList = new JSONArray(domainActionsListObj.getString(domain));
				if (isActionAllowedForUser(domainActionsList, action)) {
					filteredDomains.put(domainObj);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in ADMP getAllowedDomains");
			e.printStackTrace();
		}
		return filteredDomains;
	}
	/**
	 * @param authToken
	 * @param domainName
	 * @param templateName
	 * @param inputFormat
	 * @return
	 */
	public JSONObject getNamingFormattedData(String authToken, String domainName, String templateName,
			JSONObject inputFormat) {
		JSONObject resultObject = new JSONObject();
		try {
			// templateCategoryId=5 is the same category value that createADUser sends.
			String postContent = "domainName=" + domainName + "&templateCategoryId=5" + "&templateName=" + templateName
					+ "&inputFormat=" + inputFormat.toString();
			String response = getResponseObjectFromURL(getAdmpURL() + "/MobileAPI/GetNamingFormat", "POST",
					postContent, authToken);
			resultObject = new JSONObject(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Getting naming formatted data");
			e.printStackTrace();
		}
		return resultObject;
	}
	/**
	 * @param authToken
	 * @param domainName
	 * @param range
	 * @param refresh
	 * @param fromIndex
	 * @param searchText
	 * @return JSONObject
	 */
	public JSONObject getADGroupsList(String authToken, String domainName, String range, String refresh,
			String fromIndex, String searchText) {
		JSONObject groupsList = new JSONObject();
		try {
			String postContent = "domainName=" + domainName + "&RANGE=" + range + "&refresh=" + refresh + "&FROM_INDEX="
					+ fromIndex + "&searchText=" + searchText;
			String response = getResponseObjectFromURL(getAdmpURL() + "/MobileAPI/ADGroupList", "POST", postContent,
					authToken);
			groupsList = new JSONObject(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting admp groups list");
			e.printStackTrace();
		}
		return groupsList;
	}

	/**
	 * @param authToken
	 * @param domainName
	 * @param actionStr
	 * @param layoutId
	 * @param inputFormat
	 * @param modifyList
	 * @param otherData
	 * @return
	 */
	public JSONArray modifyADUser(String authToken, String domainName, String actionStr, String layoutId,
			JSONArray inputFormat, JSONObject modifyList, JSONObject otherData) {
		JSONArray resultObject = new JSONArray();
		String postContent = "";
		try {
			HSKeyGenerator.getInstance();
			String handShakeKey = HSKeyGenerator.getKey();
			// Sends templateCategoryId=6, where createADUser sends 5, along with the modify action
			// and the layout id as tempId.
			postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus"
					+ "&HANDSHAKE_KEY=" + handShakeKey + "&domainName=" + domainName + "&templateCategoryId=6"
					+ "&modifyAction=" + actionStr + "&tempId=" + layoutId + "&inputFormat=" + inputFormat.toString()
					+ "&additionalData=" + otherData.toString();
			// Group add and remove send only modifyList's groupList array, under addGroup or
			// removeGroup. Every other action sends the whole modifyList object.
			if (actionStr.equals("addAdUsersToGroup")) {
				JSONArray groupList = modifyList.getJSONArray("groupList");
				postContent += "&addGroup=" + groupList.toString();
			} else if (actionStr.equals("removeAdUsersFromGroup")) {
				JSONArray groupList = modifyList.getJSONArray("groupList");
				postContent += "&removeGroup=" + groupList.toString();
			} else {
				postContent += "&modifyList=" + modifyList.toString();
			}
			String response = getResponseObjectFromURL(getAdmpURL() + "/ADMPAPI/BulkUserModify", "POST", postContent,
					authToken);
			try {
				resultObject = new JSONArray(response);
			} catch (JSONException e) {
				JSONObject resultObject1 = new JSONObject(response);
				resultObject.put(resultObject1);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Modifying ADMP Users");
			e.printStackTrace();
		}
		return resultObject;
	}
	/**
	 * @param authToken
	 * @param startIndex
	 * @param range
	 * @param refresh
	 * @param searchText
	 * @param folderPath
	 * @return JSONObject
	 */
	public JSONObject getFolders(String authToken, String startIndex, String range, String refresh, String searchText,
			String folderPath) {
		JSONObject folderList = new JSONObject();
		try {
			// Passed with request type GET; how the body is sent for a GET is decided by
			// CommonUtil.getResponseObject.
			String postContent = "startIndex=" + startIndex + "&range=" + range + "&refresh=" + refresh + "&searchText="
					+ searchText + "&folderPath=" + folderPath;
			String response = getResponseObjectFromURL(getAdmpURL() + "/RestAPI/FSMFolderList", "GET", postContent,
					authToken);
			folderList = new JSONObject(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getFolders() ");
			e.printStackTrace();
		}
		return folderList;
	}
	/**
	 * @param authToken
	 * @param domainName
	 * @param folderPath
	 * @param folderType
	 * @param permissions
	 * @return
	 */
	public JSONObject getGroupsWithPermissions(String authToken, String domainName, String folderPath,
			String folderType, JSONArray permissions) {
		JSONObject groupList = new JSONObject();
		try {
			String postContent = "domainName=" + domainName + "&folderPath=" + folderPath + "&folderType=" + folderType
					+ "&permissions=" + permissions;
			String response = getResponseObjectFromURL(getAdmpURL() + "/RestAPI/GroupsWithPermission", "GET",
					postContent, authToken);
			groupList = new JSONObject(response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getFolders() ");
			e.printStackTrace();
		}
		return groupList;
	}
	/**
	 * @param authToken
	 * @param domainName
	 * @param actionId
	 * @param actionValue
	 * @param actionValueId
	 * @param folders
	 * @param permissions
	 * @param revertDuration
	 * @param otherData
	 * @return
	 */
	public JSONArray setFolderPermissions(String authToken, String domainName, String actionId, String actionValue,
			String actionValueId, JSONObject folders, JSONArray permissions, JSONObject revertDuration,
			JSONObject otherData) {
		JSONArray resultObject = new JSONArray();
		try {
			String postContent = "domainName=" + domainName + "&actionId=" + actionId + "&actionValue=" + actionValue
					+ "&actionValueId=" + actionValueId + "&folders=" + folders.toString() + "&PERMISSION_COMPONENT="
					+ permissions.toString() + "&revertDuration=" + revertDuration.toString() + "&additionalData="
					+ otherData.toString();
			String response = getResponseObjectFromURL(getAdmpURL() + "/RestAPI/SetFolderPermissions", "POST",
					postContent, authToken);
			try {
				resultObject = new JSONArray(response);
			} catch (JSONException e) {
				JSONObject resultObject1 = new JSONObject(response);
				resultObject.put(resultObject1);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setFolderPermissions() ");
			e.printStackTrace();
		}
		return resultObject;

	}
	/**
	 * @param authToken
	 * @param domainName
	 * @param folders
	 * @param permissions
	 * @param otherData
	 * @return
	 */
	public JSONArray removeFolderPermissions(String authToken, String domainName, JSONObject folders,
			JSONArray permissions, JSONObject otherData) {
		JSONArray resultObject = new JSONArray();
		try {
			String postContent = "domainName=" + domainName + "&folders=" + folders.toString()
					+ "&PERMISSION_COMPONENT=" + permissions.toString() + "&additionalData=" + otherData.toString();
			String response = getResponseObjectFromURL(getAdmpURL() + "/RestAPI/RemoveFolderPermissions", "POST",
					postContent, authToken);
			try {
				resultObject = new JSONArray(response);
			} catch (JSONException e) {
				JSONObject resultObject1 = new JSONObject(response);
				resultObject.put(resultObject1);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeFolderPermissions() ");
			e.printStackTrace();
		}
		return resultObject;
	}
	/**
	 * @param requestID
	 * @param notesText
	 * @return
	 */
	public Long addToNotes(String requestID, String notesText) {
		Long noteId = -1L;
		java.util.Properties notesProp = new java.util.Properties();
		try {
			Long userID = HdServiceDeskUtil.getInstance().getUserId();
			notesProp.setProperty("notestext", notesText);
			noteId = SDPAPIRequestUtil.getInstance().addNote(requestID, notesProp, userID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in addToNotes() ");
			e.printStackTrace();
		}
		return noteId;

	}
	public static void removeAssociatedAuthTokens() {
		removeAssociatedAuthTokens(null);
	}
	/**
	 * Deletes every ASSOCIATED_APP_USERDATA row whose APP_ID matches appId, which removes the user
	 * tokens stored for the integration. When no id is given, it is looked up by service name. If
	 * that lookup fails, appId stays null and the delete still runs with a null value.
	 */
	public static void removeAssociatedAuthTokens(Long appId) {
		if (appId == null) {
			try {
				appId = IntegrationUtil.getInstance().getServiceID("ADManager Plus");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Criteria criteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "APP_ID"), appId, 0);
		try {
			DataAccessUtil.getInstance().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while removing the associated AuthTokens of the ADManager Plus integration");
			e.printStackTrace();
		}
	}
	/**
	 * @param str
	 * @return String
	 */
	public String htmlEscape(String str) {
		if (str == null) {
			return null;
		}
		try {
			// Text that is not valid URL encoding, such as a stray "%", throws
			// IllegalArgumentException here, and the text is then escaped as it was.
			try {
				str = URLDecoder.decode(str, "UTF-8");
			} catch (IllegalArgumentException e) {
				logger.log(Level.FINE, "Value is not URL encoded, escaping it as is");
			}
			// "&" must come first so the entities added by later replacements are not escaped
			// again. "\r" becomes "<br/>" after "<" and ">" are done, so the tag survives. None of
			// these characters is special in a regex, so replaceAll matches them literally.
			String[] chars = new String[] { "&", ">", "<", "\"", "\r", "'" };
			String[] vals = new String[] { "&amp;", "&gt;", "&lt;", "&quot;", "<br/>", "&#39;" };

			for (int i = 0; i < chars.length; i++) {
				String s = chars[i];
				if (str != null && str.contains(s)) {
					str = str.replaceAll(s, vals[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}
	/**
	 * @param response
	 * @return String
	 */
	public String getStatusFronResponse(JSONArray response) {
		String status = "";
		// There is no try block here, so an empty array makes getJSONObject(0) throw to the
		// caller.
		JSONObject statusJson = response.getJSONObject(0);
		if (statusJson.has("SEVERITY") && statusJson.getString("SEVERITY").equals("SEVERE")) {
			status =  statusJson.getString("STATUS_MESSAGE");
		} else if (statusJson.has("status") && statusJson.getString("status").equals("SEVERE")) {
			status =  statusJson.getString("statusMessage");
		} else {
			int len = response.length();
			for (int i = 0; i < len; i++) {
				JSONObject userJson = response.getJSONObject(i);
				status += "<div>";
				// The display name falls back from LOG_ON_NAME to USER_NAME to sAMAccountName and
				// then to "".
				String name = (userJson.has("LOG_ON_NAME") ? userJson.getString("LOG_ON_NAME")
						: userJson.has("USER_NAME") ? userJson.getString("USER_NAME")
								: userJson.has("sAMAccountName") ? userJson.getString("sAMAccountName") : "");
				status += admpUtil.htmlEscape(name) + " : " + admpUtil.htmlEscape(userJson.getString("statusMessage"))
						+ "</div>";
			}
		}
		return status;
	}
	/**
	 * @return
	 */
	public String getAdmpURL() {
		String url = null;
		try {
			JSONObject configuration = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("ADManager Plus");
			url = configuration.getString("protocol") + "://" + configuration.getString("server") + ":"
					+ configuration.getString("port");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	/**
	 * @return Long
	 */
	private Long getAdmpId() {
		Long serviceId = null;
		try {
			serviceId = IntegrationUtil.getInstance().getServiceID("ADManager Plus");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceId;
	}
	/**
	 * @param url
	 * @param requestType
	 * @param content
	 * @param authToken
	 * @return String
	 * @throws Exception
	 */
	public String getResponseObjectFromURL(String url, String requestType, String content, String authToken)
			throws Exception {
		HashMap hmp = new HashMap();
		hmp.put("url", url);
		hmp.put("requestType", requestType);
		boolean ishttps = false;
		// ishttps is decided only by the scheme prefix, ignoring case, and is passed on to
		// CommonUtil.
		if (url.toLowerCase().startsWith("https:")) {
			ishttps = true;
		}
		StringBuilder contentBuilder = null;
		if (content != null) {
			contentBuilder = new StringBuilder(content);
		}
		// The build number comes from global configuration and defaults to "0"; a non-numeric
		// stored value makes parseInt throw to the caller.
		String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER",
				"ADMP_INTEGRATION", "0");
		Integer productVersion = Integer.parseInt(admpBuildNumber);
		// With a stored build of 7230 or more, the token goes in an Authorization header. Below
		// that it is appended to the body: "domainName=x" becomes "domainName=x&AuthToken=tok". If
		// the body is null on an older build, the token is not sent at all.
		if (productVersion >= 7230 && authToken != null) {
			JSONObject headers = new JSONObject();
			headers.put("Authorization", authToken);
			hmp.put("headers", headers);
		} else if (contentBuilder != null && authToken != null) {
			contentBuilder.append("&AuthToken=").append(authToken);
		}
		hmp.put("ishttps", ishttps);
		if (contentBuilder != null) {
			hmp.put("content", contentBuilder.toString());
		}
		String jsonString = (String) CommonUtil.getInstance().getResponseObject(hmp);
		return jsonString;

	}
	/**
	 * @param userId
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getUserCreationFormFields(Long userId) throws Exception {
		JSONObject returnObj = new JSONObject();
		try {
			String url = getAdmpURL();
			JSONObject authObj = IntegrationUtil.getInstance().getAuthToken(userId, "ADManager Plus");
			if (authObj != null && authObj.has("AuthTicket")) {
				String authToken = authObj.get("AuthTicket").toString();
				// The token is put in the query string here, so null is passed as authToken below,
				// and getResponseObjectFromURL adds neither a header nor a body field.
				url += "/RestAPI/GetUserCreationFormFields?AuthToken=" + authToken + "&PRODUCT_NAME=CalvoDex%20ServiceDesk%20Plus";
				String response = getResponseObjectFromURL(url, "GET", null, null);
				returnObj = new JSONObject(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnObj;

	}
	/**
	 * @param internalMenuName
	 * @param requestId
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject replaceDollarVariables(String internalMenuName, Long requestId) throws Exception {
		JSONObject returnObj = new JSONObject();
		try {
			JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService("ADManager Plus");
			JSONObject menuObj = serviceObject.optJSONObject("configuration").optJSONObject(internalMenuName);
			// A missing configuration or menu is null here, which throws into the catch and
			// returns an empty object.
			if (menuObj.length() > 0) {
				JSONObject ticketProperties = new JSONObject();
				JSONObject fieldValues = SDPAPIUtil.invokeGetAPI("request", requestId, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET);
				 fieldValues = fieldValues.optJSONObject("request");
				if (fieldValues != null && fieldValues.length() != 0) {
					Iterator itr = fieldValues.keys();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						// Only udf_fields entries become placeholders, so a configured value
						// naming any other request field resolves to "".
						if (key.equals("udf_fields")) {
							Iterator itr1 = fieldValues.getJSONObject(key).keys();
							while (itr1.hasNext()) {
								String key1 = (String) itr1.next();
								String finalKey = "${{request." + key + "." + key1 + "}}";
								ticketProperties.put(finalKey, fieldValues.getJSONObject(key).get(key1).toString());
							}
						}
					}
				}
				for (String key : menuObj.keySet()) {
					String keyStr = key;
					String value = menuObj.getString(keyStr);
					// optString gives "" when the placeholder has no match, so unmatched keys are
					// still returned with empty values.
					value  = ticketProperties.optString(value);
					returnObj.put(key, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnObj;
	}

	/**
	 * @return String
	 */
	public String getPublicKeyFromADMP() {
		String publicKey = null;
		try {
			String url = getAdmpURL();
			if (url != null) {
				url += "/RestAPI/GetPublicKey?&PRODUCT_NAME=CalvoDex%20ServiceDesk%20Plus";
				String response = getResponseObjectFromURL(url, "GET", null, null);
				JSONObject returnObj = new JSONObject();
				returnObj = new JSONObject(response);
				if (returnObj.has("publicKey")) {
					publicKey = (String) returnObj.get("publicKey");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publicKey;
	}
	/**
	 * @param publicKeyString
	 * @param data
	 * @return String
	 * @throws Exception
	 */
	public static String encryptData(String publicKeyString, String data) throws Exception {
		try {
			publicKeyString = StringUtils.replace(publicKeyString, "-----BEGIN PUBLIC KEY-----", "");
			publicKeyString = StringUtils.replace(publicKeyString, "-----END PUBLIC KEY-----", "");
			// Line breaks and spaces left after removing the PEM markers are dropped so the Base64
			// decoder accepts the key body.
			publicKeyString = RegExUtils.replaceAll(publicKeyString, "\\s", "");
			byte[] keyBytes = Base64.getDecoder().decode(publicKeyString);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
			// PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11; for a
			// 2048-bit key that is 245 UTF-8 bytes. Longer data makes doFinal throw, and "" is
			// returned.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encryptedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
