/*
 * Helpers for moving data between two deployments. They fetch local entity JSON either through the
 * v3 API handler chain ("OD") or through an internal v3 call ("OP"), call a remote v3 endpoint
 * over HTTP with a token header (optionally uploading a zip as multipart form data), read org
 * roles from both the remote side and the local tables, and reshape JSON. getODOrgRolesJSON and
 * getPortalInfo build on the HTTP getResponseJSON, and both email filters rely on validateEmailID.
 * The only shared state is the lazily created singleton and the static logger, apart from the
 * JVM-wide default Authenticator that the HTTP helper installs for a proxy with credentials.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPtoODMigrationUtil {
    /**
     * Created on the first getInstance call; the private constructor below leaves getInstance as
     * the only way to obtain an instance.
     */
    private static OPtoODMigrationUtil instance = null;
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(OPtoODMigrationUtil.class.getName());
    
    private OPtoODMigrationUtil() {
    }

    /**
     * After the first call this returns the same object every time, so the instance methods share
     * nothing beyond the static logger.
     */
    public static OPtoODMigrationUtil getInstance() {
        if (instance == null) {
            instance = new OPtoODMigrationUtil();
        }
        return instance;
    }

    /**
     * Only the exact string "OD" selects the framework path, with internal fields stripped. Any
     * other value, including null, goes to getResponseJSONViaOP, which ignores listInfoJSON
     * entirely.
     */
    public JSONObject getResponseJSON(String entityName, Long entityId, String parentEntityName, Long parentEntityId, JSONObject inputJSON, JSONObject listInfoJSON, String viaAPIFramework) throws Exception {
        if ("OD".equals(viaAPIFramework)) {
            return getResponseJSONViaOD(entityName, entityId, parentEntityName, parentEntityId, inputJSON, listInfoJSON, true);
        } else {
            return getResponseJSONViaOP(entityName, entityId, parentEntityName, parentEntityId, inputJSON);
        }
    }

    /**
     * Builds InputData and optional NavigationInfo, then runs a GET through the entity's
     * APIHandler. Any failure is logged at INFO and rethrown as a new Exception that carries only
     * a fixed message, so the original cause and stack are not attached.
     */
    public JSONObject getResponseJSONViaOD(String entityName, Long entityId, String parentEntityName, Long parentEntityId, JSONObject inputJSON, JSONObject listInfoJSON, Boolean skipInternalFields) throws Exception {
        JSONObject output = null;
        Entity entity = Entity.getByName(entityName);
        NavigationInfo navigationInfo = null;
        InputData inputData = null;
        try {
            // Navigation is set only when both the parent name and the parent id are present;
            // otherwise the request runs against the entity at top level. The field used is the
            // collection field that links the child entity to the parent.
            if (parentEntityName != null && parentEntityId != null) {
                Entity parentEntity = Entity.getByName(parentEntityName);// to get entity
                Field field = EntityFields.getCollectionFieldFromParentEntity(entity, parentEntity);
                navigationInfo = new NavigationInfo(parentEntity, parentEntityId, field, null);
            }
            // A single-record read happens only when there is no list info and an id is given.
            // Every other case, including both being null, becomes a list request built from
            // listInfoJSON.
            if (listInfoJSON == null && entityId != null) {
                // Under an MSP license the "site" entity uses the three-argument InputData
                // constructor; every other single-record read passes the extra true flag.
                if (ServiceDeskUtil.getInstance().isMSPLicense() && "site".equals(entityName)) {
                    inputData = new InputData(inputJSON, entity, new Long(entityId));
                } else {
                    inputData = new InputData(inputJSON, entity, new Long(entityId), true);
                }
            } else {
                inputData = new InputData(entity, listInfoJSON);
            }
            APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
            // This must be set before handleAPICall so that the handler skips authorization checks
            // for this internal read.
            apiRequest.requestPolicy.skipAuthorization = true;  // to skip authorization
            APIHandler handler = apiRequest.getAPIHandler();
            handler.handleAPICall(apiRequest);
            APIResult result = new APIResult(apiRequest.er);
            // skipInternalFields is unboxed here, so it must not be null. Internal fields are
            // removed only when it is true and a result exists, and getResultJSON runs after that
            // step.
            if (skipInternalFields && apiRequest.result != null) {
                apiRequest.result.removeInternalFields(apiRequest.entity);
            }
            output = result.getResultJSON(EntityOperation.GET);
            return output;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[]{ex.getMessage()});
            throw new Exception("Error occurred while getting response json via OD FW");
        }
    }

    /**
     * Builds an ordered navigation list, parent first and then the entity, with each map holding
     * "entity" and "id", for a GET through makeInternalAPIV3Call. A null entityId is stored as it
     * is.
     */
    public JSONObject getResponseJSONViaOP(String entityName, Long entityId, String parentEntityName, Long parentEntityId, JSONObject inputJSON) throws Exception {
        LinkedList<HashMap<String, Object>> navigationInfo = new LinkedList();
        HashMap<String, Object> entityNavInfo = new HashMap();
        if (parentEntityName != null && parentEntityId != null) {
            HashMap<String, Object> parentEntityNavInfo = new HashMap();
            parentEntityNavInfo.put("entity", parentEntityName);
            parentEntityNavInfo.put("id", parentEntityId);
            navigationInfo.add(parentEntityNavInfo);
        }
        entityNavInfo.put("entity", entityName);
        entityNavInfo.put("id", entityId);
        navigationInfo.add(entityNavInfo);

        JSONObject jsonobj = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", navigationInfo, inputJSON);
        return jsonobj;
    }
    
    /**
     * Every exception is caught inside, so a failed call returns null (or nothing parsed) instead
     * of throwing, and callers must null-check. The token goes in the Authorization header, and
     * input_data always travels as a query parameter, whatever the method.
     */
    public JSONObject getResponseJSON(String url, String input_data, String accessToken, String method, String file_path, boolean isFileUpload) throws Exception {
        JSONObject jsonObject = null;
        FileInputStream fileInputStream = null;
        HttpURLConnection connection = null;
        boolean isHttps = false;
        try {
            if (url.toLowerCase().startsWith("https:")) {
                isHttps = true;
            }
            URL connURL;
            // The JSON is URL-encoded as the value of input_data. For example, {"a":1} is appended
            // as ?input_data=%7B%22a%22%3A1%7D.
            if (input_data != null) {
                StringBuilder urlBuilder = new StringBuilder(url);
                urlBuilder.append("?input_data=");
                urlBuilder.append(URLEncoder.encode(input_data, "UTF-8"));
                connURL = new URL(urlBuilder.toString());
            } else {
                connURL = new URL(url);
            }

            // Connection specific settings
            final HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
            // The port is parsed with Integer.parseInt, so a non-numeric value ends in a caught
            // exception. The username and password entries must be non-null because isEmpty is
            // called on them; a proxy is used without credentials when either one is empty.
            if (httpProxy != null) { // check if proxy settings are there
                Proxy proxyname = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
                if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) { //if authenticated proxy
                    Authenticator authenticator = new Authenticator() {

                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return (new PasswordAuthentication(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword").toCharArray()));
                        }

                    };
                    // setDefault is JVM-wide, so these proxy credentials stay installed for later
                    // connections anywhere in the process.
                    Authenticator.setDefault(authenticator);
                }
                connection = (HttpURLConnection) connURL.openConnection(proxyname);
            } else {
                connection = (HttpURLConnection) connURL.openConnection(); // Returns a new URLConnection instance that represents a connection to the remote object referred to by the URL
            }
            if (isHttps) { // for https URLs
                connection = (HttpsURLConnection) connection;
            }
            connection.setDoOutput(true); //Indicates that the application intends to write data to the URL connection
            connection.setDoInput(true); // Indicates that the application intends to read data from the URL connection

            connection.setRequestMethod(method);

            connection.setRequestProperty("Accept", "application/vnd.calvodex.v3+json");
            connection.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken);
            // Only a 20000 ms connect timeout is set; reads keep the connection's default timeout.
            connection.setConnectTimeout(20000);

            if (isFileUpload) {
                String charset = "UTF-8";
                File zipFile = new File(file_path);
                // The boundary is the current time in milliseconds written in hex; a value of 255
                // would give "ff". The same string must appear in the header and in both delimiter
                // lines.
                String boundary = Long.toHexString(System.currentTimeMillis());
                String CRLF = "\r\n";

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // Part headers go through the text writer and are flushed before the raw bytes go
                // to the same stream. That keeps the header, blank line, file bytes and closing
                // delimiter in the right order on the wire.
                OutputStream output = connection.getOutputStream();
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

                // Send binary file.
                writer.append("--" + boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"filename\"; filename=\"" + zipFile.getName() + "\"").append(CRLF);
                writer.append("Content-Type: application/x-zip-compressed; charset=" + charset).append(CRLF);
                writer.append(CRLF).flush();
                fileInputStream = new FileInputStream(new File(file_path));
                // available() sets the chunk size, capped at 10 MiB. A 25 MiB file is read as 10,
                // 10 and 5 MiB chunks. An empty file gives a zero-length buffer, the first read
                // returns 0, and the part carries no body.
                int bytesAvailable = fileInputStream.available();

                int maxBufferSize = 10 * 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // The loop ends when a read returns 0 or -1; at the end of the file available()
                // drops to 0, so the last request has length zero.
                while (bytesRead > 0) {
                    output.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                output.flush();
                writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.

                // End of multipart/form-data.
                writer.append("--" + boundary + "--").append(CRLF).flush();
                writer.close();
                output.close();

            }

            // getResponseCode sends the request if it has not been sent yet. Codes below 400 are
            // read from the input stream, and 400 and above from the error stream, so error bodies
            // are parsed as JSON too.
            final int responseCode = connection.getResponseCode(); // 200 = Success
            InputStreamReader inputStreamReader;
            if (responseCode < 400) {
                inputStreamReader = new InputStreamReader(connection.getInputStream());
            } else {
                inputStreamReader = new InputStreamReader(connection.getErrorStream()); //error message for invalid operation(like: DELETE when there is no resource to delete)
            }

            // Lines are joined without separators, which is harmless for JSON. If the body is not
            // a JSON object, parsing throws and jsonObject stays null.
            BufferedReader br = new BufferedReader(inputStreamReader);
            StringBuffer buff = new StringBuffer();
            String str = null;
            while ((str = br.readLine()) != null) {
                buff.append(str);
            }
            br.close(); // Closing the BufferedReader
            jsonObject = new JSONObject(buff.toString()); // Converting the string to json
            
            // response_status may be an object or an array; for an array, its first element is
            // used. The response is logged at FINE unless the status is "failed" or
            // response_status is missing, in which case it is logged at INFO.
            JSONObject response_status = jsonObject.optJSONObject("response_status");

            if (response_status == null) {
                JSONArray response_array = jsonObject.optJSONArray("response_status");
                if (response_array != null) {
                    response_status = ((JSONObject) response_array.get(0));
                }
            }
            if (response_status != null && !"failed".equalsIgnoreCase(response_status.optString("status"))) {
                logger.log(Level.FINE, "json response of sdpodmigration OD API-->{0}", new Object[]{jsonObject});
            } else {
                logger.log(Level.INFO, "json response of sdpodmigration OD API-->{0}", new Object[]{jsonObject});
            }
        } catch (SocketTimeoutException e) {
            logger.log(Level.SEVERE, "SocketTimeoutException while getting data from the socket.{0}", new Object[]{e.getMessage()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path; the upload stream is closed here because the success path never
            // closes it.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }                    
            }
            if(connection != null) {
                connection.disconnect(); // Releases resources held by the connection
            }
        }
        return jsonObject;

    }
    
    /**
     * Pages through the remote org roles 100 rows at a time, with start_index 1, 101, 201 and so
     * on, until list_info reports has_more_rows false. The result maps each role name to its
     * category, xpath and id; a repeated name overwrites the earlier entry.
     */
    public JSONObject getODOrgRolesJSON(Map<String, String> odURLMap) throws Exception {
        JSONObject orgRoleFieldsJsonObj = new JSONObject();
        int start_index = 1;
        Boolean has_more_rows = true;
        String url = odURLMap.get("ondemand_url");
        url = url + "/api/v3/org_roles";
        String accessToken = odURLMap.get("accessToken");

        while (has_more_rows) {
            String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"fields_required\": [\"name\", \"associated_columnname\", \"paths\" ,\"orgrole_category\"],\"get_total_count\": true}}}";

            JSONObject responseJSON = getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
            // A null or empty response ends paging instead of retrying. A response without
            // list_info or org_roles throws out of the method.
            if(responseJSON != null && responseJSON.length() > 0){
                JSONObject list_info = (JSONObject) responseJSON.get("list_info");
                has_more_rows = list_info.getBoolean("has_more_rows");

                JSONArray orgRoleArray = (JSONArray) responseJSON.get("org_roles");

                for (int i = 0; i < orgRoleArray.length(); i++) {
                    JSONObject orgRoleJson = (JSONObject) orgRoleArray.get(i);
                    String orgRoleCategory = orgRoleJson.getJSONObject("orgrole_category").get("name").toString();
                    String orgRoleId =  orgRoleJson.getJSONObject("orgrole_category").get("id").toString();
                    JSONObject orgRoleFieldsJSONObj = new JSONObject();
                    orgRoleFieldsJSONObj.put("orgrole_category", orgRoleCategory);
                    // The xpath is the first path whose context is "Request" for the Department
                    // and Group categories, or "Requester" for all others. If nothing matches,
                    // xpath stays "" and the id starts with a bare dot. For example, xpath "a.b"
                    // with category id 7 gives id "a.b.7_orgroleid".
                    if(!orgRoleJson.isNull("paths")) {
                        JSONArray orgRolePaths = orgRoleJson.getJSONArray("paths");
                        String xpath = "";
                        for (int j = 0; j < orgRolePaths.length(); j++) {
                            JSONObject orgRolePath = (JSONObject) orgRolePaths.get(j);
                            if("Department".equals(orgRoleCategory) || "Group".equals(orgRoleCategory)) {//Department and group specific
                                if("Request".equals(orgRolePath.get("context").toString())){
                                    xpath = orgRolePath.get("xpath").toString();
                                    break;
                                }
                            } else {//for all role categories other than Department and group
                                if("Requester".equals(orgRolePath.get("context").toString())){
                                    xpath = orgRolePath.get("xpath").toString();
                                    break;
                                }
                            }
                        }
                        orgRoleFieldsJSONObj.put("xpath", xpath);
                        orgRoleFieldsJSONObj.put("id", xpath+"."+orgRoleId+"_orgroleid");
                    } else if("Organization".equals(orgRoleCategory)) {
                        orgRoleFieldsJSONObj.put("xpath",  "orgroles."+orgRoleJson.get("associated_columnname").toString());
                        orgRoleFieldsJSONObj.put("id", orgRoleId+"_orgroleid");
                    }
                    orgRoleFieldsJsonObj.put(orgRoleJson.getString("name"), orgRoleFieldsJSONObj);
                }
                start_index = start_index + 100;
            } else {
                has_more_rows = false;
            }
        }
        return orgRoleFieldsJsonObj;
    }
    
    /**
     * Reads the local OrgRoles row with the given name, joined to RoleDefinition where ORGROLEID
     * equals ROLEID. Any exception, for example when no row matches, is logged and the method
     * returns null.
     */
    public String getODOrgRoleNameForOP(String orgRoleName){
        String odOrgRoleName = null;
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            sql.addJoin(new Join("OrgRoles", "RoleDefinition", new String[] {"ORGROLEID"}, new String[] {"ROLEID"}, 1));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), orgRoleName, 0));
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            Row orgRolesrow = dobj.getFirstRow("OrgRoles");
            Long orgRoleId = orgRolesrow.getLong("ORGROLEID");
            // ORGROLEID 1 and 2 map to fixed remote names. Every other role takes its
            // RoleDefinition ROLENAME and passes it through convertToODSDPSafeString.
            if(orgRoleId.longValue() == 1L){
                odOrgRoleName = "Dept Head";
            } else if(orgRoleId.longValue() == 2L){
                odOrgRoleName = "Reporting To";
            } else {
                Row roleDefrow = dobj.getFirstRow("RoleDefinition");
                odOrgRoleName = (String) roleDefrow.get("ROLENAME");
                DefaultEntityMigrationHandler handler = new DefaultEntityMigrationHandler();
                odOrgRoleName = handler.convertToODSDPSafeString(odOrgRoleName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting OD org role name for the given OP org role name:{0} Exception: {1}", new Object[]{orgRoleName,e.getMessage()});
        }
        return odOrgRoleName;
    }
    
    /**
     * The name joins the folder path, "PreValidationFailures", a timestamp built with underscores
     * only, and ".xls". A new file name is produced whenever the formatted time differs.
     */
    public static File getPreValXLSFile() {
        DateFormat df = new SimpleDateFormat("E_MMM_dd_HH_mm_ss_zzz_yyyy");
        return new File(new StringBuffer(getPreValXLSLocation()).append("PreValidationFailures").append("_" + df.format(new Date())).append(".xls").toString());
    }
    
    /**
     * A relative path, "../Conversion/PreValidation/" with the platform separator, resolved
     * against the working directory. The trailing separator lets a file name be appended directly.
     */
    public static String getPreValXLSLocation() {
        return new StringBuffer().append("..").append(File.separator).append("Conversion").append(File.separator).append("PreValidation").append(File.separator).toString();
    }
    
    /**
     * Each value in fieldToColumnMap must be "Table:Column" and is split at the first colon, so
     * "T1:C:X" gives table "T1" and column "C:X". A value without a colon makes substring throw.
     */
    public JSONObject getResponseJSONFromDO(DataObject entityDO, HashMap<String, String> fieldToColumnMap, HashMap<String, String> jsonFieldsMap) throws Exception {
        JSONObject entityJSON = new JSONObject();
        Iterator<String> itr = fieldToColumnMap.keySet().iterator();
        while (itr.hasNext()) {
            String field = itr.next();
            String columnDetails = fieldToColumnMap.get(field);
            int index = columnDetails.indexOf(":");
            String fieldTableName = columnDetails.substring(0, index);
            String fieldColumnName = columnDetails.substring(index + 1, columnDetails.length());
            // A jsonFieldsMap entry of "datetime" wraps the value as {"value": long}. Any other
            // entry is taken as an entity name, and the value is used as a Long id for
            // getRefEntityPartialData. Values without such an entry are put as they are, and with
            // org.json a null value leaves the key out.
            Row fieldRow = entityDO.getRow(fieldTableName);

            Object value = fieldRow.get(fieldColumnName);
            if (jsonFieldsMap.containsKey(field) && value != null) {// specific to beanfields
                if ("datetime".equals(jsonFieldsMap.get(field))) {
                    JSONObject dateObj = new JSONObject();
                    dateObj.put("value", (Long) value);
                    entityJSON.put(field, dateObj);
                } else {
                    JSONObject beanObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(jsonFieldsMap.get(field)), (Long) value);
                    entityJSON.put(field, beanObj);
                }
            } else {
                entityJSON.put(field, value);
            }
        }
        return entityJSON;
    }
    
    /**
     * Each string is reduced to the first address found in it. Strings with no match are dropped
     * and logged, so the result can be shorter than the input.
     */
    public JSONArray removeinvalidmailaddress(JSONArray mailArray) {
        JSONArray vaildadddress = new JSONArray();
	for (int arrayIndex = 0; arrayIndex < mailArray.length(); arrayIndex++) {
            String mailAddress = validateEmailID(mailArray.getString(arrayIndex));
            if (mailAddress.length() > 0) {
                vaildadddress.put(mailAddress);
            } else {
                logger.log(Level.WARNING, "Invalid email id removed during zip creation  id {0}", mailArray.getString(arrayIndex));
            }
        }
        return vaildadddress;
    }
    
    /**
     * optJSONObject gives null for entries that are not objects, and JSONObject.NULL.equals(null)
     * is true, so such entries are skipped. A blank or missing email_id is skipped without
     * logging; an invalid one is logged.
     */
    public JSONArray removeInvalidMailAddressForNotifications(JSONArray mailArray) {
        JSONArray validAddress = new JSONArray();

        for (int i = 0; i < mailArray.length(); i++) {
            JSONObject mailObj = mailArray.optJSONObject(i);
            if(!JSONObject.NULL.equals(mailObj)) {
                String mail = mailObj.optString("email_id");
                if(mail != null && !"".equals(mail.trim())) {
                    String validatedMail = validateEmailID(mail);
                    if (validatedMail.length() > 0) {
                        validAddress.put(validatedMail);
                    } else {
                        logger.log(Level.WARNING, "Invalid mail id removed during zip creation id {0}", new Object[]{mail});
                    }
                }
            }
        }
        return validAddress;
    }
    
    /**
     * Extracts the first valid email address from the given text.
     *
     * @param searchText email address ,which needs to be validate
     * @return the matched email address, or an empty string if none is found
     */
    public String validateEmailID(String searchText) {
        // A null argument throws on trim. The pattern is compiled on every call. Only the matched
        // part is returned, so surrounding text such as a display name and angle brackets is
        // dropped.
        String validEmail = "";
        searchText = searchText.trim();
        // The local part starts with a word character, followed by word characters, hyphen, dot,
        // plus, apostrophe or slash. After the @ the domain must end in a dot and 2 to 22 letters,
        // optionally followed by up to two more dot-and-two-letter groups.
        String ePattern = "[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})";
        Pattern p = Pattern.compile(ePattern);

        Matcher m = p.matcher(searchText);
        if (m.find()) {
            validEmail = m.group();
        }
        return validEmail;
    }
    
    /**
     * A GET without input_data; like the HTTP helper, it returns null on failure.
     */
    public JSONObject getPortalInfo(String sdpODUrl, String accessToken) throws Exception {
        return getInstance().getResponseJSON( sdpODUrl + "/api/v3/portals", null, accessToken, "GET", null, false);
    }
    
    /**
     * Walks the keys of entityJson and renames the matching keys in modifiedJson from the account
     * names to the customer names. It then recurses into nested objects and arrays so that
     * renaming applies at every depth. modifiedJson is changed in place, and the same object is
     * returned.
     */
    public JSONObject getModifiedAttribute(JSONObject entityJson, JSONObject modifiedJson) {
        Iterator iterator = entityJson.keys();
        String key = null;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            JSONArray keyJSONArr = entityJson.optJSONArray(key);
            JSONObject keyJSONObj = entityJson.optJSONObject(key);
            String modifiedKey = key;
            if (key.equals("accountudf_fields")) {
                // modifiedJson.get throws if modifiedJson lacks this key, so the two objects must
                // share the key wherever it is renamed.
                if (modifiedJson != null) {
                    modifiedJson.put("udf_fields", modifiedJson.get(key));
                    modifiedJson.remove("accountudf_fields");
                    modifiedKey = "udf_fields";
                }
            }else if (key.equals("all_accounts")) {
                if (modifiedJson != null) {
                    modifiedJson.put("all_customer", modifiedJson.get(key));
                    modifiedJson.remove("all_accounts");
                    modifiedKey = "all_customer";
                }
            }else if (key.equals("account_group")) {
                if (modifiedJson != null) {
                    modifiedJson.put("customer_group", modifiedJson.get(key));
                    modifiedJson.remove("account_group");
                    modifiedKey = "customer_group";
                }
            }else if (key.equals("account")) {
                if (modifiedJson != null) {
                    modifiedJson.put("customer", modifiedJson.get(key));
                    modifiedJson.remove("account");
                    modifiedKey = "customer";
                }
            }else if ("associated_accounts".equals(key)) {
                // Unlike the other renames, this one happens only when entityJson's value is not
                // JSON null. It maps to "customer", the same target as "account".
                if (!entityJson.isNull("associated_accounts") && modifiedJson != null) {
                    modifiedJson.put("customer", modifiedJson.get(key));
                    modifiedJson.remove("associated_accounts");
                    modifiedKey = "customer";
                }
            }
            // The nested lookup uses the renamed key, so a child object follows its new name. A
            // null modifiedJSONObj still walks the child but changes nothing.
            if (keyJSONObj != null && modifiedJson != null) {
                JSONObject modifiedJSONObj = modifiedJson.optJSONObject(modifiedKey);
                getModifiedAttribute(keyJSONObj, modifiedJSONObj);
            }
            if (keyJSONArr != null) {
                JSONArray jArray = keyJSONArr;
                if (modifiedJson != null) {
                    JSONArray modifiedJSONArr = modifiedJson.optJSONArray(key);
                    if (modifiedJSONArr != null) {
                        JSONArray modifedJArray = modifiedJSONArr;
                        int len = jArray.length();

                        // Items are paired by position up to the length of entityJson's array. opt
                        // gives null past the end of a shorter modified array, and only JSONObject
                        // items are recursed into.
                        for (int i = 0; i < len; i++) {
                            Object item = jArray.opt(i);
                            Object modifiedItem = modifedJArray.opt(i);
                            if (item instanceof JSONObject) {
                                JSONObject obj = (JSONObject) item;
                                JSONObject modifiedObj = (JSONObject) modifiedItem;
                                getModifiedAttribute(obj, modifiedObj);
                            }
                        }
                    }
                }
            }
        }
        // The same object that was passed in, now with keys renamed, or null if null was given.
        return modifiedJson;
    }
}
