/*
 * Builds the MDM plugin menu for the service desk. It asks the MDM server for per-user menu JSON
 * and reduces each entry to an id, a display name and nested items. It also records each entry's
 * URL by name, so a later selection can be resolved to a URL. Menus and URLs live in static maps
 * keyed by login name and by menu name, so getSelectedMenuURL only returns a specific URL after a
 * filter method has recorded it. setMDMPURLParams turns a plugin URL into a jump URL that carries
 * the session's authentication ticket.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDMPMenuHandler {
	
	private static final Logger LOGGER = Logger.getLogger(MDMPMenuHandler.class.getName());
	public static MDMPMenuHandler mdmpMenuHandler = null;
	private static final String MDMP_MENU_PATH = "conf"+File.separator+"mdmp-menus.xml";
	private String currentLicense = "";
	private final String toolsAddon = "TOOLSADDON";
	private static JSONObject mdmpMenuSDPJSON= new JSONObject();
	/**
	 * Filtered menu per login name, written by fetchMDMMenus and read by getMenusFromMDM; being
	 * static, entries persist across calls and instances.
	 */
	private static JSONObject mdmpMenuJSON = new JSONObject();
	/**
	 * Menu name to URL, filled by both filter methods; a later entry with the same name replaces
	 * the earlier URL.
	 */
	private static Map<String,String> actionURLMap = new HashMap<String, String>();
	private boolean isMenuJsonsPopulated = false;
	public static final String MDMP_HOME_URL = "mdmTab.do?actionToCall=showHomePage";
	
	public static MDMPMenuHandler getInstance() {
		if (mdmpMenuHandler == null) {
			mdmpMenuHandler = new MDMPMenuHandler();
		}
		return mdmpMenuHandler;
	}
	
	/**
	 * The caller must pass a jumpUrl with no query string, because "?jumpto" is appended directly;
	 * for example "mdm.do" becomes "mdm.do?jumpto=true&integrationMode=true" before the ticket is
	 * added.
	 */
	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception{
		String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
		Long loginID = ServiceDeskUtil.getInstance().getLoginId();
		String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
		// This value replaces the domain read on the previous line and is the one passed to ticket
		// creation.
		domainName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
		SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
	    sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, domainName);					
	    String sessionID = request.getSession().getId();		
		jumpUrl.append("?jumpto=true");
		jumpUrl.append("&integrationMode=true");
		String ticketUrl = sdpAuthenticationUtil.appendTicketToPluginURL(jumpUrl.toString(), sessionID);
		// Overwriting the buffer in place is how the result reaches the caller, since the method
		// returns nothing.
		jumpUrl.replace(0, jumpUrl.length(), ticketUrl);
	}
	
	/**
	 * Recursively keeps an entry only if the role check passes and, when currentLicense is
	 * TOOLSADDON, the entry's own license is TOOLSADDON too. A rejected entry, or one missing a
	 * field, yields an object without "id", which the parent loop then drops.
	 */
	public JSONObject filterMenuJson(JSONObject menuJSON, HttpServletRequest request) {
		JSONObject filterMenuObject = new JSONObject();
		JSONObject filterItemJson = null;
		JSONObject itemJson = null;
        try {
        	// Example: with currentLicense TOOLSADDON and an entry license of "FULL", the inner
        	// test is true, its negation false, so the entry is excluded.
        	if(isValidRole(request,menuJSON.getString("role")) && !(currentLicense.equalsIgnoreCase(toolsAddon) && !(menuJSON.get("license").toString().equalsIgnoreCase(toolsAddon))) ){
                if(menuJSON.has("MDMPMenuItems")) {
                	JSONArray filterItemsArray = new JSONArray();
                	JSONArray menus = menuJSON.getJSONArray("MDMPMenuItems");
                	int len = menus.length();
            		for(int i=0;i<len;i++){
            	        itemJson = menus.getJSONObject(i);
            	        filterItemJson = filterMenuJson(itemJson,request);
                        if (filterItemJson.has("id")) {
                            filterItemsArray.put(filterItemJson);
                        }
            	    }
            		filterMenuObject.put("items", filterItemsArray);
                }
                // If "url" or "name" is missing the exception is swallowed before "id" is set, so
                // the entry is dropped by its parent.
                String actionUrl = menuJSON.get("url").toString();
                String actionName = menuJSON.get("name").toString();
                actionURLMap.put(actionName,actionUrl);       
                filterMenuObject.put("id", menuJSON.get("name").toString());
                filterMenuObject.put("i18n_key", menuJSON.get("i18n").toString());
                filterMenuObject.put("displayname", menuJSON.get("descriptiveName").toString());
            }
        }catch (Exception e) {
        }
        return filterMenuObject;
    }
	
	/**
	 * The only rejected pair is a user in MDMPGuest asking for an MDMPAdmin entry, compared
	 * case-insensitively; every other user or role passes.
	 */
	public boolean isValidRole(HttpServletRequest request,String role){
		if(request.isUserInRole("MDMPGuest") && role.equalsIgnoreCase("MDMPAdmin")){
			return false;
		}
		return true;
	}

	/**
	 * Names never recorded by a filter fall back to the MDM home page URL.
	 */
	public String getSelectedMenuURL(String selectedMenuName) {
		String url = null;
		try {
			url = actionURLMap.get(selectedMenuName);
			if(url==null){
				url = MDMP_HOME_URL;
			}
		}catch (Exception e) {
		}
		return url;
	}
	
	/**
	 * Refreshes the cache for the current user before reading it, so after a failed fetch the
	 * response can carry "error" alongside a menu cached by an earlier call.
	 */
	public JSONObject getMenusFromMDM(){
        JSONObject responseJSON = new JSONObject();
        responseJSON = fetchMDMMenus(responseJSON);
		JSONArray menuItemsArray = new JSONArray();
		try {				
			String sdpUserName = HdServiceDeskUtil.getInstance().getLoginName();
			JSONObject fetchedMenus = mdmpMenuJSON.optJSONObject(sdpUserName);
			if(fetchedMenus!=null){
				responseJSON.put("items",fetchedMenus.optJSONArray("items"));
			}				
			LOGGER.log(Level.FINE,"MDM menu response ready to be sent to client - {0}",responseJSON);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while handling parsed JSON from MDM",e);
        }
        return responseJSON;
    }
	
/**
 * Makes two requests: sdp_menu is only requested when server_details returns 200. Otherwise
 * responseJSON comes back unchanged and the cache is untouched.
 */
private JSONObject fetchMDMMenus(JSONObject responseJSON) {
		
		try {

			JSONObject menuResponseJSON = MDMSDPUtil.getInstance().requestMDM("server_details",null,0);
			
			int statusCode = menuResponseJSON.optInt("statusCode",-1);
			
			if(statusCode == 200){
				
				String mdmIdentifier = "sdp_menu";
				String sdpLoginName = HdServiceDeskUtil.getInstance().getLoginName();
				
				JSONObject apiParams = new JSONObject();
				apiParams.put("mdm_user_name", sdpLoginName);
				
				boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
				
				String sdpDomainName =	HdServiceDeskUtil.getInstance().getDomainNameForLogin(sdpLoginName);
				
				// when DC and MDMP are the same, the domain name is sent only for supported DC builds
				if(isDCMDMPSame){
					
					String dcBuildNumberStr = menuResponseJSON.optString("dc_build_number");
					// A missing or non-numeric build number throws here, which skips the menu
					// request and sets "error".
					int dcBuildNumber = Integer.parseInt(dcBuildNumberStr);
					
					// Examples: 100490 sends the domain, 100505 does not, 100512 does, and 100400
					// does not.
					if(dcBuildNumber >= 100477 && (dcBuildNumber  < 100500 || dcBuildNumber  > 100511)){
						// specify domain name and pass it to MDM
						apiParams.put("mdm_domain_name", sdpDomainName);
					}
				}
				else{
					apiParams.put("mdm_domain_name", sdpDomainName);
					
					LOGGER.log(Level.FINE,"Fetching MDMP menus with domain name - {0}",sdpDomainName);
				}
				
				JSONObject menuResponse = MDMSDPUtil.getInstance().requestMDM(mdmIdentifier, apiParams, 0);
				
				LOGGER.log(Level.FINE,"Menu Response received from MDM - {0}",menuResponse);
				
				if(menuResponse.optInt("statusCode")==200){
					String menusFetchedStr = menuResponse.optString("responseBody");
					// The body must be JSON object text; anything else throws into the catch
					// below.
					JSONObject menusFetched = new JSONObject(menusFetchedStr);

						if (menusFetched != null) {
							JSONObject fetchedMenus = filterMDMMenuJson(menusFetched);
							// Replaces this login's previously cached menu.
							mdmpMenuJSON.put(sdpLoginName, fetchedMenus);
						}
				}

			}
		}
		catch(Exception e){
			// on any error, flag the response as failed
			responseJSON.put("error","commonerror");
			LOGGER.log(Level.SEVERE,"Error while getting response from MDM{0}",e);
		}
		
		return responseJSON;
	}

	/**
	 * Recursively walks the mdmpmenuitems, submenuitems and featureitems arrays, keeping only
	 * children that come back with an "id".
	 */
	public JSONObject filterMDMMenuJson(JSONObject menuJson) {
		JSONObject filterMenuObject = new JSONObject();
		JSONObject filterItemJson = null;
		JSONObject itemJson = null;
		try {
			if (menuJson.has("mdmpmenuitems")) {
				JSONArray filterItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("mdmpmenuitems");
				int len = menus.length();
				for (int i = 0; i < len; i++) {
					itemJson = menus.getJSONObject(i);
					filterItemJson = filterMDMMenuJson(itemJson);
					if (filterItemJson.has("id")) {
						filterItemsArray.put(filterItemJson);
					}
				}
				filterMenuObject.put("items", filterItemsArray);
			}
			if (menuJson.has("submenuitems")) {
				JSONArray filterSubItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("submenuitems");
				int len = menus.length();
				for (int i = 0; i < len; i++) {
					itemJson = menus.getJSONObject(i);
					filterItemJson = filterMDMMenuJson(itemJson);
					if (filterItemJson.has("id")) {
						filterSubItemsArray.put(filterItemJson);
					}
				}
				filterMenuObject.put("items", filterSubItemsArray);
			}
			if (menuJson.has("featureitems")) {
				JSONArray filterFeatureItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("featureitems");
				int len = menus.length();
				for (int i = 0; i < len; i++) {
					itemJson = menus.getJSONObject(i);
					filterItemJson = filterMDMMenuJson(itemJson);
					if (filterItemJson.has("id")) {
						filterFeatureItemsArray.put(filterItemJson);
					}
				}
				filterMenuObject.put("items", filterFeatureItemsArray);
			}
			// Entries without "name" carry only items and are dropped by their parent. If "url" is
			// missing, the exception comes before "id" is set, so the entry is dropped. If only
			// "displayname" is missing, "id" is already set, so the entry is kept without a
			// display name.
			if (menuJson.has("name")) {
				String actionUrl = menuJson.get("url").toString();
				String actionName = menuJson.get("name").toString();
				actionURLMap.put(actionName, actionUrl);
				filterMenuObject.put("id", menuJson.get("name").toString());
				// XML entities from MDM are decoded for display, for example "&amp;" becomes "&".
				filterMenuObject.put("displayname",StringEscapeUtils.unescapeXml(menuJson.get("displayname").toString()));
			}
		} catch (Exception e) {
			// The object built up to the failure point is still returned.
			LOGGER.log(Level.SEVERE,"Exception while parsing the JSON from MDM",e);
		}
		return filterMenuObject;
	}

}
