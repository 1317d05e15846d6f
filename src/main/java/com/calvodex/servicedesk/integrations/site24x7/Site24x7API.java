/*
 * Connects the service desk to Site24x7 IT automation. Stored OAuth credentials and the app URL
 * are loaded into one shared configuration and used for the Site24x7 REST calls, and each remote
 * automation is mirrored as a request menu in the local database. Site24x7Connector builds and
 * sends the HTTP calls; when a reply carries the invalid-token error code, it refreshes the access
 * token through ZohoAccountsConnector, saves it, and repeats the call once. SDPMenuAPI holds the
 * database operations on menus and on per-work-order action status rows, and menu sync feeds it
 * the adds, renames and deletes found by comparing the remote list with stored menus. Initiated
 * actions are later closed by reading Site24x7 logs or by elapsed time, each with a note on the
 * work order; under an MSP license with Site24x7 customers, calls carry a cookie chosen by the
 * thread's current account.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site24x7API
{
	private static final Logger LOGGER = Logger.getLogger(Site24x7API.class.getName());
	/**
	 * The single configuration instance read by every getter below; loadSite24x7Configuration
	 * rewrites it in place, so a reload is seen by all callers at once.
	 */
	private static final Site24x7ConfigurationtionInfo SITE24X7_CONFIG = new Site24x7ConfigurationtionInfo();
	/**
	 * Milliseconds an initiated action may stay open before checkAndUpdateTimedOutActions marks it
	 * timed out: 60*1000 = 60000, one minute.
	 */
	private static final int ACTION_EXECUTION_TIMEOUT = 60*1000;
	/**
	 * A stored menu whose action is missing from Site24x7 is queued for deletion only once its
	 * miss count is above this value, so on the third sync that misses it (counts 1, 2, 3).
	 */
	private static final int MENU_DELETE_COUNTER_THRESHOLD = 2;
	/**
	 * Maps a third-party action ID string to the number of syncs that found it absent remotely;
	 * only getMenuStats touches it, and counts build up across syncs within the running process.
	 */
	private static Map menuIdVsDeleteCounter = new HashMap();
	/**
	 * Value of error_code in a Site24x7 reply that makes checkAndGenerateAccessToken refresh the
	 * access token and ask its caller for one retry.
	 */
	private static final Integer SITE24X7_INVALID_AUTH_TOKEN_ERROR_CODE = 1120;
	/**
	 * Action ID to action details, fetched once by isServerAction and reused by its later calls;
	 * getMenuStats works on its own local map of the same name, not this one.
	 */
	private static JSONObject actionIdVsDetailsMap = null;
	/**
	 * Service desk account ID to the Cookie header value sent for that account, in the form
	 * zaaid=<value>; filled by loadaccountToZaaidMap and read when building connection details and
	 * when syncing account by account.
	 */
	private static HashMap<Long, String> accountToZaaidMap = new HashMap<>();
	/**
	 * Set true only after the MSP customer list comes back with a data array; together with an MSP
	 * license it turns on per-account cookies, per-account menu lookups and account mappings for
	 * new menus.
	 */
	private static boolean isSite24x7MSP = false;
	/**
	 * Loads the stored configuration when the class is first initialised, so the getters hold
	 * saved values before any explicit reload.
	 */
	static
	{
		loadSite24x7Configuration();
	}
	
	private Site24x7API()
	{
		
	}
	
	public static Long getServiceID()
	{
		return SITE24X7_CONFIG.getServiceID();
	}
	
	public static String getAppName()
	{
		return SITE24X7_CONFIG.getAppName();
	}
	
	public static String getAppUrl()
	{
		return SITE24X7_CONFIG.getAppUrl();
	}
	
	/**
	 * Package-private access to the OAuth credentials, used by generateAccessToken and by the
	 * connector's authorization header.
	 */
	static String getClientId()
	{
		return SITE24X7_CONFIG.getClientId();
	}
	
	static String getClientSecret()
	{
		return SITE24X7_CONFIG.getClientSecret();
	}
	
	static String getRefreshToken()
	{
		return SITE24X7_CONFIG.getRefreshToken();
	}
	
	static String getAccessToken()
	{
		return SITE24X7_CONFIG.getAccessToken();
	}
	
	public static boolean isIntegrated()
	{
		return SITE24X7_CONFIG.isIntegrated();
	}
	
	public static boolean isEnabled()
	{
		return SITE24X7_CONFIG.isEnabled();
	}
	
	/**
	 * Brings local menus in line with the Site24x7 automation list through SDPMenuAPI.SYNC_MENU.
	 * Under MSP it runs the sync once per mapped account with the thread's account switched to it,
	 * because connection details and menu lookups read the account from AccountThreadLocal; that
	 * path returns null. Otherwise the sync result is returned. It also returns null when not
	 * integrated or when an exception is thrown.
	 */
	public static JSONObject syncMenus()
	{
		JSONObject toReturn = null;
		Long accountIdInThread = null;
		try
		{
			if(!isIntegrated())
			{
				LOGGER.log(Level.FINE,"SITE24X7_ACTION : Skipping syncMenus() since Site24x7 is not yet integrated");
				return toReturn;
			}
			
			if(ServiceDeskUtil.isMSPLicense() && isSite24x7MSP){
				// The caller's account is saved so the finally block can put it back after the
				// loop has switched it for each mapped account.
				accountIdInThread = AccountThreadLocal.getAccountId();
				for(Long accountIdInMap:accountToZaaidMap.keySet()){
					AccountThreadLocal.setAccountId(accountIdInMap);
					LOGGER.log(Level.FINE,"Inside syncMenus. Syncing for Account ID:: {0}",accountIdInMap);
					SDPMenuAPI.SYNC_MENU.getResponse(null);
				}
			}else{
				toReturn = SDPMenuAPI.SYNC_MENU.getResponse(null);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in syncMenu() : "+e.getMessage());
			e.printStackTrace();
		}
		finally{
			// Restores the saved account only when one was captured, which happens only in the MSP
			// path.
			if(accountIdInThread != null){
				AccountThreadLocal.setAccountId(accountIdInThread);
			}
		}
		return toReturn;
	}
	
	/**
	 * Rereads the stored settings and, only if they now count as integrated, syncs menus; returns
	 * the sync result, or null when not integrated or on an exception.
	 */
	public static JSONObject loadConfigurationAndSyncMenus()
	{
		JSONObject toReturn = null;
		try
		{
			LOGGER.log(Level.INFO,"=========================== Load Site24x7 Configuration And Sync Menus =============================== ");
			loadSite24x7Configuration();
			if( isIntegrated() )
			{
				toReturn = syncMenus();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in loadConfigurationAndSyncMenus() : "+e.getMessage());
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Reads the stored Site24x7 Integration service's requestData action, copies its client ID,
	 * secret, tokens and data center into SITE24X7_CONFIG, and marks the integration live only
	 * after a test call accepts the token. Without a stored service or action the configuration is
	 * cleared. Returns false when any step throws, for example when a url_params key is absent,
	 * since JSONObject.getString throws on missing keys.
	 */
	public static boolean loadSite24x7Configuration()
	{
		boolean toReturn = true;
		try
		{
			Long serviceID = IntegrationUtil.getInstance().getServiceID("Site24x7 Integration");
			
			Long actionID = null;
			if( serviceID != null )
			{
				// The action lookup is skipped when no service is stored, leaving actionID null so
				// the else branch clears the configuration.
				actionID = IntegrationUtil.getInstance().getActionID("requestData", serviceID);
			}
			
			if( actionID != null )
			{
				JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(actionID);
				JSONObject actionReqConfig  = actionDetails.getJSONObject("request_configs");
				JSONObject urlParams = actionReqConfig.getJSONObject("url_params");
				
				String clientId = urlParams.getString("client_id");
				String clientSecret = urlParams.getString("client_secret");
				String refreshToken = urlParams.getString("refresh_token");
				String accessToken = urlParams.getString("access_token");
				String dataCenter = urlParams.getString("data_center");
				
				SITE24X7_CONFIG.setServiceID(serviceID);
				SITE24X7_CONFIG.setClientId(clientId);
				SITE24X7_CONFIG.setClientSecret(clientSecret);
				SITE24X7_CONFIG.setRefreshToken(refreshToken);
				SITE24X7_CONFIG.setAccessToken(accessToken);
				SITE24X7_CONFIG.setDataCenter( dataCenter );
				
				// The app URL is set before the token check because TEST_CONNECTION builds its URL
				// from getAppUrl when it is given no connection details.
				if( dataCenter != null && accessToken != null )
				{
					SITE24X7_CONFIG.setAppUrl( actionReqConfig.getJSONObject("request_params").getString("url") );
					// Passing null makes the connector build default details from this
					// configuration; if the token is rejected with the invalid-token code, it is
					// refreshed and saved before the test is sent again.
					if( Site24x7APIUtil.isValidAuthToken(null) )
					{
						SITE24X7_CONFIG.setIntegrated( true );
					}
				}
				else
				{
					SITE24X7_CONFIG.setIntegrated( false );
					SITE24X7_CONFIG.clear();
				}
				
				// The MSP flag is reset and the map emptied before reloading, so the MSP_CUSTOMERS
				// request itself is built without a per-account cookie and accounts no longer
				// returned remotely are dropped.
				if(ServiceDeskUtil.isMSPLicense()){
					isSite24x7MSP=false;
					accountToZaaidMap.clear();
					loadaccountToZaaidMap();
				}
			}
			else
			{
				SITE24X7_CONFIG.setIntegrated( false );
				SITE24X7_CONFIG.clear();
			}
			// Runs after clear() on the cleared paths too, so a true global setting turns the flag
			// back on even when the integration is not configured.
			SITE24X7_CONFIG.setEnabled();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in loadSite24x7Configuration() : "+e.getMessage());
			e.printStackTrace();
			toReturn = false;
		}
		return toReturn;
	}
	
	/**
	 * Mutable holder for the loaded integration settings; its constructor is private and every
	 * setter except setDataCenter is private, so only the outer class creates it or changes the
	 * credentials and flags.
	 */
	static class Site24x7ConfigurationtionInfo
	{
		static final String SITE24X7_APP_NAME = "Site24x7";
		
		private Long serviceID = null;
		private String dataCenter = null;
		private String appUrl = null;
		private String clientId = null;
		private String clientSecret = null;
		private String refreshToken = null;
		private String accessToken = null;
		private boolean isIntegrated = false;
		private boolean isEnabled = false;
		
		private Site24x7ConfigurationtionInfo()
		{
			
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(", serviceID : ").append(serviceID);
			sb.append(", dataCenter : ").append(dataCenter);
			sb.append(", appUrl : ").append(appUrl);
			sb.append(", clientId : ").append(clientId);
			sb.append(", clientSecret : ").append(clientSecret);
			sb.append(", accessToken : ").append(accessToken);
			sb.append(", isIntegrated : ").append(isIntegrated);
			sb.append(", isEnabled : ").append(isEnabled);

			return sb.toString();
		}
		
		public Long getServiceID()
		{
			return serviceID;
		}
		
		public String getAppName()
		{
			return SITE24X7_APP_NAME;
		}
		
		private void setServiceID(Long serviceID)
		{
			this.serviceID = serviceID;
		}
		
		public String getDataCenter()
		{
			return dataCenter;
		}
		
		public void setDataCenter(String dataCenter)
		{
			this.dataCenter = dataCenter;
		}
		
		public String getAppUrl()
		{
			return appUrl;
		}
		
		private void setAppUrl(String appUrl)
		{
			this.appUrl = appUrl;
		}
		
		private void setClientId(String clientId)
		{
			this.clientId = clientId;
		}
		
		private String getClientId()
		{
			return clientId;
		}
		
		private void setClientSecret(String clientSecret)
		{
			this.clientSecret = clientSecret;
		}
		
		private String getClientSecret()
		{
			return clientSecret;
		}
		
		private void setRefreshToken(String refreshToken)
		{
			this.refreshToken = refreshToken;
		}
		
		private String getRefreshToken()
		{
			return refreshToken;
		}
		
		private String getAccessToken()
		{
			return accessToken;
		}
		
		private void setAccessToken(String accessToken)
		{
			this.accessToken = accessToken;
		}
		
		public boolean isIntegrated()
		{
			return isIntegrated;
		}
		
		private void setIntegrated(boolean isIntegrated)
		{
			this.isIntegrated = isIntegrated;
		}
		
		public boolean isEnabled()
		{
			return isEnabled;
		}
		
		/**
		 * Turns the flag on when the global config value looked up with SITE24X7_TECH_MENU and
		 * SITE24X7 is the string true. It never turns the flag off, so false comes only from the
		 * field default or clear(); exceptions are logged and leave the flag as it was.
		 */
		private void setEnabled()
		{
			try
			{
				String isEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU","SITE24X7");
				if("true".equals(isEnabled))
				{
					this.isEnabled = true;
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in setEnabled() : "+e.getMessage());
				e.printStackTrace();
			}
		}
		
		/**
		 * Resets every field, isEnabled included, which setEnabled may turn back on right
		 * afterwards.
		 */
		private void clear()
		{
			serviceID = null;
			dataCenter = null;
			appUrl = null;
			clientId = null;
			clientSecret = null;
			refreshToken = null;
			accessToken = null;
			isIntegrated = false;
			isEnabled = false;
		}
		
		
	}
	
	/**
	 * Helpers for registering the integration, persisting refreshed tokens, working out menu
	 * changes, and reading assets linked to a work order.
	 */
	public static class Site24x7APIUtil
	{
		/**
		 * Handles saving the integration form: it exchanges the one-time generated code for
		 * tokens, tests them against the chosen data center, and on success stores the service
		 * with the new tokens and resyncs menus. The outcome goes into outputJson: integrations on
		 * success, status invalid_apikey when the test call fails, or the string from
		 * fetchAndSetTokens when the code exchange fails. Exceptions are logged only, leaving
		 * outputJson as it was at that point.
		 */
		public static void testConnectionAndSyncMenus(Boolean deleteAllMenus, JSONObject inputJson, JSONObject outputJson, List paramsList, SDPAPIForm apiForm, MessageUtil messageUtil, Long entityID ) 
		{
			boolean isValidAuthToken = false;
			try 
			{
				// Only the first entry of the actions array is read and later saved back.
				JSONObject actionObject = inputJson.getJSONArray("actions").getJSONObject(0);
				JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
				JSONObject urlParams  = reqConfigs.getJSONObject("url_params");
				JSONObject integrations = null;
				
				HashMap oAuthDetails = new HashMap();
				oAuthDetails.put("clientId", urlParams.getString("client_id"));
				// The client secret and generated code arrive RSA-encrypted from the form and are
				// decrypted before being sent to the accounts server.
				oAuthDetails.put("clientSecret", SecurityUtil.getInstance().decryptDataWithRSA(urlParams.getString("client_secret")));
				oAuthDetails.put("generatedCode", SecurityUtil.getInstance().decryptDataWithRSA(urlParams.getString("generated_code")));
				oAuthDetails.put("dataCenter", urlParams.getString("data_center"));
				
				// On success the new tokens sit only in Site24x7OAuthRegistrationCache; they reach
				// the stored service further down, once the test call passes.
				String accountsResponse = ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE.fetchAndSetTokens( oAuthDetails );
				if( accountsResponse != null && accountsResponse.equals("success") )
				{
					// Connection details are built by hand because SITE24X7_CONFIG may still hold
					// an earlier URL and token: the URL comes from the submitted data center and
					// the header from the freshly fetched access token.
					Map connectionDetails = Site24x7Connector.TEST_CONNECTION.getConnectionDetails( );
					connectionDetails.put("url", Site24x7DomainDetails.LOOKUP.getUrl( urlParams.getString("data_center") )+Site24x7Connector.TEST_CONNECTION.getAPI() );
					connectionDetails.put("authorization", "Zoho-oauthtoken "+Site24x7OAuthRegistrationCache.getInstance().getAccessToken() );
					
					if( isValidAuthToken(connectionDetails) )
					{
						// With deleteAllMenus set, every menu of the currently loaded service is
						// removed first, so the sync at the end recreates menus from the newly
						// connected account.
						if(deleteAllMenus)
						{
							SDPMenuAPI.DELETE_ALL_MENUS.getResponse(null);
						}
						
						//Store the tokens fetched during OAuth registration
						urlParams.put("refresh_token", Site24x7OAuthRegistrationCache.getInstance().getRefreshToken());
						urlParams.put("access_token", Site24x7OAuthRegistrationCache.getInstance().getAccessToken());
						
						// The actions array is rebuilt holding only the edited first action, so
						// any other entries in the input are dropped before saving.
						JSONArray actions = new JSONArray();
						reqConfigs.put("url_params", urlParams);
						actionObject.put("request_configs" , reqConfigs);
						inputJson.put("actions", actions.put( actionObject) );
						
						// saveServiceDetails returns the ID of the saved service, which is then
						// used to read the full service data back for the response.
						Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson,entityID);
						integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID);
						
						outputJson.put("integrations", integrations);
						
						// The localized common.services label is the message parameter for the
						// success status.
						paramsList.add(IntegrationUtil.bnd.getString("common.services"));
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
						String serviceName = null;
						// The system log entry is written only when the saved service data carries
						// a name.
						if (integrations.has("name")) {
							serviceName = integrations.getString("name");
						}
						if (serviceName != null) {
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " integration is updated.", " ", 2, 2);
						}
						IntegrationUtil.getInstance().updateMenusForMEApp(serviceID, true);
						// Reloading pulls the saved tokens and URL into SITE24X7_CONFIG, and the
						// sync that follows uses the newly saved service.
						loadConfigurationAndSyncMenus();
					}
					else
					{
						outputJson.put("status", "invalid_apikey");
					}
				}
				else
				{
					outputJson.put("status", accountsResponse );
				}
				LOGGER.log(Level.FINE,"SITE24X7_ACTION : testConnectionAndSyncMenus : outputJson :::::::::::::::::::::::: {0}",new Object[]{outputJson});
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : Exception in testConnectionAndSyncMenus() : ");
				e.printStackTrace();
			}
		}

		/**
		 * True only when the reply has message success and data.is_valid true; any other shape, a
		 * null reply or an exception gives false. With null details the connector builds them from
		 * the stored configuration.
		 */
		public static boolean isValidAuthToken( Map connectionDetails )
		{
			boolean isValidAuthToken = false;
			try
			{
				JSONObject apiResponse = Site24x7Connector.TEST_CONNECTION.getResponse( connectionDetails ); //connectionDetails can be null as well. getConnectionDetails() will be called
				if( apiResponse.has("message") )
				{
					String message = (String)apiResponse.get("message");
					if( message.equals("success") && apiResponse.has("data") )
					{
						JSONObject apiData = (JSONObject)apiResponse.get("data");
						if( apiData.has("is_valid")  && apiData.getBoolean("is_valid") )
						{
							isValidAuthToken = true;
						}
					}
				}
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : In isValidAuthToken() :::::::::::::::::::::::: {0}",new Object[]{ isValidAuthToken } );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return isValidAuthToken;
		}
		
		/**
		 * Writes the tokens now in SITE24X7_CONFIG back into the stored requestData action, so a
		 * later reload or restart starts from them. The encrypt_me list names the url_params
		 * fields to encrypt on save, and headers, fields, payload and response format are reset to
		 * empty values. Failures are logged only, and the in-memory tokens stay updated either
		 * way.
		 */
		private static void updateAccessToken()
		{
			try
			{
				Long serviceID = IntegrationUtil.getInstance().getServiceID("Site24x7 Integration");
			
				Long actionID = IntegrationUtil.getInstance().getActionID("requestData", serviceID);
				JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(actionID);
				JSONObject request_configs =  actionDetails.getJSONObject("request_configs");
				JSONObject url_params =  request_configs.getJSONObject("url_params");
				url_params.put("access_token", SITE24X7_CONFIG.getAccessToken());
				url_params.put("refresh_token", SITE24X7_CONFIG.getRefreshToken());
				request_configs.put("encrypt_me",new JSONArray().put("url_params.client_secret").put("url_params.generated_code").put("url_params.refresh_token").put("url_params.access_token"));
				request_configs.put("url_params", url_params);
				// JSONObject.put returns the same object, so every chained put lands on
				// request_configs.
				request_configs.put("request_headers",new JSONObject()).put("request_fields",new JSONArray()).put("request_payload",new JSONObject()).put("response_format",new JSONObject());
				IntegrationUtil.getInstance().saveServiceActionReqConfigDetails(actionID,request_configs);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"updateAccessToken : Exception while updateAccessToken  :: {0}",e.getMessage());
			}
		}
		
		/**
		 * Compares stored menus for the service with the live automation list and returns three
		 * arrays: menus to add, rename and delete. A menu whose THIRDPARTY_APP_ID is still remote
		 * is renamed if the names differ, and its ID is removed from the working map, so the IDs
		 * left afterwards are the remote actions with no stored menu. When the automation list
		 * call fails nothing is compared and all three arrays stay empty, so a failed fetch never
		 * queues deletions.
		 */
		private static JSONObject getMenuStats()
		{
			JSONObject toReturn = new JSONObject();
			JSONArray menusToAdd = new JSONArray();
			JSONArray menusToUpdate = new JSONArray();
			JSONArray menusToDelete = new JSONArray();
			try 
			{
				JSONObject site24x7ActionDetails = getITAutomationAsMap();
				JSONObject actionIdVsDetailsMap = null;
				Boolean isAPICallSuccessful = Boolean.FALSE;
				if( site24x7ActionDetails.has("isSuccess") && (site24x7ActionDetails.getBoolean("isSuccess")) && site24x7ActionDetails.has("actionIdVsDetailsMap") )
				{
					actionIdVsDetailsMap = site24x7ActionDetails.getJSONObject("actionIdVsDetailsMap");
				}
				isAPICallSuccessful = site24x7ActionDetails.getBoolean("isSuccess");
				JSONObject site24x7MenuDetails = null;
				// Under MSP the thread's current account is passed to the menu lookup; syncMenus
				// sets that account for each mapped account in turn.
				if(ServiceDeskUtil.isMSPLicense() && isSite24x7MSP){
					site24x7MenuDetails  = (RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID( getServiceID() ,AccountThreadLocal.getAccountId()));
				}else{
					site24x7MenuDetails  = (RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID( getServiceID() ));
				}
				
				JSONArray menuDetailsArray = null;
				if(isAPICallSuccessful)
				{
					if( site24x7MenuDetails.has("MENUS") )
					{
						menuDetailsArray = (JSONArray)site24x7MenuDetails.get("MENUS");
						int size = menuDetailsArray.length();
						for( int i = 0; i<size ; i++ )
						{
							JSONObject menuDetails = menuDetailsArray.getJSONObject(i);
							if( menuDetails.has("THIRDPARTY_APP_ID") )
							{
								// The stored third-party ID is turned into a string because the
								// remote map is keyed by the action_id as a string.
								String thirdPartyActionId = menuDetails.get("THIRDPARTY_APP_ID").toString();
								
								if( actionIdVsDetailsMap.has( thirdPartyActionId ) ) //Menu already exists
								{
									JSONObject actionDetails = (JSONObject) actionIdVsDetailsMap.get(thirdPartyActionId);
									//Check for change in other details and sync
									String menuNameInSDP = menuDetails.getString("NAME");
									String actionNameInSite24x7  = (String)actionDetails.get("action_name") ;
									if( !menuNameInSDP.equals(actionNameInSite24x7 ) )
									{
										menuDetails.put("NAME", actionNameInSite24x7);
										menusToUpdate.put( menuDetails );
									}
									actionIdVsDetailsMap.remove(thirdPartyActionId);
								}
								else // Menu is present in SDP but not in Site24x7. Add to remove menu list
								{
									// Example: an action removed remotely reaches counts 1, 2 and
									// 3 on three syncs that miss it; only at 3, above the
									// threshold of 2, is its menu queued for deletion.
									Integer menuNotPresentCounter = (Integer)menuIdVsDeleteCounter.get(thirdPartyActionId);
									if(menuNotPresentCounter == null)
									{
										menuNotPresentCounter = 1;
									}
									else
									{
										menuNotPresentCounter = menuNotPresentCounter + 1;
									}
									//Delete counter map can have any number of counts. Deletion will happen only when threshold is reached.
									LOGGER.log(Level.INFO,"SITE24X7_ACTION : getMenuStats : Menu Id {0} : menuNotPresentCounter : {1} ======================== {2}",new Object[]{ thirdPartyActionId, menuNotPresentCounter, site24x7MenuDetails } );
									if(menuNotPresentCounter > MENU_DELETE_COUNTER_THRESHOLD)
									{
										menusToDelete.put(menuDetails);
									}
									menuIdVsDeleteCounter.put(thirdPartyActionId, menuNotPresentCounter);
									
								}
							}
						}
					}
					// Only IDs with no stored menu remain in the map by this point, and each
					// becomes a new menu.
					menusToAdd = getMenusToAdd( actionIdVsDetailsMap );
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// The finally block always fills all three keys, so the has() checks in SYNC_MENU
				// pass even after an exception, with whatever the arrays held by then.
				toReturn.put("menusToAdd", menusToAdd);
				toReturn.put("menusToUpdate", menusToUpdate);
				toReturn.put("menusToDelete", menusToDelete);
			}
			return toReturn;
		}
		
		/**
		 * Builds the internal name from the lowercased app name, the word action and the action
		 * ID; for action_id 12345 this gives site24x7_action_12345.
		 */
		private static String getMenuInternalName(JSONObject actionDetails)
		{
			StringBuilder sb = new StringBuilder();
			sb.append( getAppName().toLowerCase() ).append("_");
			sb.append( "action" ).append("_");
			sb.append( actionDetails.get("action_id").toString() );
			return sb.toString();
		}
		
		/**
		 * Returns the localized site24x7.automation.action text for the current user, or an empty
		 * string when the bundle lookup throws.
		 */
		private static String getDescription(JSONObject actionDetails)
		{
			StringBuilder sb = new StringBuilder();
			try 
			{
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				sb.append( bnd.getString("site24x7.automation.action") );
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return sb.toString();
		}
		
		/**
		 * Turns each remaining remote action into the field map ADD_MENU expects: name and ID from
		 * Site24x7, an empty description, the request module, and two executors, the integration
		 * class and the HTML page. An exception stops the loop and returns the menus built so far.
		 */
		private static JSONArray getMenusToAdd(JSONObject actionIdVsDetailsMap)
		{
			JSONArray menusToAdd = new JSONArray();
			try 
			{			
				for( Object actionId : actionIdVsDetailsMap.keySet() )
				{
					JSONObject actionDetails = (JSONObject) actionIdVsDetailsMap.get( actionId.toString() );
					JSONObject menuDetails = new JSONObject();
					menuDetails.put("SERVICEID", getServiceID());
					menuDetails.put("NAME", actionDetails.get("action_name"));
					menuDetails.put("THIRDPARTY_APP_ID", actionDetails.get("action_id") );
					menuDetails.put("DESCRIPTION", "" );
					menuDetails.put("FOR_TEMPLATES", 4);
					menuDetails.put("MODULE", "Request");
					menuDetails.put("INTERNAL_NAME", getMenuInternalName( actionDetails) );
					menuDetails.put("EXEC_TYPE", "class");
					menuDetails.put("EXECUTOR", "com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration");
					menuDetails.put("EXEC_TYPE_HTML", "HTML_LOAD");
					menuDetails.put("EXECUTOR_HTML", "site24x7_it_automation.html");
					menusToAdd.put( menuDetails );
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return menusToAdd;
		}
		
		/**
		 * Example: getDate(-1, null) returns yesterday's date as yyyy-MM-dd, and getDate(0, null)
		 * today's; the shift is applied by the default Calendar instance.
		 */
		private static String getDate( int dateFactor, String dateFormat ) //dateFactor 0 for current date, -1 for one day ago date and so on
		{
			if( dateFormat == null )
			{
				dateFormat = "yyyy-MM-dd";
			}
			String dateToReturn = null;
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, dateFactor);
			Date date = cal.getTime();
			SimpleDateFormat ft = new SimpleDateFormat(dateFormat);
			dateToReturn = ft.format(date);
			return dateToReturn;
		}
		
		/**
		 * Null-safe read that returns null when the object is null or lacks the key, which lets
		 * the status operations set absent fields to null.
		 */
		private static Object getValueFromJson(JSONObject inputJson  , String key )
		{
			Object toReturn = null;
			if( inputJson == null )
			{
				return toReturn;
			}
			if( inputJson.has(key) )
			{
				toReturn = inputJson.get(key);
			}
			return toReturn;
		}
		
		/**
		 * Lists each asset linked to the work order with its CI ID, name, resource ID and the
		 * non-empty IP addresses from its network rows. The joins pull all three tables into one
		 * DataObject, and rows are then matched in memory asset by asset. An asset row with no
		 * ASSETID yields an entry of nulls with an empty IP list; an exception returns the entries
		 * collected so far.
		 */
		public static ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long woID) {

			ArrayList<HashMap<String, Object>> toReturn = new ArrayList<>();
			DataObject woassetDO = null;
			SelectQuery assQry = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
			assQry.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
			assQry.addJoin(new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, 1));
			assQry.addJoin(new Join("Resources", "NetworkInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, 1));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));
			assQry.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
			assQry.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
			assQry.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
			assQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, 0));
			try {
				woassetDO = DataAccessUtil.getInstance().get(assQry);
				if (woassetDO.containsTable("WorkOrderToAsset")) {
					Iterator rows = woassetDO.getRows("WorkOrderToAsset");
					while (rows.hasNext()) {
						HashMap<String, Object> assetDetails = new HashMap();
						Row temp = (Row) rows.next();
						Long resrcId = (Long) temp.get("ASSETID");
						Long ciid = null;Row resrcRow;
						String resourceName = null;
						ArrayList resourceIpList = new ArrayList();
						if (resrcId != null) {
							resrcRow = woassetDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resrcId, 0));
							ciid = (Long) resrcRow.get("CIID");
							resourceName = resrcRow.get("RESOURCENAME").toString();
							// A resource can have several network rows; each non-empty address is
							// kept, so ipList may hold more than one entry.
							Iterator networkRows = woassetDO.getRows("NetworkInfo",new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resrcId, 0));
							while (networkRows.hasNext()) {
								Row networkRow = (Row)networkRows.next();
								String ipAddress = (String)networkRow.get("IPADDRESS");
								if ((ipAddress != null) && (!ipAddress.isEmpty())) {
									resourceIpList.add(ipAddress);
								}
							}
						}
						assetDetails.put("ciid", ciid);
						assetDetails.put("resourceName", resourceName);
						assetDetails.put("resourceId", resrcId);
						assetDetails.put("ipList", resourceIpList);
						toReturn.add(assetDetails);
					}
				}
				LOGGER.log(Level.FINE, "SITE24X7_ACTION : Associated asset details for the workOrderId : {0}, associated asset list : {1}", new Object[]{woID, toReturn});
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return toReturn;
		}	
	}
	
	/**
	 * True when the action's action_type is 2, the value this method treats as a server action;
	 * unknown IDs, a missing type and exceptions give false.
	 */
	public static Boolean isServerAction(String actionId)
	{
		Boolean isServerAction = Boolean.FALSE;
		try 
		{
			// The action map is fetched only on the first call and kept in the static field for
			// every later call.
			if( actionIdVsDetailsMap == null )
			{
				JSONObject details = getITAutomationAsMap();
				JSONObject idVsDetails = (JSONObject)details.get("actionIdVsDetailsMap");
				actionIdVsDetailsMap = idVsDetails;
			}
			if( actionIdVsDetailsMap.has(actionId) )
			{
				JSONObject actionDetails = (JSONObject)actionIdVsDetailsMap.get(actionId);
				if( actionDetails.has("action_type") )
				{
					int actionType = actionDetails.getInt("action_type");
					if( actionType == 2 )
					{
						isServerAction = Boolean.TRUE;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in isServerAction() : {0}",e.getMessage());
			e.printStackTrace();
		}
		return isServerAction;
	}
	
	/**
	 * Returns data.server_list from the server monitor endpoint, an empty array when the reply is
	 * not a success with that list, or null when the call throws.
	 */
	public static JSONArray getServerMonitorList()
	{
		JSONArray serverMonitorList = null;
		try 
		{
			JSONObject apiResponse =  Site24x7Connector.SERVER_MONITOR_LIST.getResponse( );
			if( apiResponse.has("message") )
			{
				String message = (String)apiResponse.get("message");
				if( message.equals("success") && apiResponse.has("data") && ((JSONObject)apiResponse.get("data")).has("server_list") )
				{
					JSONObject jsonData = (JSONObject)apiResponse.get("data");
					serverMonitorList = jsonData.getJSONArray("server_list");
				}
				else
				{
					serverMonitorList = new JSONArray();
				}
			}
			else
			{
				serverMonitorList = new JSONArray();
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in getServerMonitorList() : {0} ",e.getMessage());
			e.printStackTrace();
		}
		return serverMonitorList;
	}
	
	/**
	 * Returns isSuccess plus actionIdVsDetailsMap, which keys each automation by its action_id as
	 * a string; a data list holding one action with action_id 7 becomes a map with the single key
	 * 7. On a non-success reply the map is empty and isSuccess is false; after an exception either
	 * key may be missing.
	 */
	public static JSONObject getITAutomationAsMap()
	{
		JSONObject toReturn = new JSONObject();
		try 
		{
			JSONArray automationList = null;
			JSONObject apiResponse =  Site24x7Connector.AUTOMATION_LIST.getResponse( );
			if( apiResponse.has("message") )
			{
				String message = (String)apiResponse.get("message");
				if( message.equals("success") && apiResponse.has("data") )
				{
					toReturn.put("isSuccess", Boolean.TRUE);
					automationList = (JSONArray)apiResponse.get("data");
				}
				else
				{
					toReturn.put("isSuccess", Boolean.FALSE);
					automationList = new JSONArray();
				}
			}
			else
			{
				toReturn.put("isSuccess", Boolean.FALSE);
				automationList = new JSONArray();
			}
			
			JSONObject automationIdVsDetails = new JSONObject();
			int size = automationList.length();
			for( int i = 0; i < size ; i++ )
			{
				JSONObject actionDetails = automationList.getJSONObject(i);
				String actionId = actionDetails.get("action_id").toString();
				automationIdVsDetails.put(actionId, actionDetails);
			}
			toReturn.put("actionIdVsDetailsMap", automationIdVsDetails);
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in getAutomationIdVsDetails() : {0}",e.getMessage());
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Returns the raw automation list, an empty array on a non-success reply, or null when the
	 * call throws.
	 */
	public static JSONArray getITAutomationAsList()
	{
		JSONArray automationList = null;
		try 
		{
			JSONObject apiResponse = Site24x7Connector.AUTOMATION_LIST.getResponse();
			if( apiResponse.has("message") )
			{
				String message = (String)apiResponse.get("message");
				if( message.equals("success") && apiResponse.has("data") )
				{
					automationList = (JSONArray)apiResponse.get("data");
				}
				else
				{
					automationList = new JSONArray();
				}
			}
			else
			{
				automationList = new JSONArray();
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in getITAutomationList() {0} ",e.getMessage());
			e.printStackTrace();
		}
		return automationList;
	}
	
	/**
	 * Exchanges the stored refresh token for a new access token, updates SITE24X7_CONFIG and
	 * persists both tokens through updateAccessToken. Called by checkAndGenerateAccessToken before
	 * its single retry; when the reply has no access_token, nothing changes.
	 */
	private static JSONObject generateAccessToken()
	{
		JSONObject responseJSON = null;
		try 
		{
			Map oAuthDetails = new HashMap();
			oAuthDetails.put("clientId", getClientId());
			oAuthDetails.put("clientSecret", getClientSecret());
			oAuthDetails.put("refreshToken", getRefreshToken());
			oAuthDetails.put("serviceName", "Site24x7");
			JSONObject apiResponse = ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN.getResponse( oAuthDetails );
			if( apiResponse.has("access_token") )
			{
				String accessToken = (String)apiResponse.get("access_token");
				SITE24X7_CONFIG.setAccessToken(accessToken);
				// An accounts server that renews the refresh token gives the new one, which replaces the old.
				if( apiResponse.has("refresh_token") )
				{
					SITE24X7_CONFIG.setRefreshToken((String)apiResponse.get("refresh_token"));
				}
				Site24x7APIUtil.updateAccessToken();
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in generateAccessToken() : {0}",e.getMessage());
			e.printStackTrace();
		}
		return responseJSON;
	}
	
	/**
	 * Sends the payload to the execute endpoint with PUT. Returns data on success; a reply whose
	 * message contains the IN_PROGRESS response text returns just that message; other replies
	 * return an empty object, and an exception returns null.
	 */
	public static JSONObject executeITAutomation(JSONObject dataToPut)
	{
		JSONObject responseJSON = null;
		try 
		{
			HashMap connectionDetails = Site24x7Connector.EXECUTE_AUTOMATION.getConnectionDetails( );
			connectionDetails.put("content", dataToPut.toString());
			JSONObject apiResponse = Site24x7Connector.EXECUTE_AUTOMATION.getResponse( connectionDetails );
			if( apiResponse.has("message") )
			{
				String message = (String)apiResponse.get("message");
				if( message.equals("success") && apiResponse.has("data") )
				{
					responseJSON = (JSONObject)apiResponse.get("data");
				}
				else if( message.contains(  SDPMenuActionStatus.IN_PROGRESS.getResponseMessage() ) )
				{
					responseJSON = new JSONObject();
					responseJSON.put( "message", apiResponse.get("message"));
				}
				else
				{
					responseJSON = new JSONObject();
				}
			}
			else
			{
				responseJSON = new JSONObject();
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in executeITAutomation() {0} ",e.getMessage());
			e.printStackTrace();
		}
		return responseJSON;
	}
	
	/**
	 * Fetches automation logs for yesterday and today, one request each, with the date added as a
	 * query parameter. Result keys are yesterdayLogs and todayLogs, each an array that is empty
	 * when its reply fails; an exception can leave a key missing.
	 */
	public static JSONObject getActionLogs()
	{
		JSONObject responseJSON = new JSONObject();
		try 
		{
			// i runs -1 then 0, passed to getDate as a day offset: -1 is yesterday and 0 is today.
			for( int i = -1; i < 1; i++ )
			{
				// Fresh details are built on each pass so the date query is appended to the base
				// URL rather than to the previous pass's URL.
				HashMap connectionDetails = Site24x7Connector.AUTOMATION_LOGS.getConnectionDetails( );
				String key = ( i == 0 ) ? "todayLogs" : "yesterdayLogs";
				String newUrl =  (String)connectionDetails.get("url")+"?date="+Site24x7APIUtil.getDate(i,null);
				connectionDetails.put("url", newUrl);
				JSONObject apiResponse = Site24x7Connector.AUTOMATION_LOGS.getResponse( connectionDetails );
				if( apiResponse.has("message") )
				{
					String message = (String)apiResponse.get("message");
					if( message.equals("success") && apiResponse.has("data") )
					{
						responseJSON.put( key, apiResponse.get("data"));
					}
					else
					{
						responseJSON.put( key, new JSONArray() );
					}
				}
				else
				{
					responseJSON.put( key, new JSONArray() );
				}
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in getActionLogs() {0}",e.getMessage());
			e.printStackTrace();
		}
		return responseJSON;
	}
	
	/**
	 * Returns the stored status rows still in the INITIATED state, an empty array when the query
	 * result has none, or null on an exception.
	 */
	public static JSONArray getInitiatedActionList()
	{
		JSONArray menuStatusList = null;
		try
		{
			JSONObject queryCriteria = new JSONObject();
			queryCriteria.put("actionStatus", SDPMenuActionStatus.INITIATED.getStatus());
			JSONObject menuStatusObj = SDPMenuAPI.GET_MENU_STATUS.getResponse(queryCriteria);
			if( menuStatusObj.has("menuStatusDetails") )
			{
				menuStatusList = (JSONArray)menuStatusObj.get("menuStatusDetails");
			}
			else
			{
				menuStatusList = new JSONArray();
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in getInitiatedActionList() : {0}",e.getMessage());
			e.printStackTrace();
		}
		return menuStatusList;
	}
	
	/**
	 * Closes initiated actions that Site24x7 has logged. Each log entry's thirdparty_id, of the
	 * form woToActionId-startTime, is matched to a stored initiated row by both parts. A match
	 * becomes COMPLETED or FAILED and gets a note on its work order written as the system user,
	 * and all matched rows are saved in one UPDATE_MENU_STATUS call.
	 */
	public static void updateStatusForPendingActions()
	{
		try
		{
			if(!isIntegrated())
			{
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : Skipping updateStatusForPendingActions() since Site24x7 is not yet integrated");
				return;
			}
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONArray actionStatusUpdateList = new JSONArray();
			JSONArray initiatedActionListFromDB = getInitiatedActionList();
			JSONObject actionLogs = getActionLogs();
			Iterator logsItr = actionLogs.keys();
			// woToActionIds already closed in this run; an action that appears in both days' logs,
			// or more than once, is updated and noted only once.
			ArrayList statusUpdatedList = new ArrayList();
			while( logsItr.hasNext() )
			{
				Object key = logsItr.next();
				JSONArray actionLogList = (JSONArray)actionLogs.get((String)key);
				int size = actionLogList.length();
				for( int i=0;i< size;i++ ) //log details
				{
					JSONObject executedActionDetailsFromSite24x7 = actionLogList.getJSONObject(i);
					JSONObject thirdpartyDetails = null;
					if( executedActionDetailsFromSite24x7.has("thirdparty_details") && executedActionDetailsFromSite24x7.has("action_id") )
					{
						thirdpartyDetails = (JSONObject) executedActionDetailsFromSite24x7.get("thirdparty_details");
						Long actionId = executedActionDetailsFromSite24x7.getLong("action_id");
						// getString throws when a log entry lacks action_reason or action_name,
						// which aborts the whole run into the catch block.
						String actionResult = executedActionDetailsFromSite24x7.getString("action_reason");
						String actionName = executedActionDetailsFromSite24x7.getString("action_name");
						for( int j=0;j<initiatedActionListFromDB.length();j++ ) //Iterating sdp action stored in db
						{
							JSONObject initiatedActionDetailsFromDB  = initiatedActionListFromDB.getJSONObject(j);
							Long initiatedWoToActionId = initiatedActionDetailsFromDB.getLong("woToActionId");
							Long initiatedActionWorkOrderId = initiatedActionDetailsFromDB.getLong("workOrderId");
							Long actionStartTime = initiatedActionDetailsFromDB.getLong("actionStartTime");
							Long currentTime = System.currentTimeMillis();
							if( thirdpartyDetails != null )
							{
								String thirdpartyId = thirdpartyDetails.getString("thirdparty_id");
								Long woToActionIdFromSite24x7 = 0l, actionStartTimeSentFromSdpToSite24x7 = 0l;
								if( thirdpartyId != null )
								{
									// Example: thirdparty_id 42-1700000000000 gives woToActionId
									// 42 and start time 1700000000000; an ID without a hyphen
									// leaves the start time 0, so it matches only a row whose
									// stored start time is 0.
									String[] tempArr = thirdpartyId.split("-");
									woToActionIdFromSite24x7 = Long.parseLong(tempArr[0]);
									if(tempArr.length > 1)
										actionStartTimeSentFromSdpToSite24x7 = Long.parseLong(tempArr[1]);
								}
								if( statusUpdatedList.indexOf(initiatedWoToActionId) == -1 && initiatedWoToActionId.equals(woToActionIdFromSite24x7) && actionStartTime.equals(actionStartTimeSentFromSdpToSite24x7))
								{
									JSONObject actionToUpdateDetails = new JSONObject();
									String actionStatus = executedActionDetailsFromSite24x7.get("action_status").toString();
									String notesText = null;
									// Status 0 keeps Site24x7's action_reason as the stored
									// result; any other status counts as completed with result
									// success.
									if( actionStatus.equals("0") ) //failure
									{
										actionToUpdateDetails.put("actionStatus", SDPMenuActionStatus.FAILED.getStatus());
										actionToUpdateDetails.put("actionResult", actionResult);
										notesText = SDPMenuActionStatus.FAILED.getMessage(actionName, initiatedWoToActionId.toString(), bnd);
									}
									else
									{
										actionToUpdateDetails.put("actionStatus", SDPMenuActionStatus.COMPLETED.getStatus());
										actionToUpdateDetails.put("actionResult", "success");
										notesText = SDPMenuActionStatus.COMPLETED.getMessage(actionName, initiatedWoToActionId.toString(), bnd);
									}
									actionToUpdateDetails.put("woToActionId", initiatedWoToActionId);
									actionToUpdateDetails.put("actionId", actionId );
									actionToUpdateDetails.put("actionEndTime", System.currentTimeMillis() );
									actionStatusUpdateList.put(actionToUpdateDetails );
									statusUpdatedList.add( initiatedWoToActionId );
									// The note is added as soon as a match is found, before the
									// batched status update is saved.
									RequestNotesAPIUtil.getInstance().addNotes(initiatedActionWorkOrderId,  notesText, ServiceDeskUtil.getInstance().getSystemUser(), "true","on" );
								}
							}
						}
					}
				}
			}
			// The status update runs only when at least one action matched, so a run with no
			// matches writes nothing.
			if(actionStatusUpdateList.length() > 0 )
			{
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : updateStatusForPendingActions : actionStatusUpdateList : {0}",new Object[]{ actionStatusUpdateList} );
				SDPMenuAPI.UPDATE_MENU_STATUS.getResponse(actionStatusUpdateList);
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in updateStatusForPendingActions() {0}: ",e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks every still-initiated action older than ACTION_EXECUTION_TIMEOUT as TIMEOUT with
	 * result failure, adds a timeout note to its work order and saves all changes in one batch.
	 */
	public static void checkAndUpdateTimedOutActions() 
	{
		try
		{
			JSONArray initiatedActionListFromDB = getInitiatedActionList();
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			LOGGER.log(Level.FINE,"SITE24X7_ACTION : checkAndUpdateTimedOutActions : {0} ",new Object[]{ initiatedActionListFromDB} );
			JSONArray actionStatusUpdateList = new JSONArray();
			for( int j=0;j<initiatedActionListFromDB.length();j++ ) //Iterating sdp action stored in db
			{
				JSONObject initiatedActionDetailsFromDB  = initiatedActionListFromDB.getJSONObject(j);
				Long actionId = initiatedActionDetailsFromDB.getLong("actionId");
				String actionName = initiatedActionDetailsFromDB.getString("actionName");
				Long initiatedWoToActionId = initiatedActionDetailsFromDB.getLong("woToActionId");
				Long initiatedActionWorkOrderId = initiatedActionDetailsFromDB.getLong("workOrderId");
				Long actionStartTime = initiatedActionDetailsFromDB.getLong("actionStartTime");
				Long currentTime = System.currentTimeMillis();
				// Example: started at 1000 and checked at 62000 gives 61000 ms, above 60000, so it
				// times out; a difference of exactly 60000 does not.
				if( ( currentTime - actionStartTime ) > ACTION_EXECUTION_TIMEOUT )
				{
					JSONObject actionToUpdateDetails = new JSONObject();
					actionToUpdateDetails.put("actionId", actionId);
					actionToUpdateDetails.put("woToActionId", initiatedWoToActionId);
					actionToUpdateDetails.put("actionStatus", SDPMenuActionStatus.TIMEOUT.getStatus());
					actionToUpdateDetails.put("actionEndTime", System.currentTimeMillis() );
					actionToUpdateDetails.put("actionResult", "failure");
					actionStatusUpdateList.put(actionToUpdateDetails );
					String notesText = SDPMenuActionStatus.TIMEOUT.getMessage(actionName, initiatedWoToActionId.toString(), bnd);
					RequestNotesAPIUtil.getInstance().addNotes(initiatedActionWorkOrderId,  notesText, ServiceDeskUtil.getInstance().getSystemUser(), "true","on" );
				}
			}
			if(actionStatusUpdateList.length() > 0 )
			{
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : checkAndUpdateTimedOutActions : actionStatusUpdateList : {0}",new Object[]{ actionStatusUpdateList} );
				SDPMenuAPI.UPDATE_MENU_STATUS.getResponse(actionStatusUpdateList);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in checkAndUpdateTimedOutActions() : {0}",e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Collects the IP addresses of every asset on the work order into one list, asset by asset;
	 * duplicates across assets are kept, and an exception returns what was gathered so far.
	 */
	public static ArrayList getIpAddressAssociated(Long woID) {
		ArrayList ipAddressList = new ArrayList<> ();
		try
		{
			ArrayList associatedAssetDetailsList = Site24x7APIUtil.getAssociatedAssetDetails(woID);
			for( int i=0; i<associatedAssetDetailsList.size();i++ )
			{
				HashMap assetDetails = (HashMap)associatedAssetDetailsList.get(i);
				ArrayList ipList = (ArrayList)assetDetails.get("ipList");
				if( !ipList.isEmpty() )
				{
					ipAddressList.addAll(ipList);
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return ipAddressList;
	}
	
	/**
	 * States of an executed action. getStatus is the number stored in ACTION_STATUS, and
	 * getMessage builds the work order note from resource bundle keys, the action name and the
	 * status row ID.
	 */
	public enum SDPMenuActionStatus
	{
		INITIATED(0,null)
		{
			public String getMessage( String actionName, String uniqueId, SDResourceBundle bnd )
			{
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", '"+actionName+"' "+bnd.getString("site24x7.custom.action.initiated");
			}
		},
		COMPLETED(1,null)
		{
			public String getMessage( String actionName, String uniqueId, SDResourceBundle bnd )
			{
				// Completed and failed notes pass the logs permalink into the bundle text, so the
				// note can point to the Site24x7 automation logs page.
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", '"+actionName+"' "+bnd.getString("site24x7.custom.action.success",new Object[]{Site24x7Connector.AUTOMATION_LOGS.getPermalink()});
			}
		},
		FAILED(2,null)
		{
			public String getMessage( String actionName, String uniqueId, SDResourceBundle bnd )
			{
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", "+bnd.getString("site24x7.custom.action.failed",new Object[]{actionName,Site24x7Connector.AUTOMATION_LOGS.getPermalink()});
			}
		},
		/**
		 * Only this state has a response message; executeITAutomation checks whether a reply's
		 * message contains it.
		 */
		IN_PROGRESS(3,"Automation Execution in progress")
		{
			public String getMessage( String actionName, String uniqueId, SDResourceBundle bnd )
			{
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", '"+actionName+"' "+bnd.getString("site24x7.custom.action.in.progress");
			}
		},
		TIMEOUT(4,null)
		{
			public String getMessage( String actionName, String uniqueId, SDResourceBundle bnd )
			{
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", "+bnd.getString("site24x7.custom.action.timeout",new Object[]{actionName});
			}
		};
		
		private final int actionStatus;
		private final String responseMessage;
		
		SDPMenuActionStatus( int actionStatus, String responseMessage  )
		{
			this.actionStatus = actionStatus;
			this.responseMessage = responseMessage;
		}
		
		public int getStatus()
		{
			return actionStatus;
		}
		
		public String getResponseMessage()
		{
			return responseMessage;
		}
		
		public abstract String getMessage( String actionName, String uniqueId, SDResourceBundle bnd );
	}
	
	/**
	 * Accounts server base addresses per data center; LOOKUP has no address and is used to find a
	 * constant by its name.
	 */
	public enum ZohoAccountsDomainDetails
	{
		US("https://accounts.zoho.com"),
		EU("https://accounts.zoho.eu"),
		CN("https://accounts.zoho.cn"),
		IN("https://accounts.zoho.in"),
		AU("https://accounts.zoho.com.au"),
		JP("https://accounts.zoho.jp"),
		LOOKUP(null);
		
		private final String domain;
		
		ZohoAccountsDomainDetails( String baseUrl )
		{
			this.domain = baseUrl;
		}
		
		/** The setting sdp.monitoring.url (the monitoring service on this machine), when set, stands for every accounts server. */
		public String getOAuthUrl()
		{
			return System.getProperty("sdp.monitoring.url", domain)+ "/oauth/v2/token";
		}
		
		/**
		 * On LOOKUP, returns the constant whose name equals the code, for example EU for the code
		 * EU, or null when none matches; on any other constant, returns that constant itself.
		 */
		public ZohoAccountsDomainDetails getInstance( String dataCenterCode )
		{
			ZohoAccountsDomainDetails toReturn = null;
			if( this == LOOKUP )
			{
				for( ZohoAccountsDomainDetails zohoAccountsDomain: ZohoAccountsDomainDetails.values() )
				{
					if( zohoAccountsDomain.toString().equals(dataCenterCode) )
					{
						toReturn = zohoAccountsDomain;
					}
				}
			}
			else
			{
				toReturn = this;
			}
			return toReturn;
		}
	}
	
	/**
	 * Site24x7 base URLs per data center, with their login and sign-up paths; LOOKUP resolves a
	 * data center code by constant name.
	 */
	public enum Site24x7DomainDetails
	{
		US("https://www.site24x7.com"),
		EU("https://www.site24x7.eu"),
		CN("https://www.site24x7.cn"),
		IN("https://www.site24x7.in"),
		AU("https://site24x7.net.au"),
		JP("https://app.site24x7.jp"),
		LOOKUP(null);
		
		private final String url;
		private final String loginPath = "/login.html";
		private final String signUpPath = "/signup.html?pack=44&l=en&utm_source=sdp";
		
		Site24x7DomainDetails( String url )
		{
			this.url = url;
		}
		
		/**
		 * On LOOKUP, returns the matching center's sign-up URL; with no match, or on a specific
		 * constant, it falls through to this constant's own URL and path.
		 */
		public String getSignUpUrl(String dataCenter )
		{
			if( this == LOOKUP )
			{
				for( Site24x7DomainDetails dc : values() )
				{
					if( dc.toString().equals(dataCenter) )
					{
						return dc.url+dc.signUpPath;
					}
				}
			}
			return this.url+this.signUpPath;
		}
		
		/**
		 * Same lookup as getSignUpUrl, joined with the login path instead.
		 */
		public String getLoginUrl(String dataCenter )
		{
			if( this == LOOKUP )
			{
				for( Site24x7DomainDetails dc : values() )
				{
					if( dc.toString().equals(dataCenter) )
					{
						return dc.url+dc.loginPath;
					}
				}
			}
			return this.url+this.loginPath;
		}
		
		/**
		 * On LOOKUP, returns only the matching center's base URL, which testConnectionAndSyncMenus
		 * joins with an API path.
		 */
		public String getUrl(String dataCenter )
		{
			if( this == LOOKUP )
			{
				for( Site24x7DomainDetails dc : values() )
				{
					if( dc.toString().equals(dataCenter) )
					{
						return dc.url;
					}
				}
			}
			return this.url+this.signUpPath;
		}
		
		public String getUrl()
		{
			return this.url;
		}
	}
	
	/**
	 * HTTP methods; the connectors pass the constant's name as the requestType string.
	 */
	public enum RequestType
	{
		GET,
		PUT,
		POST,
		DELETE;
	}
	
	/**
	 * Process-wide holder for the tokens obtained while registering: fetchAndSetTokens fills it
	 * and testConnectionAndSyncMenus reads it back. getInstance creates it on first use.
	 */
	public static class Site24x7OAuthRegistrationCache
	{
		private String accessToken = null;
		private String refreshToken = null;
		private static Site24x7OAuthRegistrationCache instance = null;
	
		private Site24x7OAuthRegistrationCache()
		{
			
		}
		
		public static Site24x7OAuthRegistrationCache getInstance()
		{
			if( instance == null )
			{
				instance = new Site24x7OAuthRegistrationCache();
			}
			return instance;
		}
		
		public String getAccessToken() {
			return accessToken;
		}
	
		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
	
		public String getRefreshToken() {
			return refreshToken;
		}
	
		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}	
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Site24x7OAuthRegistrationCache : accessToken : ").append(accessToken);
			sb.append(", refreshToken : ").append(refreshToken);
			return sb.toString();
		}
	}
	
	/**
	 * Requests to the OAuth accounts server; each constant builds its own form-style POST body,
	 * ending in grant_type refresh_token or authorization_code.
	 */
	public enum ZohoAccountsConnector
	{
		GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN( RequestType.POST )
		{
			// Body example with client ID a, secret b and refresh token c:
			// client_id=a&client_secret=b&refresh_token=c&grant_type=refresh_token.
			public HashMap getConnectionDetails( Map inputDetails ) throws Exception
			{
				String clientSecret = (String)inputDetails.get("clientSecret");
				String clientId = (String)inputDetails.get("clientId");
				String refreshToken = (String)inputDetails.get("refreshToken");
				String serviceName = (String)inputDetails.get("serviceName");
				HashMap connectionDetails = new HashMap();
				connectionDetails.put( "serviceName", serviceName );
				connectionDetails.put("url", getAccountsUrl(inputDetails) );
				connectionDetails.put("ishttps", true);
				connectionDetails.put("requestType", this.getRequestType() );
				String postParameters = "client_id="+clientId+"&client_secret="+clientSecret+"&refresh_token="+refreshToken+"&grant_type=refresh_token";
				connectionDetails.put("content", postParameters);
				return connectionDetails;
			}
		},
		GET_ACCESS_TOKEN_FROM_GENERATED_CODE( RequestType.POST )
		{
			// Same shape as the refresh request, but the body carries the one-time generated code
			// as code with grant_type authorization_code.
			public HashMap getConnectionDetails( Map inputDetails ) throws Exception
			{
				String serviceName = (String)inputDetails.get("serviceName");;
				String clientId = (String)inputDetails.get("clientId");
				String clientSecret = (String)inputDetails.get("clientSecret");
				String generatedCode = (String)inputDetails.get("generatedCode");
				
				HashMap connectionDetails = new HashMap();
				connectionDetails.put( "serviceName", serviceName );
				connectionDetails.put("url", getAccountsUrl(inputDetails) );
				connectionDetails.put("ishttps", true);
				connectionDetails.put("requestType", this.getRequestType() );
				String postParameters = "client_id="+clientId+"&client_secret="+clientSecret+"&code="+generatedCode+"&grant_type=authorization_code";
				connectionDetails.put("content", postParameters);
				return connectionDetails;
			}
		};
		
		private final RequestType requestType;

		ZohoAccountsConnector( RequestType requestType)
		{
			this.requestType = requestType;
		}

		public abstract HashMap getConnectionDetails( Map inputDetails) throws Exception;
		
		public String getRequestType()
		{
			return this.requestType.toString();
		}

		/**
		 * A missing data center means the US accounts server; otherwise LOOKUP finds the server
		 * whose constant name equals the code.
		 */
		public String getAccountsUrl( Map inputDetails )
		{
			String dataCenter = (String)inputDetails.get("dataCenter");
			if( dataCenter == null ) //Zoho US. Default value
			{
				return ZohoAccountsDomainDetails.US.getOAuthUrl();
			}
			return ZohoAccountsDomainDetails.LOOKUP.getInstance( dataCenter ).getOAuthUrl();
		}
		
		/**
		 * Returns the parsed reply, a failure object with an error text for a blank reply, or null
		 * when building, sending or parsing throws.
		 */
		public JSONObject getResponse( Map inputDetails)
		{
			JSONObject toReturn = null;
			HashMap connectionDetails = null;
			try
			{
				connectionDetails = this.getConnectionDetails( inputDetails );
				
				String response = (String)CommonUtil.getInstance().getResponseObject( connectionDetails );
				//The response carries OAuth tokens, so its content is not logged
				LOGGER.log(Level.FINE,"ZohoAccountsConnector response received : {0}",new Object[]{response != null});
				if( response != null && response.trim().equals("") )
				{
					toReturn = new JSONObject();
					toReturn.put("message", "failure");
					toReturn.put("error", "Error while establishing connection to the server.");
				}
				else
				{
					toReturn = new JSONObject(response);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"ZohoAccountsConnector : Exception in getResponse : {0}",this);
				e.printStackTrace();
			}
			return toReturn;
		}
		
		/**
		 * Only GET_ACCESS_TOKEN_FROM_GENERATED_CODE does anything here; the other constant returns
		 * failure. Returns success once both tokens are cached, invalid_apikey when the reply has
		 * an error key, and failure otherwise.
		 */
		public String fetchAndSetTokens( Map oAuthDetails )
		{
			String toReturn = "failure";
			try 
			{
				if(this == ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE ) //This function is only for GET_ACCESS_TOKEN_FROM_GENERATED_CODE case	
				{
					//Get the responseObject returned by connectionDetails
					Map connectionDetails = this.getConnectionDetails( oAuthDetails );
					String response = (String)CommonUtil.getInstance().getResponseObject( (HashMap)connectionDetails );
				
					//The response carries OAuth tokens, so its content is not logged
					LOGGER.log(Level.FINE,"SITE24X7_ACTION : Site24x7Connector : fetchAndSetTokens response received : {0}",new Object[]{response != null});
				
					if( response != null && response.trim().equals("") )
					{
						toReturn = "failure"; //Let the default response string remain
					}
					else
					{
						JSONObject jsonResponse = new JSONObject(response);
						// Both tokens must be present; a reply with only an access token caches
						// nothing and stays failure unless it also has an error key.
						if( jsonResponse.has("access_token") && jsonResponse.has("refresh_token") )
						{
							Site24x7OAuthRegistrationCache.getInstance().setAccessToken( (String)jsonResponse.get("access_token") );
							Site24x7OAuthRegistrationCache.getInstance().setRefreshToken( (String)jsonResponse.get("refresh_token") );
							toReturn = "success";
						}
						else if( jsonResponse.has("error") )
						{
							toReturn = "invalid_apikey";
						}
					}
				}
			} 
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Site24x7Connector : Exception in fetchAndSetTokens : {0}",this);
				e.printStackTrace();
			}
			return toReturn;
		}
	}
	
	/**
	 * Site24x7 REST endpoints, each with its path, HTTP method and optional permalink; URLs are
	 * formed from the loaded app URL, so they follow each configuration reload.
	 */
	public enum Site24x7Connector {

		TEST_CONNECTION("/api/integration/sdp/is_valid_authtoken", RequestType.GET ,null),
		AUTOMATION_LIST("/api/it_automation", RequestType.GET ,null),
		EXECUTE_AUTOMATION("/api/it_automation/execute", RequestType.PUT ,null),
		SERVER_MONITOR_LIST("/api/server_monitors", RequestType.GET ,null),
		AUTOMATION_LOGS("/api/it_automation/logs", RequestType.GET, "/app/client#/admin/it-automation/logs" ),
		MSP_CUSTOMERS("/api/short/msp/customers", RequestType.GET ,null),;
		final private String api;
		final private RequestType requestType;
		final private String permalink;
		
		private final String contentType = "application/json;charset=UTF-8";
		
		Site24x7Connector( String api,  RequestType requestType, String permalink)
		{
			this.api = api;
			this.requestType = requestType;
			this.permalink = permalink;
		}

		public String getUrl()
		{
			return Site24x7API.getAppUrl()+api;
		}
		
		public String getAPI()
		{
			return api;
		}
		
		public String getRequestType()
		{
			return this.requestType.toString();
		}
		
		/**
		 * Only AUTOMATION_LOGS has a permalink; it is joined to the app URL and passed into
		 * completed and failed notes.
		 */
		public String getPermalink()
		{
			return Site24x7API.getAppUrl()+permalink;
		}
		
		public String getContentType()
		{
			return contentType;
		}
		
		/**
		 * Built on each call from the current access token, so a refreshed token is picked up by
		 * the next request.
		 */
		private String getAuthorizationHeader()
		{
			return "Zoho-oauthtoken "+Site24x7API.getAccessToken();
		}
		
		/**
		 * Builds the map CommonUtil.getResponseObject sends: service name, URL, https flag,
		 * method, authorization and content type. Under MSP with Site24x7 customers, every
		 * endpoint except TEST_CONNECTION also carries a Cookie header for the thread's current
		 * account, taken from accountToZaaidMap.
		 */
		public HashMap getConnectionDetails() throws Exception
		{
			HashMap connectionDetails = new HashMap();
			connectionDetails.put( "serviceName", "Site24x7" );
			connectionDetails.put("url", getUrl() );
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", this.getRequestType() );
			connectionDetails.put("authorization", this.getAuthorizationHeader() );
			connectionDetails.put("Content-Type", this.getContentType() );
			if(ServiceDeskUtil.isMSPLicense() && isSite24x7MSP && !this.equals(TEST_CONNECTION))
			{
				JSONObject headers = new JSONObject();
				headers.put("Cookie", accountToZaaidMap.get(AccountThreadLocal.getAccountId()));
				connectionDetails.put("headers", headers);
			}
			return connectionDetails;
		}
		
		/**
		 * The input map is not read; endpoint details come from the loaded configuration alone.
		 */
		public HashMap getConnectionDetails( Map inputDetails ) throws Exception
		{
			return this.getConnectionDetails( );
		}
		
		public JSONObject getResponse()
		{
			return getResponse(null);
		}
		
		/**
		 * Sends the request and parses the reply. If the reply carries the invalid-token error
		 * code, the token is refreshed and the same details are resent once with the new
		 * authorization header. A blank reply becomes an object whose message is an error text, so
		 * checks for message success fail; an exception returns null.
		 */
		public JSONObject getResponse( Map connectionDetails )
		{
			JSONObject toReturn = null;
			try
			{
				if(connectionDetails == null)
				{
					connectionDetails = this.getConnectionDetails();
				}
				
				String response = (String)CommonUtil.getInstance().getResponseObject( (HashMap)connectionDetails );
				LOGGER.log(Level.FINE,"SITE24X7_ACTION : Site24x7Connector response : {0}",new Object[]{response});
				
				Boolean retry = checkAndGenerateAccessToken(response);
				if(retry)
				{
					// The header is overwritten in the same map object, so a map passed in by the
					// caller also ends up with the new token.
					connectionDetails.put("authorization", this.getAuthorizationHeader());
					response = (String)CommonUtil.getInstance().getResponseObject( (HashMap)connectionDetails );
				}
				
				if( response != null && response.trim().equals("") )
				{
					toReturn = new JSONObject();
					toReturn.put("message", "Error while establishing connection to the server.");
				}
				else
				{
					toReturn = new JSONObject(response);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"Site24x7Connector : Exception in getResponse : {0}",this);
				e.printStackTrace();
			}
			return toReturn;
		}
		
		public String getResponseAsString()
		{
			return getResponseAsString(null);
		}
		
		/**
		 * Same send-and-retry as getResponse, reduced to a status string: success, invalid_apikey
		 * when the message contains Invalid, failure for anything else, or a fixed error text when
		 * an exception occurs.
		 */
		public String getResponseAsString(Map connectionDetails)
		{
			String toReturn = "failure";
			try
			{
				if(connectionDetails == null)
				{
					connectionDetails = this.getConnectionDetails();
				}
				
				String response = (String)CommonUtil.getInstance().getResponseObject( (HashMap)connectionDetails );
				LOGGER.log(Level.FINE,"SITE24X7_ACTION : Site24x7Connector response : {0}",new Object[]{response});
				
				Boolean retry = checkAndGenerateAccessToken(response);
				if(retry)
				{
					connectionDetails.put("authorization", this.getAuthorizationHeader());
					response = (String)CommonUtil.getInstance().getResponseObject( (HashMap)connectionDetails );
				}
					
				if( response != null && response.trim().equals("") )
				{
					toReturn = "failure"; //Let the default response string remain
				}
				else
				{
					JSONObject jsonResponse = new JSONObject(response);
					if( jsonResponse.has("message") )
					{
						String message = (String)jsonResponse.get("message");
						if(message.equals("success"))
						{
							toReturn = "success";
						}
						else if(message.contains("Invalid"))
						{
							toReturn = "invalid_apikey";
						}
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Site24x7Connector : Exception in getResponseAsString : {0}",this);
				
				toReturn = "Exception while trying to fetch response from Site24x7 server";
				e.printStackTrace();
			}
			return toReturn;
		}
		
		/**
		 * Returns true only after refreshing the token for a reply whose error_code equals the
		 * invalid-token code; null or blank replies and other codes return false. A reply that is
		 * not JSON makes the JSONObject constructor throw here, and the calling method's catch
		 * handles it.
		 */
		public Boolean checkAndGenerateAccessToken(String response) 
		{
			Boolean retry = Boolean.FALSE;
			if (response != null && !response.trim().equals("")) {
				JSONObject jsonResponse = new JSONObject(response);
				if (jsonResponse.has("error_code")) {
					Integer errorCode = Integer.parseInt(jsonResponse.get("error_code").toString());
					if (errorCode.equals(SITE24X7_INVALID_AUTH_TOKEN_ERROR_CODE)) {
						generateAccessToken();
						retry = Boolean.TRUE;
					}
				}
			}
			return retry;
		}
	}
	
	/**
	 * Database operations on request menus and on per-work-order action status rows. Each constant
	 * casts its Object input to the JSONArray or JSONObject it expects and returns a JSONObject
	 * describing the outcome.
	 */
	public static enum SDPMenuAPI
	{
		/**
		 * Saves each menu as one MenuAction row, two ExternalActions rows (the class executor and
		 * the HTML page) and two MenuToExecutor rows tying the menu to both, all in one update.
		 * Returns menusAdded with the stored IDs and names, MESSAGE duplicate when saving raises
		 * DataAccessException, or failure for other errors.
		 */
		ADD_MENU
		{
			public JSONObject getResponse( Object data)
			{
				JSONArray menuDetailsArray = (JSONArray)data;
				
				JSONObject responseObj = new JSONObject();
				try
				{
					DataObject menu_DO =DataAccessUtil.getInstance().constructDataObject();
					int size = menuDetailsArray.length();
					for( int i = 0; i < size; i++ )
					{
						JSONObject menuDetails  = menuDetailsArray.getJSONObject(i);
						Row menuRow = new Row("MenuAction");
						menuRow.set("NAME",menuDetails.get("NAME"));
						menuRow.set("DESCRIPTION", menuDetails.get("DESCRIPTION"));
						menuRow.set("MODULE", menuDetails.get("MODULE"));
						if( menuDetails.has("INTERNAL_NAME") ){
							menuRow.set("INTERNAL_NAME",menuDetails.getString("INTERNAL_NAME"));
						}
						if( menuDetails.has("SERVICEID") ){
							menuRow.set("SERVICEID",menuDetails.get("SERVICEID"));
						}
						if( menuDetails.has("THIRDPARTY_APP_ID") ){
							// The third-party ID may arrive as a number or a string; going through
							// toString lets both parse to a Long.
							menuRow.set("THIRDPARTY_APP_ID",Long.parseLong(menuDetails.get("THIRDPARTY_APP_ID").toString()));
						}
						if( menuDetails.has("FOR_TEMPLATES") ){
							menuRow.set("FOR_TEMPLATES",menuDetails.getInt("FOR_TEMPLATES"));
						}
						menu_DO.addRow(menuRow);

						//Add ExecutionAction to ExternalActions
						Row exAcRow = new Row("ExternalActions");
						exAcRow.set("EXECUTIONTYPE",menuDetails.get("EXEC_TYPE"));
						exAcRow.set("EXECUTOR",menuDetails.get("EXECUTOR"));
						menu_DO.addRow(exAcRow);

						//Add ExecutionAction to ExternalActions
						Row extActionsRow = new Row("ExternalActions");
						extActionsRow.set("EXECUTIONTYPE",menuDetails.get("EXEC_TYPE_HTML"));
						extActionsRow.set("EXECUTOR",menuDetails.get("EXECUTOR_HTML"));
						menu_DO.addRow(extActionsRow);

						//Add Menu with ExecutionAction to MenuToExecutor for the class executor
						Row menuExRow = new Row("MenuToExecutor");
						// The mapping rows copy MENUID and EXECUTORID from rows already added to
						// the same DataObject, which ties the four rows together in the single
						// update.
						menuExRow.set("MENUID",menuRow.get("MENUID"));
						menuExRow.set("EXECUTORID",exAcRow.get("EXECUTORID"));
						menu_DO.addRow(menuExRow);

						//Add Menu with ExecutionAction to MenuToExecutor for HTML
						Row menuExRowForHtml = new Row("MenuToExecutor");
						menuExRowForHtml.set("MENUID",menuRow.get("MENUID"));
						menuExRowForHtml.set("EXECUTORID",extActionsRow.get("EXECUTORID"));
						menu_DO.addRow(menuExRowForHtml);

						// Under MSP each new menu is also tied to the thread's current account in
						// the same DataObject.
						if(ServiceDeskUtil.isMSPLicense() && isSite24x7MSP){
							addMenuActionAccountMapping(menu_DO, menuRow);
						}
					}
					
					try
					{
						Row menuActionRow = null;
						Iterator<Row> menuAddedItr = null;
						DataObject menuAddedDO = ResourcesUtil.getInstance().update(menu_DO );
						JSONArray menusAddedArray = new JSONArray();
						if(menuAddedDO != null && menuAddedDO.containsTable("MenuAction"))
						{
							menuAddedItr = menuAddedDO.getRows("MenuAction");
							while(menuAddedItr.hasNext())
							{
								menuActionRow = menuAddedItr.next();
								JSONObject menuDetails = new JSONObject();
								menuDetails.put("MENUID",menuActionRow.get("MENUID"));
								menuDetails.put("NAME",menuActionRow.get("NAME"));
								menusAddedArray.put(menuDetails);
								ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Menu  " + menuDetails.getString("NAME") + " added with id " + menuDetails.getLong("MENUID"), null, 2, 1);
							}
						}
						responseObj.put("menusAdded",menusAddedArray);
						responseObj.put("MESSAGE","success");
					}
					catch(DataAccessException dae)
					{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ", dae.toString(), 1, 1);
						responseObj.put("MESSAGE","duplicate");
						dae.printStackTrace();
					}
				}
				catch(Exception ex)
				{
					try
					{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while adding menu",  ex.toString(), 1, 1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE","failure");
					LOGGER.log(Level.FINE,"SITE24X7_ACTION : Exception while adding Request Action Menu  :: {0}",ex.getMessage());
					ex.printStackTrace();
				}
				return responseObj;
			}
		},
		/**
		 * Renames stored menus: input entries are indexed by MENUID, the matching MenuAction rows
		 * are fetched, their NAME is set, and they are saved together. Empty input skips the
		 * database and returns an object with no MESSAGE key.
		 */
		UPDATE_MENU
		{
			public JSONObject getResponse( Object data)
			{
				JSONArray inputData = (JSONArray)data;
				
				JSONObject responseObj = new JSONObject();
				try
				{
					HashMap menuIdVsDetailsToUpdate = new HashMap();
					ArrayList<Long> menuIdsToUpdate = new ArrayList<Long>();
					int size = inputData.length();
					for( int i = 0; i < size; i++ )
					{
						JSONObject menuDetails  = inputData.getJSONObject(i);
						menuIdsToUpdate.add(Long.parseLong(menuDetails.get("MENUID").toString()));
						menuIdVsDetailsToUpdate.put(Long.parseLong(menuDetails.get("MENUID").toString()), menuDetails);
					}
					if(!menuIdsToUpdate.isEmpty()){
						DataObject updateMenuDO = DataAccessUtil.getInstance().get("MenuAction",new Criteria(Column.getColumn("MenuAction","MENUID"),menuIdsToUpdate.toArray(new Long[menuIdsToUpdate.size()]),8));
						try{
							Row menuActionRow = null;
							Iterator<Row> menuUpdatedItr = null;
							JSONArray menusUpdatedArray = new JSONArray();
							if(updateMenuDO != null && updateMenuDO.containsTable("MenuAction")){
								menuUpdatedItr = updateMenuDO.getRows("MenuAction");
								while(menuUpdatedItr.hasNext()){
									menuActionRow = menuUpdatedItr.next();
									Long menuId = (Long)menuActionRow.get("MENUID");
									JSONObject menuDetails = (JSONObject)menuIdVsDetailsToUpdate.get(menuId);
									menuActionRow.set("NAME", menuDetails.get("NAME"));
									JSONObject menuUpdatedDetails = new JSONObject();
									menuUpdatedDetails.put("MENUID", menuId);
									menuUpdatedDetails.put("NAME",menuDetails.get("NAME"));
									menusUpdatedArray.put(menuUpdatedDetails);
									
									updateMenuDO.updateRow(menuActionRow);
									ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Menu  " + menuDetails.getString("NAME") + " updated with id " + menuDetails.getLong("MENUID"), null, 2, 2);
								}
							}
							ResourcesUtil.getInstance().update(updateMenuDO);
							responseObj.put("menusUpdated",menusUpdatedArray);
							responseObj.put("MESSAGE","success");
						}catch(DataAccessException dae)
						{
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ",  dae.toString(), 1, 1);
							responseObj.put("MESSAGE","duplicate");
						}
					}
				}
				catch(DataAccessException dae)
				{
					try
					{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ",  dae.toString(), 1, 1);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE","duplicate");
					dae.printStackTrace();
				}
				catch(Exception ex){
					try
					{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while adding menu",  ex.toString(), 1, 1);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE","failure");
					ex.printStackTrace();
				}
				return responseObj;
			}
		},
		/**
		 * Deletes the given menus from MenuAction, MenuToTemplates, MenuToRoles and MenuToExecutor
		 * by MENUID, and their action status rows by THIRDPARTY_APP_ID. The system log entries are
		 * written for every menu before any delete runs; any exception gives MESSAGE failure
		 * without menusDeleted.
		 */
		DELETE_MENU
		{
			public JSONObject getResponse(Object data)
			{
				JSONArray inputData = (JSONArray)data;
				
				JSONObject responseObj = new JSONObject();
				ArrayList menusToDeleteList = new ArrayList();
				ArrayList thirdPartyActionIdsToDelete = new ArrayList();
				try
				{
					JSONArray menusDeletedArray = new JSONArray();
					int size = inputData.length();
					for( int i = 0; i < size; i++ )
					{
						JSONObject menuDetails  = inputData.getJSONObject(i);
						String menuId = menuDetails.get("MENUID").toString();
						String name = menuDetails.get("NAME").toString();
						JSONObject deletedMenuDetails = new JSONObject();
						deletedMenuDetails.put("MENUID",menuId);
						deletedMenuDetails.put("NAME",name);
						menusDeletedArray.put(deletedMenuDetails);
						menusToDeleteList.add(Long.parseLong(menuId) );
						if( menuDetails.has("THIRDPARTY_APP_ID") )
						{
							thirdPartyActionIdsToDelete.add(menuDetails.get("THIRDPARTY_APP_ID"));
						}
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Menu  " + menuDetails.getString("NAME") + " deleted with id " + menuDetails.getLong("MENUID"), null, 2, 3);
					}
					Criteria menu_crit = new Criteria(Column.getColumn("MenuAction","MENUID"),menusToDeleteList.toArray(new Long[menusToDeleteList.size()]),8 );
					Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates","MENUID"),menusToDeleteList.toArray(new Long[menusToDeleteList.size()]), 8);
					Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles","MENUID"),menusToDeleteList.toArray(new Long[menusToDeleteList.size()]),8);
					Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor","MENUID"),menusToDeleteList.toArray(new Long[menusToDeleteList.size()]),8);
					Criteria menuActionStatusCrit = new Criteria(Column.getColumn("MenuActionStatus","ACTION_ID"),thirdPartyActionIdsToDelete.toArray(new Long[thirdPartyActionIdsToDelete.size()]),8);
					ResourcesUtil.getInstance().delete(menu_crit);
					ResourcesUtil.getInstance().delete(tempCrit);
					ResourcesUtil.getInstance().delete(rolesCrit);
					ResourcesUtil.getInstance().delete(menuExCrit);
					ResourcesUtil.getInstance().delete(menuActionStatusCrit);
					responseObj.put("menusDeleted",menusDeletedArray);
					responseObj.put("MESSAGE","success");
				}
				
				catch(Exception ex){
					try
					{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while deleting menu",  ex.toString(), 1, 3);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE","failure");
				}
				return responseObj;
			}
		},
		/**
		 * Ignores its input and deletes every menu of the currently loaded service through
		 * DELETE_MENU; when the lookup returns no MENUS key it returns an empty object.
		 */
		DELETE_ALL_MENUS
		{
			public JSONObject getResponse(Object data)
			{
				JSONArray inputData = (JSONArray)data;
				
				JSONObject responseObj = new JSONObject();
				try
				{
					JSONObject site24x7MenuDetails  = (RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID( getServiceID() ));
					JSONArray menuDetailsArray = null;
					if( site24x7MenuDetails.has("MENUS") )
					{
						menuDetailsArray = (JSONArray)site24x7MenuDetails.get("MENUS");
						responseObj = SDPMenuAPI.DELETE_MENU.getResponse( menuDetailsArray );
					}
				}
				catch(Exception ex){
					try
					{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while deleting all Site24x7 menus",  ex.toString(), 1, 3);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE","failure");
					ex.printStackTrace();
				}
				return responseObj;
			}
		},
		/**
		 * Runs the comparison from getMenuStats, then adds, renames and deletes in that order,
		 * returning each step's result under its own key.
		 */
		SYNC_MENU
		{
			public JSONObject getResponse(Object data)
			{
				JSONArray inputData = (JSONArray)data;
				
				JSONObject toReturn = new JSONObject();
				try 
				{			
					JSONObject menuStats = Site24x7APIUtil.getMenuStats();
					if( menuStats.has("menusToAdd"))
					{
						toReturn.put("addMenuResponse", SDPMenuAPI.ADD_MENU.getResponse((JSONArray)menuStats.get("menusToAdd")));
					}
					
					if( menuStats.has("menusToUpdate"))
					{
						toReturn.put("updateMenuResponse", SDPMenuAPI.UPDATE_MENU.getResponse((JSONArray)menuStats.get("menusToUpdate")));
					}
					
					if( menuStats.has("menusToDelete"))
					{
						toReturn.put("deleteMenuResponse", SDPMenuAPI.DELETE_MENU.getResponse((JSONArray)menuStats.get("menusToDelete")));
					}
				} 
				catch (Exception e) 
				{
					LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in syncMenus() : {0} ",e.getMessage());
					e.printStackTrace();
				}
				
				return toReturn;
			}
		},
		/**
		 * Reads status rows joined with their menu (ACTION_ID to THIRDPARTY_APP_ID) and their work
		 * order mapping (ACTION_STATUS_ID), filtered by whichever of workOrderId, actionId and
		 * actionStatus the input has, combined with and. menuStatusDetails is always set; MESSAGE
		 * turns to failure on an exception, keeping the rows read up to that point.
		 */
		GET_MENU_STATUS
		{
			public JSONObject getResponse( Object inputData )
			{
				JSONObject menuQueryCriteria = (JSONObject) inputData;
				
				JSONObject responseObj = new JSONObject();
				JSONArray menusStatusArray = new JSONArray();
				responseObj.put("MESSAGE","success");
				try
				{
					Criteria cri = null;
					if( menuQueryCriteria.has("workOrderId" ) )
					{
						Long workOrderId = Long.parseLong( menuQueryCriteria.get("workOrderId").toString() );
						cri = new Criteria( Column.getColumn("WorkOrderToMenuActionStatusMapper", "WORKORDER_ID"), workOrderId, 0 );
					}
					
					if( menuQueryCriteria.has("actionId" ) )
					{
						Long actionId = Long.parseLong( menuQueryCriteria.get("actionId").toString() );
						Criteria menuCrit = new Criteria( Column.getColumn("MenuActionStatus", "ACTION_ID"), actionId, 0 );
						if(cri == null)
						{
							cri = menuCrit;
						}
						else
						{
							cri = cri.and(menuCrit);
						}
					}
					
					if( menuQueryCriteria.has("actionStatus" ) )
					{
						Long actionStatus = Long.parseLong( menuQueryCriteria.get("actionStatus").toString() );
						Criteria menuCrit = new Criteria( Column.getColumn("MenuActionStatus", "ACTION_STATUS"), actionStatus, 0 );
						if(cri == null)
						{
							cri = menuCrit;
						}
						else
						{
							cri = cri.and(menuCrit);
						}
					}
					
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuActionStatus"));
					sq.addSelectColumn(Column.getColumn("MenuActionStatus", "*"));
					Join join2 = new Join("MenuActionStatus", "MenuAction", new String[] { "ACTION_ID" }, new String[] {"THIRDPARTY_APP_ID"}, 2);
					sq.addJoin(join2);
					Join mapperJoin = new Join("MenuActionStatus", "WorkOrderToMenuActionStatusMapper", new String[] { "ACTION_STATUS_ID" }, new String[] {"ACTION_STATUS_ID"}, 2);
					sq.addJoin(mapperJoin);

					sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
					sq.addSelectColumn(Column.getColumn("WorkOrderToMenuActionStatusMapper", "*"));

					sq.setCriteria(cri);
				    DataObject menuStatusDO = DataAccessUtil.getInstance().get(sq);
				
					Row menuStatusRow = null;
					Iterator<Row> menuStatusItr = null;
					if(menuStatusDO != null && menuStatusDO.containsTable("MenuActionStatus"))
					{
						menuStatusItr = menuStatusDO.getRows("MenuActionStatus");
						while(menuStatusItr.hasNext())
						{
							JSONObject menuStatusDetails = new JSONObject();
							menuStatusRow = menuStatusItr.next();
							// The menu row is found in memory by matching its THIRDPARTY_APP_ID to
							// the status row's ACTION_ID, so its name can go into the result.
							Row menuActionRow = menuStatusDO.getRow("MenuAction", new Criteria(Column.getColumn("MenuAction", "THIRDPARTY_APP_ID"), menuStatusRow.get("ACTION_ID"), 0));
							Row menuStatusMapperRow = menuStatusDO.getRow("WorkOrderToMenuActionStatusMapper", menuStatusRow); 
							
							menuStatusDetails.put("actionName",menuActionRow.get("NAME"));

							menuStatusDetails.put("woToActionId",menuStatusRow.get("ACTION_STATUS_ID"));
							menuStatusDetails.put("workOrderId",menuStatusMapperRow.get("WORKORDER_ID"));
							menuStatusDetails.put("actionId",menuStatusRow.get("ACTION_ID"));
							menuStatusDetails.put("actionStatus",menuStatusRow.get("ACTION_STATUS"));
							menuStatusDetails.put("actionStartTime",menuStatusRow.get("ACTION_START_TIME"));
							menuStatusDetails.put("actionEndTime",menuStatusRow.get("ACTION_END_TIME"));
							menuStatusDetails.put("actionResult",menuStatusRow.get("ACTION_RESULT"));
							
							menusStatusArray.put(menuStatusDetails);
						}
					}
				}
				catch(Exception ex){
					LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in GET_MENU_STATUS :: {0}",ex.getMessage());
					ex.printStackTrace();
					responseObj.put("MESSAGE","failure");
				}
				responseObj.put( "menuStatusDetails" , menusStatusArray );
				return responseObj;
			}
		},
		/**
		 * Records the start of an action unless one is already open: if an INITIATED row exists
		 * for the same work order and action, it returns that row with inProgress true and inserts
		 * nothing. Otherwise it saves a status row plus its work order mapping and returns the
		 * stored values as menuStatusDetails.
		 */
		ADD_MENU_STATUS
		{
			public JSONObject getResponse( Object inputData)
			{
				JSONObject menuStatusDetails = (JSONObject)inputData;
				
				JSONObject responseObj = new JSONObject();
				responseObj.put("MESSAGE","success");
				try
				{
					JSONObject queryCriteria = new JSONObject();
					queryCriteria.put("workOrderId", Site24x7APIUtil.getValueFromJson( menuStatusDetails, "workOrderId") );
					queryCriteria.put("actionId", Site24x7APIUtil.getValueFromJson( menuStatusDetails, "actionId") );
					queryCriteria.put("actionStatus", SDPMenuActionStatus.INITIATED.getStatus());
					JSONObject menuStatusObj = SDPMenuAPI.GET_MENU_STATUS.getResponse(queryCriteria);
					if( menuStatusObj.has("menuStatusDetails") && ((JSONArray)menuStatusObj.get("menuStatusDetails")).length() > 0 )
					{
						JSONArray menuStatusList = (JSONArray)menuStatusObj.get("menuStatusDetails");
						responseObj.put("menuStatusDetails", menuStatusList.get(0) );
						responseObj.put("inProgress", true );
					}
					else
					{
						DataObject menuStatusDO =DataAccessUtil.getInstance().constructDataObject();
						Row menuRow = new Row("MenuActionStatus");
						menuRow.set("ACTION_ID", Site24x7APIUtil.getValueFromJson( menuStatusDetails, "actionId" ) );
						menuRow.set("ACTION_STATUS", Site24x7APIUtil.getValueFromJson( menuStatusDetails, "actionStatus" ) );
						menuRow.set("USER_ID",Site24x7APIUtil.getValueFromJson( menuStatusDetails, "userId" ));
						menuRow.set("ACTION_START_TIME",Site24x7APIUtil.getValueFromJson( menuStatusDetails, "actionStartTime" ));
						menuRow.set("ACTION_END_TIME",Site24x7APIUtil.getValueFromJson( menuStatusDetails, "actionEndTime" ));
						menuRow.set("ACTION_RESULT",Site24x7APIUtil.getValueFromJson( menuStatusDetails, "actionResult" ));
						menuStatusDO.addRow(menuRow);
		
						Row menuStatusMapperRow = new Row("WorkOrderToMenuActionStatusMapper");
						// The mapping takes ACTION_STATUS_ID from the status row added just
						// before, linking the two in the same update.
						menuStatusMapperRow.set("ACTION_STATUS_ID", menuRow.get("ACTION_STATUS_ID"));
						menuStatusMapperRow.set("WORKORDER_ID", Site24x7APIUtil.getValueFromJson( menuStatusDetails, "workOrderId" ));
						menuStatusDO.addRow(menuStatusMapperRow);
						
						DataObject menuAddedDO = ResourcesUtil.getInstance().update( menuStatusDO );
						Row menuActionRow = null;
						Iterator<Row> menuAddedItr = null;
						if(menuAddedDO != null && menuAddedDO.containsTable("MenuActionStatus"))
						{
							menuAddedItr = menuAddedDO.getRows("MenuActionStatus");
							while(menuAddedItr.hasNext())
							{
								menuActionRow = menuAddedItr.next();
								JSONObject menuDetails = new JSONObject();
								Row statusMapperRow = menuStatusDO.getRow("WorkOrderToMenuActionStatusMapper", menuActionRow);
								menuDetails.put("woToActionId",menuActionRow.get("ACTION_STATUS_ID"));
								menuDetails.put("workOrderId",statusMapperRow.get("WORKORDER_ID"));
								menuDetails.put("actionId",menuActionRow.get("ACTION_ID"));
								menuDetails.put("actionStatus",menuActionRow.get("ACTION_STATUS"));
								menuDetails.put("actionStartTime",menuActionRow.get("ACTION_START_TIME"));
								responseObj.put("menuStatusDetails", menuDetails );
							}
						}
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in ADD_MENU_STATUS :: {0}",ex.getMessage());
					ex.printStackTrace();
					responseObj.put("MESSAGE","failure");
				}
				return responseObj;
			}
		},
		/**
		 * Sets status, result and end time on rows keyed by woToActionId, which is the
		 * ACTION_STATUS_ID; entries with no matching row are left out, and empty input touches
		 * nothing.
		 */
		UPDATE_MENU_STATUS
		{
			public JSONObject getResponse( Object inputData )
			{
				JSONArray menuDetailsArray = (JSONArray)inputData;
				
				JSONObject responseObj = new JSONObject();
				responseObj.put("MESSAGE","success");
				try
				{
					HashMap menuIdVsDetailsToUpdate = new HashMap();
					ArrayList<Long> menuIdsToUpdate = new ArrayList<Long>();
					int size = menuDetailsArray.length();
					for( int i = 0; i < size; i++ )
					{
						JSONObject menuDetails  = menuDetailsArray.getJSONObject(i);
						menuIdsToUpdate.add(Long.parseLong(menuDetails.get("woToActionId").toString()));
						menuIdVsDetailsToUpdate.put(Long.parseLong(menuDetails.get("woToActionId").toString()), menuDetails);
					}
					if(!menuIdsToUpdate.isEmpty()){
						DataObject updateMenuDO = DataAccessUtil.getInstance().get("MenuActionStatus",new Criteria(Column.getColumn("MenuActionStatus","ACTION_STATUS_ID"),menuIdsToUpdate.toArray(new Long[menuIdsToUpdate.size()]),8));
						
						Row menuActionRow = null;
						Iterator<Row> menuUpdatedItr = null;
						JSONArray menusUpdatedArray = new JSONArray();
						if(updateMenuDO != null && updateMenuDO.containsTable("MenuActionStatus"))
						{
							menuUpdatedItr = updateMenuDO.getRows("MenuActionStatus");
							while(menuUpdatedItr.hasNext()){
								menuActionRow = menuUpdatedItr.next();
								Long menuId = (Long)menuActionRow.get("ACTION_STATUS_ID");
								JSONObject menuDetails = (JSONObject)menuIdVsDetailsToUpdate.get(menuId);
								menuActionRow.set("ACTION_STATUS", Site24x7APIUtil.getValueFromJson( menuDetails, "actionStatus" ));
								menuActionRow.set("ACTION_RESULT", Site24x7APIUtil.getValueFromJson( menuDetails, "actionResult" ));
								menuActionRow.set("ACTION_END_TIME", Site24x7APIUtil.getValueFromJson( menuDetails, "actionEndTime" ));
								updateMenuDO.updateRow(menuActionRow);
							}
						}
						ResourcesUtil.getInstance().update(updateMenuDO);
					}
				}
				catch(Exception ex){
					LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in UPDATE_MENU_STATUS :: {0}",ex.getMessage());
					ex.printStackTrace();
					responseObj.put("MESSAGE","failure");
				}
				return responseObj;
			}
		};
		public abstract JSONObject getResponse( Object data );
	}

	/**
	 * Asks Site24x7 for its MSP customers and, for each customer name that resolves to a known MSP
	 * account, maps that account to the cookie value zaaid=<customer zaaid>. A reply without a
	 * data array turns MSP mode off, and customers with no matching account are skipped.
	 */
	private static void loadaccountToZaaidMap()
    {
        try {
            JSONObject accountsJSON = Site24x7Connector.MSP_CUSTOMERS.getResponse();
			JSONArray accountDetails=accountsJSON.optJSONArray("data");
			if(accountDetails != null){
				// The flag is set before the loop, so a failure partway through leaves MSP mode on
				// with only the accounts mapped so far.
				isSite24x7MSP = true;
				for (int index = 0; index < accountDetails.length(); index++) {
					JSONObject accountJSON = accountDetails.getJSONObject(index);
					String accountName=accountJSON.getString("name");
					AccountUtilStub accountUtil=MSPFactory.getAccountUtil();
					Long accountId=accountUtil.getMSPAccountId(accountName);
					if(accountId != null){
						String zaaid="zaaid="+accountJSON.getString("zaaid");
						accountToZaaidMap.put(accountId, zaaid);
					}
				}
			}else{
				isSite24x7MSP= false;
			}
        } catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in loadaccountToZaaidMap::");
			e.printStackTrace();
        }
    }

	/**
	 * Adds a row tying the menu to the thread's current account to the same DataObject, so it is
	 * saved together with the menu; errors are logged and rethrown so ADD_MENU reports failure.
	 */
	private static void addMenuActionAccountMapping(DataObject menuDO, Row menuRow) throws Exception{
		try {
			Row menuActionAccountMappingRow = new Row("MenuActionAccountMapping");
			menuActionAccountMappingRow.set("MENUID", menuRow.get("MENUID"));
			menuActionAccountMappingRow.set("ACCOUNTID",AccountThreadLocal.getAccountId());
			menuDO.addRow(menuActionAccountMappingRow);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in addMenuActionAccountMapping::");
			throw e;
		}

	}
}
