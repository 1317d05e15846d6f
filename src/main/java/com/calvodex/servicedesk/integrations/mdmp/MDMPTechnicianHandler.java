/*
 * Syncs service desk user accounts to an MDMP server as technicians and reports the state of that
 * integration. The public add, update and delete methods first check that the MDMP server is
 * ready. Add and update also need DC and MDMP to differ. Each then packs login, password and role
 * data into a Properties and passes it to handleMDMTechnician, which builds a JSON request and
 * sends it through MDMSDPUtil.requestMDM. On a 200, 202 or 409 status it writes the
 * PortalTechnicians login flag, and when a role was given it links the account to that role in
 * SDAuthorizedRole. Exceptions are logged and swallowed, so callers only ever get an empty string
 * or a localized message.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMPTechnicianHandler {

  private static final Logger LOGGER = Logger.getLogger(MDMPTechnicianHandler.class.getName());
  /**
   * Role names matched against AaaRole.NAME in getMDMPRolesForUser; convertUserDetailsToProps
   * writes the same two names as the "role" property.
   */
  private static final String[] MDMP_ROLES = new String[]{"MDMPAdmin", "MDMPGuest"};

  /**
   * Created lazily by getInstance; the handler keeps no per-instance state, so one shared object
   * serves every caller.
   */
  private static MDMPTechnicianHandler mdmHandler = null;

  /**
   * Internal request kinds for handleMDMTechnician, which maps them to the request types 1, 2 and
   * 3 passed to requestMDM.
   */
  private static final int ADD_USER = 0;
  private static final int UPDATE_USER = 1;
  private static final int DELETE_USER = 2;

  public static MDMPTechnicianHandler getInstance() {
    if (mdmHandler == null) {
      mdmHandler = new MDMPTechnicianHandler();
    }
    return mdmHandler;
  }

  /**
   * Collects the integration flags into one JSON map for the given account. MDMP_CONFIGURED is
   * true only when integrated, build compatible, key valid and running are all true; the menu flag
   * plays no part. If any lookup throws, the error is logged and the map is returned holding only
   * the keys put before the failure.
   */
  public JSONObject setMDMPIntegrationDetails(Long acctID) throws Exception {
    JSONObject mdmpIntegMap = new JSONObject();
    try {
      boolean isMDMPIntegrated = MDMSDPUtil.getInstance().isMDMPIntegrated();
      boolean isMDMPMenuEnabled = MDMSDPUtil.getInstance().isMDMPMenuEnabled();
      boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
      boolean isMDMPKeyValid = MDMSDPUtil.getInstance().isMDMPKeyValid();
      boolean isMDMPServerRunning = MDMSDPUtil.getInstance().isMDMPServerRunning();
      boolean isMDMPConfigured = isMDMPIntegrated && isMDMPBuildCompatible && isMDMPKeyValid && isMDMPServerRunning;
      boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
      mdmpIntegMap.put("MDMP_INTEGRATED", isMDMPIntegrated);
      mdmpIntegMap.put("MDMP_MENU_ENABLED", isMDMPMenuEnabled);
      mdmpIntegMap.put("MDMP_COMPATIBLE", isMDMPBuildCompatible);
      mdmpIntegMap.put("MDMP_KEY_VALID", isMDMPKeyValid);
      mdmpIntegMap.put("MDMP_RUNNING", isMDMPServerRunning);
      mdmpIntegMap.put("MDMP_CONFIGURED", isMDMPConfigured);
      mdmpIntegMap.put("MDMP_DC_SAME", isDCMDMPSame);
      // MDMP_ROLE is present only when a role is found, while MDMP_LOGIN_ENABLED is written in
      // both cases.
      String mdmpRole = MDMSDPUtil.getInstance().getMDMPRole(acctID);
      if (mdmpRole != null) {
        mdmpIntegMap.put("MDMP_ROLE", mdmpRole);
        mdmpIntegMap.put("MDMP_LOGIN_ENABLED", true);
      } else {
        mdmpIntegMap.put("MDMP_LOGIN_ENABLED", false);
      }
      mdmpIntegMap.put("DC_MDM_INTEGRATED", MDMSDPUtil.getInstance().isDCMDMIntegrated());
      mdmpIntegMap.put("DC_MDM_MENU_ENABLED", MDMSDPUtil.getInstance().isDCMDMMenuEnabled());
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Error while getting MDMP Integration detail{0}", ex);
    }

    return mdmpIntegMap;
  }

  /**
   * Returns "" unless handleMDMTechnician produces a message; nothing is sent when the server is
   * not ready or when DC and MDMP are the same.
   */
  public String addUserDetails(DataObject userDO, JSONObject inputJSON) {
    String errorMessage = "";
    try {
      boolean isMDMPServerReady = MDMSDPUtil.getInstance().isMDMPServerReady();
      boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
      if (isMDMPServerReady && !isDCMDMPSame) {
        Properties props = new Properties();
        convertUserDetailsToProps(props, userDO, inputJSON);
        errorMessage = handleMDMTechnician(props, ADD_USER);
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception ", e); // NO i18N
    }
    return errorMessage;
  }

  public String updateUserDetails(String oldDomainName, DataObject userDO, JSONObject inputJSON) {
    String errorMessage = "";
    try {
      boolean isMDMPServerReady = MDMSDPUtil.getInstance().isMDMPServerReady();
      boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
      if (isMDMPServerReady && !isDCMDMPSame) {
        Properties props = new Properties();
        // Properties is a Hashtable and rejects null values, so the old domain is added only when
        // one is given.
        if (oldDomainName != null) {
          props.put("oldDomainName", oldDomainName);
        }
        convertUserDetailsToProps(props, userDO, inputJSON);
        errorMessage = handleMDMTechnician(props, UPDATE_USER);
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception ", e); // NO i18N
    }
    return errorMessage;
  }

  /**
   * Unlike add and update, this is not gated on isDCMDMPSame. Each row becomes its own delete
   * request. The catch sits outside the loop, so an exception on one row stops the rows after it,
   * and this method always returns "".
   */
  public String deleteUserDetails(List<Row> userDetailsList) {
    String errorMessage = "";
    try {
      boolean isMDMPServerReady = MDMSDPUtil.getInstance().isMDMPServerReady();
      if (isMDMPServerReady) {
        for (int i = 0; i < userDetailsList.size(); i++) {
          Row aaaLogInRow = userDetailsList.get(i);
          Properties props = new Properties();
          // Each value goes straight into Properties, so a null USER_ID, NAME or DOMAINNAME throws
          // and ends the loop through the outer catch.
          props.put("userID", aaaLogInRow.get("USER_ID")); // NO i18N
          props.put("userName", aaaLogInRow.get("NAME")); // NO i18N
          props.put("userDomain", aaaLogInRow.get("DOMAINNAME")); // NO i18N
          handleMDMTechnician(props, DELETE_USER);
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception ", e); // NO i18N
    }
    return errorMessage;
  }

  /**
   * Check if the technician is mapped with MDMP roles
   *
   * @return the name of the mapped MDMP role, or null
   */
  public String getMDMPRolesForUser(Long acctID) throws Exception {
    // Joins AaaRole to SDAuthorizedRole and AaaRoleToCategory on ROLE_ID, then filters by account,
    // AAA service ID, the category row and the two MDMP role names. Returns the NAME of the first
    // AaaRole row in the result, or null when there is none. If the account holds both roles, only
    // one name comes back.
    Hashtable roleHash = new Hashtable();
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
    Join join = new Join("AaaRole", "SDAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
    sq.addJoin(join);
    String[] baseTableColumns1 = {"ROLE_ID"};
    String[] referencedTableColumns1 = {"ROLE_ID"};
    Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1);
    sq.addJoin(join1);
    Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
    Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
    Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0);
    crit = crit.and(serviceIDCrit);
    Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 1);
    crit = crit.and(criteria);
    Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), MDMP_ROLES, 8);
    crit = crit.and(sdAppRoleCrit);
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
    sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
    DataObject userRoles = DataAccessUtil.getInstance().get(sq);
    String roleName = null;
    if (userRoles.size("AaaRole") > 0) {
      Row row = userRoles.getRow("AaaRole");
      roleName = (String) row.get("NAME");
    }
    return roleName;
  }

  /**
   * Update the SDP roles when user is mapped with MDMP role
   */
  private void updateHelpDeskScrewTable(Long techID, Long loginID, boolean status, String mdmpRole) throws Exception {
    // Writes ISMDMPLOGIN for the technician. When status is true, it then looks up the role ID by
    // name and the account ID by login ID, and inserts or updates the SDAuthorizedRole pair. When
    // status is false, only the flag changes and any existing role row is left in place.
    UpdateQueryImpl updateSql = new UpdateQueryImpl("PortalTechnicians"); // NO i18N
    Criteria crit = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), techID, 0); // NO i18N
    updateSql.setCriteria(crit);
    updateSql.setUpdateColumn("ISMDMPLOGIN", status); // NO i18N
    ResourcesUtil.getInstance().update(updateSql);

    if (status) {
      DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
      Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), mdmpRole, 0);
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
      sql.setCriteria(c);
      sql.addSelectColumn(Column.getColumn(null, "*"));
      DataObject aaaRoleTbl = DataAccessUtil.getInstance().get(sql);

      Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
      // AccountInfo is fetched by login ID because SDAuthorizedRole is keyed by ACCOUNT_ID, not by
      // the login or user ID the caller holds.
      DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);
      Long acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");

      // Picks ROLE_ID from the fetched AaaRole rows using the same name criteria that loaded them.
      Long roleId = (Long) aaaRoleTbl.getValue("AaaRole", "ROLE_ID", c);
      Criteria accCri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
      Criteria roleCri = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleId, 0);
      Criteria cri = accCri.and(roleCri);
      DataObject sdAuthDob = DataAccessUtil.getInstance().get("SDAuthorizedRole", cri);
      Row r_auth_role = null;
      // The existence check keeps the account and role pair from being added twice; the else
      // branch rewrites the same values on the row already there.
      if (sdAuthDob.isEmpty()) {
        r_auth_role = new Row("SDAuthorizedRole");
        r_auth_role.set("ACCOUNT_ID", acctID);
        r_auth_role.set("ROLE_ID", roleId);
        associateRole.addRow(r_auth_role);
        ResourcesUtil.getInstance().add(associateRole);
      } else {
        r_auth_role = sdAuthDob.getRow("SDAuthorizedRole");
        r_auth_role.set("ACCOUNT_ID", acctID);
        r_auth_role.set("ROLE_ID", roleId);
        associateRole.updateRow(r_auth_role);
        ResourcesUtil.getInstance().update(associateRole);
      }
    }
  }

  private void convertUserDetailsToProps(Properties props, DataObject userDO, JSONObject inputJSON) throws Exception {
    Row aaaUserRow = null;
    Long loginID = null;
    Long techID = null;
    String userName = null;
    String domainName = null;
    // Properties rejects null values, so a DataObject without AaaLogin makes the puts below throw;
    // the caller logs this and no request reaches MDMP.
    if (userDO.containsTable("AaaLogin")) {
      aaaUserRow = userDO.getRow("AaaLogin");
      loginID = (Long) aaaUserRow.get("LOGIN_ID");
      techID = (Long) aaaUserRow.get("USER_ID");
      userName = (String) aaaUserRow.get("NAME");
      domainName = (String) aaaUserRow.get("DOMAINNAME");
    }
    props.put("userID", techID); // NO i18N
    props.put("loginID", loginID); // NO i18N
    props.put("userName", userName); // NO i18N
    props.put("userDomain", domainName); // NO i18N

    Row aaaPassRow = userDO.getFirstRow("AaaPassword");
    // A password is forwarded only when it is stored with the "bcrypt" algorithm. It is encrypted
    // again with a salt taken from the current time in milliseconds, and that salt is sent with
    // it.
    if (aaaPassRow != null && aaaPassRow.get("PASSWORD") != null && "bcrypt".equals(aaaPassRow.get("ALGORITHM"))) {
      String salt = String.valueOf(System.currentTimeMillis());
      props.put("password", AuthUtil.getEncryptedPassword(aaaPassRow.get("PASSWORD").toString(), salt)); // NO i18N
      props.put("salt", salt);// NO i18N
    }

    if (aaaPassRow != null) {
      props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
    }

    // A missing email_id is sent as an empty string rather than left out.
    props.put("email", inputJSON.optString("email_id", ""));

    // A role is set only when enableDCLogin is true. A dc_role of DCGuest in any case gives
    // MDMPGuest; any other value, including a missing one read as "", gives MDMPAdmin. Without
    // this property, handleMDMTechnician sends no add or update request.
    if (inputJSON.has("enableDCLogin") && inputJSON.getBoolean("enableDCLogin")) {
      String mdmpRole = "MDMPAdmin";
      String dcRole = inputJSON.optString("dc_role");
      if (dcRole.equalsIgnoreCase("DCGuest")) {
        // Guest Role
        mdmpRole = "MDMPGuest";
      }
      props.put("role", mdmpRole);
    }
  }

  /**
   * util for SDP user -> MDMP technician sync.
   */
  private String handleMDMTechnician(Properties props, int userRequestType) {
    // Turns the properties into an MDMP request, sends it, and acts on the status. Returns a
    // localized message only for the 400 license-limit case and "" in all other cases, failures
    // included.
    String statusMessage = "";
    try {
      boolean enableMDMPLogin = false;
      String mdmpRole = (String) props.get("role");
      if (mdmpRole != null) {
        enableMDMPLogin = true;
      }

      JSONObject userParamJSON = new JSONObject();
      userParamJSON.put("user_name", props.get("userName"));
      userParamJSON.put("password", props.get("password"));
      userParamJSON.put("salt", props.get("salt"));
      userParamJSON.put("email_id", props.get("email"));
      userParamJSON.put("ad_domain", props.get("userDomain"));
      // A missing role falls back to MDMPAdmin. For example, "MDMPGuest" maps to "Guest", while no
      // role at all maps to "Administrator", although no add or update request is sent then.
      String sdpMDDMRole = props.getProperty("role", "MDMPAdmin");
      String mdmRole = "Administrator";
      if (!sdpMDDMRole.equalsIgnoreCase("MDMPAdmin")) {
        mdmRole = "Guest";
      }
      userParamJSON.put("role", mdmRole); // NO I18N
      String apiIdentifier = "sdp_technician";
      int requestType = -1;
      // Delete appends "/userName" to the API path. Under an MSP license this happens only when
      // the user is a technician; otherwise the bare path is used. Any other type leaves
      // requestType at -1, and the check below then sends nothing.
      switch (userRequestType) {
        case ADD_USER:
          requestType = 1;
          break;
        case UPDATE_USER:
          requestType = 2;
          break;

        case DELETE_USER:
          String userName = props.getProperty("userName"); // NO I18N
          ServiceDeskUtil.getInstance();
          if (ServiceDeskUtil.isMSPLicense()) {

            Long userID = (Long) props.get("userID"); // NO i18N
            boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
            if (isTechnician) {
              apiIdentifier = apiIdentifier.concat("/").concat(userName); // NO i18N
            }
          } else {
            apiIdentifier = apiIdentifier.concat("/").concat(userName); // NO i18N
          }
          requestType = 3;
          break;
      }

      ServiceDeskUtil.getInstance();
      // Under an MSP license, the account name is set on MDMSDPUtil before any request is made.
      if (ServiceDeskUtil.isMSPLicense()) {
        MDMSDPUtil instance1 = MDMSDPUtil.getInstance();
        instance1.setAccountName();
      }

      JSONObject mdmResponseJSON = null;
      // Add and update go out only when a role was given, while delete always goes out. For
      // example, an add without enableDCLogin sends nothing and falls through to the "no request"
      // log line.
      if ((((enableMDMPLogin) && (userRequestType == ADD_USER || userRequestType == UPDATE_USER)) || userRequestType == DELETE_USER)) {
        LOGGER.log(Level.FINE, "Requesting MDMP for technician changes - Request type - {0}", userRequestType);
        mdmResponseJSON = MDMSDPUtil.getInstance().requestMDM(apiIdentifier, userParamJSON, requestType);

      }
      if (mdmResponseJSON != null) {
        int statusCode = mdmResponseJSON.getInt("statusCode");
        LOGGER.log(Level.FINE, "Status Code Received from MDMP - {0}", statusCode);
        // A 409 is treated like success. A delete carries no role, so enableMDMPLogin is false and
        // only the ISMDMPLOGIN flag is cleared.
        if (statusCode == 200 || statusCode == 202 || statusCode == 409) {
          // Update the db table on success or duplicate
          updateHelpDeskScrewTable((Long) props.get("userID"), (Long) props.get("loginID"), enableMDMPLogin, mdmpRole);
        } else if (statusCode == 400) {
          // A missing body defaults to "{}" so that parsing succeeds. Only error_code COM0023
          // yields the mdm.license_limit_reached message; any other 400 returns "" without
          // logging.
          String response = mdmResponseJSON.optString("responseBody", "{}");
          JSONObject responseBodyJSON = new JSONObject(response);
          String errorcode = responseBodyJSON.optString("error_code");
          if(errorcode.equalsIgnoreCase("COM0023")) {
              SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
              statusMessage = bnd.getString("mdm.license_limit_reached");
          }
        } else {
          LOGGER.log(Level.INFO, "Error occurred while modifying technician in MDMP");
        }
      } else {
        LOGGER.log(Level.INFO, "Empty response from MDMP or no request from SDP");
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception in updateSDPUserToMDMP", e); // NO i18N
    }
    return statusMessage;
  }
}
