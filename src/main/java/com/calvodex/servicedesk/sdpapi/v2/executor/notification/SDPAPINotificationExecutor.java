/*
 * Handles the notification API for technicians. performOperation routes each call to one of four
 * paths: device registration, unread-count handling, an action on one notification, or bulk
 * listing, marking and deletion. The route depends on the submodule input, the operation name and
 * whether an entity ID is present. Every path works on the current user's ID from ServiceDeskUtil
 * and writes its results and status into the shared apiForm rather than returning them.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.notification;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPINotificationExecutor extends SDPAPIV2ModuleExecutor {
	private static Logger logger = Logger.getLogger(SDPAPINotificationExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPINotificationExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	/**
	 * Maps each accepted input attribute to its declared type; notificationids is a Numeric_Array,
	 * later parsed from its bracketed string form by getNotificationIDsAsLongArray.
	 */
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map<String, String> attributeToType = new HashMap<String, String>();
		attributeToType.put("submodule", "String");
		attributeToType.put("resetcount", "Boolean");
		attributeToType.put("deviceid", "String");
		attributeToType.put("osversion", "String");
		attributeToType.put("model", "String");
		attributeToType.put("isproduction", "Boolean");
		attributeToType.put("os", "String");
		attributeToType.put("isread", "Boolean");
		attributeToType.put("notificationids", "Numeric_Array");
		attributeToType.put("startindex", "Integer");
		return attributeToType;

	}

	@Override
	public boolean skipModuleIDCheck() {
		return true;
	}

	@Override
	public String[] getDefaultFields() {
		return new String[] { "notificationid", "description", "notificationtype", "module", "moduleid", "notificationtime" };
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "notification";
	}

	/**
	 * Always returns null; all output and status messages are added to apiForm by
	 * invokeServerLogic.
	 */
	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		invokeServerLogic(apiForm);
		return null;

	}

	/**
	 * Non-technicians get only a no-privilege status. For technicians the first matching rule
	 * wins. Any submodule input goes to device or count handling. An operation other than GET or
	 * GET_ALL with no notificationids list but a readable entity ID acts on that one notification.
	 * Everything else, including all listing, takes the bulk path.
	 */
	private void invokeServerLogic(SDPAPIForm apiForm) throws Exception {

		if (HdServiceDeskUtil.getInstance().isTechnician()) {
			Map inputs = apiForm.getEntityInputMap(0);

			String apiOperation = apiForm.getOperationName();
			if (inputs.get("submodule") != null) {
				handleDeviceRegisterations(apiForm);
			} else if (!apiOperation.equals("GET") && !apiOperation.equals("GET_ALL") && !inputs.containsKey("notificationids") && hasEntityID(apiForm)) {
				handleSingleNotificationActions(apiForm);
			} else {
				handleBulkNotificationActions(apiForm);
			}
		} else {
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
		}
	}

	private void handleBulkNotificationActions(SDPAPIForm apiForm) throws Exception {
		String apiOperation = apiForm.getOperationName();

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Map inputMap = apiForm.getEntityInputMap(0);
		// Absent notificationids yields an empty array, so bulk update or delete is passed zero
		// IDs rather than null.
		Long[] notificationIds = inputMap.containsKey("notificationids") ? getNotificationIDsAsLongArray(inputMap.get("notificationids").toString()) : new Long[] {};
		if (!apiOperation.equals("GET") && !apiOperation.equals("GET_ALL")) {
			if (apiOperation.equals("update")) {
				try {
					// A missing isread makes toString throw inside this try, so it is logged like
					// any other failure instead of reaching the caller.
					if (Boolean.parseBoolean(inputMap.get("isread").toString())) {
						MobilePushNotification.getInstance().setNotificationsRead(notificationIds, ServiceDeskUtil.getInstance().getUserId(), apiForm);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while updating the notifications as read. Message ---> {0}", e.getMessage());
				}

			} else if (apiOperation.equals("delete")) {
				// The deleted IDs are echoed only when deletion reports success, formatted by
				// Arrays.toString, e.g. IDs 12 and 34 give "[12, 34]".
				if (TechnicianSpaceUtil.getInstance().deleteNotifications(notificationIds, ServiceDeskUtil.getInstance().getUserId(), apiForm)) {
					MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "notificationIds", Arrays.toString(notificationIds));
				}
			}

		} else {
			try {
				// startindex defaults to 0 when absent; any exception here, including a
				// non-numeric startindex, makes the catch below list again from index 0.
				MobilePushNotification.getInstance().addNotificationDetailsInOutput(Integer.parseInt(inputMap.get("startindex") != null ? inputMap.get("startindex").toString() : "0"), apiForm, bnd);
			} catch (Exception e) {
				// Invalid start index: list from the beginning
				MobilePushNotification.getInstance().addNotificationDetailsInOutput(0, apiForm, bnd);
			}
		}
	}

	/**
	 * Only the device and count submodules do anything; another submodule value, or device with an
	 * operation other than update or delete, adds no output or status.
	 */
	private void handleDeviceRegisterations(SDPAPIForm apiForm) throws Exception {
		String apiOperation = apiForm.getOperationName();
		Map inputMap = apiForm.getEntityInputMap(0);

		if ("device".equals(inputMap.get("submodule")) && (apiOperation.equals("update") || apiOperation.equals("delete"))) {

			// update registers the device and delete unregisters it, both for the current user;
			// the input device ID is echoed back in either case.
			Long devideID = apiOperation.equals("update") ? SDPAPIMobileDeviceUtil.getInstance().registerDevice(inputMap, ServiceDeskUtil.getInstance().getUserId(), apiForm) : SDPAPIMobileDeviceUtil.getInstance().unregisterDevice(inputMap, ServiceDeskUtil.getInstance().getUserId(), apiForm);
			MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "deviceid", String.valueOf(inputMap.get("deviceid")));
		} else if ("count".equals(inputMap.get("submodule"))) {
			handleNotificationCounts(apiForm, inputMap);
		}
	}

	private void handleNotificationCounts(SDPAPIForm apiForm, Map inputMap) throws Exception {
		String apiOperation = apiForm.getOperationName();

		// Only update with resetcount true resets the count; delete, or update without that flag,
		// changes nothing. GET and GET_ALL both return the current count with a success status.
		if (!apiOperation.equals("GET") && !apiOperation.equals("GET_ALL")) {
			if (apiOperation.equals("update") && inputMap.get("resetcount") != null && Boolean.parseBoolean(inputMap.get("resetcount").toString())) {

				MobilePushNotification.getInstance().resetNotificationCount(ServiceDeskUtil.getInstance().getUserId(), apiForm);
			}
		} else {
			MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "count", String.valueOf(MobilePushNotification.getInstance().getNotificationCount(ServiceDeskUtil.getInstance().getUserId())));
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.notification.count.success"));

		}
	}

	private void handleSingleNotificationActions(SDPAPIForm apiForm) throws Exception {
		String apiOperation = apiForm.getOperationName();
		Map inputMap = apiForm.getEntityInputMap(0);
		try {
			// A NumberFormatException from getEntityID is caught below and only logged, adding no
			// output.
			Long notificationID = apiForm.getEntityID();
			if (apiOperation.equals("update")) {
				try {
					if (Boolean.parseBoolean(inputMap.get("isread").toString())) {
						MobilePushNotification.getInstance().setNotificationsRead(new Long[] { notificationID }, ServiceDeskUtil.getInstance().getUserId(), apiForm);
					}

				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while setting notification as read. Message ---> {0}", e.getMessage());
				}

			} else if (apiOperation.equals("delete")) {
				// Unlike the bulk path, the single ID is echoed under notificationId rather than
				// notificationIds.
				if (TechnicianSpaceUtil.getInstance().deleteNotifications(new Long[] { notificationID }, ServiceDeskUtil.getInstance().getUserId(), apiForm)) {
					MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "notificationId", notificationID.toString());
				}
			}
		} catch (NumberFormatException nf) {
			logger.log(Level.SEVERE, "Notification ID not passed");
		}
	}

	/**
	 * True only when getEntityID returns a non-null value without throwing NumberFormatException;
	 * other exceptions propagate to the caller.
	 */
	private boolean hasEntityID(SDPAPIForm apiForm) throws Exception {
		try {
			Long entityID = apiForm.getEntityID();
			return entityID != null;
		} catch (NumberFormatException nf) {
			return false;
		}
	}

	/**
	 * Drops the first and last characters (the surrounding brackets), splits the rest on commas
	 * and trims each part, e.g. "[12, 34]" gives {12, 34}. A part that is not a whole number,
	 * including the single empty part from "[]", throws NumberFormatException.
	 */
	private Long[] getNotificationIDsAsLongArray(String notificationIDsString) throws Exception {
		String[] ids = notificationIDsString.trim().substring(1, notificationIDsString.length() - 1).split(",");
		Long[] notificationIDs = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			notificationIDs[i] = new Long(ids[i].trim());
		}
		return notificationIDs;
	}

	/**
	 * Always returns null; notification calls are served by the no-argument performOperation.
	 */
	@Override
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception {
		return null;
	}
}
