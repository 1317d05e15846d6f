/*
 * Loads the migration settings once, in the constructor, and then acts as a plain holder of
 * values. The first OPToODCoreConfig row fills the fields, and a null column falls back to zero,
 * null or NOT_RUNNING. Two zip limits come from the global configuration. The setters change only
 * this object and nothing here writes back, so a caller sees fresh stored values only by making a
 * new instance.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

/**
 * Core settings of the migration to the cloud, read from the OPToODCoreConfig row when made:
 * the cloud data center and portal, the OAuth credential, the start time, the period of data to
 * move, trial mode, the user who started it and the migration status; the zip limits come from
 * the global configuration (category OPtoOD) with the attachment zip size as default size.
 */
public class OPtoODCoreConfig {

	private String cloudDataCenter = null;
	private String cloudPortalName = null;
	private String credentialID = null;
	private long startTime = 0L;
	private long boundryToStart = 0L;
	private long boundryToEnd = 0L;
	private boolean trial = false;
	private Long userID = null;
	private int migrationStatus = OPtoODConstants.MigrationStatus.NOT_RUNNING;
	/**
	 * These defaults are also passed as the fallback values for the global configuration lookups
	 * below.
	 */
	private long maxZipSize = OPtoODConstants.ATTACHMENT_ZIP_SIZE;
	private int maxZipCount = 100;

	public OPtoODCoreConfig() throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("OPToODCoreConfig", (Criteria) null);
		// With no row, every field keeps its declared default.
		if (dobj.containsTable("OPToODCoreConfig")) {
			// Only the first row is read; any other rows are ignored.
			Row row = dobj.getFirstRow("OPToODCoreConfig");
			cloudDataCenter = (String) row.get("CLOUD_DC_NAME");
			cloudPortalName = (String) row.get("CLOUD_PORTAL_NAME");
			// The credential id is kept as its text, whatever type the column holds.
			credentialID = row.get("CREDENTIAL_ID") == null ? null : row.get("CREDENTIAL_ID").toString();
			startTime = toLong(row.get("START_TIME"));
			boundryToStart = toLong(row.get("FROM_DATE"));
			boundryToEnd = toLong(row.get("TO_DATE"));
			// Only a Boolean TRUE counts as trial; null or any other value means not trial.
			trial = Boolean.TRUE.equals(row.get("IS_TRIAL"));
			// Checks null separately so that a missing user gives null rather than the 0 that
			// toLong would return.
			userID = row.get("USER_ID") == null ? null : toLong(row.get("USER_ID"));
			// The status is parsed from its text; text that is not a number throws
			// NumberFormatException out of the constructor.
			migrationStatus = row.get("MIGRATION_STATUS") == null ? OPtoODConstants.MigrationStatus.NOT_RUNNING : Integer.parseInt(row.get("MIGRATION_STATUS").toString());
		}
		GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
		// The current value is passed as the default text, so with no MaxZipCount setting the
		// count stays 100; a setting that is not a number throws NumberFormatException.
		maxZipSize = Long.parseLong(gc.getGlobalConfigValue("MaxZipSize", "OPtoOD", String.valueOf(maxZipSize)));
		maxZipCount = Integer.parseInt(gc.getGlobalConfigValue("MaxZipCount", "OPtoOD", String.valueOf(maxZipCount)));
	}

	private static long toLong(Object value) {
		// Null becomes 0; a value that is not a Number throws ClassCastException.
		return value == null ? 0L : ((Number) value).longValue();
	}

	public String getCloudDataCenter() {
		return cloudDataCenter;
	}

	public void setCloudDataCenter(String cloudDataCenter) {
		this.cloudDataCenter = cloudDataCenter;
	}

	public String getCloudPortalName() {
		return cloudPortalName;
	}

	public void setCloudPortalName(String cloudPortalName) {
		this.cloudPortalName = cloudPortalName;
	}

	public String getCredentialID() {
		return credentialID;
	}

	public void setCredentialID(String credentialID) {
		this.credentialID = credentialID;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getBoundryToStart() {
		return boundryToStart;
	}

	public void setBoundryToStart(long boundryToStart) {
		this.boundryToStart = boundryToStart;
	}

	public long getBoundryToEnd() {
		return boundryToEnd;
	}

	public void setBoundryToEnd(long boundryToEnd) {
		this.boundryToEnd = boundryToEnd;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public int getMigrationStatus() {
		return migrationStatus;
	}

	public void setMigrationStatus(int migrationStatus) {
		this.migrationStatus = migrationStatus;
	}

	public long getMaxZipSize() {
		return maxZipSize;
	}

	public int getMaxZipCount() {
		return maxZipCount;
	}
}
