/*
 * Connects the help desk to a remote desktop-management server over HTTP, and every request
 * carries that server's API key in the Authorization header. Package and script lists arrive as
 * XML and are flattened into Hashtables. A deployment task is first saved as an ExternalTask row
 * with ExternalTaskDetails name/value rows, then sent as a createConfiguration request; the XML
 * reply either adds the collection id and status to the task or raises DCException. Announcements
 * are sent as JSON with their target users grouped by domain, and the id returned on success is
 * written back to the Announcement row. The only shared state is the lazily built singleton and
 * the cached OS name.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;

import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DCUtil 
{

	
	/**
	 * Built on the first getInstance call and reused after that; the class has no instance fields,
	 * so one object serves every caller.
	 */
	private static DCUtil dcUtil = null;
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(DCUtil.class.getName());
	public static final String DC_MDM_PLUGIN_MODE = "DC_MDM_PLUGIN_MODE";
	public static final String DESKTOPCENTRAL="DESKTOPCENTRAL";
	public static final int DC_COMPATABLE_BUILD_NUMBER = 80237;
	public static final String MDM_HOME = "mdmHome";
	public static final String DC_HOME_URL = "/webclient#/uems/home/";
	public static final String DC_MDM_HOME_URL = "mdmTab.do?actionToCall=showHomePage";
	public static final String DC_CODE = "DCEE";
	public static final String DC_SERVICE_NAME = "UEM Products";
	public static final String STATUS="DesktopCentral_status";
	public static final String STATUS_MESSAGE="DesktopCentral_statusMessage"; 
	
	private DCUtil()
	{
	}

	/**
	 * Returns the single shared object, and builds it only while the static field is still null.
	 */
	public static DCUtil getInstance()
	{
		if(dcUtil == null)
		{
			dcUtil = new DCUtil();
		}
		return dcUtil;
	}

	/**
	 * Sends a GET fetchPackages request and turns each SWPackage element of the XML reply into a
	 * map of its package_name, package_id and package_type attributes. The table is keyed by
	 * package_id, so a later element with the same id replaces an earlier one. For example,
	 * package_id="7" package_name="Zip" package_type="msi" gives key "7" mapped to those three
	 * values. Each element must carry all three attributes, because their values are read without
	 * a null check.
	 */
	public Hashtable getSoftwaresFromDC() throws Exception
	{
		String servletUrl = "/DCRequestServlet";
		String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
		String url = servletUrl+"?action=fetchPackages";

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
		headers.put("Authorization", appApiKey);

		String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url, headers, null, "GET");
		
		// The reply is parsed with the DocumentBuilder supplied by SecurityUtil; an empty or
		// malformed reply makes parse throw, and the exception leaves this method.
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
		InputSource inputSource = new InputSource( new StringReader( responseFromRemote ) );
		Document doc =builder.parse(inputSource);
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("SWPackage");
		Hashtable table = new Hashtable();
		for(int i=0; i<list.getLength(); i++)
		{
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node packageNode = map.getNamedItem("package_name");
			String packageName=packageNode.getNodeValue();
			Node typeNode = map.getNamedItem("package_type");
			String type=typeNode.getNodeValue();
			Node packageIdNode = map.getNamedItem("package_id");
			String packageid=packageIdNode.getNodeValue();
			HashMap packMap = new HashMap();
			packMap.put("package_name",packageName);
			packMap.put("package_id",packageid);
			packMap.put("package_type",type);
			table.put(packageid,packMap);
		}
		return table;				
	}

	/**
	 * Walks only the direct children and keeps the value of the last text node, so <a>x<b/>y</a>
	 * gives "y". Child elements are not searched, and the result is null when there is no direct
	 * text child.
	 */
	public String getNodeValue(Node textNode)
	{
		String nodeValue = null;
		NodeList subList = textNode.getChildNodes();
		for( int k = 0; k < subList.getLength(); k++ )
		{
			Node subNode = subList.item( k );
			if( subNode.getNodeType() == Node.TEXT_NODE )
				nodeValue = subNode.getNodeValue();
		}
		return nodeValue;
	}

	/**
	 * Records a deployment request locally, then sends it to the remote server. The ExternalTask
	 * row is saved on its own first, so its generated TASKID exists before the detail rows and the
	 * callback address refer to it. DCOperation picks the set of detail rows and defaults to
	 * SWInstall. Any other value besides SWInstall or RunScript still gets the Task Type and
	 * target rows, but no operation-specific ones.
	 */
	public DataObject addTaskAndInvokeDC(Properties taskProps) throws MalformedURLException, IOException, DCException, Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row externalRow = new Row("ExternalTask");
		externalRow.set("CREATEDTIME", System.currentTimeMillis());
		externalRow.set("CREATEDBY", userId);
		dataObject.addRow(externalRow);
		dataObject=ResourcesUtil.getInstance().add(dataObject);
		String opType = "SWInstall";
		if(taskProps.get("DCOperation") != null )
		{
			opType = taskProps.getProperty("DCOperation");
		}
		if(opType.equals("SWInstall"))
		{
			// An install gets three detail rows: the package, the operation type, and a task name
			// built from both, e.g. "Install Zip" for OperationType "Install" and PackageName
			// "Zip".
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Software Package", taskProps.getProperty("PackageName")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type", taskProps.getProperty("OperationType")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", taskProps.getProperty("OperationType") + " "+taskProps.getProperty("PackageName")));
		}
		else if(opType.equals("RunScript"))
		{
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Script Name", taskProps.getProperty("ScriptName")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Script Args", taskProps.getProperty("ScriptArgs")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", opType  + " "+taskProps.getProperty("ScriptName")));
		}
		// Every operation gets a Task Type row, whatever branch ran above.
		dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", opType));
		// Under a standard license the target names arrive as one String; otherwise they must be a
		// String[], and the other type fails with ClassCastException. InstallFor must be set: any
		// value other than "User" is treated as workstations.
		String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
		if(licenseType != null  && licenseType.equalsIgnoreCase("standard"))
		{
			if(taskProps.getProperty("InstallFor").equals("User"))
			{
				dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", (String) taskProps.get("UserNames")));
			}
			else
			{
				dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", (String) taskProps.get("WorkstationNames")));
			}
		}
		else
		{
			if(taskProps.getProperty("InstallFor").equals("User"))
			{
				String[] userNames = (String[]) taskProps.get("UserNames");
				String names = "";
				// Each name is followed by ", ", so {"u1","u2"} becomes "u1, u2, " including the
				// last separator.
				for(int k=0; k <userNames.length; k++)
				{
					names = names + userNames[k]+", ";
				}
				dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", names));
			}
			else
			{
				String[] userNames = (String[]) taskProps.get("WorkstationNames");
				String names = "";
				for(int k=0; k <userNames.length; k++)
				{
					names = names + userNames[k]+", ";
				}
				dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", names));				
			}
		}
		// The detail rows are saved before the remote call, so they already exist while the
		// request is in flight; the TASKID for the call is read back from the updated DataObject.
		dataObject=ResourcesUtil.getInstance().update(dataObject);
		try
		{
			invokeDCAndUpdate(taskProps,(Long)dataObject.getFirstValue("ExternalTask","TASKID"));
		}
		catch(MalformedURLException malEx)
		{
			// For MalformedURLException, IOException and DCException the saved ExternalTask row is
			// deleted before the exception is rethrown; other exception types propagate without
			// that delete.
			logger.log(Level.SEVERE, "Error : {0}", new Object[]{malEx.getMessage()});
			ResourcesUtil.getInstance().delete(dataObject.getRow("ExternalTask"));
			throw malEx;
		}
		catch(IOException ioEx)
		{
			logger.log(Level.SEVERE, "Error : {0}", new Object[]{ioEx.getMessage()});
			ResourcesUtil.getInstance().delete(dataObject.getRow("ExternalTask"));
			throw ioEx;
		}
		catch(DCException dcEx)
		{
			logger.log(Level.SEVERE, "Error : {0}", new Object[]{dcEx.getMessage()});
			ResourcesUtil.getInstance().delete(dataObject.getRow("ExternalTask"));
			throw dcEx;
		}
		return dataObject;
	}

	/**
	 * Builds one ExternalTaskDetails row but does not save it; callers add it to a DataObject and
	 * persist it themselves.
	 */
	public Row addTaskDetails(Long taskId, String paramName, String paramValue) throws Exception
	{
		Row details = new Row("ExternalTaskDetails");
		details.set("TASKID", taskId);
		details.set("PARAMNAME", paramName);
		details.set("PARAMVALUE", paramValue);
		return details;
	}

	/**
	 * Asks the server to delete a configuration by collection id. The local ExternalTask rows for
	 * taskId are removed only when at least one Collection element in the reply has status
	 * "success"; any other reply leaves the local task as it is. A Collection element without a
	 * status attribute makes the loop throw.
	 */
	public void deleteDCCollection(String collectionId, Long taskId) throws Exception
	{
		String servletUrl = "/DCRequestServlet";
		String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
		String url = servletUrl+"?action=deleteConfiguration&";
		DCCommonUtil dcCommonUtil = DCCommonUtil.getInstance();
		url = dcCommonUtil.addRequestParameter(url, "collectionID", collectionId+"");
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
		headers.put("Authorization", appApiKey);
		String responseFromRemote = dcCommonUtil.fetchRemoteResponse(url, headers, null, "GET");

		Document doc = dcCommonUtil.createDocument(responseFromRemote);

		Element root = doc.getDocumentElement();
		boolean isDeleted = false;
		NodeList list = root.getElementsByTagName("Collection");
		for(int i=0;i<list.getLength();i++)
		{
			Node node = list.item(i);
			node.getChildNodes();
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String status=statusNode.getNodeValue();
			if(status.equals("success"))
			{
				isDeleted = true;
			}
		}
		if(isDeleted)
		{
			Criteria crit = new Criteria(Column.getColumn("ExternalTask", "TASKID"), taskId, 0);
			ResourcesUtil.getInstance().delete(crit);
		}
	}

	/**
	 * Builds a createConfiguration request from the task properties, sends it, and stores the
	 * server's answer against taskId. Every request targets the domain named by the Domain
	 * property with state Deploy. SWInstall adds installer fields, RunScript adds script fields,
	 * and any other DCOperation sends only the common ones. CallbackURL carries taskId, so the
	 * server's later report can be matched to this task.
	 */
	public void invokeDCAndUpdate(Properties taskProps, Long taskId) throws MalformedURLException, IOException, DCException, Exception
	{
		String servletUrl = "/DCRequestServlet";
		String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
		DCCommonUtil dcCommonUtil = DCCommonUtil.getInstance();
		String opType = "SWInstall";
		if(taskProps.get("DCOperation") != null )
		{
			opType = taskProps.getProperty("DCOperation");
		}
		// The run-as password goes in the body of a POST, not in the address.
		String credentials = null;
		servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "action", "createConfiguration");
		servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "environmentType", "domain");
		servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "state", "Deploy");
		servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "environmentValue", taskProps.getProperty("Domain"));
		if(opType.equals("SWInstall"))
		{
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "configName", "WINDOWS_INSTALLER");
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "fileType", taskProps.getProperty("InstallerType"));
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "operation", taskProps.getProperty("OperationType"));
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "packageName", taskProps.getProperty("PackageName"));
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "userName", taskProps.getProperty("RunAs"));
			// The password is added twice, as password and confirmPassword, into a separate string
			// seeded with "?". substring(1) then drops the first character, so only the name=value
			// pairs go into the body.
			credentials = dcCommonUtil.addRequestParameter("?", "password", taskProps.getProperty("Password"));
			credentials = dcCommonUtil.addRequestParameter(credentials, "confirmPassword", taskProps.getProperty("Password")).substring(1);
		}
		else if(opType.equals("RunScript"))
		{
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "configName", "CUSTOM_SCRIPT");
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "scriptProvider", "Inventory");
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "scriptArgs", taskProps.getProperty("ScriptArgs"));
			servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "inventoryFile", taskProps.getProperty("ScriptName"));
		}
		// Whether the Assets module is enabled decides the shape of the target names. With it,
		// they are a String[], empty entries are skipped, and each name becomes its own
		// includeValue. Without it, a single String is passed as one includeValue. This test is
		// not the license test used by addTaskAndInvokeDC, so callers must supply the type each
		// method expects.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
		{
			if(taskProps.getProperty("InstallFor").equals("User"))
			{
				servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "configType", "user");
				String[] userNames = (String[]) taskProps.get("UserNames");
				for(int k=0; k <userNames.length; k++)
				{
					// Blank names are skipped so that no empty includeValue is sent; a null
					// element would throw here.
					if(!userNames[k].equalsIgnoreCase(""))
					{
						servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "includeValue", userNames[k]);
					}
				}
			}
			else
			{
				servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "configType", "computer");
				String[] userNames = (String[]) taskProps.get("WorkstationNames");
				for(int k=0; k <userNames.length; k++)
				{
					if(!userNames[k].equalsIgnoreCase("")){
						servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "includeValue", userNames[k]);
					}
				}
			}
		}
		else
		{
			if(taskProps.getProperty("InstallFor").equals("User"))
			{
				servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "configType", "user");
				servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "includeValue", (String) taskProps.get("UserNames"));
			}
			else
			{
				servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "configType", "computer");
				servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "includeValue", (String) taskProps.get("WorkstationNames"));
			}
		}
		servletUrl = dcCommonUtil.addRequestParameter(servletUrl, "CallbackURL", "api/v3/DcServlet?taskId="+taskId);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
		headers.put("Authorization", appApiKey);
		// When credentials are present, the body is form-encoded and sent by POST, which replaces
		// the XML Content-Type set above. Without them the request is a GET with no body, which is
		// always the case for RunScript.
		if(credentials != null)
		{
			headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		String responseFromRemote = dcCommonUtil.fetchRemoteResponse(servletUrl, headers, credentials, credentials == null ? "GET" : "POST");

		Document doc = dcCommonUtil.createDocument(responseFromRemote);
		// A reply that createDocument cannot turn into a Document is reported as DCException with
		// code 0.
		if(doc==null)
		{
			throw new DCException("Unable to create a task.",0);
		}
		Element root = doc.getDocumentElement();
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		// Each Collection element is either a success carrying collectionId, which adds Collection
		// ID and Status detail rows for the task, or a failure carrying errorcode. The first
		// failure ends the method with DCException. Codes 1004 and 1005 also pass the element's
		// computer attribute, 1006 passes its user attribute, and other codes pass only the code
		// parsed as an int.
		NodeList list = root.getElementsByTagName("Collection");
		for(int i=0;i<list.getLength();i++)
		{
			Node node = list.item(i);
			node.getChildNodes();
			if(node.getAttributes().getNamedItem("collectionId")!=null)
			{
				String collectionId = node.getAttributes().getNamedItem("collectionId").getNodeValue();
				String status = node.getAttributes().getNamedItem("status").getNodeValue();
				Row detailsRow = addTaskDetails(taskId, "Collection ID", collectionId);
				dataObject.addRow(detailsRow);
				Row statusRow = addTaskDetails(taskId, "Status", status);
				dataObject.addRow(statusRow);
				ResourcesUtil.getInstance().add(dataObject);
			}
			else
			{
				String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();
				String message = "Unable to create a task";
				if(errorCode.equals("1004") || errorCode.equals("1005"))
				{
					String attrValue  = node.getAttributes().getNamedItem("computer").getNodeValue();
					throw new DCException(message, new Integer(errorCode).intValue(), attrValue);
				}
				else if(errorCode.equals("1006"))
				{
					String attrValue = node.getAttributes().getNamedItem("user").getNodeValue();
					throw new DCException(message, new Integer(errorCode).intValue(), attrValue);
				}
				else
				{
					throw new DCException(message, new Integer(errorCode).intValue());
				}
			}
		}
	}

	/**
	 * Sends a GET fetchScripts request and maps each ScriptDetails element's script_name to its
	 * description, using "" when there is no description. A duplicate name keeps the last
	 * description. script_name itself must be present.
	 */
	public Hashtable getScriptsFromDC() throws Exception
	{
		String servletUrl = "/DCRequestServlet";
		String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
		String url = servletUrl+"?action=fetchScripts";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
		headers.put("Authorization", appApiKey);

		String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url, headers, null, "GET");
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
		InputSource inputSource = new InputSource( new StringReader( responseFromRemote ) );
		Document doc =builder.parse(inputSource);
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("ScriptDetails");
		Hashtable scriptNames = new Hashtable();
		for(int i=0; i<list.getLength(); i++)
		{
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node packageNode = map.getNamedItem("script_name");
			String scriptName=packageNode.getNodeValue();
			String desc = "";
			Node packageNode1 = map.getNamedItem("description");
			if(packageNode1 !=null)
			{
				desc=packageNode1.getNodeValue();
			}
			scriptNames.put(scriptName, desc);
		}
		return scriptNames;				
	}

	/**
	 * Stores the flag as the DC_PLUGIN_MODE global setting under the DESKTOPCENTRAL category.
	 */
	public static void addOrUpdateDCPluginOption(String isDCPluginMode) throws Exception{
		ServiceDeskUtil.addOrUpdateGlobalConfig(DESKTOPCENTRAL, "DC_PLUGIN_MODE", isDCPluginMode);
	}

	/**
	 * Returns "true" or "false" as a string, based on whether the integration service named by
	 * DC_SERVICE_NAME is enabled, not on the DC_PLUGIN_MODE value written by
	 * addOrUpdateDCPluginOption.
	 */
	public static String getDCPluginOption() throws Exception{
		String isDCPluginMode = "false";
		if(IntegrationUtil.getInstance().isServiceEnabled(DC_SERVICE_NAME)){
			isDCPluginMode = "true";
		}
		return isDCPluginMode;
	}

	public boolean isDCSeverAndPluginEnabled() throws Exception{
		boolean isModeEnabled = DCPluginUtil.getInstance().isDCSeverAndPluginEnabled();
		return isModeEnabled;
	}

	/**
	 * Reads DC_MDM_PLUGIN_MODE under the DESKTOPCENTRAL category through ServiceDeskUtil.showLogo
	 * and returns that string unchanged.
	 */
	public static String getDCMDMPluginOption() throws Exception{
		String isDCPluginMode=ServiceDeskUtil.getInstance().showLogo(DESKTOPCENTRAL, DC_MDM_PLUGIN_MODE);
		return isDCPluginMode;
	}

	static class HostVerifier implements HostnameVerifier
	{

		@Override
		public boolean verify(String strHostName, SSLSession sslSession)
		{
			return true;
		}
	}
	
	/**
	 * Cached value of the os.name system property, filled in on the first getOsName call.
	 */
	private static String osName = null;
	  
	public static String getOsName()
	  {
	    if (osName == null)
	    {
	      osName = System.getProperty("os.name");
	    }
	    return osName;
	  }
	  
	  /**
	   * True when os.name begins with "Windows", e.g. "Windows 10"; the check is case-sensitive.
	   */
	  public static boolean isWindows()
	  {
	    return getOsName().startsWith("Windows");
	  }
	  
	  public static void resetDCMenuMap()
	  {
	    DCMenuLoader.getInstance().resetDCMenuMap();
	  }
	  
	  /**
	   * Only resets the cached menu map, and only when UEMMetaDataUtil reports UEM compatibility.
	   * Any exception is logged at INFO and swallowed, so callers never see a failure.
	   */
	  public static void fetchDCLicenseFromDC()
	  {
	    try
	    {
	      if (UEMMetaDataUtil.isUEMCompatible()) {
	        resetDCMenuMap();
	      }
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.INFO, "Exception while fetching DC license {0}", new Object[] { e });
	    }
	  }
	  
	  /**
	   * Sends an announcement to the remote server for AddAnnouncement or EditAnnouncement,
	   * compared case-insensitively; any other operation does nothing. The body holds a details
	   * object with MESSAGE, TITLE, START_TIME and END_TIME, plus Target_Details from
	   * getTargetJSON. The method is synchronized on the shared instance, so announcements are
	   * sent one at a time.
	   */
	  public synchronized void addAnnouncementToDC(String operation, Long announce_ID, Criteria criteria)
	  {
	    JSONObject result = new JSONObject();
	    String servlet = "/api/announcement";
	    try
	    {
	      if ((operation.equalsIgnoreCase("EditAnnouncement")) || (operation.equalsIgnoreCase("AddAnnouncement")))
	      {
	        DataObject announcementDO = getAnnounceInfo(announce_ID);
	        
	        String tableName = "Announcement";
	        Row announceRow = announcementDO.getRow(tableName);
	        announce_ID = (Long)announceRow.get("ANNOUNCEID");
	        String message = (String)announceRow.get("MESSAGE");
	        String title = (String)announceRow.get("TITLE");
	        Long from_date = (Long)announceRow.get("DATE_FROM");
	        Long to_date = (Long)announceRow.get("DATE_TO");
	        Boolean isPublic = (Boolean)announceRow.get("ISPUBLIC");
	        Boolean hasUserGrp = (Boolean)announceRow.get("HAS_USER_GROUP");
	        
	        JSONObject resultObj = new JSONObject();
	        resultObj.put("MESSAGE", message);
	        // &lt; and &gt; in the title are turned back into < and >, so "a &lt;b&gt;" is sent as
	        // "a <b>"; other entities stay as they are.
	        if ((title.contains("&lt;")) || (title.contains("&gt;")))
	        {
	          title = title.replaceAll("&lt;", "<");
	          title = title.replaceAll("&gt;", ">");
	        }
	        resultObj.put("TITLE", title);
	        resultObj.put("START_TIME", from_date);
	        resultObj.put("END_TIME", to_date);
	        result.put("details", resultObj);
	        
	        JSONObject tarDetail = getTargetJSON(announce_ID, isPublic.booleanValue(), hasUserGrp.booleanValue());
	        result.put("Target_Details", tarDetail);
	        // An edit goes to /api/announcement/<remote id> when a DC_ANNOUNCEMENTID is stored.
	        // With none stored, it is sent as an add instead, and logResponseInSystemLog then
	        // saves the id that comes back.
	        if (operation.equalsIgnoreCase("EditAnnouncement"))
	        {
	          Criteria editCriteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), new Long(announce_ID.longValue()), 0);
	          String dc_announceID = getDCAnnouncementID(editCriteria);
	          if (!dc_announceID.equals("")) {
	            servlet = servlet + "/" + dc_announceID;
	          } else {
	            operation = "AddAnnouncement";
	          }
	        }
	        JSONObject responseJSON = getResponseFromDC(servlet, operation, result.toString(), getDCAPIKey());
	        logResponseInSystemLog(responseJSON, announce_ID);
	      }
	    }
	    catch (ConnectException e)
	    {
	      // Only a connection failure raises the bell notification to the announcement's owner;
	      // any other exception is just logged, and the caller is not told either way.
	      logger.log(Level.WARNING, "DC is not reachable : {0}", new Object[] { e.getMessage() });
	      sendDCAnnouncementFailureNotification(announce_ID);
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.WARNING, "Exception while UPDATING Announcement to DC {0}", new Object[] { e.getMessage() });
	    }
	  }
	  
	  /**
	   * Saves one DynamicNotifications row of type dc-announcement-failure and one
	   * UserNotifications row for the announcement's USERID in a single add. It then passes the
	   * saved object to the notification cache. Errors are logged and not rethrown.
	   */
	  private void sendDCAnnouncementFailureNotification(Long announcementID)
	  {
	    try
	    {
	      DataObject announcementDO = getAnnounceInfo(announcementID);
	      
	      DataObject notificationObject = ResourcesUtil.getInstance().constructDataObject();
	      String tableName = "Announcement";
	      Row announceRow = announcementDO.getRow(tableName);
	      Row notificationRow = new Row("DynamicNotifications");
	      notificationRow.set("MODULEID", announcementID);
	      notificationRow.set("MODULE", "ANNOUNCEMENT");
	      notificationRow.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
	      notificationRow.set("NOTIFY_TYPE", "dc-announcement-failure");
	      notificationRow.set("OWNERID", null);
	      notificationObject.addRow(notificationRow);
	      
	      Row users_notifyRow = new Row("UserNotifications");
	      users_notifyRow.set("DYNAMICNOTIFICATIONID", notificationRow.get("DYNAMICNOTIFICATIONID"));
	      users_notifyRow.set("USERID", announceRow.get("USERID"));
	      notificationObject.addRow(users_notifyRow);
	      
	      DataObject dataObject = ResourcesUtil.getInstance().add(notificationObject);
	      NotificationOperationHandler.getInstance().updateUserNotificationsCache(dataObject);
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.WARNING, "Exception when displaying Bell notification for adding announcement to DC failure {0}", new Object[] { e.getMessage() });
	      e.printStackTrace();
	    }
	  }
	  
	  /**
	   * Deletes by the remote announcement id with an empty body. The same id goes to
	   * logResponseInSystemLog, which writes to the database only for Add and Edit replies.
	   */
	  public void deleteAnnouncementInDC(Long dc_announceID)
	  {
	    try
	    {
	      String servlet = "/api/announcement/" + dc_announceID;
	      JSONObject responseJSON = getResponseFromDC(servlet, "DeleteAnnouncement", "", DCBundlingUtil.getDCAPIKey());
	      logResponseInSystemLog(responseJSON, dc_announceID);
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.WARNING, "Exception while UPDATING Announcement to DC {0}", new Object[] { e.getMessage() });
	    }
	  }
	  
	  /**
	   * Posts importData as a JSON body, and also as the IMPORT_DATA parameter when it is
	   * non-empty; OPERATION_NAME is always sent. The reply is cast to JSONObject, so the channel
	   * must return one.
	   */
	  private JSONObject getResponseFromDC(String servlet, String operation, String importData, String apiKey)
	    throws IOException, JSONException, Exception
	  {
	    HashMap<String, String> parameters = new HashMap();
	    
	    parameters.put("OPERATION_NAME", operation);
	    if (!importData.equals("")) {
	      parameters.put("IMPORT_DATA", importData);
	    }
	    HashMap<String, String> headers = new HashMap();
	    headers.put("Content-Encoding", "UTF-8");
	    headers.put("Authorization", apiKey);
	    headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
	    String jsonData = importData;
	    return (JSONObject)DCAPIChannel.getInstance().performHttpPost(servlet, headers, parameters, new StringEntity(jsonData, ContentType.APPLICATION_JSON));
	  }
	  
	  /**
	   * Collects the users an announcement targets, as login name and domain rows, and hands them
	   * to getJSONfromDO. When the announcement has user groups, their members come from getSQL
	   * and are merged with this query's rows. The join chain through PortalUsers and
	   * PortalTechnicians is added whenever the announcement is not public or has user groups; a
	   * public announcement without groups queries logins with no joins. Both queries filter
	   * DOMAINNAME against "-" and sort by it, and getJSONfromDO needs that order to group users.
	   */
	  private synchronized JSONObject getTargetJSON(Long announce_ID, boolean isPublic, boolean hasUserGrp)
	    throws JSONException, Exception
	  {
	    SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
	    sq.addSelectColumn(new Column("AaaLogin", "NAME"));
	    sq.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
	    sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
	    
	    DataObject resultDO = null;
	    if (hasUserGrp) {
	      resultDO = getSQL(announce_ID);
	    }
	    if ((!isPublic) || ((hasUserGrp) && (isPublic)))
	    {
	      sq.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
	      sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
	      sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
	      sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));
	    }
	    Criteria c1 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "-", 1);
	    sq.setCriteria(c1);
	    
	    SortColumn sortClm = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);
	    sq.addSortColumn(sortClm);
	    
	    DataObject dObj = ResourcesUtil.getInstance().get(sq);
	    // getSQL returns null when the announcement maps to no user groups; then only this query's
	    // rows are used.
	    if (resultDO != null) {
	      resultDO.merge(dObj);
	    } else {
	      resultDO = dObj;
	    }
	    JSONObject tarDetail = getJSONfromDO(resultDO);
	    return tarDetail;
	  }
	  
	  /**
	   * Finds each user group mapped to the announcement and runs that group's stored query,
	   * looked up by QUERYID. The query is extended with AaaLogin columns, a join from AaaUser,
	   * the same DOMAINNAME filter and a domain sort. The results of all groups are merged into
	   * one DataObject; with no groups the result is null.
	   */
	  private DataObject getSQL(Long announce_id)
	    throws Exception
	  {
	    SelectQuery sq = new SelectQueryImpl(new Table("AnnouncementUGMapping"));
	    sq.addSelectColumn(new Column("AnnouncementUGMapping", "ANNOUNCEID"));
	    sq.addSelectColumn(new Column("AnnouncementUGMapping", "USERGROUPID"));
	    sq.addSelectColumn(new Column("AnnouncementUGMapping", "MAPPINGID"));
	    sq.addSelectColumn(new Column("UserGroups", "QUERYID"));
	    sq.addSelectColumn(new Column("UserGroups", "ID"));
	    
	    Join j1 = new Join("AnnouncementUGMapping", "UserGroups", new String[] { "USERGROUPID" }, new String[] { "ID" }, 2);
	    sq.addJoin(j1);
	    
	    Criteria c1 = new Criteria(new Column("AnnouncementUGMapping", "ANNOUNCEID"), announce_id, 0);
	    sq.setCriteria(c1);
	    
	    DataObject dObj = ResourcesUtil.getInstance().get(sq);
	    
	    Iterator itr = dObj.getRows("UserGroups");
	    DataObject finalDO = null;
	    while (itr.hasNext())
	    {
	      Row aaaloginRow = (Row)itr.next();
	      Long queryID = (Long)aaaloginRow.get("QUERYID");
	      
	      SelectQuery ugSq = QueryUtil.getSelectQuery(queryID);
	      RelationalAPI.getInstance().getSelectSQL(ugSq);
	      
	      ugSq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
	      ugSq.addSelectColumn(new Column("AaaLogin", "NAME"));
	      ugSq.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
	      
	      Join j2 = new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2);
	      ugSq.addJoin(j2);
	      Criteria crit = ugSq.getCriteria();
	      Criteria c2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "-", 1);
	      // The DOMAINNAME condition is ANDed onto the group's own criteria when it has any, so
	      // the group's filter still applies.
	      if (crit != null) {
	        crit = crit.and(c2);
	      } else {
	        crit = c2;
	      }
	      ugSq.setCriteria(crit);
	      
	      SortColumn sortClm = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);
	      ugSq.addSortColumn(sortClm);
	      
	      DataObject dObj1 = ResourcesUtil.getInstance().get(ugSq);
	      if (finalDO != null) {
	        finalDO.merge(dObj1);
	      } else {
	        finalDO = dObj1;
	      }
	    }
	    return finalDO;
	  }
	  
	  /**
	   * Turns AaaLogin rows into {"Domain":[{"Domain_Name":...,"user":[...]}]}, starting a new
	   * domain entry whenever the domain differs from the previous row, ignoring case. Rows
	   * (D1,u1),(D1,u2),(D2,u3) give two entries: D1 with u1 and u2, and D2 with u3. Only
	   * consecutive rows are grouped, so the rows must come sorted by domain. With no rows the
	   * result is an empty object without a Domain key, and on error the object built so far is
	   * returned.
	   */
	  private JSONObject getJSONfromDO(DataObject dObj)
	  {
	    JSONObject tarDetail = new JSONObject();
	    try
	    {
	      JSONObject domainJson = null;
	      JSONArray userArray = null;
	      String oldDomainName = "";
	      
	      JSONArray dmjson = new JSONArray();
	      Iterator itr = dObj.getRows("AaaLogin");
	      while (itr.hasNext())
	      {
	        Row aaaloginRow = (Row)itr.next();
	        String userName = (String)aaaloginRow.get("NAME");
	        String domainName = (String)aaaloginRow.get("DOMAINNAME");
	        // oldDomainName starts as "", so the empty-string test makes the first row always open
	        // an entry.
	        if ((!oldDomainName.equalsIgnoreCase(domainName)) || (oldDomainName.equals("")))
	        {
	          oldDomainName = domainName;
	          domainJson = new JSONObject();
	          domainJson.put("Domain_Name", domainName);
	          userArray = new JSONArray();
	          domainJson.put("user", userArray);
	          dmjson.put(domainJson);
	        }
	        userArray.put(userName);
	        // Domain is set again on every row with the same growing array, so the final object
	        // holds every entry.
	        tarDetail.put("Domain", dmjson);
	      }
	    }
	    catch (JSONException ex)
	    {
	      Logger.getLogger(DCUtil.class.getName()).log(Level.SEVERE, null, ex);
	    }
	    catch (DataAccessException ex)
	    {
	      Logger.getLogger(DCUtil.class.getName()).log(Level.SEVERE, null, ex);
	    }
	    return tarDetail;
	  }
	  
	  /**
	   * Joins the DC_ANNOUNCEMENTID values of all matching rows with commas and skips nulls, so
	   * rows holding 12 and 15 give "12,15". No match, no stored id, or an error each return "".
	   */
	  private String getDCAnnouncementID(Criteria crit)
	  {
	    String announce_id = "";
	    try
	    {
	      DataObject dataObject = DataAccessUtil.getInstance().get("Announcement", crit);
	      Iterator itr = dataObject.getRows("Announcement");
	      while (itr.hasNext())
	      {
	        Row announceRow = (Row)itr.next();
	        Long dc_announce_id = (Long)announceRow.get("DC_ANNOUNCEMENTID");
	        if (dc_announce_id != null) {
	          announce_id = announce_id + (announce_id.length() > 0 ? "," : "") + dc_announce_id;
	        }
	      }
	    }
	    catch (Exception ex)
	    {
	      logger.log(Level.WARNING, "Exception getting DC Announce ID Announcement to DC {0}", new Object[] { ex.getMessage() });
	    }
	    return announce_id;
	  }
	  
	  /**
	   * Expects a reply with operation.result.status, operation.name and operation.Details. When
	   * the status contains "Success" on an add or edit, Details.COLLECTIONID is parsed as a Long
	   * and stored as DC_ANNOUNCEMENTID on the announcement. Any other status writes
	   * result.message to the system log. A null reply, or one without operation, is ignored.
	   */
	  private void logResponseInSystemLog(JSONObject responseJSON, Long sdp_announceID)
	    throws JSONException, Exception
	  {
	    if ((responseJSON != null) && (responseJSON.has("operation")))
	    {
	      JSONObject operationResponse = responseJSON.getJSONObject("operation");
	      JSONObject resultofResponse = operationResponse.getJSONObject("result");
	      String respStatus = (String)resultofResponse.get("status");
	      if (respStatus.contains("Success"))
	      {
	        JSONObject detailResponse = operationResponse.getJSONObject("Details");
	        if ((operationResponse.get("name").equals("AddAnnouncement")) || (operationResponse.get("name").equals("EditAnnouncement")))
	        {
	          String dc_announce_id = (String)detailResponse.get("COLLECTIONID");
	          Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), Long.valueOf(sdp_announceID.longValue()), 0);
	          DataObject dataObject = DataAccessUtil.getInstance().get("Announcement", crit);
	          Row announceRow = dataObject.getRow("Announcement");
	          announceRow.set("DC_ANNOUNCEMENTID", Long.valueOf(dc_announce_id));
	          dataObject.updateRow(announceRow);
	          ResourcesUtil.getInstance().update(dataObject);
	        }
	      }
	      else
	      {
	        ServiceDeskUtil.getInstance().populateSystemLog("Announcement", 
	        		"", resultofResponse.getString("message"), "Error While Adding Announcement in " + DCBundlingUtil.getInstance().getIntegProdName(), 1, 4);
	      }
	    }
	  }
	  
	  
	  	/**
	  	 * Loads the Announcement rows matching annID; an empty result is only logged and is still
	  	 * returned to the caller.
	  	 */
	  	private synchronized DataObject getAnnounceInfo(Long annID)
	  			throws Exception
	  	{
	  		Criteria criteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annID, 0);
	  		DataObject annDO = DataAccessUtil.getInstance().get("Announcement", criteria);
	  		if (annDO.isEmpty()){
	  			logger.log(Level.WARNING, "Data Object is empty for given anouncement_id : {0}", new Object[]{annID});
	  		}
	  		return annDO;
	  	}
	  
	  /**
	   * Returns null and logs when the key cannot be read, so an Authorization header built from
	   * it will hold null.
	   */
	  public String getDCAPIKey()
	  {
	    String apiKey;
	    try
	    {
	      apiKey = DCCommonUtil.getInstance().getDCApiKey();
	    }
	    catch (Exception e)
	    {
	      apiKey = null;
	      logger.log(Level.SEVERE, "Exception while getting api key");
	      e.printStackTrace();
	    }
	    return apiKey;
	  }
	  
	  /**
	   * Asks /api/1.3/desktop/serverinfo for the server build and reads
	   * message_response.serverinfo.server_data.build_no as an int. The path is written into the
	   * caller's Properties under "servlet" before they are passed to the channel. Any failure,
	   * such as a missing key or a non-numeric build, is logged and gives 0.
	   */
	  public int getDCBuildNumberUsingAPI(String authToken, Properties prop, String moduleName, boolean isCustomTrustStore)
	  {
	    int buildNumber = 0;
	    try
	    {
	      String servletinfoURL = "/api/1.3/desktop/serverinfo";
	      prop.put("servlet", servletinfoURL);
	      
	      HashMap<String, String> headers = new HashMap();
	      headers.put("Authorization", authToken);
	      headers.put("DC-Integ-Param", "ServiceDeskPlus");
	      headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
	      
	      JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop, null, headers, moduleName, isCustomTrustStore);
	      JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
	      JSONObject serverJson = responseJSON.getJSONObject("serverinfo");
	      JSONObject buildJson = serverJson.getJSONObject("server_data");
	      String build_no = buildJson.get("build_no").toString();
	      buildNumber = Integer.parseInt(build_no);
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.WARNING, "Exception getting dc build number using apicall {0}", new Object[] { e.getMessage() });
	    }
	    return buildNumber;
	  }
	  
	  /**
	   * Shorthand for a POST with no body and no explicit content type.
	   */
	  public JSONObject commonAPICallDC(String servletUrl, boolean isAPIKeyNeeded, String apiKey)
	    throws Exception
	  {
	    return commonAPICallDC(servletUrl, isAPIKeyNeeded, apiKey, null);
	  }
	  
	  public JSONObject commonAPICallDC(String servletUrl, boolean isAPIKeyNeeded, String apiKey, JSONObject requestBody)
	    throws Exception
	  {
	    return commonAPICallDC(servletUrl, isAPIKeyNeeded, apiKey, requestBody, null);
	  }
	  
	  
	  /**
	   * Posts to servletUrl through DCAPIChannel with no request parameters. When isAPIKeyNeeded
	   * is true, a null apiKey is replaced by getDCAPIKey and the DC-Integ-Param header is added;
	   * when it is false, no Authorization header is sent at all. The body is the JSON text of
	   * requestBody, or there is none when requestBody is null. Content-Type is set only when one
	   * is given.
	   */
	  public JSONObject commonAPICallDC(String servletUrl, boolean isAPIKeyNeeded, String apiKey, JSONObject requestBody, String contentType)
	    throws Exception
	  {
	    HashMap<String, String> headers = new HashMap();
	    if (isAPIKeyNeeded)
	    {
	      if (apiKey == null) {
	        apiKey = getDCAPIKey();
	      }
	      headers.put("Authorization", apiKey);
	      headers.put("DC-Integ-Param", "ServiceDeskPlus");
	    }
	    if (contentType != null) {
	      headers.put("Content-Type", contentType);
	    }
	    headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);

	    StringEntity entity = null;
	    if (requestBody != null) {
	      entity = new StringEntity(requestBody.toString());
	    }
	    return (JSONObject)DCAPIChannel.getInstance().performHttpPost(servletUrl, headers, null, entity);
	  }

}
