/*
 * Stores and reads the push devices in MobilePushDevices. Registering looks a device up by its id
 * alone, so a device already known is updated in place and given to the new user, while a new one
 * is inserted and its generated ID read back. The readers build criteria on user, device type and,
 * for apple devices, production mode. The bulk reader groups every device under a user-and-type
 * key. A single shared instance is made lazily under the class lock.
 */
package com.calvodex.servicedesk.sdpapi.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The mobile devices registered for push notifications (MobilePushDevices: user, device id or
 * token, device type apple/android, OS, OS version, model, production or development mode).
 */
public class SDPAPIMobileDeviceUtil {

	/** Device types; apple devices are reached through APNs, android ones through FCM. */
	public enum DeviceType {
		apple, android
	}

	/**
	 * Joins the user id and the device type in the keys of mobileRegisteredUsers; readers of those
	 * keys must split on the same text.
	 */
	private static final String SEPARATOR = "####----####";

	private static SDPAPIMobileDeviceUtil instance = null;

	public static synchronized SDPAPIMobileDeviceUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIMobileDeviceUtil();
		}
		return instance;
	}

	/**
	 * Registers (or moves to the user) the device of the input (deviceid, os, osversion, model,
	 * isproduction); returns its record id. An input without a device id is refused (null).
	 */
	public Long registerDevice(Map input, Long userId, SDPAPIForm apiForm) throws Exception {
		// A missing or blank device id adds an error status to the form and stores nothing.
		if (input.get("deviceid") == null || input.get("deviceid").toString().trim().isEmpty()) {
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.error.invalid.value"));
			return null;
		}
		String deviceId = String.valueOf(input.get("deviceid"));
		DataObject dobj = DataAccessUtil.getInstance().get("MobilePushDevices", new Criteria(Column.getColumn("MobilePushDevices", "DEVICEID"), deviceId, QueryConstants.EQUAL));
		String os = input.get("os") == null ? "" : input.get("os").toString().toLowerCase();
		// The type comes from the lowercased os text: "iPhone OS" contains iphone and gives apple,
		// while any other text, or no os at all, gives android.
		String type = os.contains("ios") || os.contains("apple") || os.contains("iphone") ? DeviceType.apple.name() : DeviceType.android.name();
		boolean exists = dobj.containsTable("MobilePushDevices");
		Row row = exists ? dobj.getFirstRow("MobilePushDevices") : new Row("MobilePushDevices");
		row.set("DEVICEID", deviceId);
		row.set("USERID", userId);
		row.set("DEVICETYPE", type);
		row.set("OS", input.get("os") == null ? null : input.get("os").toString());
		row.set("OSVERSION", input.get("osversion") == null ? null : input.get("osversion").toString());
		row.set("MODEL", input.get("model") == null ? null : input.get("model").toString());
		// A missing isproduction becomes the text "null", which parses as false, so such devices
		// count as development ones.
		row.set("ISPRODUCTION", Boolean.parseBoolean(String.valueOf(input.get("isproduction"))));
		// The time is reset on every registration, including the update of a known device.
		row.set("REGISTEREDTIME", System.currentTimeMillis());
		if (exists) {
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
			// For a known device the ID is already on the stored row; a new row gets its ID only
			// when added, so it is read from the returned object.
			return (Long) row.get("ID");
		}
		DataObject added = DataAccessUtil.getInstance().constructDataObject();
		added.addRow(row);
		added = DataAccessUtil.getInstance().add(added);
		return (Long) added.getFirstValue("MobilePushDevices", "ID");
	}

	/**
	 * Removes the user's device of the input; returns its record id (null when it was not
	 * registered).
	 */
	public Long unregisterDevice(Map input, Long userId, SDPAPIForm apiForm) throws Exception {
		// Device id and user must both match, so a device now registered to another user is not
		// removed and null is returned.
		Criteria crit = new Criteria(Column.getColumn("MobilePushDevices", "DEVICEID"), String.valueOf(input.get("deviceid")), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("MobilePushDevices", "USERID"), userId, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get("MobilePushDevices", crit);
		if (!dobj.containsTable("MobilePushDevices")) {
			return null;
		}
		Long id = (Long) dobj.getFirstValue("MobilePushDevices", "ID");
		// Deletes by the same criteria, so every matching row goes, while the id returned is that
		// of the first.
		DataAccessUtil.getInstance().delete(crit);
		return id;
	}

	public ArrayList<String> getAppleDevices(Long userId, boolean isProduction) throws Exception {
		return getDevices(userId, DeviceType.apple, isProduction);
	}

	public ArrayList<String> getAppleDevices(long userId, boolean isProduction) throws Exception {
		return getDevices(Long.valueOf(userId), DeviceType.apple, isProduction);
	}

	public ArrayList<String> getAndroidDevices(Long userId, boolean isProduction) throws Exception {
		// Android devices are matched without a mode criteria, so isProduction has no effect here.
		return getDevices(userId, DeviceType.android, null);
	}

	/**
	 * The registered users: "&lt;userId&gt;####----####&lt;device type&gt;" to their device ids; apple
	 * devices only of the given mode.
	 */
	public Map<String, ArrayList<String>> mobileRegisteredUsers(boolean isProduction) throws Exception {
		Map<String, ArrayList<String>> users = new HashMap<>();
		DataObject dobj = DataAccessUtil.getInstance().get("MobilePushDevices", (Criteria) null);
		Iterator it = dobj.getRows("MobilePushDevices");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String type = String.valueOf(row.get("DEVICETYPE"));
			// A missing ISPRODUCTION counts as false. With isProduction true, an apple row flagged
			// false is skipped, while android rows are always kept.
			if (DeviceType.apple.name().equals(type) && isProduction != Boolean.TRUE.equals(row.get("ISPRODUCTION"))) {
				continue;
			}
			// For example, user 5 with two android devices gives the key "5####----####android"
			// mapped to both device ids.
			users.computeIfAbsent(row.get("USERID") + SEPARATOR + type, k -> new ArrayList<>()).add(String.valueOf(row.get("DEVICEID")));
		}
		return users;
	}

	private ArrayList<String> getDevices(Long userId, DeviceType type, Boolean isProduction) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("MobilePushDevices", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("MobilePushDevices", "DEVICETYPE"), type.name(), QueryConstants.EQUAL));
		// A null mode adds no mode criteria, so devices of both modes are returned.
		if (isProduction != null) {
			crit = crit.and(new Criteria(Column.getColumn("MobilePushDevices", "ISPRODUCTION"), isProduction, QueryConstants.EQUAL));
		}
		ArrayList<String> devices = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get("MobilePushDevices", crit);
		Iterator it = dobj.getRows("MobilePushDevices");
		while (it.hasNext()) {
			devices.add(String.valueOf(((Row) it.next()).get("DEVICEID")));
		}
		return devices;
	}
}
