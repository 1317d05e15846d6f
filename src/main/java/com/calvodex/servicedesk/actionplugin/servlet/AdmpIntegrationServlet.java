/*
 * Serves JSON endpoints that configure two things: which remote user-modification templates each
 * domain uses for a menu, and which user-creation fields are marked selected in an XML
 * configuration file. doGet and doPost dispatch on the "action" parameter. The template read
 * fetches the remote template list, compares it with the rows stored in the MenuVsTempId table,
 * repairs those rows through updateConfiguredTemplates and reads them again. The instance fields
 * hold the table name and the marker strings that all these methods share. Exceptions are caught
 * and logged, so callers always get a JSON object back, though it may be empty.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdmpIntegrationServlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(AdmpIntegrationServlet.class.getName());
	/**
	 * Table that maps a menu and a domain name to a template id; the methods below use its MENUID,
	 * DOMAINNAME and TEMPID columns.
	 */
	String menuVsTempId = "MenuVsTempId";
	/**
	 * Key of the remote response whose templates apply to every domain; it is also stored as the
	 * domain name of the fallback row when no per-domain row remains.
	 */
	String allDomains = "All Domains";
	/**
	 * TEMPLATE_NAME of the default template; its TEMPLATE_ID replaces any stored template id that
	 * the remote list no longer contains.
	 */
	String systemTemplate = "admp.mgmt.fc_layout.template_name_default_template";
    
    /**
     * A missing action, an unknown action or any exception leaves result as it stood, usually
     * "{}". Exceptions are only printed, so the client still gets a normal response.
     */
    public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
    	JSONObject result = new JSONObject();
    	String action = "";
    	try{
    		AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
    		action = request.getParameter("action");
    		// BUILD_NUMBER defaults to "0". It is parsed before the action check, so a non-numeric
    		// value makes every GET action answer "{}".
    		String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
			Integer productVersion = Integer.parseInt(admpBuildNumber);
    		if(action != null){
    			if(action.equals("GetTemplateConfiguration")){
        			Long menuId = Long.parseLong(request.getParameter("menuid"));
        			// This is null when the session has no "userID" attribute; it is passed on
        			// only to fetch the remote auth token.
        			Long userID  = (Long) request.getSession().getAttribute("userID");
			        result = getTemplateDetails(menuId, userID);
        		}else if(action.equals("GetUserCreationFields")){
        			result = admpUtil.getCreateUserFields();
        			result.put("build_number", productVersion);
        		}else if (action.equals("getUserCreationFormFields")){
        			Long userId = ServiceDeskUtil.getInstance().getUserId();
        			result = admpUtil.getUserCreationFormFields(userId);
        			result.put("build_number", productVersion);
        		}
    		}
		}catch (Exception e){
			e.printStackTrace();
		}
		response.setContentType("application/json");
		response.setHeader("Content-Disposition", "attachment; filename=response.json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result.toString());
		response.getWriter().close();
    }
    
    /**
     * Error handling matches doGet, but the JSON text is sent as text/plain.
     * UpdateUserCreationFields runs only for users with the SDAdmin role; otherwise result stays
     * "{}". UpdateTemplateConfiguration checks the role inside updateTemplateDetails.
     */
    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
    	JSONObject result = new JSONObject();
    	String action = "";
    	try{
    		action = request.getParameter("action");
    		if(action != null){
        		if(action.equals("UpdateTemplateConfiguration")){
        			Long menuId = Long.parseLong(request.getParameter("menuid"));
        			String inputFormat = request.getParameter("inputFormat");
        			// inputFormat must be a JSON array of objects carrying domainName and tempId,
        			// for example [{"domainName":"All Domains","tempId":5}].
        			JSONArray updateDetails = new JSONArray(inputFormat);
        			result = updateTemplateDetails(updateDetails, menuId);
        		}else if(action.equals("UpdateUserCreationFields") && HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
        			// field_list is a JSON array of objects, each with a "value" key naming a
        			// field to mark selected.
        			JSONArray fieldsArray = new JSONArray(request.getParameter("field_list"));
        			result = updateFieldItemsXML(fieldsArray);
        		}
    		}
		}catch (Exception e){
			e.printStackTrace();
		}
		response.setContentType("text/plain");
		response.setHeader("Content-Disposition", "attachment; filename=response.txt");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result.toString());
		response.getWriter().close();
    }
    
    /**
     * Returns allModificationTemplates, the remote map from domain name to template list, and
     * configuredTemplates, the stored rows with tempDispName added. If the remote map is empty,
     * the table is never read and configuredTemplates comes back empty.
     */
    public JSONObject getTemplateDetails(Long menuId, Long userID){
    	JSONObject templateDetails = new JSONObject();
    	JSONObject modificationTemplates = new JSONObject();
		JSONArray configuredTemplates = new JSONArray();
		// Stays 0 when the default template is not found under "All Domains".
		Long sysTemp = 0L;
		try{
			modificationTemplates = getAdmpModificationTemplates(userID);
			if(modificationTemplates.length() != 0){
				// A non-empty response without an "All Domains" key throws here, and the method
				// returns an empty object.
				JSONArray commonTemplates = modificationTemplates.getJSONArray(allDomains);
				for(int i=0; i<commonTemplates.length(); i++){
					JSONObject temp = commonTemplates.getJSONObject(i);
					if(temp.getString("TEMPLATE_NAME").equals(systemTemplate)){
						sysTemp = temp.getLong("TEMPLATE_ID");
					}
					// Appends every common template to each other domain's list, so the per-domain
					// lookups below also match common templates. Example: {"All
					// Domains":[A],"d1":[B]} becomes d1:[B,A].
					Iterator itr = modificationTemplates.keys();
					while (itr.hasNext()){
						String domainName = (String) itr.next();
						if(!domainName.equals(allDomains)){
							modificationTemplates.getJSONArray(domainName).put(temp);
						}
					}
				}
				configuredTemplates = getConfiguredTemplates(menuId);
				ArrayList deletedDomains = new ArrayList();
				JSONArray updateDetails = new JSONArray();
				for(int j = 0; j < configuredTemplates.length(); j++){
					JSONObject confJson = configuredTemplates.getJSONObject(j);
					String dName = confJson.getString("domainName");
					Long tId = confJson.getLong("tempId");
					boolean isAvailable = false;
					// The domain still exists remotely, so check that its stored template id
					// appears in that domain's list, which now includes the common templates.
					if(modificationTemplates.has(dName)){
						JSONArray tempArr = modificationTemplates.getJSONArray(dName);
						for(int k = 0; k < tempArr.length(); k++){
							JSONObject tempJson = tempArr.getJSONObject(k);
							// tId is unboxed here, so the ids are compared by value.
							if(tempJson.getLong("TEMPLATE_ID") == tId){
								isAvailable = true;
								break;
							}
						}
						if(!isAvailable){
							// Patches the in-memory entry and also queues the change, so a write
							// happens later.
							confJson.put("tempId", sysTemp);
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("domainName", dName);
							jsonObj.put("tempId", sysTemp);
							updateDetails.put(jsonObj);
						} 
					}else{
						deletedDomains.add(dName);
						// The domain is gone remotely. Rows matching only on DOMAINNAME are
						// deleted, and the entry is removed from the in-memory list further down.
						Criteria criteria = new Criteria(Column.getColumn(menuVsTempId, "DOMAINNAME"), dName, 0);
						DataAccessUtil.getInstance().delete(criteria);
					}
				}
				if(deletedDomains.size() > 0){
					configuredTemplates = getUpdatedConfiguredTemplates(configuredTemplates, deletedDomains);
				}
				// With nothing left configured, a single "All Domains" row pointing at sysTemp is
				// queued.
				if(configuredTemplates.length() == 0){
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("domainName", allDomains);
					jsonObj.put("tempId", sysTemp);
					updateDetails.put(jsonObj);
				}
				if(updateDetails.length() != 0){
					// updateConfiguredTemplates replaces every row for the menu. So when entries
					// remain, the whole patched list is written, not just the changes. Example:
					// stored [d1:7] with 7 missing remotely is written as [d1:sysTemp].
					DataObject menuObj = updateConfiguredTemplates(configuredTemplates.length() != 0 ? configuredTemplates : updateDetails, menuId);
					// Re-reads only when the write succeeded; updateConfiguredTemplates returns
					// null when it fails.
					if(menuObj != null && menuObj.containsTable(menuVsTempId)) {
						configuredTemplates = getConfiguredTemplates(menuId);
					}
				}
				for(int i=0; i<configuredTemplates.length(); i++){
					JSONObject confTemp = configuredTemplates.getJSONObject(i);
					Long tId = confTemp.getLong("tempId");
					String tempDispName = "";
					// Each remaining domain was either found in the remote map above or is "All
					// Domains", so this lookup has a list to search.
					JSONArray tempArr = modificationTemplates.getJSONArray(confTemp.getString("domainName"));
					for(int k = 0; k < tempArr.length(); k++){
						JSONObject tempJson = tempArr.getJSONObject(k);
						if(tempJson.getLong("TEMPLATE_ID") == tId){
							tempDispName = tempJson.get("TEMPLATE_DISPLAY_NAME").toString();
							break;
						}	
					}
					// Left as an empty string when no template id matches.
					confTemp.put("tempDispName", tempDispName);
				}
			}
			templateDetails.put("allModificationTemplates",modificationTemplates);
	    	templateDetails.put("configuredTemplates",configuredTemplates);
		}catch (Exception e){
			logger.log(Level.INFO, "Exception in Getting Template Details");
	        e.printStackTrace();
		}
		return templateDetails;
	}
    
    /**
     * Users without the SDAdmin role get STATUS 0 and the failure message. STATUS 1 needs the
     * write to return a DataObject that contains the MenuVsTempId table.
     */
    public JSONObject updateTemplateDetails(JSONArray updateDetails, Long menuId){
    	JSONObject result = new JSONObject();
    	result.put("STATUS", 0);
    	try{
    		result.put("MESSAGE", "Modification Templates Configuration Failed");
    		if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				DataObject menuObj = updateConfiguredTemplates(updateDetails, menuId);
				if(menuObj != null && menuObj.containsTable(menuVsTempId)) {
					result.put("STATUS", 1);
					result.put("MESSAGE", "Successfully Configured Modification Templates");
				}
			}
			
			
		}catch (Exception e){
			logger.log(Level.INFO, "Exception in Updating Modify Templates Configuration");
	        e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns an empty object when the app URL is not configured, when the reply is empty, or when
	 * any step throws.
	 */
	public JSONObject getAdmpModificationTemplates(Long userID) {
		String admpUrl = "";
		JSONObject modificationTemplates = new JSONObject();
		try{
			admpUrl = IntegrationUtil.getInstance().getMEAppURL("ADManager Plus");
			if(admpUrl != null) {
			    String content = "templateFor=UserModification";
			    AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
			    String authToken = null;
				String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
				Integer productVersion = Integer.parseInt(admpBuildNumber);
			    String templatesAPIURL = "/servlet/GetTemplateList";
			    // Builds 7230 and later call the REST endpoint with an auth ticket. Earlier builds
			    // call the servlet path with authToken left null.
			    if(productVersion >= 7230){
			    	templatesAPIURL = "/RestAPI/GetUserTemplateList";
			    	JSONObject authObject = IntegrationUtil.getInstance().getAuthToken(userID,"ADManager Plus");
			    	// Without an AuthTicket the token stays null and the request is still sent.
			    	if (authObject != null && authObject.has("AuthTicket")) {
			    		authToken = authObject.getString("AuthTicket");
			    	}
			    }
			    String resp = admpUtil.getResponseObjectFromURL(admpUrl + templatesAPIURL, "POST", content, authToken);
		        if(!resp.equals("")){
		        	modificationTemplates = new JSONObject(resp);
		        }
			}
		}catch (Exception e){
			logger.log(Level.INFO, "Exception in Getting ADMP Modify Templates ");
	        e.printStackTrace();
		}
		return modificationTemplates;
	}
	
	/**
	 * Each row for menuId becomes {domainName, tempId}. The array is empty when there are no rows
	 * or a query error occurs.
	 */
	public JSONArray getConfiguredTemplates(Long menuId) {
		JSONArray configuredTemplates = new JSONArray();
		try{
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(menuVsTempId));
			Criteria criteria = new Criteria(Column.getColumn(menuVsTempId, "MENUID"), menuId, 0);
			selQuery.setCriteria(criteria);
			selQuery.addSelectColumn(Column.getColumn(menuVsTempId,"*"));
			DataObject dataObj = DataAccessUtil.getInstance().get(selQuery);
			Iterator it = dataObj.getRows(menuVsTempId);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String dName = (String) row.get("DOMAINNAME");
				Long tId = (Long) row.get("TEMPID");
				JSONObject configTemp = new JSONObject();
				configTemp.put("domainName", dName);
				configTemp.put("tempId",tId);
				configuredTemplates.put(configTemp);
			}
		}catch (Exception e){
			logger.log(Level.INFO, "Exception in Getting Configured Templates ");
	        e.printStackTrace();
		}
		return configuredTemplates;
	}
	
	/**
	 * Deletes every row for menuId and then inserts one row per entry. Returns the DataObject
	 * holding the new rows, or an empty DataObject when updateDetails is empty, in which case
	 * nothing is deleted. Returns null on any exception.
	 */
	private DataObject updateConfiguredTemplates(JSONArray updateDetails, Long menuId) {
		try{
			DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
			if(updateDetails.length() != 0){
				Criteria criteria = new Criteria(Column.getColumn(menuVsTempId, "MENUID"), menuId, 0);
				DataAccessUtil.getInstance().delete(criteria);
				for(int i=0; i<updateDetails.length(); i++){
					JSONObject jObj = updateDetails.getJSONObject(i);
					Row row = new Row(menuVsTempId);
					row.set("MENUID",menuId);
					// getString and getLong throw when an entry lacks domainName or tempId, which
					// leads to the null return.
					row.set("DOMAINNAME",jObj.getString("domainName")); 
					row.set("TEMPID",jObj.getLong("tempId"));
					dataObj.addRow(row);
				}
				DataAccessUtil.getInstance().add(dataObj);
			}
			return dataObj;
		}catch (Exception e){
			logger.log(Level.INFO, "Exception in Updating ADMP Modify Templates in DB ");
	        e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The path is Admp.xml under the parent of the working directory. Only fields whose value text
	 * appears in fieldsArray end up with is_selected set to "true". An empty array returns STATUS
	 * 1 without reading or writing the file.
	 */
	public JSONObject updateFieldItemsXML(JSONArray fieldsArray){
		JSONObject resp = new JSONObject();
		resp.put("STATUS", 0);
		String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "resources" + File.separator + "admp" + File.separator + "conf" + File.separator + "Admp.xml";
		FileWriter writer = null;
		try{
			resp.put("MESSAGE", "User Creation Fields Configuration Failed");
			if(fieldsArray.length() > 0){
				String fields[] = new String[fieldsArray.length()];  
				
				for(int i=0; i < fieldsArray.length(); i++){
					JSONObject field = (JSONObject) fieldsArray.get(i);
					// get("value") throws when an entry has no "value" key, so the call ends with
					// STATUS 0.
					fields[i] = field.get("value").toString();
				}
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				docFactory.setIgnoringComments(true);
				DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
				Document admpXmlDoc = docBuilder.parse(xmlPath);
				NodeList htmlFieldsList = admpXmlDoc.getElementsByTagName("html_fields");
				// Only the first html_fields element is used. If there is none, htmlFields is
				// null, the loop throws and STATUS stays 0.
				Node htmlFields = htmlFieldsList.item(0);
				for(Node field = htmlFields.getFirstChild(); field != null; field = field.getNextSibling()) {
					String ldapName = "";
					// Every child element of html_fields is treated as a field; text and comment
					// nodes are skipped.
					if(field.getNodeType() == Node.ELEMENT_NODE) {
						// First pass: remembers the field's value text and resets every
						// is_selected child to "false".
						for(Node fieldProp = field.getFirstChild(); fieldProp != null; fieldProp = fieldProp.getNextSibling()) {
							if(fieldProp.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement = (Element) fieldProp;
								String nodeName = eElement.getNodeName();
								if(nodeName.equals("value")) {
									ldapName = eElement.getTextContent();
								}
								else if(nodeName.equals("is_selected")) {
									eElement.setTextContent("false");
								}
							}
						}
						// Second pass: sets the first is_selected child to "true" when the value
						// was requested. Example: fields ["mail"] selects only the field whose
						// value is "mail".
						if(Arrays.asList(fields).contains(ldapName)) {
							for(Node fieldProp = field.getFirstChild(); fieldProp != null; fieldProp = fieldProp.getNextSibling()) {
								if(fieldProp.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element) fieldProp;
									String nodeName = eElement.getNodeName();
									if(nodeName.equals("is_selected")) {
										eElement.setTextContent("true");
										break;
									}
								}
							}
						}
					}
				}
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
				DOMSource source = new DOMSource(admpXmlDoc);
				// The file is opened for overwriting only after the whole document has been
				// updated; the writer is flushed and closed in the finally block.
				writer = new FileWriter(new File(xmlPath));
				StreamResult streamResult = new StreamResult(writer);
				transformer.transform(source, streamResult);
			}
			// Also reached when fieldsArray is empty.
			resp.put("STATUS", 1);
			resp.put("MESSAGE", "Successfully Configured User Creation Fields");
		}catch (Exception e){
			logger.log(Level.INFO, "Exception in Updating Admp.xml file ");
	        e.printStackTrace();
		}finally{
			try {
				if(writer != null){
					writer.flush();
					writer.close();
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resp;
	}
	
	/**
	 * Builds a new array that keeps, in their original order, the entries whose domainName is not
	 * in removedDomainsList. optString gives "" for an entry without domainName.
	 */
	private JSONArray getUpdatedConfiguredTemplates(JSONArray templatesArray, ArrayList removedDomainsList) {
		JSONArray updatedArray = new JSONArray();
		int len = templatesArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject tempObj = templatesArray.getJSONObject(i);
			String domain = tempObj.optString("domainName");
			if(!removedDomainsList.contains(domain)) {
				updatedArray.put(tempObj);
			}
		}
		return updatedArray;
	}
}
