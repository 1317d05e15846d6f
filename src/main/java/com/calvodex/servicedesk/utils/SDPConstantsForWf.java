/*
 * Shared constants for the service desk workflow layer: regex patterns for app-account URL paths,
 * inline image links, e-mail addresses and UDF column names, plus resource keys, module names,
 * status strings and configuration keys. The nested enums hold the table metadata. SDFieldType
 * maps each field type to an SDUDFDataType, which builds the "UDF_" column prefix that UDF_PATTERN
 * parses back. SDUDFModule maps modules to base, archive and schedule tables, chosen by
 * UDF_MODULE_EXTENSION. Several enums use ordinal() as a numeric ID, so the order of their
 * constants is part of their contract.
 */
package com.calvodex.servicedesk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementing classes get these constants and those of SDPRoleConstantsForWf by simple name; the
 * nested enums are implicitly public and static members of the interface.
 */
public interface SDPConstantsForWf extends SDPRoleConstantsForWf {

	/**
	 * Captures 6 to 30 word characters (letters, digits, underscore) between "/app/" and the next
	 * slash, so "/app/itdesk/home" gives group 1 "itdesk"; it is unanchored, so find() locates it
	 * anywhere in a path.
	 */
	public static final Pattern APP_ACCOUNT_NAME_PATTERN = Pattern.compile("/app/([\\w]{6,30})/");
	
	/**
	 * Same capture without the trailing slash, so it also matches a bare "/app/itdesk" at the end
	 * of a URL; the greedy quantifier takes up to 30 word characters.
	 */
	public static final Pattern APP_ACCOUNT_NAME_PATTERN_FOR_REDIRECT = Pattern.compile("/app/([\\w]{6,30})");
	
	public static final String APP_CONTEXT = "/app/";
	
	public static final String USER_GIVEN_APPID = "user_given_appid";
	
	public static final String APP_ACCOUNT_NAME = "appname";
	public static final String APP_ACCOUNT_ID = "appid";
	public static final String APP_ACCOUNT_DISPLAY_NAME = "appdisplayname";
	
	public static final String APP_ACCOUNT_ID_CUSTOM_PARAM = "x-appid-param"; 
	public static final String X_APP_ACCOUNT_ID = "x-sdpod-appid";
	
	/**
	 * "itdesk" is 6 characters, the minimum length the app-account patterns above accept.
	 */
	public static final String DEFAULT_APP_ACCOUNT_NAME = "itdesk";
	
	/**
	 * Resource-bundle style keys for header tabs; several of them share their value with an SCH_
	 * constant below (REQ_TAB and SCH_REQUESTS are both "sdp.header.requests"), so a string
	 * comparison cannot tell the two groups apart.
	 */
	public static final String HOME_TAB = "sdp.header.home";
	public static final String REQ_TAB = "sdp.header.requests";
	public static final String PROBLEM_TAB = "sdp.header.problems";
	public static final String CHANGE_TAB = "sdp.header.changes";
	public static final String PROJECT_TAB = "sdp.header.projects";
	public static final String SOLUTIONS_TAB = "sdp.header.solutions";
	public static final String ASSET_TAB = "sdp.header.inventory";
	public static final String ADMIN_TAB = "sdp.header.admin";
	public static final String PURCHASE_TAB = "sdp.header.purchase";
	public static final String CONTRACT_TAB = "sdp.header.contracts";
	public static final String REPORTS_TAB = "sdp.header.reports";
	public static final String MYDETAILS_TAB = "sdp.header.mydetails";
	public static final String SUPPORT_TAB = "sdp.header.support";
	public static final String CMDB_TAB = "sdp.header.cmdb";
	public static final String CUSTOM_APPS = "sdpod.creator.label.myzohoapps.creatorApps";
	public static final String CHAT_TAB = "sdp.admin.home.chat";
	public static final String RELEASE_TAB="sdp.header.releases";
	


	/**
	 * Search-scope keys; apart from SCH_ASSET, SCH_WORKSTATION, SCH_ARC_REQUESTS, SCH_SOFTWARE,
	 * SCH_SYSTEMLOG and SCH_REQUESTER, each value repeats a tab key above.
	 */
	public static final String SCH_ASSET = "sdp.header.asset";
	public static final String SCH_WORKSTATION = "sdp.header.workstation";

	public static final String SCH_REQUESTS = "sdp.header.requests";
	public static final String SCH_ARC_REQUESTS = "sdp.archive.arcRequests";
	public static final String SCH_SOFTWARE = "sdp.header.software";
	public static final String SCH_PURCHASE = "sdp.header.purchase";
	public static final String SCH_CONTRACT = "sdp.header.contracts";
	public static final String SCH_SOLUTIONS = "sdp.header.solutions";
	public static final String SCH_SYSTEMLOG = "sdp.header.systemlog";
	public static final String SCH_REQUESTER = "sdp.header.requester";
	public static final String SCH_PROBLEM = "sdp.header.problems";
	public static final String SCH_CHANGE = "sdp.header.changes";
	public static final String SCH_PROJECT = "sdp.header.projects";
	public static final String SCH_CMDB = "sdp.header.cmdb";
	public static final String SCH_RELEASE ="sdp.header.releases";
	
	public static final String SMTPOUTGOINGMAIL = "SMTPOutgoingMail";
	public static final String ENABLE_ALTERNATEHOST = "ENABLE_ALTERNATEHOST";

	/**
	 * ON_HOLD ("On Hold") and ONHOLD ("Onhold") are different strings, so an exact comparison
	 * against one will not match the other.
	 */
	public static final String ON_HOLD = "On Hold";
	public static final String OPEN = "Open";
	public static final String CLOSED = "Closed";
	public static final String ONHOLD = "Onhold";
	public static final String RESOLVED = "Resolved";

	public static final String REQUESTTEMPLATE_UG = "RequestTemplate";
	public static final String SOLUTION_UG = "Solution";
	public static final String ANNOUNCEMENT_UG = "Announcement";

	/**
	 * Message levels 1 to 3 share their numeric values with the ADD, UPDATE and DELETE action
	 * codes below, so an int alone does not show which set it came from.
	 */
	public static final int 	ERROR = 1;
	public static final int 	INFO = 2;
	public static final int 	WARNING = 3;

	public static final int 	ADD = 1;
	public static final int 	UPDATE = 2;
	public static final int 	DELETE = 3;
	public static final int 	UNKNOWNACTION = 4;

	public static final boolean	ISDOMAINNEEDED = false;

	public static final String REQUEST_MODULE = "Requests";
	public static final String PROBLEM_MODULE = "Problems";
	public static final String CHANGE_MODULE = "Changes";
	public static final String PROJECT_MODULE = "Projects";
	public static final String SOLUTION_MODULE = "Solutions";
	public static final String ASSET_MODULE = "Assets";
	public static final String PURCHASE_MODULE = "Purchase";
	public static final String CONTRACT_MODULE = "Contract";
	public static final String REPORT_MODULE = "Reports";
	public static final String REMOTEDESK_MODULE = "RemoteDesktop";
	public static final String SERVICE_CATALOG_MODULE = "ServiceCatalog";
	public static final String RELEASE_MODULE = "Releases";
	
	public static final String REQ_ARCHIVE = "RequestArchive";
	public static final String USER_MODULE = "Requester";
	public static final String TECHNICIAN_MODULE = "Technician";
	public static final String NOTIFICATION_MODULE = "Notifications";
	public static final String WORKLOG_MODULE = "TimeSpent";
	public static final String NOTES_MODULE = "Notes";
	public static final String CUSTOM_APPS_MODULE = "CustomApps";
	public static final String SITE_MODULE = "Sites";
	public static final String TASK_MODULE = "Tasks";
	public static final String CHANGE_CONV = "Change_Conversations";

	public static final String SOFTWARE_LICENSE_MODULE = "SoftwareLicense";
	public static final String CATEGORY_MODULE = "Category";

	public static final String CMDB_MODULE = "CMDB";

	public static final String OPERATION_COPY = "copy";
	public static final String PARENTTASKID = "parentTaskId";
	public static final String PARENTTODUPLICATETASKMAPPING = "parentToDuplicateTaskMapping";
	public static final String PARENTTASKDEPENDENCIES = "ParentTaskDependencies";
	
	public static final String CUSTOM_MODULE = "CustomModule";

	public static final String SOURCECHANGEID = "sourceChangeId";

	/**
	 * Configuration section IDs run 1 to 4 and 6 to 8; no constant here takes the value 5.
	 */
	public static final int 	OPERATIONHOURS_CONFIG = 1;
	public static final int 	HOLIDAYS_CONFIG = 2;
	public static final int 	DEPARTMENTS_CONFIG = 3;
	public static final int 	GROUPS_CONFIG = 4;	
	public static final int 	SLA_CONFIG = 6;
	public static final int 	ASSOCTECH_CONFIG = 7;
	public static final int 	RELATEDSETTINGS_CONFIG = 8;	

	public static final String ATTACHEMENTS = "Attachments";
	/**
	 * The four-letter text "NULL" as a string value, which is not the same as a Java null
	 * reference.
	 */
	public static final String NULL_VALUE_INLINK = "NULL";


	/**
	 * View selectors are kept as the strings "1" to "4", so they must be compared with equals
	 * rather than against ints.
	 */
	public static final String FROMVIEW_ALL = "1";
	public static final String FROMVIEW_INCIDENT = "2";
	public static final String FROMVIEW_SERVICE  = "3";
	public static final String FROMVIEW_TRASH  = "4";

	public static final String DEPT_HEAD = "$DEPT_HEAD$";
	/**
	 * Upper limits on approval stages: 5 for the general case, 15 for changes and releases; they
	 * are boxed Integers, not ints.
	 */
	public static final Integer APPROVALSTAGEMAX = 5;
	public static final Integer CHANGE_APPROVALSTAGEMAX = 15;
	public static final Integer RELEASE_APPROVALSTAGEMAX = 15;

	//For Service Catlog Question
	public static final String SCQ_SIMPLE = "simple";
	public static final String SCQ_TEXT = "text";
	public static final String SCQ_SELECT = "select";
	public static final String SCQ_CHECKBOX = "checkbox";
	/**
	 * Multi-character delimiter placed between answers of one question; none of '#', '@' carries
	 * special meaning in a default Java regex, so String.split("#@#") splits on the literal text.
	 */
	public static final String SCQ_ANS_SEPARATOR = "#@#";

	public static final String ISSERVICEREQUEST = "isServiceRequest";
	
	public static final String ISDELETEDREQUEST = "isDeletedRequest";

	
	
	public static final String PENDING_APPROVAL = "Pending Approval";
	public static final String APPROVED = "Approved";
	public static final String DENIED = "Denied";
	public static final String TO_BE_SENT = "To Be Sent";
	
	public static final String DEFAULT_TEMPLATE_ID = "DEFAULT_TEMPLATE_ID";
	public static final String DEFAULT_TEMPLATE_FIELD_SETTING = "defaultTemplateFieldSetting";

	public static final String INCIDENT_MODULEFILTER = "incidentRequest";
	public static final String SERVICE_MODULEFILTER = "serviceRequest";
	
	public static final String ERR_CODE_100 = "100";
	public static final String ERR_CODE_200 = "200";
	public static final String ERR_CODE_300 = "300";
	public static final String ERR_CODE_400 = "400";
	
	public static final String FR_SLA = "FR_SLA";
	public static final String SLA = "SLA";
 
	/**
	 * User type codes run 0 to 3, with external users at 0.
	 */
	public static final int 	USER_TYPE_SYSTEM = 1;
	public static final int 	USER_TYPE_DEPT_HEAD = 2;
	public static final int 	USER_TYPE_EXTERNAL = 0;
	public static final int 	USER_TYPE_GROUP_USER = 3;
	
	
	public static final String REQ_AFTER_APPROVAL_SETTING = "ReqAfterApprovalSetting";
	public static final String REQ_AFTER_APPROVE_STATUS ="ReqAfterApproveStatus";
	
	public static final String REQUEST_FEATURES = "RequestFeatures";
	public static final String RESTART_SR_APPROVAL = "startSRApprovalAfterResourceEdit";
	
	public static final String CREATE_SAMPLE_SR_TEMPLATE = "CREATE_SAMPLE_SR_TEMPLATE";
	
	
	public static final String ALLOW_REQUESTER_DEFAULT_TEMPLATE = "ALLOW_REQUESTER_DEFAULT_TEMPLATE";
	public static final String SPLIT_REQUEST_TEMPLATES = "SPLIT_REQUEST_TEMPLATES";
	public static final String INCLUDE_NONOPERATIONAL_HOURS = "Include_nonoperational_hours";
	
	public static final String WORKLOG_FEATURES = "WorklogFeatures";
	
	public static final String SR_WORKFLOW_ALLSHOULDAPPROVE = "ALLSHOULDAPPROVE";
	public static final String SR_WORKFLOW_AUTOAPPROVAL = "AUTOAPPROVAL";
	public static final String SR_WORKFLOW_ASSIGNTECHIFAPPROVED = "ASSIGNTECHIFAPPROVED";
	public static final String SR_WORKFLOW_SHOWAPPROVALTOREQUESTER = "SHOWAPPROVALTOREQUESTER";
	
	
	public static final String ASSET_IT = "ITAssets";
	public static final String ASSET_NON_IT = "NonITAssets";
	public static final String COMPONENTS_IT = "ITComponents";
	public static final String COMPONENTS_NON_IT = "NonITComponents";
	public static final String WORKSTATION = "Workstation";
	public static final String DFS_CLIENT_KEY = "DFS_CLIENT_KEY";

	public static final String TEMPLATE_MODULE="template";          
	public static final String ISTEMPLATETASK = "isTemplateTask";
	public static final String REQUESTTEMPLATEID= "requestTemplateId";
	public static final String TEMPLATETASKID = "templateTaskId";
	public static final String TASKLIST =  "TaskList";
	public static final String ISSRTASKDUPLICATE ="isSRTaskDuplicate";
	public static final String DUPLICATESR = "duplicateSR";
	public static final String PROBLEM_TEMPLATE = "ProblemTemplate";
	public static final String CHANGE_TEMPLATE = "ChangeTemplate";
	
	public static final String REQUEST_LIST_FILTER_PENDINGREQTASKS = "My_Pending_Requests_Tasks_User";
	
	public static final String APPROVAL_REMINDER =  "ApprovalReminder";
	public static final String APPROVAL_REMINDER_STATUS = "Status";
	public static final String APPROVAL_REMINDER_AT_HOURS = "At_Hours";
	public static final String APPROVAL_REMINDER_AT_MINS = "At_Mins";
	public static final String APPROVAL_REMINDER_OPERATIONAL_DAYS =  "Operational_Days";
	public static final String APPROVAL_REMINDER_COUNT_LIMIT = "Count_Limit";
	
	public static final String APPROVAL_REMINDER_COUNT = "approval_reminder_count";
	public static final String IS_REMINDER_COUNT_UPDATE = "is_reminder_count_update";
	
	public static final String APPROVALREMINDER_APPROVALID = "APPROVALREMINDER_APPROVALID";
	public static final String APPROVALREMINDER_WOID = "APPROVALREMINDER_WOID";
	public static final String APPROVALREMINDER_CHANGEID = "APPROVALREMINDER_CHANGEID";
	public static final String APPROVALREMINDER_RELEASEID = "APPROVALREMINDER_RELEASEID";
	public static final String APPROVALREMINDER_PURCHASEID = "APPROVALREMINDER_PURCHASEID";
	public static final String IS_SYSTEM_GENERATED_APPROVAL = "isSystemGeneratedApproval";
	
	public static final String APPROVAL_RESTRICTION = "ApprovalRestriction";
	public static final String SELF_APPROVAL = "SelfApproval";
	public static final String RESTRICTION_TYPE = "RestrictionType";
	public static final String RESTRICTION_TYPE_ANYUSER = "AnyUser";
	public static final String RESTRICTION_TYPE_REQUESTAPPROVERS = "RequestApprovers";
	
	
	public static final String UTF8 = "UTF-8";

	public static final String ADMIN_LOG_MODULE = "Admin";
	public static final String AUTH_ERROR = "AuthError";
	
	/**
	 * Group 1 captures the opening quote and group 2 the root-relative servlet path; for
	 * src="/servlet/SDODAuthServlet?id=5" group 1 is the double quote and group 2 is
	 * "/servlet/SDODAuthServlet?".
	 */
	public static final Pattern INLINE_IMAGE_ADD_URL_PATTERN = Pattern.compile("src\\s*=\\s*(['\"])(/servlet/SDODAuthServlet\\?)");
	/**
	 * Embeds the source of APP_ACCOUNT_NAME_PATTERN, so its capture group becomes group 3. For
	 * src='/app/itdesk/servlet/SDODAuthServlet?id=5', group 1 is the quote, group 2 is
	 * "/app/itdesk/", group 3 is "itdesk" and group 4 is "servlet/SDODAuthServlet?". Changing the
	 * embedded pattern shifts these group numbers.
	 */
	public static final Pattern INLINE_IMAGE_REMOVE_URL_PATTERN = Pattern.compile("src\\s*=\\s*(['\"])("+APP_ACCOUNT_NAME_PATTERN.pattern()+")(servlet/SDODAuthServlet\\?)");
	
	
	public static final String LOGS_PLAN_NAME = "_c_plan_name";
	
	public static final String LOGS_PLAN_TYPE = "_c_plan_type";
	
	public static final String LOGS_APP_ID = "_c_appid";
	
	public static final String DEFAULT_DESCRITION = "No Description";

	public static final String ALL_COLUMN = "*";
	
	public static final String ZIA_CHAT = "ZIA ChatBot";
	public static final String ZIA_CHAT_ORG_ID =  "ZIA Org Id";
	public static final String ZIA_CHAT_WEB = "ZIA WebChat";
	public static final String ZIA_CHAT_MOBILE = "ZIA MobileChat";
	public static final String ZIA_CHAT_VOICE = "ZIA Voice";
	public static final String GLOBAL_CONFIG_AI_FEATURE = "AIFeature";
	public static final String AI_FEATURE_KEY_ENABLED = "enabled";
	public static final String GLOBAL_CONFIG_ZIA_BOT_BANNER = "ZIABot Banner";
		
	/**
	 * Two independent limits that happen to share the value 6.
	 */
	public static final int APP_ACCOUNT_LIMIT = 6;
	
	public static final int MAX_LOOKUP_COUNT_PER_MODULE = 6;
	
	public static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w]([\\w\\-\\.\\+\\'/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$");
	
	/**
	 * With matches(), "UDF_CHAR12" gives group 1 "CHAR" and group 2 "12"; a name without trailing
	 * digits does not match.
	 */
	public static final Pattern UDF_PATTERN = Pattern.compile("UDF_(CHAR|DATE|LONG|COST|DOUBLE|BOOLEAN|REF)(\\d+)");
	
	/**
	 * Has no digit part, so with matches() it accepts only a bare prefix such as "UDF_DATE" and
	 * rejects "UDF_DATE5".
	 */
	public static final Pattern UDF_PREFIX_PATTERN = Pattern.compile("UDF_(CHAR|DATE|LONG|COST|DOUBLE|BOOLEAN|REF)");
	
	/**
	 * Chooses which table variant SDUDFModule.getBaseTable returns.
	 */
	static enum UDF_MODULE_EXTENSION {
		DEFAULT, ARCHIVE, SCHEDULE
	}
	
	/**
	 * All constructors chain into the seven-argument one. getModuleID is the ordinal, so
	 * DUMMY_DO_NOT_USE holds ID 0. Inserting or reordering constants changes every later ID and
	 * what getUDFModule(int) returns.
	 */
	static enum SDUDFModule {
		
		/**
		 * Built by the three-argument constructor, so its entityName is null; getUDFModuleOfEntity
		 * skips it, because calling equals on that null name would throw NullPointerException.
		 */
		DUMMY_DO_NOT_USE("", "", ""),
		
		/**
		 * The only constant with separate archive and schedule tables; both key columns are
		 * WORKORDERID.
		 */
		REQUEST("WorkOrder", "Arc_WorkOrder", "SWorkOrder", "WORKORDERID", "WORKORDERID", "request", REQUEST_MODULE),
		/**
		 * The four-argument constructor reuses the base key column as the UDF key column and
		 * leaves the archive and schedule tables null, so getBaseTable falls back to "SDUser" for
		 * every extension.
		 */
		REQUESTER("SDUser", "USERID", "requester", REQUEST_MODULE),
		TECHNICIAN("PortalTechnicians", "USERID", "technician", REQUEST_MODULE),
		WORKSTATION("SystemInfo", "WORKSTATIONID", "workstation", ASSET_MODULE),
		RESOURCE("Resources", "RESOURCEID", "asset", ASSET_MODULE),
		CONTRACT("MaintenanceContract", "CONTRACTID", "contract", CONTRACT_MODULE),
		PURCHASE("PurchaseOrder", "PURCHASEORDERID", "purchase_order", PURCHASE_MODULE),
		CHANGE("ChangeDetails", "CHANGEID", "change", CHANGE_MODULE),
		PROBLEM("Problem", "PROBLEMID", "problem", PROBLEM_MODULE),
		PROJECT("ProjectDetails", "PROJECTID", "project", PROJECT_MODULE),
		MILESTONE("MileStoneDetails", "MILESTONEID", "milestone", PROJECT_MODULE),
		SOLUTION("Solution", "SOLUTIONID", "solution", SOLUTION_MODULE),
		
		
		/**
		 * Base table key is RESOURCEID but the UDF table key is LICENSEID, so callers must use
		 * getUDFTablePKColumn rather than getBaseTablePKColumn when joining UDF data.
		 */
		SOFTWARELICENSE("SoftwareLicenses", null, null, "RESOURCEID", "LICENSEID", "software_license", ASSET_MODULE),
		SOFTWAREAGREEMENT("LicenseAgreement", "AGREEMENTID", "software_agreement", ASSET_MODULE),
		
		/**
		 * Passes null as the license module, so getLicenseModule returns null for this constant.
		 */
		ORGROLES("OrgRoles","ORGROLEID","org_role",null);
		
		
		private final String baseTable;
		private final String arcBaseTable;
		private final String schBaseTable;
		private final String baseTablePKColumn;
		private final String udfTablePKColumn;
		private final String entityName;
		private final String licenseModule;
		
		/**
		 * The third argument becomes the license module, not the entity name; entityName is passed
		 * as null.
		 */
		private SDUDFModule(String baseTable, String baseTablePKColumn, String licenseName) {
			this(baseTable, baseTablePKColumn, null, licenseName);
		}
		
		private SDUDFModule(String baseTable, String baseTablePKColumn, String entityName, String licenseName) {
			this(baseTable, null, null, baseTablePKColumn, baseTablePKColumn, entityName, licenseName);
		}
		
		private SDUDFModule(String baseTable, String arcBaseTable, String schBaseTable, String baseTablePKColumn, String udfTablePKColumn) {
			this(baseTable, arcBaseTable, schBaseTable, baseTablePKColumn, udfTablePKColumn, null, null);
		}

		private SDUDFModule(String baseTable, String arcBaseTable, String schBaseTable, String baseTablePKColumn, String udfTablePKColumn, String entityName, String licenseModule) {
			this.baseTable = baseTable;
			this.arcBaseTable = arcBaseTable;
			this.schBaseTable = schBaseTable;
			this.baseTablePKColumn = baseTablePKColumn;
			// A null UDF key column falls back to the base key column, so getUDFTablePKColumn is
			// non-null whenever baseTablePKColumn is.
			if (udfTablePKColumn == null) {
				this.udfTablePKColumn = baseTablePKColumn;
			}
			else {
				this.udfTablePKColumn = udfTablePKColumn;
			}
			this.entityName = entityName;
			this.licenseModule = licenseModule;
		}

		/**
		 * Returns the constant name, for example "REQUEST", which is the form getUDFModule(String)
		 * and getEntity accept.
		 */
		public String getModuleName() {
			return name();
		}
		
		public int getModuleID() {
			return ordinal();
		}
		
		public String getBaseTable() {
			return getBaseTable(UDF_MODULE_EXTENSION.DEFAULT);
		}
		
		/**
		 * ARCHIVE and SCHEDULE fall back to the base table when no variant is set: REQUEST with
		 * ARCHIVE gives "Arc_WorkOrder", while CONTRACT with ARCHIVE gives "MaintenanceContract".
		 * A null modExtn throws NullPointerException at the switch.
		 */
		public String getBaseTable(UDF_MODULE_EXTENSION modExtn) {
			switch (modExtn) {
			case DEFAULT:
				return baseTable;
			case ARCHIVE:
				return arcBaseTable == null ? baseTable : arcBaseTable;
			case SCHEDULE:
				return schBaseTable == null ? baseTable : schBaseTable;
			}
			
			// to keep compiler happy
			return baseTable;
		}
		
		public String getBaseTablePKColumn() {
			return baseTablePKColumn;
		}

		public String getUDFTablePKColumn() {
			return udfTablePKColumn;
		}
		
		public String getEntityName() {
			return entityName;
		}
		
		public String getLicenseModule() {
			return licenseModule;
		}
		
		/**
		 * Null input returns null; any other name goes to valueOf, which is case-sensitive and
		 * throws IllegalArgumentException for unknown names.
		 */
		public static SDUDFModule getUDFModule(String udfModuleName) {
			if (udfModuleName == null) {
				return null;
			}
			else {
				return valueOf(udfModuleName);
			}
		}
		
		/**
		 * Direct ordinal lookup: 0 returns DUMMY_DO_NOT_USE, and an ID outside 0 to 14 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static SDUDFModule getUDFModule(int moduleID) {
			return values()[moduleID];
		}
		
		/**
		 * Linear scan that returns the first module whose entity name equals the argument exactly,
		 * for example "purchase_order" gives PURCHASE; it returns null when nothing matches,
		 * including for a null argument.
		 */
		public static SDUDFModule getUDFModuleOfEntity(String entity) {
			for (SDUDFModule module : values()) {
				if (module != DUMMY_DO_NOT_USE && getEntity(module.getModuleName()).equals(entity)) {
					return module;
				}
			}
			
			return null;
		}
		
		/**
		 * Looks the constant up by name and returns its entity name, so an unknown name throws
		 * IllegalArgumentException.
		 */
		public static String getEntity(String udfModuleName) {
			return valueOf(udfModuleName).getEntityName();
		}
	}
	
	/**
	 * getDataTypeID is the ordinal: DUMMY_DO_NOT_USE 0, CHAR 1, LONG 2, DATE 3, COST 4, DOUBLE 5,
	 * BOOLEAN 6, REF 7. SDFieldType.getUDFCriteriaInt exposes these numbers, so the order must
	 * stay fixed.
	 */
	static enum SDUDFDataType {
		
		DUMMY_DO_NOT_USE(""),
		CHAR("string"),
		LONG("long"),
		DATE("date"),
		COST(""),
		DOUBLE("double"),
		BOOLEAN("boolean"),
		REF("lookup");
		
		/**
		 * Built from the constant name when each constant is created, for example CHAR gives
		 * "UDF_CHAR" and REF gives "UDF_REF"; apart from DUMMY_DO_NOT_USE, these are the prefixes
		 * UDF_PATTERN recognises.
		 */
		private final String udfColName = "UDF_" + name();
		private final String metricsFieldType;
		
		private SDUDFDataType(String metricsFieldType) {
			this.metricsFieldType = metricsFieldType;
		}

		public String getUDFColumnName() {
			return udfColName;
		}
		
		public int getDataTypeID() {
			return ordinal();
		}
		
		public String getFieldTypeForMetrics() {
			return metricsFieldType;
		}
		
		public static SDUDFDataType getUDFColType(String udfColTypeStr) {
			return valueOf(udfColTypeStr);
		}

		public static SDUDFDataType getUDFColType(int dataTypeID) {
			return values()[dataTypeID];
		}

		/**
		 * Takes the type from group 1 of UDF_PATTERN: "UDF_LONG3" gives LONG, while "UDF_LONG" or
		 * lowercase "udf_long3" gives null. A null column name throws from the matcher.
		 */
		public static SDUDFDataType getUDFColTypeFromColumnName(String colName) {
			Matcher matcher = UDF_PATTERN.matcher(colName);
			if (matcher.matches()) {
				return getUDFColType(matcher.group(1));
			}
			
			return null;
		}
		
		/**
		 * Accepts only a bare prefix, because UDF_PREFIX_PATTERN is matched against the whole
		 * string: "UDF_DATE" gives "date", "UDF_COST" gives an empty string, and "UDF_DATE5" gives
		 * null.
		 */
		public static String getAPIName(String colName) {
			Matcher matcher = UDF_PREFIX_PATTERN.matcher(colName);
			if(matcher.matches()){
				return getUDFColType(matcher.group(1)).getFieldTypeForMetrics();
			}
			return null;
		}
		
	}
	
	/**
	 * Each constant pairs a display string, a database type, a key prefix, a UDF column type and a
	 * maximum length, with -1 where no length applies. getUDFCriteriaInt passes through the
	 * SDUDFDataType ordinal, so NUMERIC_FIELD yields LONG, that is 2.
	 */
	public static enum SDFieldType {
		
		DUMMY_DO_NOT_USE("", "", "", SDUDFDataType.DUMMY_DO_NOT_USE, -1),
		
		SINGLE_LINE("Single Line", "CHAR", "txt", SDUDFDataType.CHAR, 250),
		MULTI_LINE("Multi Line", "CHAR", "txt", SDUDFDataType.CHAR, 2000),
		NUMERIC_FIELD("Numeric Field", "BIGINT", "num", SDUDFDataType.LONG, 19),
		PICK_LIST("Pick List", "CHAR", "txt", SDUDFDataType.CHAR, 250),
		DATE_TIME("Date/Time Field", "BIGINT", "date", SDUDFDataType.DATE, 19),
		/**
		 * The display string is spelled "SUBSTRACT", so getUDFDataType needs that exact text,
		 * while getFieldType needs the constant name "SUBTRACT".
		 */
		SUBTRACT("SUBSTRACT", "DOUBLE", "", SDUDFDataType.COST, -1),
		ADD("ADD", "DOUBLE", "", SDUDFDataType.COST, -1),
		/**
		 * These four map to SDUDFDataType.DUMMY_DO_NOT_USE, so getUDFColumnName returns
		 * "UDF_DUMMY_DO_NOT_USE" and getUDFCriteriaInt returns 0.
		 */
		MULTIPLE("Multiple", "", "", SDUDFDataType.DUMMY_DO_NOT_USE, -1),
		NON_EDITABLE("Not Editable", "", "", SDUDFDataType.DUMMY_DO_NOT_USE, -1),
		CHOOSER("Chooser", "", "", SDUDFDataType.DUMMY_DO_NOT_USE, -1),
		CHECKBOX("CheckBox", "", "", SDUDFDataType.DUMMY_DO_NOT_USE, -1),
		REF_ENTITY("Reference Entity", "BIGINT", "ref", SDUDFDataType.REF, 19),
		EMAIL("Email", "CHAR", "txt", SDUDFDataType.CHAR, 50),
		MULTI_EMAIL("Multi Email", "CHAR", "txt", SDUDFDataType.CHAR, 1000),
		MULTI_SELECT("Multi Select", "CHAR", "txt", SDUDFDataType.CHAR,2000),
		PHONE("Phone","CHAR", "txt", SDUDFDataType.CHAR,30),
		CURRENCY("Currency","DOUBLE", "txt", SDUDFDataType.DOUBLE,19),
		DECIMAL("Decimal","DOUBLE", "txt", SDUDFDataType.DOUBLE,19),
		PERCENT("Percent","DOUBLE", "txt", SDUDFDataType.DOUBLE,6),
		URL("Url","CHAR", "txt", SDUDFDataType.CHAR,250),
		BOOLEAN("Boolean","BOOLEAN","bool", SDUDFDataType.BOOLEAN, -1),
		AUTO_NUM("Auto Number Field", "BIGINT", "txt", SDUDFDataType.LONG, 19);
		
		private final String fieldTypeStr;
		private final String dbDataType;
		private final String fieldKeyPrefix;
		private final SDUDFDataType udfColType;
		private final int maxLength;

		private SDFieldType(String fieldTypeStr, String dbDataType, String fieldKeyPrefix, SDUDFDataType udfColType, int maxLength) {
			this.fieldTypeStr = fieldTypeStr;
			this.dbDataType = dbDataType;
			this.fieldKeyPrefix = fieldKeyPrefix;
			this.udfColType = udfColType;
			this.maxLength = maxLength;
		}
		
		public String getFieldName() {
			return name();
		}
		
		public String getFieldTypeStr() {
			return fieldTypeStr;
		}
		
		public String getDBDataType() {
			return dbDataType;
		}
		
		public String getUDFColumnName() {
			return udfColType.getUDFColumnName();
		}
		
		public int getMaxLength() {
			return maxLength;
		}
		
		public int getUDFCriteriaInt() {
			return udfColType.getDataTypeID();
		}
		
		public SDUDFDataType getUDFDataType() {
			return udfColType;
		}
		
		/**
		 * Looks up by constant name, such as "PICK_LIST"; getUDFDataType looks up by display
		 * string, such as "Pick List".
		 */
		public static SDFieldType getFieldType(String fieldType) {
			return valueOf(fieldType);
		}
		
		public String getFieldKeyPreFix() {
			return fieldKeyPrefix;
		}
		
		/**
		 * Exact, case-sensitive scan of display strings in declaration order; with no match,
		 * including a null argument, it throws IllegalArgumentException rather than returning
		 * null.
		 */
		public static SDFieldType getUDFDataType(String udfTypeStr) {
			for (SDFieldType udfType : values()) {
				if (udfType.getFieldTypeStr().equals(udfTypeStr)) {
					return udfType;
				}
			}

			throw new IllegalArgumentException("No Enum const for udf type str : "+ udfTypeStr);
		}
		
	}
	
	/**
	 * Each constant names its base table, mapping table and join columns; the approval detail,
	 * stage and user table names are the same for all constants. REQUEST passes two extra join
	 * tables, while CHANGE passes no varargs and so gets an empty array rather than null.
	 */
	static enum APPROVALMODULE {
		
		REQUEST("WorkOrder", "ApprovalStageMapping", "WORKORDERID", "APPROVAL_STAGEID", "WorkOrderStates", "WorkOrder_Queue"),
		CHANGE("ChangeDetails", "ApprStageToChange", "CHANGEID", "APPROVAL_STAGEID");
		
		private final String approvalDetailTable = "ApprovalDetails";
		private final String approvalStageTable = "ApprovalStage";
		private final String userBaseTable= "AaaUser";
		
		private final String baseTable;
		private final String mappingTable;
		private final String joinColumn;
		private final String mappingColumn;
		private final String[] additionalJoin;
		
		private APPROVALMODULE(String baseTable, String mappingTable, String joinColumn, String mappingColumn, String... strings) {
			this.baseTable = baseTable;
			this.mappingTable = mappingTable;
			this.joinColumn = joinColumn;
			this.mappingColumn = mappingColumn;
			additionalJoin = strings;
		}
		
		public String getBaseTable() {
			return baseTable;
		}
		
		public String getMappingTable() {
			return mappingTable;
		}
		
		public String getJoinColumn() {
			return joinColumn;
		}
		
		public String getMappingColumn() {
			return mappingColumn;
		}
		
		public String[] getAdditionalJoin() {
			return additionalJoin;
		}
		
		public String getApprovalStageTable() {
			return approvalStageTable;
		}
		
		public String getApprovalDetailTable() {
			return approvalDetailTable;
		}
		
		/**
		 * Upper-cases the input first, so "request" and "Request" both give REQUEST; an unknown
		 * name throws IllegalArgumentException, and a null name throws NullPointerException.
		 */
		public static APPROVALMODULE getApprovalModule(String module) {
			return valueOf(module.toUpperCase());
		}
		
		public String getUserBaseTable(){
			return userBaseTable;
		}
		
	}
	
	/**
	 * getName returns the constant name, for example "CMDB".
	 */
	static enum SDPModuleCategory {
		
		CMDB, SYSTEM, CUSTOM ;
		
		public String getName() {
			return name();
		}
	}
	
	/**
	 * The lowercase name of each constant matches its constant name once upper-cased, which lets
	 * getModuleRelationshipCardinality convert stored names back to constants.
	 */
	static enum ModuleRelationshipCardinality {
		
		ONE_TO_ONE("one_to_one", "one_to_one"),
		ONE_TO_MANY("one_to_many", "many_to_one"),
		MANY_TO_ONE("many_to_one", "one_to_many"),
		MANY_TO_MANY("many_to_many", "many_to_many");

		private final String name;
		private final String inverseName;
		
		private ModuleRelationshipCardinality(String name, String inverseName) {
			this.name = name;
			this.inverseName = inverseName;
		}
		
		public String getName() {
			return name;
		}
		
		public String getInverseName() {
			return inverseName;
		}
		
		/**
		 * Resolves through the inverse name: ONE_TO_MANY has inverse "many_to_one", which
		 * upper-cases to MANY_TO_ONE.
		 */
		public ModuleRelationshipCardinality getInverseCardinality() {
			return getModuleRelationshipCardinality(inverseName);
		}
		
		/**
		 * Upper-cases before valueOf, so "one_to_many" gives ONE_TO_MANY; anything else throws
		 * IllegalArgumentException.
		 */
		public static ModuleRelationshipCardinality getModuleRelationshipCardinality(String name) {
			return valueOf(name.toUpperCase());
		}
		
		/**
		 * Compares against the lowercase names exactly, so "ONE_TO_MANY" does not match here and
		 * throws, although getModuleRelationshipCardinality accepts it.
		 */
		public static String getInverseName(String name) {
			for (ModuleRelationshipCardinality cardinality : values()) {
				if (cardinality.getName().equals(name)) {
					return cardinality.getInverseName();
				}
			}
			
			// won't reach here ideally.
			throw new IllegalArgumentException("No Enum const for cardinality name : "+ name);
		}
		
		/**
		 * Same exact lowercase scan as getInverseName, then resolves the inverse to a constant, so
		 * "many_to_one" gives ONE_TO_MANY.
		 */
		public static ModuleRelationshipCardinality getInverseCardinality(String name) {
			for (ModuleRelationshipCardinality cardinality : values()) {
				if (cardinality.getName().equals(name)) {
					return getModuleRelationshipCardinality(cardinality.getInverseName());
				}
			}
			
			// won't reach here ideally.
			throw new IllegalArgumentException("No Enum const for cardinality name : "+ name);
		}
		
	}

}
