/*
 * Defines public string constants, most of whose values simply repeat the field's own name, plus
 * the nested CacheSegment enum that pairs each segment constant with a short segment code. The
 * outer class has no methods and no changing state, so there is no call order to keep; everything
 * here is a fixed value. A few values differ from their field names, and values ending in an
 * underscore only become distinct per item once a suffix is appended. Code that compares stored
 * strings must therefore go by each constant's value rather than by its field name.
 */
package com.calvodex.servicedesk.utils;

/**
 * Every field is a public static final String initialized with a literal, which makes it a
 * compile-time constant that javac copies into each class referencing it; after a value here is
 * edited, those classes must be rebuilt or they keep the old string.
 */
public class CacheConstantsForWF {
	public static final String CSI_MODEL = "CSI_MODEL"; // ClientSubscribedInformation.

	public static final String GRP_TECH_MODEL = "GRP_TECH_MODEL"; // HashMap with  <groupID,List-of-Techs>.
	public static final String SITE_GRP_MODEL = "SITE_GRP_MODEL";// Hashmap: <siteID,List-of-GRps>
	public static final String SITE_TECH_MODEL = "SITE_TECH_MODEL"; // Hashmap: <SiteID, List of Techs>

	public static final String ALL_ACCESS_TECHNICIANS = "ALL_ACCESS_TECHNICIANS";
	public static final String TECHS_FOR_SITE = "TECHS_FOR_SITE"; // Vector contain all techs for site.<SITEID, List of techs(Including shared techs)> 

	public static final String UDF = "UDF";

	public static final String TECH_DO = "TECH_DO";


	public static final String DEPTID_DEPTNAME = "DEPTID_DEPTNAME"; // <DEPTID,DEPT-NAME>

	public static final String LOGO_CONFIG = "LOGO_CONFIG";
	public static final String DEFAULT_CONFIG = "DEFAULT_CONFIG";

	/**
	 * Unlike most values here, this one is mixed case, Form_Customizer. String equality is case
	 * sensitive, so the upper-case text FORM_CUSTOMIZER would not match it.
	 */
	public static final String FORM_CUSTOMIZER = "Form_Customizer";

	public static final String OPERATIONAL_HOURS = "OPERATIONAL_HOURS";
	public static final String OPERATIONAL_DAYS = "OPERATIONAL_DAYS";	

	public static final String AAAUSER_DETAILS = "AAAUSER_DETAILS";
	public static final String HELPDESKCREW = "HELPDESKCREW";
	public static final String DEPARTMENTDEFINITION = "DEPARTMENTDEFINITION";

	public static final String USER_PROFILE_AND_TIMEZONE = "USER_PROFILE_AND_TIMEZONE";

	public static final String SITE_DEPT_MODEL = "SITE_DEPT_MODEL";

	public static final String SITEID_SITENAME = "SITEID_SITENAME";

	public static final String SITE_GROUP_MAPPING = "SITE_GROUP_MAPPING"; // hashmap of list-of-groups for sites.

	public static final String DEPTID_NAMEMAPPING = "DEPTID_NAMEMAPPING";	 // depts vs Names

	public static final String QUICK_CREATE = "QUICK_CREATE";
	public static final String HOLIDAYS_DO = "HOLIDAYS_DO";
	public static final String SLA_DO = "SLA_DO";
	public static final String SLA_DO_ALL = "SLA_DO_ALL";
	public static final String EMAIL_MODE_ID = "EMAIL_MODE_ID";
	public static final String SYSTEM_USER_ID = "SYSTEM_USER_ID";
	public static final String BUSINESS_RULES_DO = "BUSINESS_RULES_DO";
	public static final String TAA_EXCLUDETECHS = "TAA_EXCLUDETECHS";
	public static final String QUEUETECHMAPPINGDO = "QUEUETECHMAPPINGDO";
	public static final String AUTOASSIGNEXCEPTIONSDO = "AUTOASSIGNEXCEPTIONSDO";
	public static final String USERSITEMAPPING = "USERSITEMAPPING";

	public static final String TECH_UNAVAILABILITY_DO = "TECH_UNAVAILABILITY_DO";

	public static final String QUEUEDEF_DO = "QUEUEDEF_DO";

	public static final String REQUEST_TEMPLATE_TO_USER_GROUP_MAP = "REQUEST_TEMPLATE_TO_USER_GROUP_MAP";
	public static final String REQUEST_TEMPLATE_TO_GROUP_MAP = "REQUEST_TEMPLATE_TO_GROUP_MAP";
	public static final String ANNOUNCEMENT_TO_USER_GROUP_MAP = "ANNOUNCEMENT_TO_USER_GROUP_MAP";
	public static final String SOLUTION_TO_USER_GROUP_MAP = "SOLUTION_TO_USER_GROUP_MAP";
	public static final String USER_GROUP_TO_USERS_MAP = "USER_GROUP_TO_USERS_MAP";

	public static final String ALL_SUBTOPICS = "ALL_SUBTOPICS"; 

	public static final String ALL_KB_TOPICS = "ALL_KB_TOPICS"; 

	public static final String ALL_TEMPLATES_DO = "ALL_TEMPLATES_DO";
	public static final String ALL_TEMPLATES_DO_EXCLUDE_DEFAULT = "ALL_TEMPLATES_DO_EXCLUDE_DEFAULT";
	public static final String ALL_ACTIVE_INCIDENT_TEMPLATES = "ALL_ACTIVE_INCIDENT_TEMPLATES";

	public static final String USER_DO ="USER_DO";
	/**
	 * The value ends in an underscore, so it only names one item once a suffix is appended: with a
	 * group id of 12 it becomes USERGROUPS_LIST_12, and a different id gives a different string.
	 */
	public static final String USERGROUPS_LIST_ = "USERGROUPS_LIST_";

	public static final String USERGROUP_CRITERIA = "USERGROUP_CRITERIA";
	public static final String ALL_USERGROUP = "ALL_USERGROUP";
	public static final String USERGROUPS_QUERYID ="USERGROUPS_QUERYID";

	public static final String NOTIFYTYPEDEF_DO = "NOTIFYTYPEDEF_DO";

	public static final String PURCHASE_CONFIG_ROW = "PURCHASE_CONFIG_ROW";


	public static final String POSTATUS_DO = "POSTATUS_DO";

	public static final String MAIL_PORT_DETAILS = "MAIL_PORT_DETAILS";

	public static final String OUTGOING_MAIL_SERVER = "OUTGOING_MAIL_SERVER"; //Outgoing mailserver name is cached here

	public static final String EMAIL_COMMAND = "EMAIL_COMMAND";

	public static final String ZMAIL_EMAILID = "ZMAIL_EMAILID";
	public static final String ZMAIL_ISFETCH = "ZMAIL_ISFETCH";

	public static final String APPR_STAGE_NAMES_ALL = "APPR_STAGE_NAMES_ALL";
	public static final String PENDING_STATUS_NAMES = "PENDING_STATUS_NAMES";
	public static final String CLOSED_STATUS_NAMES = "CLOSED_STATUS_NAMES";

	public static final String ONHOLD_STATUS_NAMES = "ONHOLD_STATUS_NAMES";

	public static final String ALL_STATUS_NAMES = "ALL_STATUS_NAMES";

	public static final String STATUS_INTERNALNAMES_ALL = "STATUS_INTERNALNAMES_ALL";
	public static final String OPEN_STATUS_IDS = "OPEN_STATUS_IDS";

	/**
	 * The value is just DY_, not the field name. Joined with a suffix such as 9 it gives DY_9, so
	 * every key built this way starts with those three characters.
	 */
	public static final String DYNAMICKEY = "DY_";

	public static final String STATUS_NAMES = "STATUS_NAMES";

	public static final String STAGE_NAMES = "STAGE_NAMES";

	public static final String STATUS_DO = "STATUS_DO";

	public static final String PROJECTTYPE_DO = "PROJECTTYPE_DO";

	public static final String PROJECT_STATUS_DO = "PROJECT_STATUS_DO";

	public static final String PROJECT_ROLE_DO = "PROJECT_ROLE_DO";
	public static final String PROJECT_PERMISSIONS_DO = "PROJECT_PERMISSIONS_DO";
	public static final String PROJECT_ROLES_PERMISSIONS = "PROJECT_ROLES_PERMISSIONS";
	public static final String PROJ_ROLETOPERMISSION_DO = "PROJ_ROLETOPERMISSION_DO";
	public static final String PROJECT_STATUS_NAMES = "PROJECT_STATUS_NAMES";

	public static final String SDUSERPROJECTROLES_DO = "SDUSERPROJECTROLES_DO";

	public static final String TASK_TYPE_DO = "TASK_TYPE_DO";

	public static final String CLOSURECODE_DO = "CLOSURECODE_DO";

	public static final String PRIORITY_DO = "PRIORITY_DO";

	public static final String STAGE_DO = "STAGE_DO";

	public static final String CAT_NAMES_ALL = "CAT_NAMES_ALL";
	public static final String MODE_NAMES_ALL = "MODE_NAMES_ALL";
	public static final String SITE_NAMES_ALL = "SITE_NAMES_ALL";

	public static final String LEVEL_NAMES_ALL = "LEVEL_NAMES_ALL";

	public static final String PRIORITY_NAMES_ALL = "PRIORITY_NAMES_ALL";
	public static final String URGENCY_NAMES_ALL = "URGENCY_NAMES_ALL";

	public static final String REQUESTTYPE_NAMES_ALL = "REQUESTTYPE_NAMES_ALL";

	public static final String SUB_CAT_NAMES = "SUB_CAT_NAMES";
	public static final String ITEM_NAMES = "ITEM_NAMES";
	public static final String IMPACT_NAMES_ORD = "IMPACT_NAMES_ORD";

	/**
	 * Appending the suffix ORD to this prefix gives IMPACT_NAMES_ORD, exactly the value of
	 * IMPACT_NAMES_ORD. A key built from this prefix with that suffix therefore equals that
	 * constant; numeric suffixes such as 2 give IMPACT_NAMES_2 and stay apart from it.
	 */
	public static final String IMPACT_NAMES_ = "IMPACT_NAMES_";
	public static final String URGENCY_NAMES_ = "URGENCY_NAMES_";	
	public static final String REQUEST_TYPE_NAMES_ = "REQUEST_TYPE_NAMES_";	
	public static final String CHANGETYPE_NAMES_ = "CHANGETYPE_NAMES_";

	public static final String STAGE_NAMES_ = "STAGE_NAMES_";	
	/**
	 * The value drops the CHANGE part of the field name and is STATUS_NAMES_, the prefix form of
	 * STATUS_NAMES. STATUS_NAMES_ plus 4 gives STATUS_NAMES_4, which never equals the plain
	 * STATUS_NAMES value.
	 */
	public static final String CHANGE_STATUS_NAMES_ = "STATUS_NAMES_";
	public static final String SERVICE_NAMES_ = "SERVICE_NAMES_";
	public static final String CATEGORY_NAMES_ = "CATEGORY_NAMES_";
	public static final String SUB_CATEGORY_NAMES_ = "SUB_CATEGORY_NAMES_";
	public static final String ITEM_CATEGORY_NAMES_ = "ITEM_CATEGORY_NAMES_";
	/**
	 * Differs from ITEM_CATEGORY_NAMES_ only by the missing trailing underscore, so the two are
	 * unequal strings. A prefixed key such as ITEM_CATEGORY_NAMES_3 equals neither of them;
	 * SUB_CATEGORY_NAMES and its underscore form behave the same way.
	 */
	public static final String ITEM_CATEGORY_NAMES = "ITEM_CATEGORY_NAMES";
	public static final String SUB_CATEGORY_NAMES = "SUB_CATEGORY_NAMES";
	public static final String MODE_NAMES_ = "MODE_NAMES_";

	public static final String REPLYTEMPLATE_ = "REPLYTEMPLATE_";

	public static final String USERSITES_ = "USERSITES_";

	public static final String TECH_NAMES = "TECH_NAMES";
	public static final String MODE_NAMES = "MODE_NAMES";
	public static final String USER_NAMES = "USER_NAMES";

	public static final String GLOBAL_CONFIG_HASH = "GLOBAL_CONFIG_HASH";

	public static final String DEF_CACHE_KEY =  "DEF_CACHE_KEY";
	/**
	 * The value is mixed case, TemplateUGMapping, as is the next value. Appending _DO to it yields
	 * TemplateUGMapping_DO, which is also the value of TEMPLATEUGMAPPING_DO further down.
	 */
	public static final String TEMPLATEUGMAPPING = "TemplateUGMapping";
	public static final String SERVICEUSERGROUPMAPPING= "ServiceUserGroupMapping";

	public static final String TEMPLATE_NAMES_ALL = "TEMPLATE_NAMES_ALL";

	public static final String TEMPLATE_ID_ALL = "TEMPLATE_ID_ALL";

	public static final String TEMPLATE_NAME_ID_ISR_ALL = "TEMPLATE_NAME_ID_ISR_ALL";

	public static final String DEFAULT_TEMPLATE_ID = "DEFAULT_TEMPLATE_ID";

	public static final String REQUEST_TEMPLATE_FIELD_DETAILS_ = "REQUEST_TEMPLATE_FIELD_DETAILS_";

	public static final String ALL_SITE = "ALL_SITE";

	public static final String DEFAULT_CONFIG_DO = "DEFAULT_CONFIG_DO";

	public static final String SUPPORTED_TIME_FORMAT = "SUPPORTED_TIME_FORMAT";

	public static final String COLUMNALIASES_ = "COLUMNALIASES_";

	public static final String REPPORT_SETTINGS = "REPPORT_SETTINGS";

	public static final String SITECONFIGSETTINGS = "SITECONFIGSETTINGS";

	public static final String USERREGIONS_ = "USERREGIONS_";

	public static final String DEFSITE_="DEFSITE_";

	public static final String ALLVENDORS="ALLVENDORS";

	public static final String ALLWSMODELS="ALLWSMODELS";

	public static final String RESOURCESTATE_LIST ="RESOURCESTATE_LIST";

	public static final String RESOURCE_CATEGORY ="RESOURCE_CATEGORY";

	public static final String RESSTATES ="RESSTATES";

	public static final String RESOURCE_TYPE ="RESOURCE_TYPE";

	//SDP Infra
	public static final String COMPONENT_DEFINITION="COMPONENT_DEFINITION";
	public static final String COMPONENTVSPRODUCTTYPE="COMPONENTVSPRODUCTTYPE";
	public static final String SWCATEGORY_LIST="SWCATEGORY_LIST";
	public static final String SWTYPE_LIST="SWTYPE_LIST";
	public static final String HOTFIX_LIST="HOTFIX_LIST";
	public static final String SW_LIST="SW_LIST";

	public static final String ASSET_GROUPS="ASSET_GROUPS";

	public static final String CON_STATUS_NAMEVSID="CON_STATUS_NAMEVSID";
	public static final String CON_STATUS_IDVSNAME="CON_STATUS_IDVSNAME";	
	/**
	 * This prefix is itself the start of SDPTECHSWITH_E_. Appending E_1 to it gives
	 * SDPTECHSWITH_E_1, the same string the longer prefix gives with suffix 1, whereas a plain
	 * numeric suffix such as 1 gives SDPTECHSWITH_1 and keeps the two apart.
	 */
	public static final String SDPTECHSWITH_ = "SDPTECHSWITH_";	
	public static final String SDPTECHSWITH_E_ = "SDPTECHSWITH_E_";
	public static final String GROUP_NAMES = "GROUP_NAMES";
	/**
	 * Appending ALL to this prefix gives PRIORITY_NAMES_ALL, equal to the value of
	 * PRIORITY_NAMES_ALL. A suffix of ALL therefore lands on that constant's string rather than on
	 * a new one.
	 */
	public static final String PRIORITY_NAMES_ = "PRIORITY_NAMES_";

	public static final String LEVEL_NAMES = "LEVEL_NAMES";

	public static final String COUNT_OF_USER_HAVING_LOGIN="COUNT_OF_USER_HAVING_LOGIN";

	public static final String ROLES_FOR_USER="ROLES_FOR_USER";

	public static final String SWMFGLIST="SWMFGLIST";


	public static final String APPR_STATUS_ID_ALL="APPR_STATUS_ID_ALL";

	/**
	 * The value is COMPONENTTYPEDO, without the underscores and unlike the field name. Code
	 * matching on the text PRODUCT_TYPE_DO would not find it.
	 */
	public static final String PRODUCT_TYPE_DO = "COMPONENTTYPEDO";

	public static final String REPMODULE = "REPMODULE";

	//LicFile
	public static final String ORGROW="ORGROW";

	//LicenseDetails
	public static final String LIC_LICENSE_DETAILS = "LIC_LICENSE_DETAILS",LIC_REQUESTS_COUNT = "LIC_REQUESTS_COUNT",LIC_TECHNICIAN_COUNT="LIC_TECHNICIAN_COUNT";

	public static final String REPORTCHARTTYPES = "REPORTCHARTTYPES";
	/**
	 * The value is REPORTCHARTTYPES_REV, that is, the REPORTCHARTTYPES value followed by _REV.
	 * This mirrors how RDTDEFINITION_REV extends RDTDEFINITION, even though the field name says
	 * REPORTTYPES.
	 */
	public static final String REPORTTYPES_REV = "REPORTCHARTTYPES_REV";
	public static final String RDTDEFINITION = "RDTDEFINITION";
	public static final String RDTDEFINITION_REV = "RDTDEFINITION_REV";

	public static final String REPORTSUBMODULES = "REPORTSUBMODULES";

	public static final String LIC_ASSET_COUNT = "LIC_ASSET_COUNT";

	public static final String LIC_ACTIVE_LOGIN_SDADMIN = "LIC_ACTIVE_LOGIN_SDADMIN";

	public static final String SDP_USER_REPORT_PROPS = "SDP_USER_REPORT_PROPS";
	public static final String SDP_REPORT_KEY = "SDP_REPORT_KEY";

	public static final String CUSTOMREPORTTIMECHOICE = "CUSTOMREPORTTIMECHOICE";

	public static final String REPORT_MODULES_IDS = "REPORT_MODULES_IDS";

	public static final String CUSTOMREPORTTYPES = "CUSTOMREPORTTYPES";

	public static final String SOFTWARETYPE_MANAGED="SOFTWARETYPE_MANAGED";

	public static final String SWCOMPCACHE_="SWCOMPCACHE_";

	public static final String SOL_STATUS_NAMES_ALL = "SOL_STATUS_NAMES_ALL";

	public static final String LICENSE_DETAILS = "LICENSE_DETAILS";

	public static final String ORG_NAME = "ORG_NAME";

	public static final String ORGANIZATION_DETAILS = "ORGANIZATION_DETAILS";

	public static final String DO_ = "DO_";


	public static final String APPR_STATUS_NAMES_ALL = "APPR_STATUS_NAMES_ALL";
	public static final String SWCOMPLIANCETYPE_LIST = "SWCOMPLIANCETYPE_LIST";

	public static final String SDPSOL_APPROVALSTATUS = "SDPSOL_APPROVALSTATUS";

	//Dynamic Report columns 
	public static final String REQTEMPLATEFIELDS_ = "REQTEMPLATEFIELDS_";
	public static final String TEMPLATEFIELDS_ = "TEMPLATEFIELDS_";
	public static final String HYPERLINKCOLUMN = "HYPERLINKCOLUMN";
	public static final String REPORTCRITERIA_TYPE = "REPORTCRITERIA_TYPE";

	public static final String COMPONENTWITHOUTCONSUMABLE="COMPONENTWITHOUTCONSUMABLE";

	public static final String PO_STATUS_IDS = "PO_STATUS_IDS";

	public static final String WORKLOGTYPE_DO = "WORKLOGTYPE_DO";

	public static final String ERRORCODE_DO = "ERRORCODE_DO";

	public static final String FIELDID_VS_PICKLIST_HASH = "FIELDID_VS_PICKLIST_HASH";

	public static final String CREATOR_APP_DETAILS = "CREATOR_APP_DETAILS";
	public static final String CREATOR_INTEGINFO = "CREATOR_INTEGINFO";
	/**
	 * The value uses the singular CREATORAPP_ while the field name and
	 * CREATORAPPS_PERMITTED_SDROLES use CREATORAPPS_. The stored text is therefore not a copy of
	 * the field name.
	 */
	public static final String CREATORAPPS_SDGUEST_PERMISSION = "CREATORAPP_SDGUEST_PERMISSION";

	public static final String CREATORAPPS_PERMITTED_SDROLES = "CREATORAPPS_PERMITTED_SDROLES";
	public static final String CREATOR_APP_USERGROUP_DO = "CREATOR_APP_USERGROUP_DO";
	/**
	 * Unlike every other value in the class, this one is wrapped in dollar signs and does not
	 * repeat its field name.
	 */
	public static final String SYS_GEN_DEPT_HEAD_ID = "$DEPT_HEAD$";


	public static final String SERVICE_DEF_DO = "SERVICE_DEF_DO";
	
	/**
	 * Mixed case like TEMPLATEGROUPMAPPING_DO below. Its value equals TEMPLATEUGMAPPING's value
	 * with _DO appended, so the two strings share everything but that suffix.
	 */
	public static final String TEMPLATEUGMAPPING_DO = "TemplateUGMapping_DO";
   
	public static final String TEMPLATEGROUPMAPPING_DO = "TemplateGroupMapping_DO";
	
	public static final String ALL_SERVICE_TEMPLATE_DO = "ALL_SERVICE_TEMPLATE_DO";
	public static final String SERVICE_TEMPLATE_RESOURCE = "SERVICE_TEMPLATE_RESOURCE";

	public static final String ALL_CURRENCIES = "ALL_CURRENCIES";
	public static final String DEFAULT_CURRENCY = "DEFAULT_CURRENCY";
	
	public static final String ALL_CURRENCIES_DO = "ALL_CURRENCIES_DO";
	
	public static final String MERGED_TEMPLATE_DO = "MERGED_TEMPLATE_DO";
	
	public static final String TEMPLATE_DO = "TEMPLATE_DO";
	/**
	 * The value is DFS_CLIENT_KEY, which adds CLIENT_ to the field name, so the field name alone
	 * does not show the stored text.
	 */
	public static final String DFS_KEY = "DFS_CLIENT_KEY";

	public static final String DEVICE_TYPES = "DEVICE_TYPES";
	
	public static final String PROTOCOL_TYPES = "PROTOCOL_TYPES";
	
	public static final String VMHOST_TYPES = "VMHOST_TYPES";
	public static final String RESOURCE_COST_FACTOR_DO = "RESOURCE_COST_FACTOR_DO";

	//fafr
	public static final String FAFR_ALLRULETEMPLATESMAP = "FAFR_ALLRULETEMPLATESMAP";

	public static final String REQUEST_CLOSURECODE_ALL = "REQUEST_CLOSURECODE_ALL";
	/**
	 * Appending ALL to this prefix gives REQUEST_CLOSURECODE_ALL, the value of the constant just
	 * above. That suffix therefore reproduces that key, while a numeric suffix such as 5 gives
	 * REQUEST_CLOSURECODE_5.
	 */
	public static final String REQUEST_CLOSURECODE_ = "REQUEST_CLOSURECODE_";

	public static final String SDPOD_MODULE_JSONARR = "SDPOD_MODULE_JSONARR";
	public static final String STATEMENT_TYPE_JSONARR = "STATEMENT_TYPE_JSONARR";

	public static final String RULEACTIONMAPPING_DO = "RULEACTIONMAPPING_DO";

	/**
	 * The value is DRE_CLIENT_ID, which shares no words beyond DRE with the field name
	 * REFRESH_TOKEN.
	 */
	public static final String DRE_REFRESH_TOKEN = "DRE_CLIENT_ID";

	public static final String BARCODE_GENERATIONTYPE_DO = "BARCODE_GENERATIONTYPE_DO";
	public static final String BARCODE_MAPPING_FIELDS_DO = "BARCODE_MAPPING_FIELDS_DO";
	public static final String BARCODE_TYPES_DO = "BARCODE_TYPES_DO";

	public static final String SDPOD_ENTITY_DO = "SDPOD_ENTITY_DO";
	public static final String SDPOD_MODULE_DO = "SDPOD_MODULE_DO";

	public static final String NOTIFICATION_FILTER_RULE = "NOTIFICATION_FILTER_RULE";

	/**
	 * The enum below also has a constant named SESSION_CACHE. Inside the enum body that simple
	 * name means the enum constant, whose code is SESS_SG, while elsewhere in the outer class it
	 * means this String.
	 */
	public static final String SESSION_CACHE = "SESSION_CACHE";

	public static final String SDPCONFIG_DO = "SDPCONFIG_DO";
	
	public static final String ANNOUNCEMENT_TYPE_DO = "ANNOUNCEMENT_TYPE_DO";
	
	public static final String MODULE_WISE_ROLE_PATHS = "MODULE_WISE_ROLE_PATHS";
	
	public static final String ORGROLEUSERENTITIESTABLES = "ORGROLEUSERENTITIESTABLES";
	public static final String MAX_ORGROLES = "MAX_ORGROLES";
	public static final String SDPPRIVACY_CONFIG_VALUE = "SDPPRIVACY_CONFIG_VALUE";

	public static final String UDF_PII_DOBJ = "UDF_PII_DOBJ";
	public static final String RESOURCE_PII_DOBJ = "RESOURCE_PII_DOBJ";
	public static final String IS_CLOSE_COMMENT_MANDATORY = "IS_CLOSE_COMMENT_MANDATORY";

	public static final String SHOW_ASSOC_ASSETS_TO_REQUESTER = "SHOW_ASSOC_ASSETS_TO_REQUESTER";

	public static final String SUBTOPICS_ID_ = "SUBTOPICS_ID_";
	
	public static final String PROJECT_DEFAULT_FILTERS  = "PROJECT_DEFAULT_FILTERS";
	public static final String TASK_DEFAULT_FILTERS  = "TASK_DEFAULT_FILTERS";

	public static final String MODULE_TREE = "MODULE_TREE";
	
	public static final String MODULE_RELATIONSHIP_DO = "MODULE_RELATIONSHIP_DO";
	public static final String RELATIONSHIP_TYPE_DO = "RELATIONSHIP_TYPE_DO";

	public static final String CURRENT_DEPARTMENT_TYPE  = "CURRENT_DEPARTMENT_TYPE";
	public static final String GLOBAL_DELEGATION  = "GLOBAL_DELEGATION";
	public static final String DELEGATION_OPTION  = "DELEGATION_OPTION";
	
    /**
     * Each constant carries one fixed segment code, set by its constructor argument. values() and
     * ordinal() follow declaration order, so inserting or reordering constants shifts every later
     * ordinal.
     */
    public static enum CacheSegment{ 
      ADMIN_CONF("AC_SG"),                 // Admin configurations
      STATIC("S_SG"),                      // Caches which hardly changes like const, static data
      /**
       * The code CPER_SG does not echo the constant name DEFAULT, so logs or stores keyed by
       * segment code show CPER_SG rather than DEFAULT.
       */
      DEFAULT("CPER_SG"),
      /**
       * TEMP_10, TEMP_30 and TEMP_5MINS share the stem TMP_SG and differ only by no suffix, 2 or
       * 3. The numbers in their names do not appear in their codes.
       */
      TEMP_10("TMP_SG"),
      TEMP_30("TMP_SG2"),
      TEMP_5MINS("TMP_SG3"),
      COMDB("CDB_SG"),                     // com db caches
      SESSION_CACHE("SESS_SG"),
	  USER_CACHE("USER_SG"),
	  /**
	   * The only constant whose code equals its own name and has no SG part.
	   */
	  LV_ETAG("LV_ETAG"),
	  REPORT("REPORT_SG");

      /**
       * Not final, but it is private and assigned only in the constructor, so each constant keeps
       * the code it was declared with.
       */
      private String segment;
      /**
       * Enum constructors are implicitly private, so the constants listed above are the only
       * instances there can be.
       */
      CacheSegment(String segmentName){
    	  this.segment = segmentName;
      }
      /**
       * Returns the code passed to the constructor, not the constant name. For example,
       * TEMP_5MINS.getSegmentName() returns TMP_SG3, while TEMP_5MINS.name() returns TEMP_5MINS.
       */
      public String getSegmentName(){
    	  return segment;
      }
    }

}
