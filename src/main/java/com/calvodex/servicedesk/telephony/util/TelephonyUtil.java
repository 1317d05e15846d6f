/*
 * Manages the service desk's telephony integration: finding which technicians have extensions,
 * registering and dropping the PBX connection, and recording call history. Three lookup maps built
 * from the SDUser table are cached through CacheUtil under that table's name: technician to
 * extension, extension to technician, and SIP user to extension. isTelephonyEnabled and
 * getTechExtensionList reuse these maps. Settings from the UI flow through registerService(String,
 * JSONObject, ...) into TelephonyServer and, through updateDB, into the stored integration, and
 * the no-argument registerService reads that same stored shape back. A call's Call_History row is
 * handled in three steps: addCallHistory inserts it, addPickUpCallHistory updates it when the call
 * is answered, and addHangUpCallHistory closes it, possibly raising a request for a missed call.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.telephony.TelephonyListener;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods use no instance fields; every lookup goes to CacheUtil, the database or TelephonyServer,
 * so any instance behaves the same.
 */
public class TelephonyUtil {

    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static TelephonyUtil teleUtil = null;
    private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());

    public TelephonyUtil() throws Exception {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static TelephonyUtil getInstance() throws Exception {
        if (teleUtil == null) {
            teleUtil = new TelephonyUtil();
        }
        return teleUtil;
    }

    /**
     * Reports whether the current user, taken from ServiceDeskUtil, is in the set of
     * telephony-enabled technicians supplied by UserAdminUtil. Any exception while loading the set
     * is logged and gives false.
     */
    public boolean getTelephonyEnabledForTech() throws Exception {
        boolean isTeleEnabled = false;
        //list of technicians who enabled telephony 
        HashSet telephonyEnabledList = new HashSet();
        telephonyEnabledList = (HashSet) CacheUtil.getFromCache("telephonyTechList");
        Long techId = ServiceDeskUtil.getInstance().getUserId();
        telephonyEnabledList = null;
        try {
            if (telephonyEnabledList == null) {
                ArrayList tableList = new ArrayList();
                telephonyEnabledList = UserAdminUtil.getInstance().gettelephonyEnabledTech();
                tableList.add("PortalTechnicians");//SDP table
                tableList.add("SDUser");//CTI table
                // The freshly loaded set is stored under telephonyTechList, together with the
                // names of the PortalTechnicians and SDUser tables.
                CacheUtil.addToCache("telephonyTechList", telephonyEnabledList, tableList);
                // Membership is tested with the Long user id, so the set must hold Long values for
                // a match.
                isTeleEnabled = telephonyEnabledList.contains(techId);
            } else {
                isTeleEnabled = telephonyEnabledList.contains(techId);
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception while getting telephony enabled technicians : ", ee.getMessage());
        }
        return isTeleEnabled;
    }

    /**
     * Reads the SIPUSER and EXTENSION columns of the technician's SDUser row. Returns a map with
     * the keys extNumber and sipUser, whose values may be null, or returns null when no SDUser row
     * matches.
     */
    public HashMap getTelephonyDetailsForTechId(Long techId) throws Exception {
        String extn = null;
        String sipUser = null;
        HashMap extnDetails = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), techId, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "SIPUSER"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));

        DataObject techDO = DataAccessUtil.getInstance().get(sqImpl);
        // containsTable is false when the query matched no row, which leaves extnDetails null.
        if (techDO.containsTable("SDUser")) {
            extnDetails = new HashMap();
            Row aaaUserRow = techDO.getRow("SDUser");
            extn = (String) aaaUserRow.get("EXTENSION");
            sipUser = (String) aaaUserRow.get("SIPUSER");
            extnDetails.put("extNumber", extn);
            extnDetails.put("sipUser", sipUser);
        }
        return extnDetails;
    }

    /**
     * Returns the map cached under CTI.TECHVSEXT, or builds it on a cache miss. The map runs from
     * technician USERID (Long) to EXTENSION (String) for the SDUser rows that pass the EXTENSION
     * criteria. isTelephonyEnabled uses its key set.
     */
    public HashMap getTechIDtoExtensionMap() {
        //STORING technicianh ID vs Extension nUmber 
        HashMap techvsExt = null;
        try {
            techvsExt = (HashMap) CacheUtil.getFromCache("CTI.TECHVSEXT");
            if (techvsExt == null) {
                techvsExt = new HashMap();
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));

                sqImpl.setCriteria(new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, 1));
                DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
                // When the query returns nothing, an empty map is returned but not cached, so the
                // next call queries again.
                if (!teleTechDO.isEmpty() && teleTechDO.containsTable("SDUser")) {
                    Iterator rows = teleTechDO.getRows("SDUser");
                    while (rows.hasNext()) {
                        Row teleRow = (Row) rows.next();
                        Long techID = (Long)teleRow.get("USERID");
                        String ext = (String) teleRow.get("EXTENSION");
                        techvsExt.put(techID, ext);
                    }
                    ArrayList table = new ArrayList();
                    table.add("SDUser");
                    CacheUtil.addToCache("CTI.TECHVSEXT", techvsExt, table);
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed. The result is whatever map was built so far, or
            // null if the cache lookup itself threw.
            e.printStackTrace();
        }
        return techvsExt;
    }

    /**
     * A null techID means the current user. Telephony is usable only when the Telephony
     * integration service and CTI are both enabled and the user is a key of
     * getTechIDtoExtensionMap. Example: with both enabled and the map {5=201}, techID 5 gives true
     * and 7 gives false.
     */
    public boolean isTelephonyEnabled(Long techID) throws Exception {

        if (techID == null){
            techID = ServiceDeskUtil.getInstance().getUserId();
        }
        // Checked before the map lookup, so no SDUser query runs while telephony is switched off.
        if(!(IntegrationUtil.getInstance().isServiceEnabled("Telephony") && ServiceDeskUtil.getInstance().isCTIEnabled()) ){
            return false;
        }
        HashMap techIDMap = getTechIDtoExtensionMap();
        return techIDMap.containsKey(techID);
    }

    /**
     * The reverse of getTechIDtoExtensionMap, cached under CTI.EXTVSTECH, mapping extension string
     * to USERID. Rows that share an extension collapse to one key, and the row read last wins. For
     * rows (5, 201) then (7, 201), the map holds 201 to 7.
     */
    public HashMap getExtensiontoTechIdMap() {
        //STORING Extension number vs technician ID
        HashMap extvsTech = null;
        try {
            extvsTech = (HashMap) CacheUtil.getFromCache("CTI.EXTVSTECH");
            if (extvsTech == null) {
                extvsTech = new HashMap();
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "SIPUSER"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, 1));
                DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
                // As with the technician map, an empty result is returned but not cached.
                if (!teleTechDO.isEmpty() && teleTechDO.containsTable("SDUser")) {
                    Iterator rows = teleTechDO.getRows("SDUser");
                    while (rows.hasNext()) {
                        Row teleRow = (Row) rows.next();
                        Long techid = (Long)teleRow.get("USERID");
                        String ext = (String) teleRow.get("EXTENSION");
                        String sip = (String) teleRow.get("SIPUSER");
                        extvsTech.put(ext, techid);
                    }
                    ArrayList table = new ArrayList();
                    table.add("SDUser");
                    CacheUtil.addToCache("CTI.EXTVSTECH", extvsTech, table);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extvsTech;
    }

    /**
     * Returns the extensions assigned to technicians, or null when the extension map is null. The
     * set is a live view of the map's keys, so removing an element from it changes that map.
     */
    public Set getTechExtensionList() throws Exception {
        HashMap techExt = getExtensiontoTechIdMap();
        if (techExt == null) {
            return null;
        }
        return techExt.keySet();
    }

    /**
     * Maps a SIP user name to its extension using the map cached under CTI.SIPVSEXT. The map is
     * built from whole SDUser rows that pass the EXTENSION criteria. When two rows share a SIP
     * user, the extension read last is kept.
     */
    public String getExtForSIP(String sip) {
        //STORING sip vs Extension number
        HashMap SIPvsExt = null;
        try {
            SIPvsExt = (HashMap) CacheUtil.getFromCache("CTI.SIPVSEXT");
            if (SIPvsExt == null) {
                // Fetches whole rows through the table-name form of DataAccessUtil.get, instead of
                // the select query the other two maps use.
                DataObject teleTechDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, 1));
                if (!teleTechDO.isEmpty()) {
                    SIPvsExt = new HashMap();
                    Iterator rows = teleTechDO.getRows("SDUser");
                    while (rows.hasNext()) {
                        Row teleRow = (Row) rows.next();
                        String ext = (String) teleRow.get("EXTENSION");
                        String sipUser = (String) teleRow.get("SIPUSER");
                        Long userID = (Long) teleRow.get("USERID");
                        SIPvsExt.put(sipUser, ext);
                    }
                    ArrayList table = new ArrayList();
                    table.add("SDUser");
                    CacheUtil.addToCache("CTI.SIPVSEXT", SIPvsExt, table);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The SIP user must be present in the map. A missing key, or a map left null because
        // nothing was loaded, makes this line throw NullPointerException.
        return SIPvsExt.get(sip).toString();
    }

    /**
     * Saves telephony settings. For every service except Custom it connects first, so a connection
     * failure throws before anything is stored. Only when updateDB is true are the settings
     * persisted and TelephonyServer told the active service name. The keys tLink, userName,
     * password and port are required, and getString or getInt throws when one is absent; hostName
     * is optional here.
     */
    public void registerService(String serviceName, JSONObject data, TelephonyListener telephonyListener, boolean updateDB) throws Exception {
        try {

            if (!serviceName.equals("Custom")) {
                registerService(serviceName, data.getString("tLink"), data.optString("hostName"), data.getString("userName"), data.getString("password"), data.getInt("port"), telephonyListener);
            }
            if (updateDB) {
                // updateDB catches its own errors, so setServiceName runs even when saving failed.
                updateDB(serviceName, data);
                TelephonyServer.getInstance().setServiceName(serviceName);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while registering registerService ");
            throw ex;
        }
    }

    /**
     * Turns the UI settings into the JSON shape passed to IntegrationUtil.saveServiceDetails, the
     * same shape the no-argument registerService reads back. An existing Telephony service is
     * given by its id, together with the id of its connectionDetails action when there is one. A
     * new service is given a name and a description instead.
     */
    private void updateDB(String serviceName, JSONObject data) {
        try {
            JSONObject serviceObject = new JSONObject();
            JSONObject configObject = new JSONObject();
            Long actionID = null;
            Long serviceID = IntegrationUtil.getInstance().getServiceID("Telephony");
            if (serviceID != null) {
                serviceObject.put("id", serviceID);
                actionID = IntegrationUtil.getInstance().getActionID("connectionDetails", serviceID);
            } else {
                serviceObject.put("name", "Telephony");
                serviceObject.put("description", "Telephony Integration for " + serviceName + " devices");
            }
            configObject.put("name", serviceName);
            configObject.put("createRequest", data.optBoolean("createRequest"));
            // A Custom service keeps only the script path, sent in as tLink, and gets no
            // connection action.
            if (serviceName.equals("Custom")) {
                configObject.put("scriptFile", data.getString("tLink"));
            } else {

                JSONObject actionObject = new JSONObject();
                actionObject.put("name", "connectionDetails");
                actionObject.put("description", "Action to store connection info");
                if (actionID != null) {
                    actionObject.put("id", actionID);
                }
                JSONObject requestConfig = new JSONObject();
                JSONObject authDetails = new JSONObject().put("username", data.getString("userName"));
                // A blank or empty password is left out of auth_details.
                if (data.getString("password") != null && !data.getString("password").isEmpty()) {
                    authDetails.put("password", data.getString("password"));
                }
                requestConfig.put("auth_details", authDetails);
                JSONObject requestParams = new JSONObject().put("url", data.getString("hostName")).put("port", data.getInt("port"));
                // Where tLink is stored depends on the vendor: in request_params for Avaya, and as
                // configuration.sipType for Asterisk. registerService() reads request_params.tLink
                // and falls back to sipType.
                if (serviceName.equals("Avaya")) {
                    requestParams.put("tLink", data.getString("tLink"));
                }
                if (serviceName.equals("Asterisk")) {
                    configObject.put("sipType",data.getString("tLink")) ;
                }
                requestConfig.put("request_params", requestParams);
                // Lists the password's path, auth_details.password, under encrypt_me in the stored
                // request config.
                requestConfig.put("encrypt_me", new JSONArray().put("auth_details.password"));
                actionObject.put("request_configs", requestConfig);
                serviceObject.put("actions", new JSONArray().put(actionObject));
            }

            serviceObject.put("configuration", configObject);

            // serviceID is passed as null when no Telephony service exists yet.
            IntegrationUtil.getInstance().saveServiceDetails(serviceObject, serviceID);

        } catch (Exception e) {
            // Failures are printed, not thrown.
            e.printStackTrace();
        }
    }

    /**
     * Deregisters the current service first, then registers the new one with TelephonyServer. A
     * failure in either step is logged and rethrown, wrapped as "unable to register service".
     */
    public void registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception {
        try {
            TelephonyServer.getInstance().deRegisterService();
            TelephonyServer.getInstance().registerService(serviceName, tLink, hostName, userName, password, port, telephonyListener);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while registering service registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener)", ex);
            throw new Exception("unable to register service", ex);
        }
    }

    public void deRegisterService() throws Exception {
        // Drops the active PBX connection held by TelephonyServer.
        TelephonyServer.getInstance().deRegisterService();
    }

    /**
     * Reconnects using the stored Telephony integration; updateService calls it when enabling. For
     * services other than Custom, the connection details come from the first action's
     * request_configs. A Custom service is registered with null connection fields and port -1.
     * Failures are not thrown: they are logged and an alert is added to the Telephony integration.
     */
    public void registerService() throws Exception {
        try {
            JSONObject telephonyObject = null;
            telephonyObject = IntegrationUtil.getInstance().getIntegrationService("Telephony");
            if (telephonyObject != null) {
                String serviceName = telephonyObject.getJSONObject("configuration").getString("name");
                String hostName = null;
                String tLink = null;
                String password = null;
                String userName = null;
                int port = -1;
                if (!serviceName.equals("Custom")) {
                    // Reads only actions[0], which updateDB writes as the single connectionDetails
                    // action.
                    JSONObject connectionDetails = telephonyObject.getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
                    hostName = connectionDetails.getJSONObject("request_params").getString("url");
                    port = connectionDetails.getJSONObject("request_params").getInt("port");
                    // Avaya keeps tLink in request_params. Otherwise the lookup falls back to
                    // configuration.sipType, where Asterisk keeps it, and then to an empty string
                    // when neither key exists.
                    tLink = connectionDetails.getJSONObject("request_params").optString("tLink",telephonyObject.getJSONObject("configuration").optString("sipType"));
                    // password is read with getString, so a stored config without a password
                    // throws and ends in the alert below.
                    password = connectionDetails.getJSONObject("auth_details").getString("password");
                    userName = connectionDetails.getJSONObject("auth_details").getString("username");
                }
                registerService(serviceName, tLink, hostName, userName, password, port, TelephonyListenerImpl.getInstance());
            } else {
                logger.info("Telephony integration not found");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while registering Telephony::{0}", e.getMessage());
            IntegrationUtil.getInstance().addAlert("Telephony", "Telephony server connection failed at startup. Please try updating the integration again");
        }
    }

    /**
     * Loads TelephonyService rows joined to TelephonyServer on SERVICEID, with every column of
     * both tables. Returns null if the query throws.
     */
    public DataObject getTelephonyDO() {
        DataObject telephonyDO = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TelephonyService"));
            String[] baseTableColumns1 = {"SERVICEID"};
            String[] referencedTableColumns1 = {"SERVICEID"};
            Join join1 = new Join("TelephonyService", "TelephonyServer", baseTableColumns1, referencedTableColumns1, 1);
            sqImpl.addJoin(join1);
            sqImpl.addSelectColumn(Column.getColumn("TelephonyServer", "*"));
            sqImpl.addSelectColumn(Column.getColumn("TelephonyService", "*"));
            telephonyDO = DataAccessUtil.getInstance().get(sqImpl);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while retriving dataobject", ex);
        }
        return telephonyDO;
    }

    /**
     * @return Hashtable<id,service name>
     * @throws Exception
     */
    public Hashtable getServices() throws Exception {
        // The service-id-to-name table is cached under PBX_Services with TelephonyService as its
        // table, and loaded through DBUtilities on a miss.
        Hashtable serviceNames = (Hashtable) CacheUtil.getFromCache("PBX_Services", null, true);
        if (serviceNames == null) {
            serviceNames = DBUtilities.getInstance().getKeyValueListAsHashtable("TelephonyService", null, "SERVICEID", "SERVICENAME");
            List tableNames = new ArrayList();
            tableNames.add("TelephonyService");
            CacheUtil.addToCache("PBX_Services", serviceNames, tableNames);
        }
        logger.log(Level.FINE, "Printing serviceNames :: {0}", serviceNames);
        return serviceNames;
    }

    /**
     * serviceId is boxed to Long for the lookup, so a match needs Long keys in the table. An
     * unknown id gives null.
     */
    public String getServiceName(long serviceId) throws Exception {
        Hashtable serviceIDtoName = getServices();
        return (String) serviceIDtoName.get(serviceId);
    }

    public boolean updateService(long serviceId, boolean enable) throws Exception {
        // Resolves the id to a name and delegates; an unknown id passes a null name on.
        return updateService(getServiceName(serviceId), enable);
    }

    /**
     * Enables or disables the telephony service, updates the table and
     * registers or deregisters the service accordingly.
     *
     * @param serviceName serivice Name
     * @param enable boolean
     * @return status
     */
    public boolean updateService(String serviceName, boolean enable) {
        // Picks the row for serviceName from the joined data object, sets its ENABLESERVICE flag
        // and saves it through ResourcesUtil. Only after that is the connection started or stopped
        // to match.
        DataObject teleDO = getTelephonyDO();
        boolean result = true;
        try {
            Row teleService = teleDO.getRow("TelephonyService", new Criteria(new Column("TelephonyService", "SERVICENAME"), serviceName, 0));
            teleService.set("ENABLESERVICE", enable);
            teleDO.updateRow(teleService);
            ResourcesUtil.getInstance().update(teleDO);
            if (enable) {
                registerService();
            } else {
                deRegisterService();
            }
        } catch (Exception ex) {
            // Any exception from the lookup, the save or the deregistration becomes a false result
            // instead of propagating. registerService() catches its own failures, so enabling
            // returns true even when connecting failed.
            result = false;
            logger.log(Level.INFO, "exception occurred while enabling/disbaling service: {0}status {1} {2}", new Object[]{serviceName, enable, ex});
        }
        return result;
    }

    public void registerExtension(String extension) throws Exception {
        logger.log(Level.INFO, "Came here for extension :{0}", extension);
        // Logs the extension, then hands it to TelephonyServer.
        TelephonyServer.getInstance().registerExtension(extension);
    }

    public void deregisterExtension(Long userID) throws Exception {
        // Looks up the technician's extension from SDUser and has TelephonyServer deregister it.
        String ext = (String) getTelephonyDetailsForTechId(userID).getOrDefault("extNumber", "");
        TelephonyServer.getInstance().deRegisterExtension(ext);
    }

    /**
     * Inserts a new Call_History row when a call starts. START is set to the current time in epoch
     * milliseconds, and callID is stored as EXTERNAL_CALL_ID. If the add fails, the error is
     * printed and the unsaved data object built here is returned instead.
     */
    public DataObject addCallHistory(String callerNumber, String receiverNumber, String type, String status, String callID, Long callerID, Long receiverID) throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        long millis = System.currentTimeMillis();
        Row row = new Row("Call_History");
        row.set("STATUS", status);
        row.set("TYPE", type);
        row.set("START", millis);
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        row.set("EXTERNAL_CALL_ID", callID);
        row.set("CALLERID", callerID);
        row.set("RECEIVERID", receiverID);
        dObj.addRow(row);
        try {
            dObj = ResourcesUtil.getInstance().add(dObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Updates the call row when the call is answered, overwriting STATUS, TYPE, both numbers, and
     * START with the pickup time. callID is matched against the row's ID column, not
     * EXTERNAL_CALL_ID, so callers pass the ID of the row that addCallHistory inserted.
     */
    public DataObject addPickUpCallHistory(String callerNumber, String receiverNumber, String type, String status, String callID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Call_History", "ID"), callID, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
        long millis = System.currentTimeMillis();
        Row row = dObj.getRow("Call_History");
        row.set("STATUS", status);
        row.set("TYPE", type);
        row.set("START", millis);
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        dObj.updateRow(row);
        try {
            // Save failures are printed, and the locally updated object is returned.
            dObj = ResourcesUtil.getInstance().update(dObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Closes the call row on hang-up. A call still marked ringing becomes missed, with START reset
     * to now, and may raise a request. Any other status becomes completed, with FINISH set to now.
     * So for an answered call, FINISH minus START is the talk time: START 1000 and hang-up at
     * 61000 give 60 seconds.
     */
    public DataObject addHangUpCallHistory(String callerNumber, String receiverNumber, String type, String callID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Call_History", "ID"), callID, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
        long millis = System.currentTimeMillis();
        Row row = dObj.getRow("Call_History");
        String check = (String) row.get("STATUS");
        row.set("TYPE", type);
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        if (check.equals("ringing")) {
            row.set("STATUS", "missed");
            row.set("START", millis);
            JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");

            //Request creation checks
            if (configObj.optBoolean("createRequest", false)) {
                Long requesterId = -1L;
                String callerName = null;
                // Resolves the caller's number to a user through UserAdminUtil. requesterId stays
                // -1 when no AaaUser row is found, and then no request is created.
                DataObject requesterDO = UserAdminUtil.getInstance().getUserDOForExtension(callerNumber);
                if (requesterDO.containsTable("AaaUser")) {
                    Row aaaUserRow = requesterDO.getRow("AaaUser");
                    requesterId = (Long)aaaUserRow.get("USER_ID");
                    callerName = aaaUserRow.get("FIRST_NAME").toString();
                }
                SDResourceBundle sdrBnd = new SDResourceBundle(requesterId);
                if (requesterId != -1) {
                    if (callerName == null) {
                        callerName = sdrBnd.getString("sdp.change.initiator.unknown");
                    }
                    // The caller is shown as name followed by number in brackets. For example,
                    // caller X at 201 fills the message argument with X(201).
                    String subject = sdrBnd.getString("com.me.common.telephony.call.received", new Object[]{callerName + "(" + callerNumber + ")"});
                    JSONObject inputData = new JSONObject();
                    inputData.put("subject", subject);
                    // The requester is passed as a JSON object parsed from a string holding only
                    // the id.
                    inputData.put("requester", new JSONObject("{'id':" + requesterId + "}"));
                    try {
                        // The request is added as the requester: the thread-local helpdesk is set
                        // to the requester's default, and their user id and credential are loaded.
                        // The finally block flushes the credential and clears MDHThreadLocal
                        // whether the call succeeded or threw.
                        Long portalId = MDHSettings.getInstance().getUserDefaultHelpdesk(requesterId, null);
                        MDHThreadLocal.setHelpdeskId(portalId);
                        MDHThreadLocal.setUserId(requesterId);
                        SDPBotUtil.getInstance().loadCredential(requesterId);
                        if (configObj.has("template")) {
                            inputData.put("template", configObj.getJSONObject("template"));
                        }
                        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, requesterId, false, false, true, false, null, false, false);
                        JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
                        // When the top-level status code is 4000, the first message's status_code
                        // and field decide which alert is added to the Telephony integration. The
                        // cases 4012 with field template, 4012 otherwise, and 4001 with field
                        // template each use a different bundle key.
                        if (responseObj.getJSONObject("response_status").getInt("status_code") == 4000) {
                            JSONArray statusObjArray = responseObj.getJSONObject("response_status").getJSONArray("messages");
                            JSONObject statusObj = (JSONObject) statusObjArray.get(0);
                            int statusCode = statusObj.getInt("status_code");
                            if (statusCode == 4012) {
                                if (statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
                                    IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("sdp.srequest.execute.failure.disabled.template") + "***");
                                } else {
                                    IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("telephony.template.alert") + "***");
                                }
                            } else if(statusCode == 4001 && statusObj.has("field") && "template".equals(statusObj.getString("field"))){
                                IntegrationUtil.getInstance().addAlert("Telephony", "***"+ sdrBnd.getString("sdp.template.not.available") + "***");
                            }
                        }
                        // On status 2000, the new request's id is linked to the call row through
                        // ENTITY and ENTITY_ID.
                        if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
                            row.set("ENTITY", "request");
                            Long requestID = responseObj.getJSONObject("request").getLong("id");
                            row.set("ENTITY_ID", requestID);
                        }
                    } catch (Exception e) {
                        // Errors while creating the request are printed, and the call row is still
                        // marked missed.
                        e.printStackTrace();
                    } finally {
                        Credential cred = AuthUtil.getUserCredential();
                        if (cred != null) {
                            AuthUtil.flushCredentials();
                        }
                        MDHThreadLocal.remove();
                    }
                }
            }
        } else {
            row.set("STATUS", "completed");
            row.set("FINISH", millis);
        }
        // The row is updated in both branches. A failed save is printed, and the local object is
        // returned.
        dObj.updateRow(row);
        try {
            dObj = ResourcesUtil.getInstance().update(dObj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dObj;
    }
}
