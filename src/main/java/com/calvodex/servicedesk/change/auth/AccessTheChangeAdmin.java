/*
 * Single entry point for change SLA administration, forwarding every call to ChangeSLAUtil. Read
 * calls pass straight through. Add, update, reorder and delete first call checkAdmin, which throws
 * a ServiceDeskException with error code 50008 for a user without the SDAdmin role, so the utility
 * is never reached. The class is a lazily created singleton with a private constructor.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The change SLA administration of {@link ChangeSLAUtil} behind its authorization checks: SLAs
 * are read by any technician and changed only by an administrator (SDAdmin).
 */
public class AccessTheChangeAdmin {

	private static final Logger LOGGER = Logger.getLogger(AccessTheChangeAdmin.class.getName());

	private static AccessTheChangeAdmin accessTheChangeAdmin = null;

	private AccessTheChangeAdmin() {
	}

	public static synchronized AccessTheChangeAdmin getInstance() {
		if (accessTheChangeAdmin == null) {
			accessTheChangeAdmin = new AccessTheChangeAdmin();
		}
		return accessTheChangeAdmin;
	}

	/**
	 * No role check, so any caller that reaches this class may list SLAs, with or without the
	 * deleted ones.
	 */
	public ArrayList<HashMap<String, Object>> getListOfSLA(Long siteId, boolean excludeDeletedSLAs) throws Exception {
		return ChangeSLAUtil.getInstance().getListOfSLA(siteId, excludeDeletedSLAs);
	}

	public ArrayList<HashMap<String, Object>> getGivenListOfSLA(ArrayList<Long> slaIds) throws Exception {
		return ChangeSLAUtil.getInstance().getGivenListOfSLA(slaIds);
	}

	/**
	 * checkAdmin runs before the utility call, so a refused add changes nothing.
	 */
	public ArrayList<HashMap<String, Object>> addSLA(ArrayList<HashMap<String, Object>> slaDetails) throws Exception {
		checkAdmin("add");
		return ChangeSLAUtil.getInstance().addSLA(slaDetails);
	}

	public ArrayList<HashMap<String, Object>> updateSLA(HashMap<String, Object> slaMap, ArrayList<Long> slaIds) throws Exception {
		checkAdmin("update");
		return ChangeSLAUtil.getInstance().updateSLA(slaMap, slaIds);
	}

	public void reorderSLA(ArrayList slaOrder) throws Exception {
		checkAdmin("reorder");
		ChangeSLAUtil.getInstance().reorderSLA(slaOrder);
	}

	public HashMap<String, ArrayList<Long>> deleteGivenListOfSLA(ArrayList<Long> slaIds) throws Exception {
		checkAdmin("delete");
		return ChangeSLAUtil.getInstance().deleteGivenListOfSLA(slaIds);
	}

	private void checkAdmin(String operation) throws Exception {
		// The role comes from ServiceDeskUtil's view of the current user, not from a parameter.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			LOGGER.log(Level.INFO, "User does not have sufficient privilege to {0} change SLAs.", operation);
			// Error code 50008 is all the caller receives; the operation name appears only in the
			// log.
			ServiceDeskException sde = new ServiceDeskException();
			sde.setErrorCode(50008);
			throw sde;
		}
	}
}
