/*
 * Looks up a technician's stored password row and which role an account holds, and builds JSON
 * status flags for the endpoint-management integration. getDCLoginDetails gathers the API-key
 * check, the connection test, the role from getDCRolesForUser, and the integration and
 * compatibility flags into one object. Role matching everywhere uses the DC_ROLES array, so only
 * the admin and guest names can ever be reported. getDCRole and isDCRoleAvailable test those names
 * through ServiceDeskUtil.isUserContainsRole in opposite orders. isIntegrationCompatable chains
 * three checks and stops at the first false.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DCTechnicianUtil {

	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static DCTechnicianUtil dcTechnicianUtil = null;
	private static Logger logger = Logger.getLogger(DCTechnicianUtil.class.getName());

	public static final String DC_ADMIN = "DCAdmin";
	public static final String DC_GUEST = "DCGuest";
	public static final String DC_TECHNICIAN = "DCTechnician";
	
	public static DCTechnicianUtil getInstance() {
		if (dcTechnicianUtil == null) {
			dcTechnicianUtil = new DCTechnicianUtil();
		}
		return dcTechnicianUtil;
	}
	/**
	 * DC_TECHNICIAN is not listed here, so getDCRolesForUser and getDCRole never return it.
	 */
	private static final String DC_ROLES[] = { DCTechnicianUtil.DC_ADMIN, DCTechnicianUtil.DC_GUEST };

	/**
	 * Protected, so instances come from getInstance or from a subclass.
	 */
	protected DCTechnicianUtil() {

	}
	/**
	 * Follows login to account to account-password link to password for the login whose USER_ID
	 * equals techId, and returns the password row. It returns null when there is no link row, and
	 * also on any exception, which is logged.
	 */
	public Row getLoginPswd(Long techId) {
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join join = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
					2);
			Join join1 = new Join("AaaAccount", "AaaAccPassword", new String[] { "ACCOUNT_ID" },
					new String[] { "ACCOUNT_ID" }, 2);
			Join join2 = new Join("AaaAccPassword", "AaaPassword", new String[] { "PASSWORD_ID" },
					new String[] { "PASSWORD_ID" }, 2);
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techId, 0);
			sq.addJoin(join);
			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.setCriteria(crit);
			// Selects every column so that rows of all joined tables, including AaaPassword, are
			// present in the result.
			sq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			// The check is made on the link table, so an account with no linked password yields
			// null rather than a lookup on AaaPassword.
			if (userNameDO.size("AaaAccPassword") <= 0) {
				return null;
			}
			return userNameDO.getRow("AaaPassword");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
			return null;
		}
	}
	/**
	 * isAPIKeyValid starts as JSON null and is replaced only when the validation call returns a
	 * non-null string. isDCServerRunning stays false if the validation or the connection test
	 * throws; a throw from validation also skips the connection test.
	 */
	public JSONObject getDCLoginDetails(Long acctID) {
		JSONObject toReturn = new JSONObject();
		try {
			boolean isServerRunning = false;
			String isAPIKeyValid = null;
			toReturn.put("isAPIKeyValid", JSONObject.NULL);
			// The inner catch keeps a failed remote check from stopping the remaining flags being
			// filled in.
			try {
				isAPIKeyValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
				isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception ", ex);
			}
			String dcRole = null;
			// org.json drops a key that is put with a null value, so dcRole is absent both when
			// acctID is null and when the account has no matching role.
			if(acctID != null){
				dcRole = DCTechnicianUtil.this.getDCRolesForUser(acctID);
				toReturn.put("dcRole", dcRole);
			}	
			boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
			toReturn.put("isDCIntegrated", isDCIntegrated);
			// Stored as the string "true" or "false", while isDCIntegrated and isDCServerRunning
			// are stored as booleans.
			String isDCCompatable = Boolean.toString(UEMMetaDataUtil.isUEMCompatible());
			toReturn.put("isDCCompatable", isDCCompatable);
			toReturn.put("isDCServerRunning", isServerRunning);
			if (isAPIKeyValid != null) {
				toReturn.put("isAPIKeyValid", isAPIKeyValid);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
			toReturn.put("isEnableDCLogin", false);
		}
		return toReturn;
	}
	

	/**
	 * Finds roles linked to the account through SDAuthorizedRole, limited to the service ID from
	 * ServiceDeskUtil, to a condition on AaaRoleToCategory.ROLE_ID, and to names in DC_ROLES. It
	 * returns the NAME of the first row, or null when none match. Unlike the other methods here,
	 * exceptions propagate to the caller.
	 */
	public String getDCRolesForUser(Long acctID) throws Exception {
		logger.entering("AssociateRoleAction", "getDCRolesForUser", acctID);
		Hashtable<Long, String> rolesTable = new Hashtable<Long, String>();

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));

		Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
				1);
		sq.addJoin(join);

		String[] baseTableColumns1 = { "ROLE_ID" };
		String[] referencedTableColumns1 = { "ROLE_ID" };
		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1,
				1);
		sq.addJoin(join1);

		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
		Long serviceID = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0);
		crit = crit.and(serviceIDCrit);
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 1);
		crit = crit.and(criteria);
		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), DC_ROLES, 8);
		crit = crit.and(sdAppRoleCrit);

		sq.setCriteria(crit);

		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		String roleName = null;
		// No sort column is set, so if the account holds both roles, which name is returned
		// depends on the row order the data layer gives.
		if (userRoles.size("AaaRole") > 0) {
			Row row = userRoles.getRow("AaaRole");
			roleName = (String) row.get("NAME");
		}
		logger.exiting("AssociateRoleAction", "getDCRolesForUser", roleName);
		return roleName;
	}
	/**
	 * Returns the first name in DC_ROLES order (admin before guest) that the role check reports.
	 * It returns null when neither matches or when the check throws.
	 */
	public String getDCRole(HttpServletRequest request) {
		try {
			for (int i = 0; i < DC_ROLES.length; i++) {
				String role = DC_ROLES[i];
				if (!(ServiceDeskUtil.getInstance().isUserContainsRole(role))) {
					continue;
				} else {
					return role;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Scans from the end, guest first; because only a boolean is returned, the order affects only
	 * which checks run. A throw for one role is logged, treated as not held, and the scan
	 * continues.
	 */
	public boolean isDCRoleAvailable() {
		for (int i = DC_ROLES.length-1; i >=0 ; i--) {
			String role = DC_ROLES[i];
			boolean isUserContainsRole = false;
			try {
				isUserContainsRole = ServiceDeskUtil.getInstance().isUserContainsRole(role);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while checking for DC Role", e);
				isUserContainsRole = false;
			}
			if (isUserContainsRole) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks that the server and plugin are enabled, then UEM compatibility, then a live
	 * connection, returning false at the first failure. The connection test runs only when both
	 * earlier checks pass, and exceptions from any step propagate.
	 */
	public boolean isIntegrationCompatable() throws Exception {
		boolean isCompatable = DCUtil.getInstance().isDCSeverAndPluginEnabled();
		if (!isCompatable) {
			return isCompatable;
		}
		isCompatable = UEMMetaDataUtil.isUEMCompatible();
		if (!isCompatable) {
			return isCompatable;
		}
		isCompatable = DCBundlingUtil.getInstance().testDCConnection();
		return isCompatable;
	}
}
