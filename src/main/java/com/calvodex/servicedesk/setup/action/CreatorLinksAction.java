/*
 * Serves an admin-managed list of quick links stored as rows of CreatorLinkDetails, along with
 * three global config values (display_name, show_to_requesters, is_enabled) kept under the
 * CreatorLinks module. saveConfigDetails first saves the display name and requester visibility,
 * then replaces every link row with the submitted array. saveEnableStatus flips only the enabled
 * flag. getLinks, getConfigDetails and getNameAndStatus read the links from a HeaderUtil cache and
 * the flags from GlobalConfigUtil. Handlers reply through sendResponse, and each successful write
 * also records admin audit history through addHistory.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatorLinksAction 
{
    /**
     * Module key shared by all three global config parameters this class reads and writes; the
     * next three constants are both parameter names and JSON keys.
     */
    private static final String CREATOR_LINKS = "CreatorLinks";
    private static final String DISPLAY_NAME = "display_name";
    private static final String SHOW_TO_REQUESTERS = "show_to_requesters";
    private static final String IS_ENABLED = "is_enabled";
    private static Logger logger = Logger.getLogger(CreatorLinksAction.class.getName());
    /**
     * Handles only POST; a non-admin gets an access-denied JSON body. The quick_links request
     * parameter must be a JSON object with display_name, show_to_requesters and an
     * added_creator_link array. Global config is saved before any link is validated, so a bad link
     * still leaves display-name changes stored.
     */
    public void saveConfigDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, Exception 
    {
        JSONObject responseJson = null;
        try {
            if (request.getMethod().equals("POST")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    sendAccessDeniedResponse(request, response);
                    return;
                }
                JSONObject jsonData = new JSONObject(request.getParameter("quick_links"));
                updateGlobalConfig(jsonData);
                JSONObject creatorLinkJson = null;
                Row updatedRow = null;
                // A null criteria loads every existing link row, so that all of them can be
                // removed below.
                DataObject creatorLinksDO = DataAccessUtil.getInstance().get("CreatorLinkDetails", (Criteria) null);
                JSONArray added_creator_link = jsonData.getJSONArray("added_creator_link");
                if (!(creatorLinksDO.isEmpty()) || added_creator_link.length() > 0)
                {
                    // Rows are deleted one at a time from the in-memory DataObject and stored only
                    // by the update call further down. The submitted array therefore becomes the
                    // complete list, and any link left out of it is dropped.
                    while (!creatorLinksDO.isEmpty())
                    {
                        creatorLinksDO.deleteRow(creatorLinksDO.getFirstRow("CreatorLinkDetails"));
                    }
                }
                for (int i = 0; i < added_creator_link.length(); i++) 
                {
                    creatorLinkJson = added_creator_link.getJSONObject(i);
                    // isUpdate is false, so any id in the submitted JSON is ignored and every link
                    // is added as a new row.
                    updatedRow = buildRowFromJson(creatorLinkJson,false);
                    creatorLinksDO.addRow(updatedRow);
                }
                // Runs before the update, so a duplicate name throws into the catch and none of
                // the link changes are written.
                checkDuplication(creatorLinksDO);
                ResourcesUtil.getInstance().update(creatorLinksDO);
                responseJson = new JSONObject().put("status","success");
                addHistory("edit");
            }
        }catch (Exception e) {
            e.printStackTrace();
            String errorMessage = null;
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME,CREATOR_LINKS),"Error during add/update","",1,2);
                errorMessage = "error";
            }catch (Exception e1){
                e1.printStackTrace();
                errorMessage = "Error while updating details";
            }finally {
                responseJson = new JSONObject().put("status", errorMessage);
            }
        }
        sendResponse(response, responseJson);
    }

    /**
     * Rejects names outside 1 to 100 characters and URLs outside 1 to 2000 characters, both
     * counted after trimming. It also rejects URLs without an http, https or ftp scheme. A missing
     * key makes the getters throw. Name and URL are stored trimmed, while description is stored as
     * given. The index value becomes ORDERID.
     */
    private Row buildRowFromJson(JSONObject creatorLinkJson,boolean isUpdate) throws Exception {
        validate(creatorLinkJson.getString("name"), 1, 100,"Link Name");
        validate(creatorLinkJson.getString("url"), 1, 2000,"Link Url");
        urlValidation(creatorLinkJson.getString("url").trim());
        Row updatedRow = new Row("CreatorLinkDetails");
        if (isUpdate) {
            updatedRow.set("ID", creatorLinkJson.getLong("id"));
        }
        updatedRow.set("SHOW_TO_REQUESTERS", creatorLinkJson.getBoolean("show_to_requesters"));
        updatedRow.set("NAME", creatorLinkJson.getString("name").trim());
        updatedRow.set("URL", creatorLinkJson.getString("url").trim());
        updatedRow.set("DESCRIPTION", creatorLinkJson.getString("description"));
        updatedRow.set("ORDERID", creatorLinkJson.getLong("index"));
        return updatedRow;
    }
    
    public static void urlValidation (String url) throws Exception
    {
    	Pattern p =Pattern.compile("^(http|https|ftp)://.*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(url);
        if(!m.matches())
        	throw new Exception("improper link url");
    }

    /**
     * Names are compared exactly and case-sensitively, so "Docs" and "docs" may coexist. Stored
     * names are already trimmed, so " Docs" and "Docs" collide.
     */
    private void checkDuplication(DataObject creatorLinksDO) throws Exception {
    	HashSet<String> hs = new HashSet<String>();
        Iterator ite =creatorLinksDO.getRows("CreatorLinkDetails");
        while (ite.hasNext()) 
        {
        	Row r = (Row) ite.next();
        	if(!hs.add((String)r.get("NAME")))
        	{
        		throw new Exception ("Duplicate entries found");
        	}
        }
    }

    /**
     * Length is measured after trimming, so "   " fails a minimum of 1, and "ab " counts as 2
     * against the maximum.
     */
    public void validate(String paramVal,int minLength, int maxLength, String paramName) throws Exception{
        if (paramVal.trim().length() < minLength ){
            throw new Exception (paramName + " length should not be empty");
        }
        if (paramVal.trim().length() > maxLength) {
            throw new Exception(paramName + " length should not be more than " + maxLength + " characters");
        }
    }

    /**
     * Admin-only POST that changes just the is_enabled flag. If the submitted value's string form
     * equals the stored PARAMVALUE, it replies "no changes" and writes neither config, log nor
     * audit.
     */
    public void saveEnableStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
    {
        JSONObject responseJson = null;
        try {
            if (request.getMethod().equals("POST")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    sendAccessDeniedResponse(request, response);
                    return;
                }
                JSONObject jsonData = new JSONObject(request.getParameter("quick_links"));
                // Loads all GlobalConfig rows and then selects the CreatorLinks is_enabled row. If
                // that row is absent, isEnabledRow is null and the request is treated as a change.
                DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria)null);
                Row isEnabledRow = globalConfigDO.getRow("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(IS_ENABLED, CREATOR_LINKS));
                // The value is compared as text, so a JSON boolean true becomes "true".
                String isEnabledFromUser = jsonData.get(IS_ENABLED).toString();
                if (isEnabledRow != null && ((String) isEnabledRow.get("PARAMVALUE")).equals(isEnabledFromUser)) {
                    responseJson = new JSONObject().put("status",new SDResourceBundle(request).getString("sdp.inventory.audit.nochanges"));
                } else {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(IS_ENABLED, CREATOR_LINKS, isEnabledFromUser);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin",GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME,CREATOR_LINKS),"Configuration entries are updated."+"\n"+IS_ENABLED+":"+isEnabledFromUser,"INFO",2,2);
                    responseJson = new JSONObject().put("status",new SDResourceBundle(request).getString("sdp.common.success"));
                    // Any value other than "true" is recorded in history as disabled.
                    addHistory("status_" + ("true".equals(isEnabledFromUser) ? "enabled" : "disabled") + "_edit");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = null;
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME,CREATOR_LINKS),"Error during add/update","",1,2);
                errorMessage = new SDResourceBundle(request).getString("sdp.common.error");
            } catch (Exception e1) {
                e1.printStackTrace();
                errorMessage = "Error while updating details";
            } finally {
                responseJson = new JSONObject().put("status", errorMessage);
            }
        }
        sendResponse(response, responseJson);
    }
    
    /**
     * Denies everyone when the feature is disabled, and denies requesters when show_to_requesters
     * is not "true". Links come from the HeaderUtil cache rather than a fresh query, and the reply
     * omits id, order and the visibility flag.
     */
    public void getLinks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONArray creatorLinksList = null;
        JSONObject responseJSON = null;
        try {
            String show_to_req = GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
            String is_enabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS);
            if (!Boolean.parseBoolean(is_enabled) || (ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !Boolean.parseBoolean(show_to_req))) {
                sendAccessDeniedResponse(request, response);
                return;
            }
            DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
            Iterator ite;
            // Requesters see only rows whose SHOW_TO_REQUESTERS column is TRUE; other users see
            // all rows.
            if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                Criteria criteria = new Criteria(Column.getColumn("CreatorLinkDetails", "SHOW_TO_REQUESTERS"), Boolean.TRUE, 0);
                ite = creatorLinksDO.getRows("CreatorLinkDetails", criteria);
            } else {
                ite = creatorLinksDO.getRows("CreatorLinkDetails");
            }
            creatorLinksList = new JSONArray();
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                JSONObject creatorLinkJson = new JSONObject();
                creatorLinkJson.put("name", (String) r.get("NAME"));
                creatorLinkJson.put("url", (String) r.get("URL"));
                creatorLinkJson.put("description", (String) r.get("DESCRIPTION"));
                creatorLinksList.put(creatorLinkJson);
            }
            responseJSON = new JSONObject().put("quick_links", creatorLinksList);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = null;
            logger.log(Level.SEVERE,"Error while getting CreatorApp details");
            try {
                errorMsg = new SDResourceBundle(request).getString("sdp.common.error");
            } catch (Exception e1) {
                e1.printStackTrace();
                errorMsg = "Error while getting CreatorApp details";
            } finally {
                responseJSON = new JSONObject().put("status", errorMsg);
            }
        }
        sendResponse(response, responseJSON);
    }

    /**
     * Admin-only view used for editing. Unlike getLinks, it returns id, index and
     * show_to_requesters per link, together with the three global settings and the marketing-page
     * flag.
     */
    public void getConfigDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject responseJson = null;
        JSONArray creatorLinksList = null;
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                sendAccessDeniedResponse(request, response);
                return;
            }
            DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
            Iterator ite = creatorLinksDO.getRows("CreatorLinkDetails");
            creatorLinksList = new JSONArray();
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                JSONObject creatorLinkJson = new JSONObject();
                creatorLinkJson.put("id", (Long) r.get("ID"));
                creatorLinkJson.put("name", (String) r.get("NAME"));
                creatorLinkJson.put("url", (String) r.get("URL"));
                creatorLinkJson.put(SHOW_TO_REQUESTERS, (Boolean) r.get("SHOW_TO_REQUESTERS"));
                creatorLinkJson.put("description", (String) r.get("DESCRIPTION"));
                creatorLinkJson.put("index", (Integer) r.get("ORDERID"));
                creatorLinksList.put(creatorLinkJson);
            }
            responseJson = new JSONObject();
            boolean isCreatorLinksEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED,CREATOR_LINKS));
            responseJson.put(IS_ENABLED, isCreatorLinksEnabled);
            String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME,CREATOR_LINKS);
            responseJson.put(DISPLAY_NAME,displayName);
            responseJson.put(SHOW_TO_REQUESTERS, Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS)));
            responseJson.put("show_marketting_page",HeaderUtil.getInstance().showMarkettingPage(isCreatorLinksEnabled,displayName));
            // JSONObject.append on a key that is not yet present wraps the value in a new array.
            // Clients therefore receive quick_links as a one-element array whose element is the
            // link list.
            responseJson.append("quick_links", creatorLinksList);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Error while getting CreatorApp details");
            responseJson = new JSONObject();
            try {
                responseJson.put("status", new SDResourceBundle(request).getString("sdp.common.error"));
            } catch (Exception e1) {
                e1.printStackTrace();
                responseJson.put("status", "Error while getting CreatorApp details");
            }
        }
        sendResponse(response, responseJson);
    }

    /**
     * Sends the JSON as a UTF-8 attachment named response.json. The writer is flushed but left
     * open for the container.
     */
    private void sendResponse(HttpServletResponse response, JSONObject responseJSON) throws IOException {
        PrintWriter out = null;
        response.setContentType("application/json");
        response.setHeader("Content-Disposition", "attachment; filename=response.json");
        response.setCharacterEncoding("UTF-8");
        out = response.getWriter();
        out.println(responseJSON.toString());
        out.flush();
    }

    /**
     * The denial is carried only in the status field of the body; no HTTP status code is set here.
     */
    private void sendAccessDeniedResponse(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        sendResponse(response, new JSONObject().put("status",new SDResourceBundle(request).getString("sdp.robo.messages.accessdenied")));
    }

    /**
     * Has no role check and no catch, so it answers any caller, and an exception goes to the
     * caller's caller. For requesters, is_enabled requires both flags to be "true" and the
     * marketing page is never shown. Other users get the raw enabled flag and HeaderUtil's
     * decision.
     */
    public void getNameAndStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJson = new JSONObject();
        boolean isCreatorLinksEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED,CREATOR_LINKS));
        String show_to_req = GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
        String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME,CREATOR_LINKS);
        if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
            responseJson.put(IS_ENABLED, isCreatorLinksEnabled && Boolean.parseBoolean(show_to_req));
            responseJson.put("show_marketting_page",false);
        } else {
            responseJson.put(IS_ENABLED, isCreatorLinksEnabled);
            responseJson.put("show_marketting_page",HeaderUtil.getInstance().showMarkettingPage(isCreatorLinksEnabled,displayName));
        }
        responseJson.put(DISPLAY_NAME,displayName);
        sendResponse(response, responseJson);
    }
    
    /**
     * Display name must be 1 to 50 characters after trimming. Edits go into a clone of the cached
     * GlobalConfig DataObject, so the cache itself is not touched here. The log text doubles as
     * the change detector: it grows only when a parameter changed. For example, changing only
     * display_name to "Apps" produces "Configuration entries are updated.\ndisplay_name:Apps" and
     * triggers the update and log; with no change, nothing is written.
     */
    private void updateGlobalConfig(JSONObject jsonData) throws Exception 
	{
	    validate(jsonData.getString(DISPLAY_NAME), 1, 50, "App Display Name");
		StringBuilder errorLogDetails = new StringBuilder("Configuration entries are updated.");
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		globalConfigDO = (DataObject)globalConfigDO.clone();
		if(updateEachParam(DISPLAY_NAME, jsonData.getString(DISPLAY_NAME), globalConfigDO))
			errorLogDetails.append("\n").append(DISPLAY_NAME).append(":").append(jsonData.getString(DISPLAY_NAME));				
		
		if(updateEachParam(SHOW_TO_REQUESTERS, jsonData.get(SHOW_TO_REQUESTERS).toString(), globalConfigDO))
			errorLogDetails.append("\n").append(SHOW_TO_REQUESTERS).append(":").append(jsonData.get(SHOW_TO_REQUESTERS).toString());

		if(!(errorLogDetails.toString().equals("Configuration entries are updated."))){
		    ResourcesUtil.getInstance().update(globalConfigDO);
		    ServiceDeskUtil.getInstance().populateSystemLog("Admin",GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS),errorLogDetails.toString(),"INFO", 2,2);
        }
	}
	
	/**
	 * Returns true when the submitted text differs from the stored PARAMVALUE. Under an MSP
	 * license the value is written immediately through addOrUpdateGlobalConfig instead of through
	 * the passed DataObject, so the later update carries no change for it. The log entry is still
	 * produced either way.
	 */
	private boolean updateEachParam(String globalConfigParam, String paramValueFromUser, DataObject globalConfigDO) throws Exception {

	   Row globalConfigRow = GlobalConfigUtil.getInstance().getGlobalConfigRow(CREATOR_LINKS, globalConfigParam);
	   globalConfigRow = (Row) globalConfigRow.clone();
	   if (!(((String) globalConfigRow.get("PARAMVALUE")).equals(paramValueFromUser))) {
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
	    	    ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig(CREATOR_LINKS, globalConfigParam, paramValueFromUser);
		} else {
            globalConfigRow.set("PARAMVALUE", paramValueFromUser);
		    globalConfigDO.updateRow(globalConfigRow);
		}
		return true;
	    }
	    return false;
	}

	/**
	 * The audit entry always uses module creator_link with the fixed entityId 1, and always
	 * includes a generic "name" diff holding the localized "updated" text.
	 */
	private void addHistory(String operation) throws Exception
    {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
	    ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
	    
        paramMap.put("module", "creator_link");
        paramMap.put("operation", operation);
        paramMap.put("entityId", 1L);
        
        fieldDiffArrayList.add(new FieldDiff("name", null, SDPAPIUtil.getI18NString("sdp.requests.history.updated")));
        // Works for operations named status_enabled_edit or status_disabled_edit. "disabled" does
        // not contain "enabled", so enabling records false to true and disabling records true to
        // false.
        if(operation.contains("status")) {
        	fieldDiffArrayList.add(new FieldDiff("status", !operation.contains("enabled"), operation.contains("enabled")));
        }
        
        if(fieldDiffArrayList.size() > 0)
        {
            try 
            {
            	// Exceptions are rethrown to the calling handler. Its catch then reports an error
            	// status even though the configuration change was already stored.
            	AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }catch (Exception ex) 
            {
                throw ex;
            }
        }
    }
}
