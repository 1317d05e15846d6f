/*
 * Builds and maintains change templates: it assembles the form fields a template shows, saves new
 * or edited templates with their default values and field layout, clears values on existing
 * changes when a template drops fields, and reads or saves the roles attached to a template.
 * getInstance must run before any instance method is used, because it fills the static helpers
 * (cmQUtil, cmUtil, hdUtil, sdUtil, cwfUtil, ctApiUtil) that many instance methods dereference.
 * Form building goes through getTemplateFieldDetails, which joins getDefaultFields and
 * getUDFFields, then fills values with setTemplateDefaultValues and layout with
 * setFieldConstraints before returning clones. Layout, default-value and role data are read
 * through named cache entries registered against table lists, with database queries only on a
 * cache miss. updateChangeTemplate runs inside a user transaction and passes the fields it finds
 * removed to setNullForRemovedFieldsForThoseChanges before committing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTemplateUtil
{
    /**
     * Single shared instance, created lazily by getInstance and then returned on every later call.
     */
    private static ChangeTemplateUtil changeTemplateUtil = null;
    private static Logger logger = Logger.getLogger(ChangeTemplateUtil.class.getName());
    public final String defaultTemplate = "General Template"; //NO I18N
    /**
     * The public and private static helpers below stay null until getInstance has run; an instance
     * used before that fails with a NullPointerException in any method that dereferences them.
     */
    public static DataAccessUtil dataAccess = null;
    public static ChangeManagementUtil cmUtil=null;
    public static HdServiceDeskUtil hdUtil=null;
    public static ServiceDeskUtil sdUtil=null;
    public static CMQueryUtil cmQUtil=null;
	private static ChangeWFConfigUtil cwfUtil  = null;
	private static ChangeTemplateODAPIUtil ctApiUtil = null;
    /**
     * Column-name to i18n-key table, built on the first call to getI18edColumnKey and reused
     * afterwards by the same instance.
     */
    private HashMap<String, String> colVsKey = null;

	/**
	 * Synchronized so that only one thread creates the instance and fills the helpers. If any
	 * helper lookup throws, the error is logged, the helpers after it stay null, and the
	 * half-filled instance is still returned; later calls see a non-null instance and do not retry
	 * the lookups.
	 */
	public static synchronized ChangeTemplateUtil getInstance() throws Exception
	{
		if(changeTemplateUtil == null)
		{
			// The instance is assigned before the helpers are fetched, so a failure in the try
			// block below does not stop the method from returning it.
			changeTemplateUtil = new ChangeTemplateUtil();
			try
			{
				dataAccess = DataAccessUtil.getInstance();
				cmUtil = ChangeManagementUtil.getInstance();
				hdUtil = HdServiceDeskUtil.getInstance();
				sdUtil = ServiceDeskUtil.getInstance();
				cmQUtil = CMQueryUtil.getInstance();
				cwfUtil = ChangeWFConfigUtil.getInstance();
				ctApiUtil = ChangeTemplateODAPIUtil.getInstance();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception Getting Instance of WorkOrderUtil "); //NO I18N
			}
		}
		return changeTemplateUtil;
	}
	/**
	* Method to get the template name using the template Id
	* @param Long templateId.
	* @return String value representing the template name for a template id.
	*/	
	public String getTemplateName(Long tempId) throws Exception
	{        
		// Resolves the name from the full id-to-name map of templates held by cmQUtil; an id that
		// is not in that map gives null rather than an exception.
		logger.log(Level.FINE,"gettemplatename() tempid::"+tempId); //NO I18N
		String tempName=null;
		ReadOnlyMap templateNameMap = null;

		// The map is keyed by Long template id, so tempId must be a Long of the same value for the
		// lookup to hit.
		templateNameMap = cmQUtil.getAllTemplates();
		tempName = (String)templateNameMap.get(tempId);

		logger.log(Level.FINE,"gettemplatename() tempname::"+tempName); //NO I18N
		return tempName;
	}
    /**
	* Method to get the default template name.
	* @return String value representing the default template name.
	*/	
	public String getDefaultTemplateName() throws Exception
	{
		return cmQUtil.getDefaultTemplateName();
	}
    /**
	* Method to get the default template ID
	* @return Long value representing the default template Id.
	*/		
	public Long getDefaultTemplateID() throws Exception
    {
       // The default id takes two lookups: the default template's name first, then that name is
       // turned into an id through getTemplateId.
       String defaultTemp = getDefaultTemplateName();
       logger.log(Level.FINE,"getdefaulttemplateid() deftemp:: {0}",defaultTemp); //NO I18N
       return getTemplateId(defaultTemp);
    }
    /**
	* Method to get the template Id
	* @param String templateName
	* @return Long value representing the template Id.
	*/	
	public Long getTemplateId(String tempName) throws Exception
	{
		// Name-to-id lookup is delegated entirely to cmQUtil; callers such as
		// getTemplateFieldDetails rely on it to resolve a template that was given by name.
		return cmQUtil.getTemplateId(tempName);
	}
	
	/**
	* Method to get the template sql 
	* @param Object changetemplate name or id
	* @return SelectQuery value representing the select query of change template
	*/	
	public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception
	{
		// Accepts either a template name or an id and returns the query cmQUtil builds for it;
		// updateChangeTemplate and setTemplateDefaultValues run this query to load a template's
		// rows.
		return cmQUtil.getChangeTemplateSQL(nameOrId);
	}
	
    /**
     * Returns the CT_FieldChar rows of every template from the CHANGE_TEMPLATE_CONFIGURATION cache
     * entry, which is registered against the ChangeTemplate and CT_FieldChar tables. Callers
     * filter the rows themselves by TEMPLATEID and FIELD_NAME, as setFieldConstraints,
     * getChangeTemplateFieldChar and getChangeTemplateActiveFields do.
     */
    public DataObject getChgTpltConfiguration() throws Exception{
		List chgtpltConfigtables = new ArrayList();
		chgtpltConfigtables.add("ChangeTemplate");
		chgtpltConfigtables.add("CT_FieldChar");
		DataObject chgTpltConfigDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_TEMPLATE_CONFIGURATION", chgtpltConfigtables, true);
		// On a cache miss the whole CT_FieldChar table is loaded with no template filter, so one
		// entry serves every template.
		if (chgTpltConfigDO == null) {
			SelectQuery chgTpltConfigSql = new SelectQueryImpl(Table.getTable("CT_FieldChar"));
			chgTpltConfigSql.addSelectColumn(Column.getColumn("CT_FieldChar", "*"));
			chgTpltConfigDO =  DataAccessUtil.getInstance().get(chgTpltConfigSql);
			// The freshly loaded object is what goes into the cache; the caller then receives a
			// clone of it.
			CacheManager.getCacheRepository().addToCache("CHANGE_TEMPLATE_CONFIGURATION", chgTpltConfigDO,chgtpltConfigtables);
			// Cloning after caching means a caller that changes rows in the returned object does
			// not change the cached copy loaded on this miss.
			chgTpltConfigDO = (DataObject) chgTpltConfigDO.clone();
		}
		return chgTpltConfigDO;    
    }
    
    /**
	* Method to Set the field constraints for the given fields from the Form Configurations table
	* @param ArrayList fields.
	* @return void.
	*/	
	public void setFieldConstraints(ArrayList fields,Long changeTemplate, String user) throws Exception
	{
	    logger.log(Level.FINE,"setFieldConstraints() fields: {0} changetemplate: {1} user: {2}",new Object[]{fields,changeTemplate,user}); //NO I18N
		DataObject fcDO = getChgTpltConfiguration();
		// Matches rows of the given template only; the same field name exists once per template in
		// the cached table.
		Criteria tpltCr=new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),changeTemplate,0);
		Iterator fldIter = fields.iterator();
		while (fldIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "CT_FieldChar";
			String fieldName = null;
			// UDF fields are stored in CT_FieldChar under their display name, system fields under
			// a lowered name cut at the first "id".
			if (fd.getIsUDF()) {
				fieldName = fd.getDisplayName();
			} else {
				fieldName = fd.getName().toLowerCase();
				// Cutting at the first "id" maps column names to stored field names, for example
				// CATEGORYID to "category", REASONFORCHANGEID to "reasonforchange" and INITIATORID
				// to "initiator"; names without "id", such as TITLE, only get lower-cased to
				// "title".
				int idx = fieldName.indexOf("id");
				if (idx >= 0) {
					fieldName = fieldName.substring(0, idx);
				}
			}
			// The extra false argument on the FIELD_NAME criteria is passed through to the
			// persistence Criteria unchanged; the field-name match is combined with the template
			// match.
			Criteria fldcr=tpltCr.and(new Criteria(Column.getColumn("CT_FieldChar","FIELD_NAME"),fieldName,0,false));
            Row mevRow=fcDO.getRow("CT_FieldChar",fldcr); //NO I18N
            logger.log(Level.FINE,"setfieldconstraints() mevrow::{0}",mevRow); //NO I18N
            Boolean mand=Boolean.FALSE;
            // Defaults used when no row matches; rid and cid keep these -1 values because nothing
            // below reads a row or column index from the row.
            Integer pos=-1;
            Integer rid=-1;
            Integer cid=-1;
            
            if(mevRow!=null){
				// MANDATORY and FIELD_INDEX may be null in a found row; the null checks below turn
				// them into false and -1.
				mand=(Boolean)mevRow.get("MANDATORY");//NO I18N
				pos=(Integer)mevRow.get("FIELD_INDEX");//NO I18N
            }
            
            if(mand!=null){
			    fd.setMandatory(mand);
		    }
		    else{
			    fd.setMandatory(false);
		    }
		    if(pos!=null){
			    fd.setPosition(pos);
		    }
		    else{
			    fd.setPosition(-1);
		    }
		    if(rid!=null){
			    fd.setRowIndex(rid);
		    }
		    else{
			    fd.setRowIndex(-1);
		    }
		    if(cid!=null){
			    fd.setColumnIndex(cid);
		    }
		    else{
			    fd.setColumnIndex(-1);
		    }
		}
	}
    

	/**	
	 * Method to get the available fields of a change template
	 */	
	public ArrayList getTemplateFieldDetails(Object changeTemplate, Long userId, String userTyp) throws Exception
	{
		return getTemplateFieldDetails(changeTemplate,null,userId,userTyp);  
	}

    /**
     * Returns the template's field list plus two extra pick-list entries, WORKFLOW and TEMPLATE,
     * both at position 0 and not mandatory. Their allowed values are every workflow known to
     * cwfUtil and every template known to cmQUtil, and they are appended after the template's own
     * fields.
     */
    public ArrayList getTemplateFieldsListForFAFR(Object changeTemplate, Long userId) throws Exception
    {
        // The user type of the current session is used for the constraint step inside
        // getTemplateFieldDetails.
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList fieldDetails = getTemplateFieldDetails(changeTemplate, userId, userType);
        Integer workflowPosition  = 0;
        FieldDetail workflowFieldDetail =  new FieldDetail("WORKFLOW","sdp.changeform.choose.workflow", workflowPosition, null, false,"Pick List",ChangeManagementUtil.getAsArrayList(cwfUtil.getAllWorkflows()));//NO i18N
        Integer templatePosition  = 0;
        FieldDetail templateFieldDetail =  new FieldDetail("TEMPLATE","sdp.admin.requesttemplate.template", templatePosition, null, false,"Pick List",ChangeManagementUtil.getAsArrayList(cmQUtil.getAllTemplates()));//NO i18N
        fieldDetails.add(workflowFieldDetail);
        fieldDetails.add(templateFieldDetail);
        return fieldDetails;
    }

	/**
	 * Returns the UDF ids, mapped to their API names, that every non-deleted template shows in the
	 * given stage, that is the intersection of the per-template UDF sets. Example: templates with
	 * stage sets {1,2,3} and {2,3,4} give {2,3}. If any template has no entry for the stage, the
	 * result is an empty map at once; with no templates at all the result is also empty.
	 */
	public HashMap<Long, String> getUDFFieldsForNewTpltForGivenStage(Long stageId) throws Exception {
		//get all change templates
		ArrayList<Long> changeTemplates = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
		sql.addSelectColumn(Column.getColumn("ChangeTemplate","TEMPLATEID"));//No I18N
		// Only templates whose ISDELETED is false count toward the intersection.
		sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate","ISDELETED"),Boolean.FALSE,0));//No I18N
		DataObject doObj = DataAccessUtil.getInstance().get(sql);
		Iterator tpltItr=doObj.getRows("ChangeTemplate");//No I18N
		while(tpltItr.hasNext())
		{
			Row tpltRow = (Row) tpltItr.next();
			changeTemplates.add((Long) tpltRow.get("TEMPLATEID"));//No I18N
		}
		//get all change udf fields
		HashMap<Long, String> udfIdToAPIMap = ctApiUtil.getChangeUDFAPIToIdMap();
		//For all change templates find the list of associated udf fields for a given stage
		//find the intersection of udf fields set across all templates for the given stage
		HashSet<Long> allTemplateUdffields = new HashSet<Long>();
		// The first template that has the stage seeds the set; each later one narrows it with
		// retainAll.
		boolean isFirstTemplate = true;
		HashMap<Long, String> toRet = new HashMap<>();
		for(Object  tempId:changeTemplates)
		{
			// The map returned for one template is keyed by that template id and then by stage id,
			// giving the list of UDF ids shown in that stage.
			HashMap<Long, HashMap<Long, ArrayList<Long>>> udf_template_stage_map = ctApiUtil.getChangeTemplateUDFMap((Long) tempId);
			if(udf_template_stage_map.containsKey(tempId) && udf_template_stage_map.get(tempId).containsKey(stageId))
			{
				HashMap<Long, ArrayList<Long>> udf_stage_map = udf_template_stage_map.get(tempId);
				if(udf_stage_map.containsKey(stageId))
				{
					HashSet<Long> udf_set = new HashSet<>(udf_stage_map.get(stageId));
					if(isFirstTemplate)
					{
						allTemplateUdffields.addAll(udf_set);
						isFirstTemplate = false;
					}
					else
					{
						allTemplateUdffields.retainAll(udf_set);
					}
				}
			}
			else {
				// A template that lacks the stage ends the search with the still-empty result,
				// because no UDF can then be common to all templates.
				return toRet;
			}

		}
		// Mapped Id and API name for the udf fields
		for(Long colAliasId : allTemplateUdffields)
		{
            String apiName = udfIdToAPIMap.get(colAliasId);
			// An id missing from udfIdToAPIMap is still put in the result, with a null API name.
			toRet.put(colAliasId, apiName);
		}
		return toRet;
	}

	/**
	 * Returns colspan, field index and mandatory flag of one field of one template, read from the
	 * cached CT_FieldChar table. FIELD_NAME is compared with comparator 2; when no row matches,
	 * fieldRow is null and the first get throws a NullPointerException to the caller.
	 */
	public HashMap  getChangeTemplateFieldChar(Long changeTemplateId, String fieldName) throws Exception
	{
	    HashMap returnMap = new HashMap();
		DataObject dObj = getChgTpltConfiguration();
		Criteria tpltCr=new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),changeTemplateId,0);
		Row fieldRow= dObj.getRow("CT_FieldChar", tpltCr.and(new Criteria(new Column("CT_FieldChar","FIELD_NAME"), fieldName, 2)));
		returnMap.put("colspanval", fieldRow.get("COLSPANVAL"));
		returnMap.put("fieldIndex", fieldRow.get("FIELD_INDEX"));
		returnMap.put("mandatory", fieldRow.get("MANDATORY"));
		return returnMap;
	}
    
	
	/**	
	 * Method to get the available fields of a change template, given by name or Id
	 */	
	public ArrayList getTemplateFieldDetails(Object changeTemplate, DataObject chgDO, Long userId, String userTyp) throws Exception
	{
	    logger.log(Level.FINE,"gettemplatefielddetails() changetplt: {0} chgdo: {1} userId: {2} usertype: {3}",new Object[]{changeTemplate,chgDO,userId,userTyp}); //NO I18N
	    long startTime=0;
	    long endTime=0;
		startTime=System.nanoTime();
		String changeTemplateName = "";//NO I18N
		Long changeTemplateID=null;
		boolean isChangeTmpNull = false;
		// Only null and the empty string select the default template; any other value is tried
		// first as an id and then as a name.
		if(changeTemplate!=null && !changeTemplate.equals(""))
		{
			try
			{
				changeTemplateID =new Long(changeTemplate.toString());
				changeTemplateName = getTemplateName(changeTemplateID);
			}
			catch (NumberFormatException nfe)
			{
				// A value that is not a number is taken as the template name, and the id is
				// resolved by name further down.
				changeTemplateName = changeTemplate.toString();
			}
			catch (Exception ue)
			{
				// Any other failure is logged and the method continues; the id may then already be
				// set while the name is still empty.
				logger.log(Level.SEVERE,"UnKnown exception in getTemplateFieldDetails: {0}",new Object[]{changeTemplate});                
				logger.log(Level.SEVERE,"",ue);
			}
		}
		else
		{
			 //Default form
			changeTemplateName=getDefaultTemplateName();
			// Remembered so that the UDF step below uses the fields common to all templates
			// instead of the default template's own UDFs.
			isChangeTmpNull = true;
		}
		if(changeTemplateID==null)
		{
			changeTemplateID= getTemplateId(changeTemplateName);
		}


		ArrayList fields=new ArrayList(25);
		// getDefaultFields may return null after an internal failure, and addAll then throws a
		// NullPointerException from here.
		fields.addAll(getDefaultFields(chgDO, userId));
		logger.log(Level.FINE,"getTemplateFieldDetails >>  default field size {0}",fields.size());
		
		if(!isChangeTmpNull)
		{
			// An existing template contributes the UDFs mapped to its Submission stage.
			fields.addAll(getUDFFields(changeTemplateID));
		}
		else
		{
			// With no template given, getUDFFields(null) returns the Submission-stage UDFs shared
			// by every template, even though changeTemplateID now holds the default template's id.
			fields.addAll(getUDFFields(null));
		}

		logger.log(Level.FINE,"getTemplateFieldDetails >>  total field size {0}",fields.size());
		// Values are set before constraints; both steps change the FieldDetail objects in this
		// list in place.
		setTemplateDefaultValues(fields, changeTemplateName);
		// Layout lookup uses the resolved id, while the default-value lookup above uses the
		// template name.
		setFieldConstraints(fields,changeTemplateID,userTyp);
        //Return clones of the field details
		ArrayList clonedFields = new ArrayList(fields.size());
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
		    FieldDetail fd = (FieldDetail) fdIter.next();
		    // Each FieldDetail is cloned, so the caller gets copies of the objects that were just
		    // filled.
		    FieldDetail fdCloned = (FieldDetail)fd.clone();
		    clonedFields.add(fdCloned);
		}
		logger.log(Level.FINE,"gettemplatefielddetails() fieldinfo:: {0}",clonedFields); //NO I18N
		return clonedFields;
	}

	/**
     * Method to get the template fields which have a field index other than -1. 
     *
     * @param templateID
     * @return field names List 
     * @throws Exception 
     */
    public ArrayList<String> getChangeTemplateActiveFields(Long templateID) throws Exception {
        HashMap<String, String> udfFields = cmUtil.getUDFAliasesMap();
        ArrayList<String> tplActiveFields = new ArrayList<String>();
        DataObject chgTpltConfig = getChgTpltConfiguration();
        Criteria activeFieldsCr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), templateID, 0);//No I18N
        activeFieldsCr = activeFieldsCr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_INDEX"), Integer.valueOf(-1), 1));//No I18N
        Iterator<Row> activeFields = chgTpltConfig.getRows("CT_FieldChar", activeFieldsCr);//No I18N
        while (activeFields.hasNext()) {
            Row field = activeFields.next();
            String fieldname = field.get("FIELD_NAME").toString();
            if (udfFields.containsKey(fieldname)) {
                fieldname = udfFields.get(fieldname);
            }
            tplActiveFields.add(fieldname);
        }
        return tplActiveFields;
    }

    /**
	 * Method to get the UDF field details of the change template
	 */	
	@SuppressWarnings("java:S3776")
	public ArrayList getUDFFields(Long  templateId) throws Exception
	{
		HashMap<Long, String> mappedChUDFIdApiMap = null;
		if(templateId==null) {
			//For a new template, load the udf fields common to all templates in the Submission stage
			mappedChUDFIdApiMap = getUDFFieldsForNewTpltForGivenStage(ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Submission").getJSONObject(0).getLong("id")); //No I18N
		}
		else
		{
			// For an existing template, the stage-mapped ids come from ctApiUtil for its
			// Submission stage.
			mappedChUDFIdApiMap = ctApiUtil.getStageMappedChUDFIdApiMap(templateId, "Submission", ctApiUtil.getChangeUDFAPIToIdMap());//No I18N
		}
		ArrayList<FieldDetail> ufl=new ArrayList<FieldDetail>();
		DataObject udfDO= ctApiUtil.getChangeColumnAliasDO();
		String aliasName=null;
		String type=null;
		String colName=null;
		Long aliasId=null;
		FieldDetail fd=null;
		Iterator rows=udfDO.getRows("ColumnAliases");
		//stop once all mapped fields have been found
		long mappedColAliasIdsCount = 0;	
		// The scan below stops as soon as every mapped id has been found, so it does not read the
		// rest of the alias rows. Example: with 3 mapped ids, it ends right after the third match.
		long totalCount = mappedChUDFIdApiMap.size();
		while(rows.hasNext() && totalCount!=mappedColAliasIdsCount){
			Row urow=(Row)rows.next();
			aliasName=(String)urow.get("ALIASNAME");//No I18N
			type=(String)urow.get("FIELD_TYPE");//No I18N
			colName=(String)urow.get("COLUMNNAME");//No I18N
			aliasId=(Long)urow.get("COLUMNALIASESID");//No I18N
			if(mappedChUDFIdApiMap.containsKey(aliasId)) {
				fd=new FieldDetail(colName,aliasName,type);
				fd.setIsUDF(true);
				fd.setFormName(colName);
				fd.setColumnAliasId(aliasId);
				fd.setColspan(1);
				ArrayList pickListValues = new ArrayList();
				HashMap listVlaues = new HashMap();	
				
				// A Pick List field costs one query; the values come back sorted by VALUE_INDEX
				// ascending and exclude deleted entries of this Change_Fields column.
				if(type.equals("Pick List")) {
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));//No I18N
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));//No I18N
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));//No I18N
                    selectQuery.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));//No I18N
                    Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),"Change_Fields",0);//No I18N
                    plCR=plCR.and(new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),colName,0));//No I18N
                    plCR=plCR.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"),false,0));//No I18N
                    selectQuery.setCriteria(plCR);
                    DataObject uplvDO = DataAccessUtil.getInstance().get(selectQuery);
                    logger.log(Level.FINE,"uplvDO {0}",uplvDO);
                    Iterator plRows = uplvDO.getRows("UDF_PickListValues");//No I18N
					while(plRows.hasNext()) {
						Row plRow = (Row)plRows.next();
						String val = (String)plRow.get("VALUE");
						pickListValues.add(val);
						// Each pick value is stored both in the ordered list and as a
						// value-to-itself map, so both setters below receive the same values.
						listVlaues.put(val,val);
					}
				}
				// Fields that are not pick lists still receive an empty list and an empty map
				// rather than null.
				fd.setAllowedValues(pickListValues);
				fd.setListValues(listVlaues);
				ufl.add(fd);
				mappedColAliasIdsCount++;
			}
		}
		logger.log(Level.FINE,"adding to cache UDF_FIELD_DETAILS: {0}\n{1}",new Object[]{ufl.size(),ufl}); //NO I18N
		return ufl;
	}

	/**
	 * Returns true when no ColumnAliases row in the UDF data of tableName has the given alias
	 * name, and false when one is found; true therefore means the name is not yet in use.
	 */
	public boolean isChangeUDFNameExists(String udfName, String tableName) throws Exception {//NO I18N
		Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"),udfName,0,Boolean.FALSE);//No I18N
		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
		Row udfRow=udfDO.getRow("ColumnAliases", namePresent); //NO I18N
		logger.log(Level.FINE,"ColumnAliases udfRow {0}",udfRow); //NO I18N
		if(udfRow == null){
			return true;
		}
		return false;
	}

	/**
	 * private method to construct the FieldDetail object for default fields in the change form
	 * @return
	 */	
	private ArrayList getDefaultFields(DataObject chgDO, Long userId) throws Exception {
		logger.log(Level.FINE,"getdefaultfields() chgdo: {0} userid: {1}",new Object[]{chgDO,userId}); //NO I18N
		ArrayList fldList = null;
	        FieldDetail fd=null;
		try {
			Row vals =null;
			if(chgDO!=null)
			{
				// vals stays null for a new form; every definition lookup below then receives a
				// null current id.
				vals = chgDO.getRow("ChangeDetails");
			}
			// Three labels are role display names rather than i18n keys; they are placed at the
			// owner, requester and manager positions of baseFLName.
			String changeManager = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"));
			String changeOwner = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"));
			String changeRequester = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"));
			// 21 base entries; each of the four base arrays must keep the same length and order,
			// or names, labels, types and form names get paired with the wrong field.
			String[] baseFLId = {"WFSTAGEID","WFSTATUSID","RISKID","PRIORITYID","TECHNICIANID","CATEGORYID","SUBCATEGORYID","ITEMID", "TITLE","SITEID","GROUPID","DESCRIPTION","INITIATORID","CHANGEMANAGERID","REASONFORCHANGEID","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","CREATEDTIME","COMPLETEDTIME","STATUSCOMMENTS", "ISRETROSPECTIVE"}; //NO I18N
			// Problem-style fields, processed after the base fields with colspan fixed at 1 and no
			// colspan lookup.
			String[] problemFLId = {"CHANGETYPEID", "IMPACTID", "URGENCYID", "ASSETID", "SERVICEID"};
			String[] baseFLName = {"sdp.admin.change.stage","sdp.admin.change.status","sdp.admin.change.risk","sdp.requests.common.priority",changeOwner,"sdp.requests.common.category","sdp.common.subcategory","sdp.common.item","sdp.change.rfc.title","sdp.requests.common.site","sdp.requests.common.queue","sdp.requests.common.desc",changeRequester,changeManager,"sdp.admin.change.reasonforchange","sdp.tasks.ScheduledStartTime","sdp.tasks.ScheduledEndTime","sdp.change.createdtime","sdp.change.completedtime",  "sdp.change.rfc.status.comments"  ,"sdp.change.rfc.retrospective"};//NO I18N
			String[] problemFLName = {"sdp.itil.common.changetype", "sdp.problem.impact", "sdp.itil.common.urgency", "sdp.itil.common.asset", "sdp.itil.common.serviceaffected"};
	        String[] baseFLType = {"wfstage","wfstatus","risk","priority","technician","category","subcategory","item","title","site","group","description","RequestedBy","changemanager","reasonforchange","scheduledstarttime","scheduledendtime","createdtime","completedtime", "statuscomments", "isretrospective"};//NO I18N
	        String[] problemFLType = {"changeType", "impact", "urgency", "asset", "service"}; //NO I18N

	        String[] baseFLForm = {"wfstage","wfstatus","risk","priority","technician","category","subCategory","item","title","siteID","groupID","description","RequestedBy","changemanager","reasonforchange","scheduledstarttime","scheduledendtime","createdtime","completedtime", "statuscomments", "isretrospective"};//NO I18N
	        String[] problemFLForm = {"changeType", "impact", "urgency", "asset", "service"}; //NO I18N

			// When there are no sites, the four base arrays are reassigned; an edit to the base
			// lists has to be made in both places to keep the two cases aligned.
			if(HdServiceDeskUtil.getInstance().getAllSite().size()<=0){
				baseFLId = new String[]{"WFSTAGEID","WFSTATUSID","RISKID","PRIORITYID","TECHNICIANID","CATEGORYID","SUBCATEGORYID","ITEMID", "TITLE","SITEID","GROUPID","DESCRIPTION","INITIATORID","CHANGEMANAGERID","REASONFORCHANGEID","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","CREATEDTIME","COMPLETEDTIME","STATUSCOMMENTS", "ISRETROSPECTIVE"}; //NO I18N
	        	baseFLName = new String[]{"sdp.admin.change.stage","sdp.admin.change.status","sdp.admin.change.risk","sdp.requests.common.priority",changeOwner,"sdp.requests.common.category","sdp.common.subcategory","sdp.common.item","sdp.change.rfc.title","sdp.requests.common.site","sdp.requests.common.queue","sdp.requests.common.desc",changeRequester,changeManager,"sdp.admin.change.reasonforchange","sdp.tasks.ScheduledStartTime","sdp.tasks.ScheduledEndTime","sdp.change.createdtime","sdp.change.completedtime", "sdp.change.rfc.status.comments", "sdp.change.rfc.retrospective"};//NO I18N
				baseFLType = new String[]{"wfstage","wfstatus","risk","priority","technician","category","subcategory","item","title","site","group","description","RequestedBy","changemanager","reasonforchange","scheduledstarttime","scheduledendtime","createdtime","completedtime", "statuscomments", "isretrospective"};//NO I18N
	        	baseFLForm = new String[]{"wfstage","wfstatus","risk","priority","technician","category","subCategory","item","title","siteID","groupID","description","RequestedBy","changemanager","reasonforchange","scheduledstarttime","scheduledendtime","createdtime","completedtime", "statuscomments", "isretrospective"};//NO I18N
			}
			fldList = new ArrayList();
			for(int i=0;i<baseFLId.length;i++)
			{
				fd = new FieldDetail(baseFLId[i],baseFLName[i],baseFLType[i]);
				String fieldName = fd.getName();
				// The site field is left out when sites are not enabled.
				if(fieldName.equals("SITEID") && !(hdUtil.isSiteEnabled())){
					continue;	
				}
				ArrayList tableNames=new ArrayList() ;
				tableNames.add("CT_FieldChar");//No I18N
				DataObject spanDO=null;
				// Colspans come from the CHANGE_DEFAULT_FIELDS cache entry, which holds every
				// CT_FieldChar row; on a miss the whole table is loaded and cached.
				spanDO = (DataObject) CacheUtil.getFromCache("CHANGE_DEFAULT_FIELDS",tableNames,true);//No I18N
				if(spanDO==null){
					spanDO=DataAccessUtil.getInstance().get("CT_FieldChar",(Criteria)null);//No I18N
					CacheUtil.addToCache("CHANGE_DEFAULT_FIELDS",spanDO,tableNames);//No I18N
				}
				int span=1;
				if(!spanDO.isEmpty()){
					// The colspan row is matched on field type (such as "title") with no template
					// filter, so it can come from any template's row with that name.
					Criteria spancri=new Criteria(new Column("CT_FieldChar","FIELD_NAME"),fd.getType(),0);
					Row spanrow=spanDO.getRow("CT_FieldChar",spancri);//NO I18N
					if(spanrow!=null){
						span=(Integer)spanrow.get("COLSPANVAL");
					}
				}
				// The colspan is read before the type of the status-comments field is changed to
				// Multi Line; reversing these steps would look up "Multi Line" instead.
				fd.setColspan(span);
				fd.setFormName(baseFLForm[i]);
				if(fd.getType().equals("statuscomments")){
					fd.setType("Multi Line");
				}
				if("WFSTATUSID".equals(fieldName)){
					Long stId = null;
					if(vals != null)
					{
						// The existing change's status id is passed so that its current status is
						// available to the active-status lookup.
						stId = (Long)vals.get("WFSTATUSID");
					}
					ReadOnlyMap map = ChangeAdminUtil.getInstance().getActiveStatusDefinition(stId);
					fd.setAllowedValues(cmUtil.getAsArrayList(map));
				}
				else if("WFSTAGEID".equals(fieldName)){
					ReadOnlyMap map = ChangeAdminUtil.getInstance().getAllStageDefinition();
					fd.setAllowedValues(cmUtil.getAsArrayList(map));
				}
				else if("RISKID".equals(fieldName)){
					Long riskId = null;
					if(vals != null)
					{
						riskId = (Long)vals.get("RISKID");
					}
					Hashtable ht = new Hashtable(SDUtil.riskDefinition(riskId));
					fd.setAllowedValues(hdUtil.getAsArrayList(ht));
				}			
				else if("SITEID".equals(fieldName)){
					Long siteId = null;
					if(vals != null)
					{
						siteId = (Long)vals.get("SITEID");
					}
					Map sites;
					// A technician under an MSP licence sees only the sites from the MSP helper;
					// all other users get their sites from HdServiceDeskUtil.
					if(ServiceDeskUtil.getInstance().isMSPLicense() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
						sites = MSPFactory.getMSPDeskUtil().getUserSites(userId);
					}
					else{
						sites = HdServiceDeskUtil.getInstance().getUserSites(userId);
					}
					// An edited change whose site is not in the user's list gets that site added
					// by id and name, so the current value can still be shown.
					if(siteId!=null){
						if(!sites.containsKey(siteId)){
							String siteName = sdUtil.getSiteName(siteId);
							if(siteName!=null){
								sites.put(siteId,siteName);
							}
						}
					}
					// Key 0 is checked before key -1 to choose the default entry of the site list;
					// a map with neither is turned into a plain list.
					if(sites.containsKey(Long.valueOf(0L))){
						fd.setAllowedValues(hdUtil.getAsArrayListWithDefault(sites, Long.valueOf(0L)));
					}
					else if(sites.containsKey(Long.valueOf(-1L))){
						fd.setAllowedValues(hdUtil.getAsArrayListWithDefault(sites, Long.valueOf(-1L)));
					}
					else{
						fd.setAllowedValues(hdUtil.getAsArrayList(sites));
					}
				}	
				else if("CATEGORYID".equals(fieldName)){
					Long catId = null;
					if(vals != null)
					{
						catId = (Long)vals.get("CATEGORYID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(catId)));
				}
				else if("PRIORITYID".equals(fieldName)){
					Long priId = null;
					if(vals != null)
					{
						priId = (Long)vals.get("PRIORITYID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(priId)));
				}
				else if("TECHNICIANID".equals(fieldName)){
					TreeMap techHash = hdUtil.getAllTechnicianAsTree();
                    fd.setAllowedValues(hdUtil.getAsArrayListTM(techHash));
				}
				else if("CHANGEMANAGERID".equals(fieldName)){
					// Change manager candidates are the users holding the role returned by
					// getSDCMRoleID.
					LinkedHashMap cmHash = hdUtil.getUsersforRole(getSDCMRoleID(),null);
					ArrayList cmList = hdUtil.getAsArrayList(cmHash,null,null,false);
					fd.setAllowedValues(cmList);
				}
				else if("GROUPID".equals(fieldName)){
					Map groupHash=QueueUtil.getInstance().getAllQueues();
                    fd.setAllowedValues(hdUtil.getAsArrayList(groupHash));
				}
				else if("REASONFORCHANGEID".equals(fieldName)){
					Long reasId = null;
					if(vals != null)
					{
						reasId = (Long)vals.get("REASONFORCHANGEID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(ChangeAdminUtil.getInstance().getActiveReasonForChangeDetails(reasId)));
				}else if("ISRETROSPECTIVE".equals(fieldName)) {
					fd.setAllowedValues(ServiceDeskUtil.getInstance().getYesNoCommonListForm());
				}
				fldList.add(fd);
			}

			for(int i=0;i<problemFLId.length;i++)
			{
				// The asset field is only offered when the Assets module is enabled.
				if("ASSETID".equals(problemFLId[i]) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					continue;
				}
				fd = new FieldDetail(problemFLId[i],problemFLName[i],problemFLType[i]);
				String fieldName = fd.getName();
				fd.setColspan(1);
				fd.setFormName(problemFLForm[i]);

				if("CHANGETYPEID".equals(fieldName)) {
					Long chgTypId = null;
					if(vals != null)
					{
						chgTypId = (Long)vals.get("CHANGETYPEID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(ChangeAdminUtil.getInstance().getActiveChangeTypeDefinition(chgTypId)));
				}
				else if("URGENCYID".equals(fieldName)) {
					Long urgId = null;
					if(vals != null)
					{
						urgId = (Long)vals.get("URGENCYID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.urgencyDefinition(urgId)));
				}
				else if("IMPACTID".equals(fieldName)) {
					Long impId = null;
					if(vals != null)
					{
						impId = (Long)vals.get("IMPACTID");
                    }
					fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.impactDefinition(impId)));
				}
				else if("SERVICEID".equals(fieldName)) {
					fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.serviceDefinition()));
				}
			
				fldList.add(fd);
			
			}
		}catch(Exception e) {
			// Any failure prints the stack trace and returns what was built so far: null if it
			// failed before the list was created, otherwise a partly filled list.
			e.printStackTrace();
		}
		logger.log(Level.FINE,"getdefaultfields() fldlist:: {0}",fldList); //NO I18N
		return fldList;
	}
	
	/**
	 * Shorter form that passes no image list and no file path to the full addChangeTemplate.
	 */
	public Long addChangeTemplate(String templateName, String comment, Boolean isEmergency,
            Boolean isDefault, Boolean isRetrospective, Long createdByID, ArrayList fieldList ,String wfid)
    throws Exception
	{
		return addChangeTemplate(templateName, comment, isEmergency, isDefault, isRetrospective, createdByID, fieldList, wfid, null, null);
	}
	/**
	 * Adds a new change template with the given field defaults and field characteristics.
	 * @return the id of the added template, or null on failure
	 * @throws Exception
	 */	
	public Long addChangeTemplate(String templateName, String comment, Boolean isEmergency,
            Boolean isDefault, Boolean isRetrospective, Long createdByID, ArrayList fieldList ,String wfid,String[] imageList, String filePath)throws Exception
    {
        logger.log(Level.FINE,"addchangetemplate() templatename::{0} comment::{1} isemergency::{2} isdefault::{3} isRetro::{4} by::{5} fldlist::{6} wfid::{7} img::{8}. Inside addChangeTemplate: {9}" , //No I18N
        		new Object[]{templateName,comment,isEmergency,isDefault,isRetrospective,createdByID,fieldList,wfid,imageList,isDefault});

        long time = System.currentTimeMillis();
        StringBuffer templateBuf = new StringBuffer();
        try
        {
            DataObject ctDO=ResourcesUtil.getInstance().constructDataObject();
            DataObject defDO=null;
            Row ctfield=new Row("ChangeTplt_DefaultValues");
            Row ctlist=new Row("ChangeTemplate");
            Row ctudf=new Row("ChangeTplt_UDF");
            Row ctdesc=new Row("ChangeTplt_Desc");
            Row cmrow= new Row("ChangeTplt_ChangeManager");


            ctlist.set("NAME",templateName);//NO I18N
            ctlist.set("COMMENTS",comment);//NO I18N
            ctlist.set("CREATEDBY",createdByID);//NO I18N
			ctlist.set("ISEMERGENCY", isEmergency);//NO I18N
			
            // isDefault is unboxed here, so a null value throws, and the general catch below then
            // returns null.
            if((ctlist.get("TEMPLATEID") != getDefaultTemplateID()) && (isDefault == true) ){
				Criteria defCri =new Criteria(new Column("ChangeTemplate","TEMPLATEID"), getDefaultTemplateID(), 0); //No i18N
                defDO = DataAccessUtil.getInstance().get("ChangeTemplate", defCri); //NO I18N
                // The current default template's row is loaded and changed here but only saved
                // after the new template has been added.
                Row defrow = defDO.getFirstRow("ChangeTemplate"); //No i18N
                defrow.set("ISDEFAULT", false); //No I18N
                defDO.updateRow(defrow);
                logger.log(Level.FINE,"addchangetemplate() defdo:: {0}",defDO); //NO I18N
			} 
            ctlist.set("ISDEFAULT",isDefault);
         	// A null or "0" wfid means the template has no workflow; any other value must parse as
         	// a Long.
         	if(wfid != null && !wfid.equals("0"))
			{
			ctlist.set("WFID",new Long(wfid));//No i18N
			}
			else
			{
			ctlist.set("WFID", null);//No i18N
			} 
            ctDO.addRow(ctlist);
            
            // Each child row takes the TEMPLATEID value held by the new ChangeTemplate row; the
            // saved id is read back from the result of the add.
            ctfield.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
            ctudf.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
            ctdesc.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
            cmrow.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
            
            templateBuf.append("Template Name: \""+ templateName+"\"\n");
            templateBuf.append("Comment: \""+ comment+"\"\n");
            logger.log(Level.INFO, "no of fields : {0}", fieldList.size());
            Iterator fields = fieldList.iterator(); 
            FieldDetail fd;
            Integer maxIndex = -1;
            boolean isSiteAdded=false;
            while(fields.hasNext())
            {
                 
                 fd=(FieldDetail)fields.next();
                
                 //DefaultFields
                 try
                 {
                	 logger.log(Level.FINE, "[{0}::{1}]",new Object[]{fd.getName(),fd.getValue()});
                	 // UDF values go by the column name: names with "CHAR" are stored as given,
                	 // names with "DATE" are turned into a long through DateTime.dateInLong, and
                	 // the others are parsed as Long. For DATE and other UDFs, null, "null" or
                	 // empty values are skipped and leave the column unset.
                	 if(fd.getIsUDF())  {
                		 	if(fd.getName().indexOf("CHAR") >= 0) {
                		 		ctudf.set(fd.getName(),fd.getValue());
                		 	}
                		 	else if(fd.getName().indexOf("DATE") >= 0) {
								if(fd.getValue()!=null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                		 			Long dateLong = new Long(DateTime.dateInLong(fd.getValue().toString()));
									logger.log(Level.FINE, "[{0}]",dateLong);
       									ctudf.set(fd.getName(),dateLong);
                		 		}
								
                		 	}
                		 	else {
								if(fd.getValue()!=null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                		 			ctudf.set(fd.getName(),new Long(fd.getValue().toString()));
                		 		}							
                		 			
                		    }
         		 		
                	}
                	else {
	                	// Non-UDF names containing "ID" are id references; null, "null" or empty
	                	// values are skipped.
	                	if(fd.getName().indexOf("ID") >= 0) {
							if(fd.getValue()!=null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
								if(fd.getName().equals("ASSETID")){
									// The asset value is HTML-decoded and parsed as a JSON object
									// whose keys are ids. Example: {"12":..,"15":..} gives two
									// ChangeTplt_ASSET rows, each holding the resource id CMDBUtil
									// maps from 12 and from 15.
									JSONObject jsonObject = new JSONObject(XSSEncoder.getInstance().decodeHTML(fd.getValue().toString()));
									Iterator afields = jsonObject.keys();
									while(afields.hasNext()){
										Row ctasset=new Row("ChangeTplt_ASSET");
										String fldName = afields.next().toString();
										ctasset.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
										Long assetId = CMDBUtil.getInstance().getResourceID(new Long(fldName));
										ctasset.set(fd.getName(),assetId);
										ctDO.addRow(ctasset);
									}
								}else if(fd.getName().equals("SERVICEID")){
									// Services use the same JSON-keys form, but each key is stored
									// directly as the service id with no mapping.
									JSONObject jsonObject = new JSONObject(XSSEncoder.getInstance().decodeHTML(fd.getValue().toString()));
									Iterator sfields = jsonObject.keys();
									while(sfields.hasNext()){
										Row ctservice=new Row("ChangeTplt_Services");
										String fldName = sfields.next().toString();
										ctservice.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
										ctservice.set(fd.getName(),new Long(fldName));
										ctDO.addRow(ctservice);
									}
								}else if(fd.getName().equals("CHANGEMANAGERID")){
									// "0" is the empty choice for the change manager and is stored
									// as null.
									if(fd.getValue().toString().equals("0")){
										cmrow.set(fd.getName(),null);
									}
									else{
										cmrow.set(fd.getName(),new Long(fd.getValue().toString()));
									}
								}
								else{
									// For the other id fields "0" also means no default, so the
									// column is stored as null instead of 0.
									if(fd.getValue().toString().equals("0")) {
											ctfield.set(fd.getName(), null);
									}
									else {
										ctfield.set(fd.getName(), new Long(fd.getValue().toString()));
									}
								}
		                	}
		                }
		                else{
		                	if(fd.getName().equals("DESCRIPTION")) {
								String desc ="";
								// The description row is added to ctDO before handleHTMLContent
								// runs, since that call receives ctDO; its processed result is
								// stored back in the row and also placed in MDHThreadLocal.
								ctDO.addRow(ctdesc);
								if(fd.getValue()!=null) {
									desc = fd.getValue();
									ctdesc.set("DESCRIPTION", desc);
									ctDO.updateRow(ctdesc);
									desc=InlineImageUtil.handleHTMLContent(ctDO,"change_template",null,"description",ServiceDeskUtil.getInstance().getUserId(),desc,"/change_templates");
								}
								ctdesc.set("DESCRIPTION", desc);
								 MDHThreadLocal.setAdditionalInfo("change_template_description",desc); //NO i18N
		                	}
					else if ("Boolean".equals(fd.getMajorType())){
							// Boolean fields are true only for the string "true" in any case after
							// trimming; null or anything else is stored as false.
							if(fd.getValue() != null && fd.getValue().toString().trim().equalsIgnoreCase("true")){
								ctfield.set(fd.getName(), Boolean.TRUE);
							}
							else{
								ctfield.set(fd.getName(), Boolean.FALSE);
							}
					}
		                	else if (fd.getName().equals("INITIATORID") || fd.getName().equals("SCHEDULEDSTARTTIME") || fd.getName().equals("SCHEDULEDENDTIME") || fd.getName().equals("CREATEDTIME") || fd.getName().equals("COMPLETEDTIME"))
		                	{

		                	}
		                	else {
		                		 ctfield.set(fd.getName(),fd.getValue());
		                	}
		                }

                	}
                 }
                 catch(Exception de)
                {
                    // A failure on one field's default is logged (except for REQUESTERDETAILS) and
                    // the loop continues, so only that field's default is lost; the layout row
                    // below is still written.
                    if(!fd.getName().equals("REQUESTERDETAILS"))
                    {
						logger.log(Level.SEVERE,"Exception occurred while adding default value in template: {0}",new Object[]{templateName});
						logger.log(Level.SEVERE,"",de);
                    }
                 }
                
                 //FieldChar//
                 try
                 {
					String fieldName = null;
		            // UDF layout names use the lower-cased display name, system names the
		            // lower-cased column name cut at "id", the same form setFieldConstraints looks
		            // up.
		            if (fd.getIsUDF()) {
		                 fieldName = fd.getDisplayName().toLowerCase();
		            }
					else {
						 fieldName = fd.getName().toLowerCase();
					}
					int idx = fieldName.indexOf("id");
					if(idx >= 0 && !fd.getIsUDF()) {
						fieldName = fieldName.substring(0,idx);
					}
					if(fieldName.equals("site")) {
						isSiteAdded = true;
					}
					// maxIndex tracks the highest position so a hidden site row can be placed
					// after every field.
					if(fd.getPosition() > maxIndex) {
						maxIndex = fd.getPosition();
					}
                    Row fcRow=new Row("CT_FieldChar");
                    fcRow.set("TEMPLATEID",ctlist.get("TEMPLATEID"));//NO I18N
                    fcRow.set("FIELD_NAME",fieldName);

			        fcRow.set("MANDATORY",fd.getMandatory());//NO I18N
			        fcRow.set("FIELD_INDEX",fd.getPosition());//NO I18N
					int colspan = 1;
					// Description, title and reason-for-change span two columns; all other fields
					// one.
					if(fieldName.equals("description") || fieldName.equals("title") || fieldName.equals("reasonforchange")){
						colspan=2;
					}
					fcRow.set("COLSPANVAL",colspan);//NO I18N
			        ctDO.addRow(fcRow);
                 }
                 catch(Exception fe)
                 {
                    logger.log(Level.SEVERE, "Exception occurred while setting constraints for field {0} in form", new Object[] {fd.getName()});
                    logger.log(Level.SEVERE, "",fe);
                 }
                
            }

            // With sites disabled and no site field supplied, a non-mandatory "site" row is still
            // written at maxIndex+2. Example: highest position 14 puts it at 16; with no fields
            // maxIndex stays -1, giving 1.
            if(!hdUtil.isSiteEnabled() && !isSiteAdded) {
                    Row siteRow=new Row("CT_FieldChar");
                    siteRow.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
                    siteRow.set("FIELD_NAME","site");
                    siteRow.set("MANDATORY",false);
                    siteRow.set("FIELD_INDEX",maxIndex+2);
                    siteRow.set("COLSPANVAL",1);
			        ctDO.addRow(siteRow);
            }
           
            ctDO.addRow(ctfield);
            ctDO.addRow(ctudf);
            ctDO.addRow(cmrow);
            // One add call saves the template and all its child rows; the returned object holds
            // the saved values, including the id read below.
            ctDO = ResourcesUtil.getInstance().add(ctDO);
            logger.log(Level.FINER,"addchangetemplate() added DO {0}",ctDO); //NO I18N
            if(defDO!=null)
            {
            		    // The old default template loses its flag only after the new template was
            		    // saved.
            		    ResourcesUtil.getInstance().update(defDO);       
            }
            Long ctid =(Long) ctDO.getFirstValue("ChangeTemplate","TEMPLATEID");
				
			// The audit entry is written from the saved object, with no previous object because
			// the template is new.
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(ctDO,null,AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "change_template", ctid, null));
			
            logger.log(Level.FINE,"addchangetemplate() ctid::{0}",ctid); //NO I18N
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Id: \""+ctid+"\" has added.","",2,1);//No I18N //No I18N
            return ctid;
            
        }
        catch(DataAccessException dae)
        {
			logger.log(Level.SEVERE,"Exception occured while adding new template",dae); //NO I18N
			Long.valueOf(new Integer(dae.getErrorCode()).longValue());
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template", "Error while adding change template" ,dae.toString(),1,1);//No I18N
			// Data-access failures are logged, recorded in the system log and passed to the
			// caller.
			throw dae;
		}
        catch(Exception art)
        {
            logger.log(Level.SEVERE,"Exception occured while adding new template",art); //NO I18N
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template", "Error while adding change template ",art.toString(),1,1);
            // Any other failure is logged and recorded, and the caller receives null instead of an
            // id.
            return null;
        }
	}

	/**
	 * Updates an existing change template with the given field defaults and field characteristics.
	 * @return true when the template is updated
	 * @throws Exception
	 */	
	public Boolean updateChangeTemplate(String templateID, String templateName, String comment, Boolean isEmergency,
            Boolean isDefault, Boolean isRetrospective, ArrayList fieldList,Boolean forRequester,Boolean isDeleted, String wfid)
	        throws Exception
    {
        logger.log(Level.FINE,"in updateRequestTemplate templateID: {0}",templateID); //NO I18N
        
        try
		{
			ArrayList removedFields = new ArrayList(5); 
            StringBuffer templateBuf = new StringBuffer();
            ResourcesUtil.getInstance().getUserTransaction().begin();
             //This is to get the old field rules before updating them
            Criteria oldRulesCR = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"), templateID, 0);//NO I18N
            DataObject oldRulesDO = DataAccessUtil.getInstance().get("CT_FieldChar", oldRulesCR); //NO I18N
            logger.log(Level.FINE,"old rules DO {0}",oldRulesDO);
            
            Criteria siteCrit1 = new Criteria(new Column("ChangeTplt_DefaultValues","TEMPLATEID"),templateID,0); //No I18N
            // The old site default is kept to detect whether the SITEID default changes.
            Long oldSiteID = (Long) DBUtilities.getInstance().getResultObject("ChangeTplt_DefaultValues", siteCrit1, "SITEID");
            Boolean siteChanged = false;
            Long newSiteID = null;

            SelectQuery sql=getChangeTemplateSQL(templateID); 
            logger.log(Level.FINE,"updatechangetemplate() sql:: {0}",RelationalAPI.getInstance().getSelectSQL(sql)); //NO I18N
            DataObject ctDO=DataAccessUtil.getInstance().get(sql); //Template table data to modify
            // The clone keeps the state before editing, for the audit entry written after the
            // commit.
            DataObject oldDO = (DataObject) ctDO.clone();
            DataObject defDO=null;

            //DO row if contains i.e templates
            if(!ctDO.containsTable("ChangeTemplate"))
            {
            	throw new Exception("No Request Template exists with the given ID "+templateID);//NO I18N
            }
            Row ctfield=ctDO.getRow("ChangeTplt_DefaultValues");
            Row ctlist=ctDO.getRow("ChangeTemplate");
            Row ctudf=ctDO.getRow("ChangeTplt_UDF");
            Row ctdesc=ctDO.getRow("ChangeTplt_Desc");
            Row cmrow=ctDO.getRow("ChangeTplt_ChangeManager");
            
            //template table is updated with new values
            ctlist.set("NAME",templateName);//NO I18N
            ctlist.set("COMMENTS",comment);//NO I18N
            ctlist.set("ISEMERGENCY", isEmergency);//NO I18N

            String id = ctlist.get("TEMPLATEID").toString(); //No i18N
            String defid = getDefaultTemplateID().toString();

            // The default flag is only ever set to true here: when this template is not the
            // default and isDefault is true, the current default loses its flag. Passing false
            // leaves ISDEFAULT unchanged, and a null isDefault throws on unboxing.
            if((defid.equals(id) == false) && (isDefault == true )){
				Criteria defCri =new Criteria(new Column("ChangeTemplate","TEMPLATEID"), getDefaultTemplateID(), 0); //No i18N
                defDO = DataAccessUtil.getInstance().get("ChangeTemplate", defCri); //NO I18N
                Row defrow = defDO.getFirstRow("ChangeTemplate"); //No i18N
                defrow.set("ISDEFAULT", false); //No I18N
                defDO.updateRow(defrow);
				ctlist.set("ISDEFAULT",isDefault);
			} 
			
			if(wfid != null && !wfid.equals("0"))
			{
			ctlist.set("WFID",new Long(wfid));//No i18N
			}
			else
			{
			ctlist.set("WFID", null);//No i18N
			}
			// A null isDeleted counts as false; ISDELETED is only written when the value is false,
			// so passing true leaves the stored flag as it was.
			if(isDeleted==null){
				isDeleted = false;
			}
			if(!isDeleted){
				ctlist.set("ISDELETED",isDeleted);//NO I18N
			}

            templateBuf.append("Change Template updated : ");
            templateBuf.append("Template Id: \""+ templateID+"\"");
            templateBuf.append("Name: \""+ templateName+"\"");
            templateBuf.append(", Comments: \""+ comment + "\"");
            
            // All of the template's layout rows are removed inside the transaction; the loop below
            // writes a fresh CT_FieldChar row for each field passed in.
            ResourcesUtil.getInstance().delete(oldRulesCR);
            
            logger.log(Level.FINE,"no of fields : {0}", fieldList.size());
            Iterator fields = fieldList.iterator();
            boolean isSiteAdded=false;
            Integer maxIndex = -1;
            while(fields.hasNext())
            {                    FieldDetail fd=(FieldDetail)fields.next();
                             //DefaultFields
                             try
                             {
                                String fieldName = fd.getName();
                                Object fieldValue = fd.getValue();
                                logger.log(Level.FINE,"Update template >>> checking field: {0}",fieldName); //NO I18N
                				if(fd.getIsUDF())  {
                					// CHAR UDFs keep their old value when given null; "0" on a
                					// Pick List means no choice and is stored as null.
                					if(fieldName.indexOf("CHAR") >= 0) {
										if(fd.getValue()!=null) {
											if("0".equals(fd.getValue().toString()) && fd.getMajorType().equalsIgnoreCase("Pick List"))
											{
											    ctudf.set(fieldName,null); 
											}
											else {
												ctudf.set(fieldName,fd.getValue()); 
											}
										}
                					}
                					else if(fieldName.indexOf("DATE") >= 0) {
										// Unlike the add path, empty, "null" or null DATE and
										// numeric UDF values clear the column to null.
										if(fd.getValue()!=null && !fd.getValue().toString().equals("null") && !fd.getValue().toString().equals("")) {
                					 			Long dateLong = new Long(DateTime.dateInLong(fd.getValue().toString()));
											ctudf.set(fieldName,dateLong);
										}
                					 	else {
                								ctudf.set(fieldName,null);
                					 	}
                					}
                					else {
											if(fd.getValue()!=null && !fd.getValue().toString().equals("null") && !fd.getValue().toString().equals("")) {
                								ctudf.set(fieldName,new Long(fd.getValue().toString()));
                							}
                							else {
	                							ctudf.set(fieldName,null);
                							}
                					}
                			}
                			else {
				                if(fieldName.indexOf("ID") >= 0){
									// Non-UDF id fields with null, "null" or empty values are
									// skipped and keep their stored value.
									if(fd.getValue()!=null && !fd.getValue().equals("null") && !fd.getValue().equals("")) {
										if(fd.getName().equals("ASSETID")){
											Criteria acri=new Criteria(new Column("ChangeTplt_ASSET","TEMPLATEID"), ctlist.get("TEMPLATEID"), 0);
											// Existing asset rows are removed and the DataObject
											// is saved at once, within the open transaction,
											// before the new rows are built; "0" leaves the
											// template with no assets.
											ctDO.deleteRows("ChangeTplt_ASSET",acri);
											ResourcesUtil.getInstance().update(ctDO);
											JSONObject jsonObject = new JSONObject();//No I18N
											if(!fd.getValue().equals("0")){
												jsonObject = new JSONObject(fd.getValue().toString());
											}
											Iterator afields = jsonObject.keys();
											while(afields.hasNext()){
												Row ctasset=new Row("ChangeTplt_ASSET");
												// Here each JSON key is HTML-decoded after parsing,
												// where the add path decodes the whole value before
												// parsing.
												String fldName = XSSEncoder.getInstance().decodeHTML(afields.next().toString());
												Long assetId = CMDBUtil.getInstance().getResourceID(new Long(fldName));
												ctasset.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
												ctasset.set("ASSETID",assetId);
												ctDO.addRow(ctasset);
											}
										}else if(fd.getName().equals("SERVICEID")){
											Criteria scri=new Criteria(new Column("ChangeTplt_Services","TEMPLATEID"), ctlist.get("TEMPLATEID"), 0);
											ctDO.deleteRows("ChangeTplt_Services",scri);
											ResourcesUtil.getInstance().update(ctDO);
											JSONObject jsonObject = new JSONObject();//No I18N
											if(!fd.getValue().equals("0")){
												jsonObject = new JSONObject(fd.getValue().toString());
											}
											Iterator sfields = jsonObject.keys();
											while(sfields.hasNext()){
												Row ctservice=new Row("ChangeTplt_Services");
												String fldName = XSSEncoder.getInstance().decodeHTML(sfields.next().toString());
												ctservice.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
												ctservice.set(fd.getName(),new Long(fldName));
												ctDO.addRow(ctservice);
											}
										}else if(fd.getName().equals("CHANGEMANAGERID")){
											if(fd.getValue().toString().equals("0")){
												cmrow.set(fd.getName(),null);
											}
											else{
												cmrow.set(fd.getName(),new Long(fd.getValue().toString()));
											}
										}
										else{
											if(fieldValue.equals("0")) {
												ctfield.set(fieldName, null);
												// Clearing the site records a change only when an
												// old site existed.
												if(fieldName.equalsIgnoreCase("SITEID")&&(oldSiteID!=null)) {
													newSiteID=null;
													siteChanged= true;
												}
											}
				                			else {
												ctfield.set(fieldName, new Long(fieldValue.toString()));
												// A site change is recorded when no old site existed
												// or the new id differs. Example: old 3 and new "5"
												// set newSiteID to 5; old 3 and new "3" record
												// nothing.
												if(fieldName.equalsIgnoreCase("SITEID")&&((oldSiteID==null)||((oldSiteID!=null)&&(oldSiteID.equals(new Long(fieldValue.toString())) == false)))) {
													newSiteID=new Long(fieldValue.toString());
													siteChanged= true;
												}
				                			}
			                       	 	}
				                	}
				                }
				                else{
									if(fieldName.equals("DESCRIPTION")) 
									{
									  String desc ="";
										if(fd.getValue()!=null) {
											// The description is first stored empty and the row
											// updated, so handleHTMLContent works on ctDO with
											// this row present; a null value leaves the
											// description empty.
											ctdesc.set("DESCRIPTION", desc);
											ctDO.updateRow(ctdesc);
											desc = fd.getValue();
											desc=InlineImageUtil.handleHTMLContent(ctDO,"change_template",null,"description",ServiceDeskUtil.getInstance().getUserId(),desc,"/change_templates") ;
										}
									 	ctdesc.set("DESCRIPTION", desc);
                                        ctDO.updateRow(ctdesc);
									 	MDHThreadLocal.setAdditionalInfo("change_template_description",desc); //NO i18N
									}else  if (fd.getName().equals("ISRETROSPECTIVE"))
                                    {
                                    	// Boolean.valueOf gives true only for "true" in any case;
                                    	// null or other text gives false.
                                    	ctfield.set("ISRETROSPECTIVE",Boolean.valueOf((String)fieldValue));
                                    }
									else if (fieldName.equals("INITIATORID") || fieldName.equals("SCHEDULEDSTARTTIME") || fieldName.equals("SCHEDULEDENDTIME")  || fieldName.equals("CREATEDTIME") || fieldName.equals("COMPLETEDTIME")) {
									
									}								
									else {	 
										// Remaining text fields are cast to String, so a value of
										// another type fails the cast and is logged by the catch
										// below.
										ctfield.set(fieldName, (String)fieldValue);
									}
				                }
		                     }
			             }
			             catch(Exception de)
			             {
			                if(!fd.getName().equals("REQUESTERDETAILS")) //NO I18N
			                {
								 logger.log(Level.SEVERE,"Exception occurred while adding default value [{0}] for field {1} in template {2}:",new Object[]{fd.getValue(),fd.getName(),templateName});//NO I18N
								 logger.log(Level.SEVERE,"",de);
			                }
			             }                 
			             
			                //FieldChar//
			             try
			             {		
							 String fieldName = null;
				            if (fd.getIsUDF()) {
				                 fieldName = fd.getDisplayName().toLowerCase();
				            }
							else {
								 fieldName = fd.getName().toLowerCase();
							}
							int idx = fieldName.indexOf("id");
							if(idx >= 0 && !fd.getIsUDF()) {
								fieldName = fieldName.substring(0,idx);
							}
							Row fcRow=new Row("CT_FieldChar");
							// The layout row takes its template id from the default-values row
							// rather than from the template row.
							fcRow.set("TEMPLATEID",ctfield.get("TEMPLATEID"));//NO I18N
							fcRow.set("FIELD_NAME",fieldName);
			
					        fcRow.set("MANDATORY",fd.getMandatory());

					        // The old index is looked up by field name in the pre-update layout;
					        // null means the field had no earlier row.
					        Integer oldTechIndex = (Integer)oldRulesDO.getValue("CT_FieldChar","FIELD_INDEX",new Criteria(Column.getColumn("CT_FieldChar","FIELD_NAME"),fieldName,0)); //NO I18N
							int colspan = 1;
							if(fieldName.equals("description") || fieldName.equals("title") || fieldName.equals("reasonforchange") )
							{
								colspan = 2;
							}
					        fcRow.set("COLSPANVAL",colspan);//NO I18N

					        Integer fieldIndex = fd.getPosition();
							if(fieldIndex > maxIndex)
							{
								maxIndex = fieldIndex;
							}
							fcRow.set("FIELD_INDEX",fieldIndex);
							if(fieldName.equals("site")) {
								isSiteAdded = true;
							}
							// A field counts as removed when it was visible before (old index 0 or
							// more) and is now negative. Example: category at old position 4 and
							// new -1 is added to removedFields.
							if((fieldIndex < 0 && oldTechIndex != null) && oldTechIndex >= 0)
							{
								removedFields.add(fieldName);
							}
			                ctDO.addRow(fcRow);
			             }
			             catch(Exception fe)
			             {
							logger.log(Level.SEVERE,"Exception occurred while setting constraints for field {0} [{1}] in form: {2}",new Object[]{fd.getName(),fd.getDisplayName(),fe.getMessage()});
			             }
            }

            // Same hidden-site rule as in addChangeTemplate, placed at maxIndex+2 after all
            // fields.
            if(!hdUtil.isSiteEnabled() && !isSiteAdded) {
                    Row siteRow=new Row("CT_FieldChar");//NO I18N
                    siteRow.set("TEMPLATEID",templateID);//NO I18N
                    siteRow.set("FIELD_NAME","site");
                    siteRow.set("MANDATORY",false);
                    siteRow.set("FIELD_INDEX",maxIndex+2);
                    siteRow.set("COLSPANVAL",1);
			        ctDO.addRow(siteRow);
            }
             
            ctDO.updateRow(ctlist);
            ctDO.updateRow(ctfield);
            ctDO.updateRow(ctudf);
            ctDO.updateRow(ctdesc);
            ctDO.updateRow(cmrow);
            // One update saves all edits made to ctDO, including the rebuilt layout rows.
            ctDO = ResourcesUtil.getInstance().update(ctDO);
            if(defDO!=null)
            {
                    
            ResourcesUtil.getInstance().update(defDO);
            }
            logger.log(Level.FINE,"updatechangetemplate() added DO {0}",ctDO); //NO I18N
			if(removedFields.size()>0)
			{
				// Runs before the commit, so clearing values on existing changes is part of the
				// same transaction.
				setNullForRemovedFieldsForThoseChanges(templateID, removedFields);
			}

			if(siteChanged){
			}

			// Commit comes after every database step above; the audit and system log entries are
			// written only after it.
			ResourcesUtil.getInstance().getUserTransaction().commit();

            logger.log(Level.INFO, "Request template {0} updated successfully", templateName);
            
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(ctDO,oldDO,AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_template", Long.valueOf(templateID), null ));

            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Template name: \""+templateName+"\" has updated.","",2,2); //No I18N
            return true;
            
		   }	
           catch(DataAccessException dae)
           {
			   // The transaction is rolled back before the failure is logged and rethrown.
			   ResourcesUtil.getInstance().getUserTransaction().rollback();
				logger.log(Level.SEVERE,"Exception occured while updating  template",dae); //NO I18N
				Long.valueOf(new Integer(dae.getErrorCode()).longValue());
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Error while updating change template",dae.toString(),1,2);//No I18N
				throw dae;
		   }
           catch(Exception urt)
		   {
            logger.log(Level.SEVERE,"Exception occurred while updating template: {0}",new Object[]{templateName});
    				logger.log(Level.SEVERE,"",urt);
          ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change Template","Error while updating template.", urt.toString(),1,2);//No I18N
    			// Other failures are also rolled back, through HdServiceDeskUtil, and then
    			// rethrown.
    			HdServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Request Template.");
    			throw urt; 
		   }
    }
  
    
/**
  * Method to set null for the removed fields in the changes created with the given template
  * @param ArrayList fields.
  * @return void.
  */	
  private void setNullForRemovedFieldsForThoseChanges(String templateID, ArrayList fieldNames) throws Exception
  {
	  logger.log(Level.INFO,"In setNullForRemovedFieldsForThoseChanges() :: TemplateID: {0}, RemovedFields List: {1}",new Object[]{templateID, fieldNames});
	  
	  if(fieldNames!=null && fieldNames.size()!=0)
	  {
		  SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		  sq1.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));//No I18N
		  Criteria c1 = new Criteria(Column.getColumn("ChangeDetails","TEMPLATEID"),templateID,0); //NO I18N
		  sq1.setCriteria(c1);
		  // Every change id of the template is loaded at once and used below as a single IN-style
		  // list in the update criteria.
		  DataObject changeIds = DataAccessUtil.getInstance().get(sq1);
		  List changeIdList = new ArrayList();
		  if(changeIds!=null)
		  {
			  Iterator changeIdsItr=changeIds.getRows("ChangeDetails"); 
			  while(changeIdsItr.hasNext()){
			  	Row changeRow = (Row)changeIdsItr.next();
			  	changeIdList.add(changeRow.get("CHANGEID")); //No I18N
			  }
		  }

		  if(changeIdList!=null && changeIdList.size()>0)
		  {
			  Object[] changeIdArray = changeIdList.toArray();
			  // The ChangeDetails update only runs if at least one listed system name was removed;
			  // each matching name adds one column set to null.
			  if(fieldNames.contains("group") || fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") ||fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") || fieldNames.contains("changetype")|| fieldNames.contains("risk")) {//No i18N
				  UpdateQueryImpl updateQuery = new UpdateQueryImpl("ChangeDetails");
				  if(fieldNames.contains("category"))
					updateQuery.setUpdateColumn("CATEGORYID",null); //NO I18N
				  if(fieldNames.contains("subcategory"))
					updateQuery.setUpdateColumn("SUBCATEGORYID",null);
				  if(fieldNames.contains("item")) {
					updateQuery.setUpdateColumn("ITEMID",null);
				  }
				  if(fieldNames.contains("priority"))
					updateQuery.setUpdateColumn("PRIORITYID",null);
				  if(fieldNames.contains("level"))
					updateQuery.setUpdateColumn("LEVELID",null);
				  if(fieldNames.contains("impact"))
					updateQuery.setUpdateColumn("IMPACTID",null);
				  if(fieldNames.contains("urgency"))
					updateQuery.setUpdateColumn("URGENCYID",null);
				  if(fieldNames.contains("changetype")) {//No I18N
					updateQuery.setUpdateColumn("CHANGETYPEID",null);//No I18N
				  }
				  if(fieldNames.contains("risk")) {
					updateQuery.setUpdateColumn("RISKID",null);//No I18N
				  }
				  if(fieldNames.contains("group")) {
					updateQuery.setUpdateColumn("GROUPID",null);//No I18N
				  }
				  if(!changeIdList.isEmpty()) {
					Criteria changeIdsCrit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeIdArray,8); //No I18N
					updateQuery.setCriteria(changeIdsCrit); 
					logger.log(Level.FINE,"query::setNullForRemovedFieldsForThoseChanges()::General fields update Query: ",updateQuery.toString());
					final long before = System.currentTimeMillis();
					ResourcesUtil.getInstance().update(updateQuery);
					final long after = System.currentTimeMillis();
					final Long timeTaken=after-before;
					logger.log(Level.INFO,"setNullForRemovedFieldsForThoseChanges():: Time taken to complete General fields update in ms {0}",timeTaken.toString());
				  }
			  }

			  UpdateQuery udfUpdateQuery = new UpdateQueryImpl("Change_Fields");
			  // Names that map to no column are ignored; the UDF update runs only if at least one
			  // alias matched.
			  Map udfMap = cmUtil.getUDFAliasesMap(); // alias name -> column name mapping
			  boolean found = false;
			  Iterator fnIter = fieldNames.iterator();
			  while(fnIter.hasNext()) {
				  String aliasName = (String)fnIter.next();
				  String colName = (String)udfMap.get(aliasName);
				  if(colName!=null) {
					  udfUpdateQuery.setUpdateColumn(colName,null);//No i18N
					  found = true;
				  }
			  }      
			  if(found && !changeIdList.isEmpty()) {
				  Criteria udfChangeIdsCrit = new Criteria(Column.getColumn("Change_Fields","CHANGEID"),changeIdArray,8); //No I18N
				  udfUpdateQuery.setCriteria(udfChangeIdsCrit); 
				  logger.log(Level.FINE," setNullForRemovedFieldsForThoseChanges() :: UDF Query: {0}",udfUpdateQuery);//No i18N
				  final long before = System.currentTimeMillis();
				  ResourcesUtil.getInstance().update(udfUpdateQuery);
				  final long after = System.currentTimeMillis();
				  final Long timeTaken=after-before;
				  logger.log(Level.INFO,"setNullForRemovedFieldsForThoseChanges():: Time taken to complete UDF fields update in ms {0}",timeTaken.toString());
			  }
		  }
	  }
  }
  
  /**
  * Method to batch reset removed fields for existing changes
  * @param String templateID, list of field names.
  * @return void.
  */
  public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception {
	  logger.log(Level.FINE,"in batchResetRemovedFields >>>  removedFields : {0}",removedFields);
	  // The alias map is loaded once and passed to every query and batch, so it is not fetched
	  // again per batch.
	  Map aliasToUDFMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
	  ArrayList<Long> changeIDs = getWoidsToChange(templateID,removedFields,aliasToUDFMap);
	  ArrayList<Long> processList = new ArrayList<Long>(101);
	  int cnt = 0;
	  int size = changeIDs.size();
      int loops=0;
	  long t1 = System.currentTimeMillis();
	  logger.log(Level.FINE, "fetched {0} items",size);
	  while(size>0) {
		  for(;cnt<size;cnt++ ) {
			  Long changeID = changeIDs.get(cnt);
			  processList.add(changeID);
			  // A batch is sent as soon as 100 ids have been collected, and the list is cleared
			  // for the next batch.
			  if(processList.size()==100) {
				  logger.log(Level.FINE, "processList size is {0}, processList first is {1}",new Object[]{processList.size(),processList.get(0)});
				  long t2 = System.currentTimeMillis();
				  resetRemovedTemplateFields(processList.toArray(new Long[0]),removedFields,null,aliasToUDFMap);
				  logger.log(Level.FINE,"resetRemovedTemplateFields took {0}",System.currentTimeMillis()-t2);
				  processList.clear();
                  loops++;
			  }
		  }
		  // A remainder means the fetch was not full, so it is flushed and the loop ends without
		  // another query.
		  if(size%100!=0) {
			  logger.log(Level.FINE,"not divisible by 100");
			  resetRemovedTemplateFields(processList.toArray(new Long[0]),removedFields,null,aliasToUDFMap);
			  break;
		  }
		  logger.log(Level.FINE,"get next lot of data");
		  // Changes already cleared no longer match the non-null criteria, so the next query
		  // returns only the ones still to be reset.
		  changeIDs = getWoidsToChange(templateID,removedFields,aliasToUDFMap);
		  size = changeIDs.size();
		  logger.log(Level.FINE, "fetched {0} items",size);
		  cnt = 0;
	  }
	  logger.log(Level.INFO,"batchResetRemovedFields took {0} in {1} loops; processList last batch size is {2}",new Object[]{System.currentTimeMillis()-t1,loops,processList.size()});
      changeIDs=null;
  }


  /**
  * Method to get change ids for fields that have to be reset
  * @param String templateID,ArrayList removedFields, Map aliasToUDFMap.
  * @return ArrayList -- change ids
  */
  private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields, Map udfMap) throws Exception{
	  logger.log(Level.FINE, "getwoidstochange() templateid: {0}, removedfields: {1}, udfmap: {2}",new Object[]{templateID, removedFields, udfMap});
	  long t1 = System.currentTimeMillis();
      final int FETCH_SIZE=50000;
	  SelectQuery changeSql = getOptimizedFetchListquery(templateID,removedFields,udfMap);
	  logger.log(Level.FINE, "getwoidstochange() changesql:: {0}",RelationalAPI.getInstance().getSelectSQL(changeSql));//No i18N
      Range range = new Range(0,FETCH_SIZE);
      changeSql.setRange(range);
	  CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(changeSql);
	  long t4 = System.currentTimeMillis();
      long totalCnt = mdl.getTotalRecordsCount();
	  boolean allFetched = false;
	  int loop=0;
	  ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
	  int cnt = 0;
	  logger.log(Level.INFO,"range is {0}",range);
      long t2 = System.currentTimeMillis();
	      for(; cnt < FETCH_SIZE;cnt++) {
				Long id = (Long) mdl.getValueAt(cnt, 0);
	            // A null value marks the end of the fetched rows, so reading stops there.
	            if(id==null) {
	                logger.log(Level.FINE,"id is null breaking loop at ",cnt);
	                break;
	            }
				woIDs.add(id);
			}
            logger.log(Level.INFO,"added {0} wo till now to list in {1} ms",new Object[]{loop*FETCH_SIZE+cnt,System.currentTimeMillis()-t2});
            allFetched=loop*FETCH_SIZE+cnt>=totalCnt;
	  logger.log(Level.FINE,"time taken set list of length: {0} time: {1} ms; first data set fetched in {2} ms; all data fetched in {3} loops.",new Object[]{loop*FETCH_SIZE+cnt,(System.currentTimeMillis()-t1),t4-t1,loop});
	  logger.log(Level.INFO, " woids to change {0}", woIDs.size());
	  return woIDs;
  }

  /**
  * Method to get optimized fetch list query to get change ids for fields that have to be reset
  * @param String templateID,ArrayList removedFields, Map udfMap.
  * @return SelectQuery
  */
  private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields, Map udfMap) throws Exception{
	  logger.log(Level.FINER, "getoptimizedfetchlistquery() tempid: {0}, removedfields: {1}, udfmap: {2}",new Object[]{templateID, removedFields, udfMap});
	  SelectQueryImpl woSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
	  woSql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));//No I18N
	  Criteria crit = null;
	  // Change_Fields is joined on CHANGEID so UDF columns can be tested next to ChangeDetails
	  // columns; the join is added only on the paths below that call addJoin.
	  Join joinWos =	 new Join("ChangeDetails","Change_Fields",new String[]{"CHANGEID"},new String[]{"CHANGEID"},2);//NO I18N
	  // A single removed field gets one criteria: a known system column, or else the first UDF
	  // alias that maps to a column.
	  if(removedFields.size()==1)
	  {
		  if(removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") ||removedFields.contains("priority") || removedFields.contains("site") || removedFields.contains("technician") || removedFields.contains("impact") || removedFields.contains("urgency") || removedFields.contains("changetype")){ //NO I18N
			woSql.addJoin(joinWos);
			String colName = null;
			if(removedFields.contains("category"))//NO I18N
			{
				colName = "CATEGORYID";//NO I18N
			}
			if(removedFields.contains("subcategory"))//NO I18N
			{
				colName = "SUBCATEGORYID";//NO I18N
			}
			if(removedFields.contains("item")) {
				colName = "ITEMID";//NO I18N
			}
			if(removedFields.contains("priority"))//NO I18N
			{
				colName = "PRIORITYID";//NO I18N
			}
			if(removedFields.contains("technician"))//NO I18N
			{
				colName = "TECHNICIANID";//NO I18N
			}
			if(removedFields.contains("impact"))//NO I18N
			{
				colName = "IMPACTID";//NO I18N
			}
			if(removedFields.contains("urgency"))//NO I18N
			{
				colName = "URGENCYID";//NO I18N
			}
			if(removedFields.contains("changetype"))//NO I18N
			{
				colName = "CHANGETYPEID";//NO I18N
			}
			if(colName!=null) {
				// Comparator 1 with null keeps only changes where the column still has a value.
				crit = new Criteria(Column.getColumn("ChangeDetails",colName),null,1);//NO I18N
			}
		   }
		   else
		   {
					String colName = null;
					if(udfMap==null)
					{
						udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true); // alias name -> column name mapping
					}
					Iterator fnIter = removedFields.iterator();
					while(fnIter.hasNext()) {
						String aliasName = (String)fnIter.next();
						colName = (String)udfMap.get(aliasName);
						if(colName!=null) {
							// The single-field UDF path does not add the join, although its
							// criteria names a Change_Fields column.
							crit = new Criteria(Column.getColumn("Change_Fields",colName),null,1);//NO I18N
							break;
						}
					}
		   }
	  }
	  else
	  {
		  // With several removed fields each known system column and each mapped UDF column is
		  // OR-ed into one criteria.
		  woSql.addJoin(joinWos);
		  if(removedFields.contains("category")) {
			  if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","CATEGORYID"),null,1);//NO I18N
			  }
			  else {
					crit = crit.or(Column.getColumn("ChangeDetails","CATEGORYID"),null,1);//NO I18N
			  }
		  }
		  if(removedFields.contains("subcategory")) {
			  if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","SUBCATEGORYID"),null,1);//NO I18N
			  }
			  else {
					crit = crit.or(Column.getColumn("ChangeDetails","SUBCATEGORYID"),null,1);//NO I18N
			  }
		  }
		  if(removedFields.contains("item")) {
			if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","ITEMID"),null,1);//NO I18N
				}
				else {
					crit = crit.or(Column.getColumn("ChangeDetails","ITEMID"),null,1);//NO I18N
				}
		  }
		  if(removedFields.contains("priority")) {
			  if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","PRIORITYID"),null,1);//NO I18N
			  }
			  else {
					crit = crit.or(Column.getColumn("ChangeDetails","PRIORITYID"),null,1);//NO I18N
			  }
		  }

		  if(removedFields.contains("technician")) {
				  if(crit == null) {
						crit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"),null,1);//NO I18N
				  }
				  else {
					crit = crit.or(Column.getColumn("ChangeDetails","TECHNICIANID"),null,1);//NO I18N
				  }
		  }
		  if(removedFields.contains("impact")) {
			  if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","IMPACTID"),null,1);//NO I18N
			  }
			  else {
					crit = crit.or(Column.getColumn("ChangeDetails","IMPACTID"),null,1);//NO I18N
			  }
		  }
		  if(removedFields.contains("urgency")) {
			  if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","URGENCYID"),null,1);//NO I18N
			  }
			  else {
					crit = crit.or(Column.getColumn("ChangeDetails","URGENCYID"),null,1);//NO I18N
			  }
		  }
		  if(removedFields.contains("changetype")) {
			  if(crit == null) {
					crit = new Criteria(Column.getColumn("ChangeDetails","CHANGETYPEID"),null,1);//NO I18N
			  }
			  else {
					crit = crit.or(Column.getColumn("ChangeDetails","CHANGETYPEID"),null,1);//NO I18N
			  }
		  }


		  if(udfMap==null)
		  {
			  udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true); // alias name -> column name mapping
		  }
		  Iterator fnIter = removedFields.iterator();
		  while(fnIter.hasNext()) {
			  String aliasName = (String)fnIter.next();
			  String colName = (String)udfMap.get(aliasName);
			  if(colName!=null) {
				  if(crit==null)
				  {
					  crit = new Criteria(Column.getColumn("Change_Fields",colName),null,1);//NO I18N
				  }
				  else
				  {
					  crit = crit.or(Column.getColumn("Change_Fields",colName),null,1);//NO I18N
				  }
			  }
		  }
	  }

	  // When no removed field maps to a column, crit stays null and the query matches no change,
	  // since there is nothing to clear.
	  Criteria finalCrit  =  new Criteria(Column.getColumn("ChangeDetails","TEMPLATEID"),Long.valueOf(templateID), 0);
	  // Results are always limited to the template; with no column criteria, CHANGEID = null
	  // matches no change.
	  if(crit!=null) {
		  finalCrit = finalCrit.and(crit);
	  }
	  else {
		  finalCrit = finalCrit.and(new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),null,0));//NO I18N
	  }
	  woSql.setCriteria(finalCrit);
	  String query = RelationalAPI.getInstance().getSelectSQL(woSql);
	  logger.log(Level.FINE, "getoptimizedfetchlistquery() criteria:: {0}",finalCrit);  //No i18N
	  logger.log(Level.FINE,"optimized select obj {0}",woSql);//No i18N
	  logger.log(Level.INFO,"optimized select query {0}",query);//No i18N
	  return woSql;
  }
  /**
  * Method to reset fields that have been removed
  * @param Long[] change ids, list of field names.
  * @return void.
  */
  public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception
  {
		resetRemovedTemplateFields(woIDs,fieldNames,dobj,null);
  }

  /**
   * Clears removed fields in one of two modes: with dobj null it runs bulk updates on
   * ChangeDetails and Change_Fields for the given change ids; with dobj given it only sets the
   * columns to null on the rows already in dobj, and saving them is left to the caller. An empty
   * or null field list does nothing.
   */
  private void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj, Map udfMap) throws Exception
  {
      logger.log(Level.FINE,"In resetRemovedTemplateFields for fields woids::{0}, fieldnames::{1}, dobj::{2}, udfMap::{3}",new Object[]{woIDs,fieldNames,dobj,udfMap});
	  if(fieldNames!=null && fieldNames.size()!=0)
	  {
		// Missing tables are only logged; the method still continues in DataObject mode.
		if(dobj!=null && (!dobj.containsTable("ChangeDetails")|| !dobj.containsTable("Change_Fields"))) {
			logger.log(Level.WARNING,"resetRemovedTemplateFields >> Data object does not contain all required tables {0}",dobj);
		}
		  // The ChangeDetails step runs only if a known system field name is among the removed
		  // ones.
		  if(fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") ||fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician") || fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") || fieldNames.contains("changetype")) { //NO I18N

                if(dobj== null)
                {
					// The bulk update is limited to the given change ids with an IN-style criteria
					// on CHANGEID.
					Criteria getWOs = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), woIDs, 8); //No I18N
					UpdateQuery updateQuery = new UpdateQueryImpl("ChangeDetails"); //NO I18N
					updateQuery.setCriteria(getWOs);
					if(fieldNames.contains("category"))//NO I18N
					{
						updateQuery.setUpdateColumn("CATEGORYID",null); //NO I18N
					}
					if(fieldNames.contains("subcategory"))//NO I18N
					{
						updateQuery.setUpdateColumn("SUBCATEGORYID",null); //NO I18N
					}
					if(fieldNames.contains("item")) {
						updateQuery.setUpdateColumn("ITEMID",null); //NO I18N
					}
					if(fieldNames.contains("priority"))//NO I18N
					{
						updateQuery.setUpdateColumn("PRIORITYID",null); //NO I18N
					}
					if(fieldNames.contains("level"))//NO I18N
					{
						updateQuery.setUpdateColumn("LEVELID",null); //NO I18N
					}
					if(fieldNames.contains("technician"))//NO I18N
					{
						updateQuery.setUpdateColumn("TECHNICIANID",null); //NO I18N
					}
					if(fieldNames.contains("impact"))//NO I18N
					{
						updateQuery.setUpdateColumn("IMPACTID",null); //NO I18N
					}
					if(fieldNames.contains("urgency"))//NO I18N
					{
						updateQuery.setUpdateColumn("URGENCYID",null); //NO I18N
					}
					if(fieldNames.contains("changetype"))//NO I18N
					{
						updateQuery.setUpdateColumn("CHANGETYPEID",null); //NO I18N
					}
					logger.log(Level.FINE,"resetremovedtemplatefields() query:: {0}",updateQuery.toString());//No i18N
					DataAccessUtil.getInstance().update(updateQuery);
	            }
                else
                {
					// In DataObject mode the single ChangeDetails row of dobj is changed and
					// marked as updated, without a database call.
					Row wosRow = dobj.getRow("ChangeDetails");
					if(fieldNames.contains("category"))//NO I18N
					{
						wosRow.set("CATEGORYID",null); //NO I18N
					}
					if(fieldNames.contains("subcategory"))//NO I18N
					{
						wosRow.set("SUBCATEGORYID",null); //NO I18N
					}
					if(fieldNames.contains("item")) {
						wosRow.set("ITEMID",null); //NO I18N
					}
					if(fieldNames.contains("priority"))//NO I18N
					{
						wosRow.set("PRIORITYID",null); //NO I18N
					}
					if(fieldNames.contains("level"))//NO I18N
					{
						wosRow.set("LEVELID",null); //NO I18N
					}
					if(fieldNames.contains("technician"))//NO I18N
					{
						wosRow.set("TECHNICIANID",null); //NO I18N
					}
					if(fieldNames.contains("impact"))//NO I18N
					{
						wosRow.set("IMPACTID",null); //NO I18N
					}
					if(fieldNames.contains("urgency"))//NO I18N
					{
						wosRow.set("URGENCYID",null); //NO I18N
					}
					if(fieldNames.contains("changetype"))//NO I18N
					{
						wosRow.set("CHANGETYPEID",null); //NO I18N
					}
					logger.log(Level.FINE,"updated row for WORKORDERSTATES {0]",wosRow);
				   	dobj.updateRow(wosRow);
            	}
		  }
		  // A null alias map is loaded here, so both public and batch callers get UDF names turned
		  // into column names.
		  if(udfMap==null)
		  {
				  udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true); // alias name -> column name mapping
		  }

		Iterator fnIter = fieldNames.iterator();
	   if(dobj==null)
	   {
		    Criteria getWOs = new Criteria(Column.getColumn("Change_Fields", "CHANGEID"), woIDs, 8); //No I18N
		    UpdateQuery updateQuery = new UpdateQueryImpl("Change_Fields"); //NO I18N
		    updateQuery.setCriteria(getWOs);
            boolean found = false;
		  	while(fnIter.hasNext()) {
				  String aliasName = (String)fnIter.next();
				  String colName = (String)udfMap.get(aliasName);
				  if(colName!=null && dobj==null) {
					  updateQuery.setUpdateColumn(colName,null);//No i18N
                      found = true;
				  }
			  
		  }
            // The Change_Fields bulk update runs only if at least one removed name maps to a
            // column.
            if(found) {
                logger.log(Level.FINE,"resetremovedtemplatefields() updatequery::{0}",updateQuery);
                ResourcesUtil.getInstance().update(updateQuery);
            }
        }
            else
        {
		  Row wofRow = dobj.getRow("Change_Fields");
          // A DataObject without a Change_Fields row skips the UDF step.
          if(wofRow!=null) {
			  while(fnIter.hasNext()) {
                  String aliasName = (String)fnIter.next();
                  String colName = (String)udfMap.get(aliasName);
                  if(colName!=null) {
                	  logger.log(Level.FINE,"Setting WORKORDER_FIELDS.{0} to null",colName);
                      wofRow.set(colName,null);
                  }
			  }
			  logger.log(Level.FINE,"resetremovedtemplatefields() wofrow::{0}",wofRow);
              dobj.updateRow(wofRow);
          }
        }
      }
  }
    
    /**
	* Method returns whether the change template is an emergency template.
	* @param String templateid.
	* @return Boolean true if the template is an emergency template.
	*/	
	public Boolean isEmergencyTemplate(String templateid) throws Exception
	{
		return cmQUtil.isEmergencyTemplate(templateid);
	}

	/**
	* Method to get all change templates.
	* @return ReadOnlyMap value representing the all the change templates in the system/
	*/	
	public ReadOnlyMap<Long, String> getAllTemplates() throws Exception
	{
	    try{
				return cmQUtil.getAllTemplates();
			}catch(Exception ex){
				logger.log(Level.SEVERE," Exception getting all templates: ",ex.getMessage());
				return null;
			}
	}

	/**
	* Method to get all emergency change templates.
	* @return ReadOnlyMap value representing the all the emergency templates in the system.
	*/	

	public ReadOnlyMap<Long, String> getAllEmergencyTemplates() throws Exception
	{
		try{
			return cmQUtil.getAllEmergencyTemplates();
		}catch(Exception ex){
			logger.log(Level.SEVERE," Exception getting all emergency templates: ",ex.getMessage());
			return null;
		}
	}

	/**
	* Method to get active change templates.
	* @param Long tpltId.
	* @return ReadOnlyMap value representing the all the active change templates.
	*/	
	public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltId) throws Exception
	{
		try{
				return cmQUtil.getActiveTemplates(tpltId);
			}catch(Exception ex){
				logger.log(Level.SEVERE," Exception in getting active templates: ",ex.getMessage());
				return null;
			}
	}
	
	/**
	* Method to get active emergency templates.
	* @param Long tpltId.
	* @return ReadOnlyMap value representing all the active emergency templates in the system.
	*/	
	public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltId) throws Exception
	{
		try{
				return cmQUtil.getActiveEmergencyTemplates(tpltId);
			}catch(Exception ex){
				logger.log(Level.SEVERE," Exception in getting active emergency templates: ",ex.getMessage());
				return null;
			}
	}
	
	/**
	* Method to get workflow model for the template.
	* @param String tId, String wId.
	* @return JSONObject representing the workflow model for the given template and workflow.
	*/	
	public JSONObject getTemplateWFModel(String tId, String wId)
	{
	    try {
			return cmQUtil.getTemplateWFModel(tId,wId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	* Method to get information about a change template.
	* @param Long tpltId.
	* @return HashMap with the all the fields and its values of a change template.
	*/	
	public HashMap<Long,HashMap> getTemplatesFullInfo(Long tpltId) throws Exception
	{
	    try{
			return cmQUtil.getTemplatesFullInfo(tpltId);
			}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
		/**
	* Method to check a change template is in deleted state.
	* @param Long tempID.
	* @return Boolean true if template is in deleted state.
	*/	
	public  Boolean isTemplateDeleted(Long tempID) throws Exception
	{
		ReadOnlyMap<Long,String> activeTemplates = ChangeTemplateUtil.getInstance().getActiveTemplates(null);
		Set tempSet = activeTemplates.keySet();
		if((!tempSet.isEmpty())&&(!tempSet.contains(tempID))){
			return true;
		}
		return false;
	} 
    
/**
  * Method getting the set of mandatory fields for the template
  */	
   public Set gettemplateMandatoryFields(Long templateId) throws Exception
   {
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CT_FieldChar"));
		sql.addSelectColumn(Column.getColumn("CT_FieldChar","*"));
		int count=0;
		Criteria fccr=new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),templateId,0);	
		fccr=fccr.and(new Criteria(Column.getColumn("CT_FieldChar","MANDATORY"),Boolean.TRUE,0));
		fccr=fccr.and(new Criteria(Column.getColumn("CT_FieldChar","FIELD_INDEX"),"-1",1));
		Set manFields = new HashSet();
		sql.setCriteria(fccr);
		DataObject manObject=DataAccessUtil.getInstance().get(sql);
		if(manObject.containsTable("CT_FieldChar"))
		{	
			Iterator manRows=manObject.getRows("CT_FieldChar");
			while(manRows.hasNext())
			{
				Row manRow=(Row)manRows.next();
				String fieldName=(String)manRow.get("FIELD_NAME");//No i18N
                manFields.add(fieldName);
			}	
        }
        return manFields;
   }

/**
  * Method getting the mapping of field type to its column name
  */	  
  public HashMap getdisplayDBNameMapping(){
  	HashMap displayDBMap = new HashMap();
	  String[] baseFLId = {"WFSTAGEID","WFSTATUSID","RISKID","PRIORITYID","TECHNICIANID","CATEGORYID","SUBCATEGORYID","ITEMID", "TITLE","SITEID","GROUPID","DESCRIPTION","INITIATORID","CHANGEMANAGERID","REASONFORCHANGEID","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","CREATEDTIME","COMPLETEDTIME","STATUSCOMMENTS", "CHANGETYPEID", "IMPACTID", "URGENCYID", "ASSETID", "SERVICEID", "ISRETROSPECTIVE"}; //NO I18N
	  String[] baseFLType = {"wfstage","wfstatus","risk","priority","technician","category","subcategory","item","title","site","group","description","RequestedBy","changemanager","reasonforchange","scheduledstarttime","scheduledendtime","createdtime","completedtime", "statuscomments","changetype", "impact", "urgency", "asset", "service", "isretrospective"};//NO I18N
	  for(int i=0;i<baseFLId.length;i++)
	  {
	  	  displayDBMap.put(baseFLType[i],baseFLId[i]);//NO I18N
	  }
	  return displayDBMap;
  }
	/**
	 * Method that resets the workflow in templates when it is deleted
	 **/
	public void resetWFInTemplates(String wfid) throws Exception {
		try {
			Criteria tempCriteria = new Criteria(
					Column.getColumn("ChangeTemplate", "WFID"), wfid, 0);// NO I18N
			DataObject tempDO = DataAccessUtil.getInstance().get(
					"ChangeTemplate", tempCriteria);// NO I18N
			if (tempDO != null) {
				Iterator associatedTemps = tempDO.getRows("ChangeTemplate");
				while (associatedTemps.hasNext()) {
					Row tempRow = (Row) associatedTemps.next();
					logger.log(Level.FINE, "Resetting workflow for change templates :: {0}",
							tempRow.get("TEMPLATEID"));// NO I18N
					tempRow.set("WFID", null);// NO I18N
					tempDO.updateRow(tempRow);
				}
				ResourcesUtil.getInstance().update(tempDO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on resetting workflow in template definition", e); // No I18N
			throw e;
		}
	}
	
	/**
	 * Builds the base role JSON keyed by role id string, from roles that are not deleted and whose
	 * NAME passes comparator 9 against the four listed names. Every role starts with index -1, an
	 * empty user list and mandatory false; getChangeTemplateRolesJSON then overrides these from
	 * the template's rows.
	 */
	private JSONObject getAllChangeRolesJSON() throws Exception
	{
		final JSONObject rolesJSON = new JSONObject();
		
		final DataObject dataObject = cmQUtil.getChangeRolesDO();
		Criteria crit = new Criteria(Column.getColumn("ChangeRoles", "NAME"), new String[] {"ChangeManager", "ChangeOwner", "ChangeRequester", "CAB"}, 9);
		crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE, 0));
		
		final Iterator it = dataObject.getRows("ChangeRoles", crit);
		while (it.hasNext()) {
			final Row row = (Row) it.next();
			final Long roleId = (Long)row.get("ID");
			final String usertype = (String)row.get("USERTYPE");
			final String roleName = (String)row.get("DISPLAYNAME");
			final String internalName = (String)row.get("NAME");
			
			final JSONObject roleJSON = new JSONObject();
			roleJSON.put("roleid", roleId);
			roleJSON.put("name", roleName);
			// The user type sets the three flags, so a role of type SUPGRP is marked as a
			// support-group role.
			roleJSON.put("isSupportGroup", usertype.equals("SUPGRP"));
			roleJSON.put("isCoTech", usertype.equals("COTECH"));
			roleJSON.put("techonly", usertype.equals("TECH"));
			// Only the role named SDSharedRole gets the share-all flag and the extra label options
			// of the current user.
			if ("SDSharedRole".equalsIgnoreCase(internalName)) {//No i18N
				roleJSON.put("IsShareAllTech", true);
				roleJSON.put("extraOptions", cmUtil.getLabelDetails(sdUtil.getUserId()));
			}
			
			roleJSON.put("index", -1L);
			roleJSON.put("users", new JSONArray());
			roleJSON.put("mandatory", false);
			rolesJSON.put(String.valueOf(roleId), roleJSON);
		}
		
		return rolesJSON;
	}
	
	/**
	 * Deletes a template's default role assignments whose users are inactive, and saves the change
	 * with a system-log entry only when some were found. Rows for groups or labels add a null to
	 * the id set, since their USERID is null.
	 */
	private void deleteInactiveUsersFromChangeTemplateRoles(Long tempId) throws Exception
	{
		
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeTplt_Roles_DefVal"));
        sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles_DefVal", "*")); //No I18N
	
		sq.setCriteria(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "TEMPLATEID"), tempId, 0));
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		
		final HashSet<Long> availableUserIds = new HashSet<Long>();
		
		final Iterator it1 = dataObject.getRows("ChangeTplt_Roles_DefVal");
		while(it1.hasNext()) {
			Row row = (Row)it1.next();
			
			Long userId = (Long)row.get("USERID");
			availableUserIds.add(userId);
		}
		
		logger.log(Level.FINE, "Available users in change template-{0} : {1}", new Object[] {tempId, availableUserIds});
		
		if(!availableUserIds.isEmpty()) {
			// The inactive set comes from ServiceDeskUtil and drives the row deletions below.
			final HashSet<Long> deletedUsers = ServiceDeskUtil.getInstance().getInactiveUsersFromGivenList(availableUserIds);
			logger.log(Level.FINE, "Inactive users in change template-{0} : {1}", new Object[] {tempId, deletedUsers});

			final ArrayList<Row> rowsToDelete = new ArrayList<Row>();
			final Iterator it2 = dataObject.getRows("ChangeTplt_Roles_DefVal");
			while(it2.hasNext()) {
				final Row row = (Row)it2.next();
				final Long userId = (Long)row.get("USERID");
				if(deletedUsers.contains(userId)) {
					rowsToDelete.add(row);
				}
			}
			
			// Rows are collected first and deleted afterwards, so the DataObject is not changed
			// while its rows are being iterated.
			for(final Row row : rowsToDelete) {
				dataObject.deleteRow(row);
			}
			if(!deletedUsers.isEmpty()) {
				ResourcesUtil.getInstance().update(dataObject);
				final String templateName = getTemplateName(tempId);
				final String msg = "Removed inactive users "+deletedUsers+" from change template \""+templateName+"\" (id:"+tempId+")";
				logger.log(Level.INFO, msg);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template",msg,"",2,2, ServiceDeskUtil.getInstance().getSystemUser());//No i18N //No i18N
			}
		}
	}
	
	/**
	 * Returns the template's role rows with their default users and groups, cached per template id
	 * under ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE. On a miss inactive users are removed first, so
	 * the loaded data no longer contains them. The cache is read outside the lock; the lock only
	 * makes rebuilds run one at a time.
	 */
	public DataObject getChangeTemplateRolesDO(Long tempId) throws Exception
	{
		DataObject dataObject = null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeRoles");
		tableNames.add("ChangeTplt_Roles");
		tableNames.add("ChangeTplt_Roles_DefVal");
		tableNames.add("SDUser");
		
		dataObject = (DataObject) CacheUtil.getFromCache("ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE", tempId, tableNames, true);//No i18N
		synchronized(this) {
			
			if (dataObject == null) {
				deleteInactiveUsersFromChangeTemplateRoles(tempId);
				
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeRoles"));
		        sq.addSelectColumn(Column.getColumn("ChangeRoles", "ID")); //No I18N
		        sq.addSelectColumn(Column.getColumn("ChangeRoles", "USERTYPE")); //No I18N
		        sq.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME")); //No I18N
		        sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles", "*")); //No I18N
		        sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles_DefVal", "*")); //No I18N
				
				// Roles are joined to the template's role rows and their default values, with the
				// same role-name and not-deleted filter as getAllChangeRolesJSON.
				sq.addJoin(new Join("ChangeRoles", "ChangeTplt_Roles", new String[] {"ID"}, new String[] {"ROLEID"}, 1));
				sq.addJoin(new Join("ChangeTplt_Roles", "ChangeTplt_Roles_DefVal", new String[] {"TEMPLATEID", "ROLEID"}, new String[] {"TEMPLATEID", "ROLEID"}, 1));
				
				Criteria crit = new Criteria(Column.getColumn("ChangeTplt_Roles", "TEMPLATEID"), tempId, 0);
				crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "NAME"), new String[] {"ChangeManager", "ChangeOwner", "ChangeRequester", "CAB"}, 9));
				crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE, 0));
				
				sq.setCriteria(crit);
				// Rows come back ordered by FIELD_INDEX ascending.
				sq.addSortColumn(new SortColumn(Column.getColumn("ChangeTplt_Roles", "FIELD_INDEX"), true));
				dataObject = DataAccessUtil.getInstance().get(sq);
				// A clone is cached while the fetched object itself is returned, so the caller's
				// changes do not reach the cached copy made on this miss.
				CacheUtil.addToCache("ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE", tempId, dataObject.clone(), tableNames);//No i18N
			}
		}
		
		return dataObject;
	}
	
	/**
	 * Returns {"roles": .., "users": ..}: every role from getAllChangeRolesJSON, with index and
	 * mandatory taken from the template's rows, and an id-to-name map of assigned users. A
	 * template row for a role missing from the base JSON makes getJSONObject throw.
	 */
	public JSONObject getChangeTemplateRolesJSON(Long tempId) throws Exception
	{
		final JSONObject json = new JSONObject();
		
		final JSONObject rolesJSON = getAllChangeRolesJSON();
		logger.log(Level.FINE, "All change roles: {0}", rolesJSON);
		
		final JSONObject usersJSON = new JSONObject();
		final DataObject dataObject = getChangeTemplateRolesDO(tempId);
		logger.log(Level.FINE, "Change template-{0} role: {1}", new Object[] {tempId, dataObject});
		
		Iterator it_CHANGETPLT_ROLES = dataObject.getRows("ChangeTplt_Roles");
		while (it_CHANGETPLT_ROLES.hasNext()) {
			Row row = (Row) it_CHANGETPLT_ROLES.next();
			
			String roleId = row.get("ROLEID").toString();
			// Index and mandatory are written as strings here, while the base JSON holds a number
			// and a boolean.
			String index = row.get("FIELD_INDEX").toString();
			String mandatory = row.get("IS_MANDATORY").toString();
			
			rolesJSON.getJSONObject(roleId).put("index", index);
			rolesJSON.getJSONObject(roleId).put("mandatory", mandatory);
		}
		
		Iterator it_CHANGETPLT_ROLES_DEFVAL = dataObject.getRows("ChangeTplt_Roles_DefVal");
		while (it_CHANGETPLT_ROLES_DEFVAL.hasNext()) {
			Row row = (Row) it_CHANGETPLT_ROLES_DEFVAL.next();
			
			Long roleId = (Long)row.get("ROLEID");
			Long userId = (row.get("USERID") != null) ? (Long)row.get("USERID") : null; //No i18N
			Long labelId = (row.get("LABELID") != null) ? (Long)row.get("LABELID") : null; //No i18N
			Long groupId = (row.get("GROUPID") != null) ? (Long)row.get("GROUPID") : null;
			String userName = null;
			String groupName = null;
			
			final JSONObject groupJSON = new JSONObject();
			// A group assignment goes into a "groups" array, created on first use, instead of the
			// user list.
			if (groupId != null) {
				groupName = QueueUtil.getInstance().getQueueName(groupId);
				groupJSON.put("id", groupId.toString());
				groupJSON.put("text", groupName);
				
				if(! rolesJSON.getJSONObject(String.valueOf(roleId)).has("groups")){
					rolesJSON.getJSONObject(String.valueOf(roleId)).put("groups", new JSONArray());
				}
				
				rolesJSON.getJSONObject(String.valueOf(roleId)).getJSONArray("groups").put(groupJSON);
			}
			else {
				// A row with neither user nor group is a label; its label id is listed as a user,
				// named by an i18n key only for ALL_TECH_ID and otherwise null.
				if(userId == null && groupId == null){
					userId = labelId;
					if(UserAdminUtil.ALL_TECH_ID.equals(userId))
					{
						userName = "sdp.request.share.alltechs";//No i18N
					}
					usersJSON.put(userId.toString(), userName);
					rolesJSON.getJSONObject(String.valueOf(roleId)).getJSONArray("users").put(String.valueOf(userId));
				}else{
					userName = ServiceDeskUtil.getInstance().getUserName(userId);
					usersJSON.put(userId.toString(), userName);
					rolesJSON.getJSONObject(String.valueOf(roleId)).getJSONArray("users").put(String.valueOf(userId));
				}
			}
		}
		json.put("roles", rolesJSON);
		json.put("users", usersJSON);
		
		return json;
	}
	
	/**
	 * Compares the new role JSON with the old one per key and applies only the differences to a
	 * clone of the cached roles data, then saves once and writes an audit and a system-log entry.
	 * roles_old must have every key of roles, each with index and mandatory, or the JSON getters
	 * throw.
	 */
	public void updateTemplateRoles(Long tempId, JSONObject roles, JSONObject roles_old) throws Exception
	{
		DataObject updateDO = getChangeTemplateRolesDO(tempId);
		HashMap changeRolesVsUserType = ChangeAdminUtil.getInstance().getChangeRoleVsType();
        // The cached object is cloned before editing, and a second clone keeps the state before
        // the edit for the audit.
        updateDO = (DataObject)updateDO.clone();
        DataObject oldDO= (DataObject)updateDO.clone();
		
		Iterator itRole = roles.keys();
		while (itRole.hasNext()) {
			
			String key = (String)itRole.next();
			JSONObject role = roles.getJSONObject(key);
			long roleId = role.getLong("roleid");
			// Support-group roles compare group ids from "groups"; other roles compare user ids
			// from "users".
			Boolean isSupGrp = "SUPGRP".equals(changeRolesVsUserType.get(roleId));
			long fieldIndex = role.getLong("index");
			boolean mandatory = role.getBoolean("mandatory");
            
            JSONObject role_old = roles_old.getJSONObject(key);
			long fieldIndex_old = role_old.getLong("index");
			boolean mandatory_old = role_old.getBoolean("mandatory");
            
			if(role_old != null){
                
                Row row;
                // Index changes decide the row action: old -1 adds a row, new -1 deletes it
                // (matched with the old index), and any other change updates it. Example: old -1
                // and new 3 add a row at index 3.
                if(fieldIndex != fieldIndex_old) {
                    row = new Row("ChangeTplt_Roles");
                    row.set("TEMPLATEID", tempId);
                    row.set("ROLEID", roleId);
                    row.set("IS_MANDATORY", mandatory);

                    if(fieldIndex_old == -1) {
                        row.set("FIELD_INDEX", fieldIndex);
                        updateDO.addRow(row);
                    } else if(fieldIndex == -1) {
                        row.set("FIELD_INDEX", fieldIndex_old);
                        updateDO.deleteRow(row);
                    } else {
                        row.set("FIELD_INDEX", fieldIndex);
                        updateDO.updateRow(row);
                    }
                } else if(mandatory != mandatory_old) {
                    row = new Row("ChangeTplt_Roles");
                    row.set("TEMPLATEID", tempId);
                    row.set("ROLEID", roleId);
					row.set("IS_MANDATORY", mandatory);
					row.set("FIELD_INDEX", fieldIndex);
                    updateDO.updateRow(row);
                }
                
                JSONArray users = new JSONArray();
				JSONArray users_old = new JSONArray();
                Long userId = 0L;
                Long userId_old = 0L;
                
				Set userIds = new HashSet();
				Set userIds_old = new HashSet();
                if(!isSupGrp) {
                    // "users" may come as a JSON array or as a JSON text, which is parsed.
                    if(role.get("users") instanceof JSONArray){
                    	users = (JSONArray) role.get("users");
	                }else{
	                	users = new JSONArray((String)role.get("users"));
				    }
                    
                    if(role_old.get("users") instanceof JSONArray){
                    	users_old = (JSONArray) role_old.get("users");
	                }else{
	                	users_old = new JSONArray((String)role_old.get("users"));
					}
					
					for(int k=0;k<users.length();k++)
					{
						userIds.add(users.getLong(k));
					}
					for(int l=0;l<users_old.length();l++)
					{
						userIds_old.add(users_old.getLong(l));
					}
                } else {
                    if(role.has("groups")){
                    	users = role.getJSONArray("groups");
	                }
                    
                    if(role_old.has("groups")){
                    	users_old = role_old.getJSONArray("groups");
					}
					
					for(int j=0;j<users.length();j++)
					{
						userIds.add(users.getJSONObject(j).getLong("id"));
					}
					for(int i=0;i<users_old.length();i++)
					{
						userIds_old.add(users_old.getJSONObject(i).getLong("id"));
					}
                }
                
                // Ids present now but not before get new default-value rows. Example: old [5,7]
                // and new [7,9] add 9 here and delete 5 in the loop below.
                for (int i = 0; i < users.length(); i++) {//add newly assigned users or groups
                    if(!isSupGrp) {
                        userId = users.getLong(i);
                    } else {
                        userId = users.getJSONObject(i).getLong("id");
                    }
					
					if(!userIds_old.contains(userId)){
						row = new Row("ChangeTplt_Roles_DefVal");
						row.set("TEMPLATEID", tempId);
						row.set("ROLEID", roleId);
						
						if(isSupGrp){
							row.set("GROUPID", userId);
						}else if(UserAdminUtil.ALL_TECH_ID.equals(userId) && ("SDSharedRole").equalsIgnoreCase(ChangeAdminUtil.getInstance().getRoleInternalName(roleId))){
							row.set("LABELID", UserAdminUtil.ALL_TECH_ID);
						}else if(!("SDSharedRole").equalsIgnoreCase(ChangeAdminUtil.getInstance().getRoleInternalName(roleId)) && UserAdminUtil.ALL_TECH_ID.equals(userId)){
							throw new Exception("Invalid value's found for the role "+ChangeAdminUtil.getInstance().getRoleDisplayName(Long.valueOf(roleId)));//No i18N
						}else{
							row.set("USERID", userId);
						}
						
						updateDO.addRow(row);
					}
                }
				
				for (int j = 0; j < users_old.length(); j++) {//delete removed users or groups
                    if(!isSupGrp) {
                        userId_old = users_old.getLong(j);
                    } else {
                        userId_old = users_old.getJSONObject(j).getLong("id");
                    }
					
					// A removed id deletes only the row that matches its exact kind: a group row,
					// an all-technicians label row, or a plain user row.
					if(!userIds.contains(userId_old)){
						Criteria deletableRow = new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "TEMPLATEID"), tempId, 0);
						deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "ROLEID"), Long.valueOf(roleId), 0));
						if(isSupGrp){
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "GROUPID"), userId_old, 0));
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "USERID"), null, 0));
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "LABELID"), null, 0));
						}else if(UserAdminUtil.ALL_TECH_ID.equals(userId_old)){
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "GROUPID"), null, 0));
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "LABELID"), UserAdminUtil.ALL_TECH_ID, 0));
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "USERID"), null, 0));
						}else{
                            deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "GROUPID"), null, 0));
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "USERID"), userId_old, 0));
							deletableRow = deletableRow.and(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "LABELID"), null, 0));
						}
						
						updateDO.deleteRows("ChangeTplt_Roles_DefVal", deletableRow);
					}
                }
			}
		}
		logger.log(Level.FINE, "DO to update change template-{0} role: {1}", new Object[] {tempId, updateDO});
		
		// All additions, updates and deletions are saved together in this one update.
		ResourcesUtil.getInstance().update(updateDO);
		
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(updateDO,oldDO,AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_template", tempId, null));
		
		logger.log(Level.FINE, "Change template-{0} role updated", tempId);
		final String templateName = getTemplateName(tempId);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Change template \""+templateName+"\" (id:"+tempId+") roles section has been updated.","",2,2);//No i18N  //No i18N
	}
	/**
	 * True when the trimmed, lower-cased name equals one of 26 built-in field names, such as "
	 * Title " matching "title"; a null name throws. These names are the stored layout names of the
	 * system fields.
	 */
	public boolean checkChangeDefaultFieldNames(String udfName) throws Exception {
		String[] systemFields = {"title","description","changetype","urgency","technician","service","isretrospective","group","subcategory","reasonforchange","scheduledendtime","asset","initiator","impact","completedtime","risk","site","wfstage","wfstatus","createdtime","priority","scheduledstarttime","changemanager","category","statuscomments","item"}; //No I18N
		ArrayList systemFieldArray = new ArrayList();
		Collections.addAll(systemFieldArray,systemFields);
		if(systemFieldArray.contains(udfName.toLowerCase().trim())) {
			return true;
		}
 		return false;
	}


	/**
	 * Maps role id to field index for the template's roles placed on the form (FIELD_INDEX not
	 * -1), read from the cached roles data.
	 */
	public HashMap getChangeTemplateRoles(Long tempId) throws Exception
	{
	    HashMap<Long,Long> roles = new HashMap<Long,Long>();
	    final DataObject dataObject = getChangeTemplateRolesDO(tempId);
	    Criteria crit = new Criteria(Column.getColumn("ChangeTplt_Roles", "FIELD_INDEX"), Integer.valueOf(-1), 1);
		Iterator it_CHANGETPLT_ROLES = dataObject.getRows("ChangeTplt_Roles", crit);
		while (it_CHANGETPLT_ROLES.hasNext()) {
			Row row = (Row) it_CHANGETPLT_ROLES.next();
			
			Long roleId = (Long)row.get("ROLEID");
			Long index = (Long)row.get("FIELD_INDEX");
			roles.put(roleId,index);
		}
	    return roles;
	}
    /**
	* Method to get the i18n key for the given column name
	* @param String columnName
	* @return String i18n key, or an empty string if none is mapped.
	*/	
    public String getI18edColumnKey(String columnName) {
    	if (colVsKey == null) {
    		colVsKey = new HashMap<String, String>();
    		colVsKey.put("TITLE", "sdp.common.title");
    		colVsKey.put("FULL_DESCRIPTION", "sdp.common.description");
    		colVsKey.put("DESCRIPTION", "sdp.common.description"); //No i18N
    		colVsKey.put("STATUSCOMMENTS", "sdp.change.rfc.status.comments"); //No i18N
    		colVsKey.put("CHANGEMANAGERID", "sdp.admin.changemanager"); //No i18N
    		colVsKey.put("CHANGETYPEID", "sdp.itil.common.changetype"); //No i18N
    		colVsKey.put("INITIATORID", "sdp.change.rfc.changerequester"); //No i18N
    		colVsKey.put("TECHNICIANID", "sdp.change.rfc.changeowner"); //No i18N
    		colVsKey.put("WFSTAGEID", "sdp.admin.change.stage"); //No i18N
    		colVsKey.put("WFSTATUSID", "sdp.admin.change.status"); //No i18N
    		colVsKey.put("STAGEID", "sdp.problem.status"); //No i18N
    		colVsKey.put("TEMPLATEID", "sdp.changeform.choose.template");//No i18N
    		colVsKey.put("WFID", "sdp.changedetails.viewworkflow");//No i18N
    		colVsKey.put("REASONFORCHANGEID", "sdp.change.changedetails.reasonforchange"); //No i18N
    		colVsKey.put("SCHEDULEDSTARTTIME", "sdp.common.scheduledstarttime");//No i18N
    		colVsKey.put("SCHEDULEDENDTIME", "sdp.change.scheduledendtime");//No i18N
    		colVsKey.put("URGENCYID", "sdp.itil.common.urgency");//No i18N
    		colVsKey.put("SERVICEID", "sdp.itil.common.serviceaffected");//No i18N
    		colVsKey.put("CIID", "common.inventory");//No i18N
    		colVsKey.put("ASSETID", "common.inventory");//No i18N
    		colVsKey.put("COMPLETEDTIME", "sdp.change.completedtime");//No i18N
    		colVsKey.put("CREATEDTIME", "sdp.change.createdtime");//No i18N
    		colVsKey.put("SITEID", "sdp.helpdesk.common.site");
    		colVsKey.put("GROUPID", "sdp.common.queue");//No i18N
    		colVsKey.put("CATEGORYID", "sdp.common.category");//No i18N
    		colVsKey.put("SUBCATEGORYID", "sdp.common.subcategory");//No i18N
    		colVsKey.put("ITEMID", "sdp.common.item");//No i18N
    		colVsKey.put("PRIORITYID", "sdp.itil.common.priority");//No i18N
    		colVsKey.put("IMPACTID", "sdp.change.impact");//No i18N
    		colVsKey.put("RISKID", "sdp.admin.change.risk");//No i18N
    		colVsKey.put("ISRETROSPECTIVE", "sdp.change.rfc.retrospective");//No i18N
    	}
    	
    	if (colVsKey.get(columnName) != null) {
    		return colVsKey.get(columnName);
    	} 
    	
    	return "";
    }

	/**
	 * Maps each role id of the template to its mandatory flag, read from the cache of all template
	 * role rows. The flag is parsed from text, so only "true" in any case gives true.
	 */
	public HashMap<Long, Boolean> getChangeTpltRolesVsMandatory(Long tempId) throws Exception {

		DataObject changeTpltRolesDO = getChangeTpltRolesDO();
		
		Iterator it = changeTpltRolesDO.getRows("ChangeTplt_Roles", new Criteria(
						Column.getColumn("ChangeTplt_Roles","TEMPLATEID"), tempId ,0));
		HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
		
		while(it.hasNext()) {
			Row row = (Row) it.next();
			Long roleId = Long.parseLong(row.get("ROLEID").toString());
			map.put(roleId, Boolean.parseBoolean(row.get("IS_MANDATORY").toString()));
		}

		logger.log(Level.FINE,"getChangeTpltRolesDO() changeTpltRoles - role vs mandatory map:: {0}",map);

		return map;
	}

	/**
	 * Cache entry CHANGETPLT_ROLES_MANDATORY holds every template's role rows; on a miss the
	 * object that is stored is also the one returned.
	 */
	private DataObject getChangeTpltRolesDO() throws DataAccessException, Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeTplt_Roles"); //No I18N
		DataObject changeTpltRolesDO  = (DataObject) CacheUtil.getFromCache("CHANGETPLT_ROLES_MANDATORY", tableNames, true);//No i18N

		if(changeTpltRolesDO == null) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeTplt_Roles"));
			query.addSelectColumn(Column.getColumn("ChangeTplt_Roles", "*")); //No I18N
			changeTpltRolesDO = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToCache("CHANGETPLT_ROLES_MANDATORY", changeTpltRolesDO, tableNames);
		}
		return changeTpltRolesDO;
	}
	/**
	 * Maps the role ids of the change manager, owner and requester fields to their mandatory
	 * flags, found through their layout names changemanager, technician and initiator in the
	 * cached CT_FieldChar data.
	 */
	public HashMap<Long, Boolean> getCMCOCRRolesVsMandatory(Long tempId) throws Exception {
	    
		DataObject cTFieldCharDO = getChgTpltConfiguration();
		
		String[] mandatoryRoles = {"changemanager","technician","initiator"};
		Criteria crit = new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"), mandatoryRoles, 8);
		crit = crit.and(new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), tempId, 0));
		Iterator it = cTFieldCharDO.getRows("CT_FieldChar", crit);
		
		HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long roleId = ChangeAdminUtil.getInstance().getRoleIdFromFieldName((String)row.get("FIELD_NAME")); //No i18N
			map.put(roleId, Boolean.parseBoolean(row.get("MANDATORY").toString())); //No i18N
		}

		logger.log(Level.FINE,"getCMCOCRFieldCharDO() cmcocr_mandatory map:: {0}",map);

	    return map;
	}

	/**
	 * Both maps are merged; the layout-based flags are added second, so they win when the same
	 * role id appears in both.
	 */
	public HashMap<Long, Boolean> getTpltRolesVsMandatory(Long templateId) throws Exception
	{
		HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
		map.putAll(getChangeTpltRolesVsMandatory(templateId));
		map.putAll(getCMCOCRRolesVsMandatory(templateId));

		return map;
	}
	/**
	 * Set the template default values on the given fields
	 * @param fields
	 * @param changeTemplate
	 */
	public void setTemplateDefaultValues(ArrayList fields, String changeTemplate) throws Exception
	{
        logger.log(Level.FINER,"settemplatedefaultvalues() fields::"+fields+" changetemp::"+changeTemplate);
		SelectQuery sql=getChangeTemplateSQL(changeTemplate); 
		Long tempID=getTemplateId(changeTemplate);
		ArrayList tableNames =new ArrayList() ;
		tableNames.add("ChangeTemplate");//No I18N
		tableNames.add("ChangeTplt_DefaultValues");//No I18N
		tableNames.add("ChangeTplt_UDF");//No I18N
		tableNames.add("ChangeTplt_Desc");//No I18N
		tableNames.add("ChangeTplt_ASSET");//No I18N
		tableNames.add("ChangeTplt_Services");//No I18N
		tableNames.add("ChangeTplt_ChangeManager");//No I18N
		DataObject rtDO=null;
			
		rtDO=(DataObject)CacheUtil.getFromCache("CHANGETEMPLATE_DEFAULTVALUES",tempID,tableNames,true);//No I18N
		if(rtDO==null)
		{
	        logger.log(Level.FINER,"settemplatedefaultvalues() rtsql::"+RelationalAPI.getInstance().getSelectSQL(sql));
	        rtDO=DataAccessUtil.getInstance().get(sql);
	        CacheUtil.addToCache("CHANGETEMPLATE_DEFAULTVALUES",tempID,rtDO,tableNames); //No I18N
		}
		
		
		Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Change_Fields",0);//No I18N
		Criteria assetcr = new Criteria(Column.getColumn("ChangeTplt_ASSET","TEMPLATEID"), tempID, 0);
		Criteria servicecr = new Criteria(Column.getColumn("ChangeTplt_Services","TEMPLATEID"), tempID, 0);
		DataObject gdDO = ServiceDeskUtil.getInstance().getUDFDO("Change_Fields");
		logger.log(Level.FINE,"rtDO : {0}",rtDO );
		
		Iterator fldIter = fields.iterator();
		
		FieldDetail fd = null;
		// Service names for the template's service ids come from this full service definition map.
		Hashtable serMap = SDUtil.serviceDefinition(null,true);
		HashMap serviceMap = new HashMap();
		HashMap assetMap = new HashMap();
		while (fldIter.hasNext()) {
			fd = (FieldDetail) fldIter.next();
			String defValTable = null;
			String columnName = null;
			
			if (fd.getIsUDF()) {
				defValTable="ChangeTplt_UDF";
				columnName = fd.getName();
			} else {
				defValTable="ChangeTplt_DefaultValues";
				columnName = fd.getName();       
			    if(columnName.equals("DESCRIPTION"))//NO I18N
			    {
			    	defValTable="ChangeTplt_Desc";
			    }
			    else if(columnName.equals("CHANGEMANAGERID")){
			    	defValTable="ChangeTplt_ChangeManager";
			    }
			    else if(columnName.equals("ASSETID")){
			    	defValTable="ChangeTplt_ASSET";
					// Each stored asset id is turned into a configuration item id and display
					// name; names that are null or the text "null" are left out, and the map is
					// sorted before use.
					Iterator defAss = rtDO.getRows(defValTable,assetcr);
					if(defAss.hasNext()){
						while(defAss.hasNext()){
							Row row = (Row) defAss.next();
							Long assetId = (Long) row.get("ASSETID"); //NO I18N
							Long ciID=CMDBUtil.getInstance().getCIIDForResourceId(assetId);
							String ciName=CMDBUtil.getInstance().getCINameToDisplay(ciID);
							logger.log(Level.FINE,"assetName in field details::::"+ciName);
							if (ciName != null && ciName.equals("null") == false) {
								assetMap.put(ciID, ciName);
							}
						}
						assetMap = HdServiceDeskUtil.getInstance().getSortedMap(assetMap);
						logger.log(Level.FINER,"settemplatedefaultvalues() assetmap::"+assetMap);
					}
				}else if(columnName.equals("SERVICEID")){
			    	defValTable="ChangeTplt_Services";
					Iterator defSer = rtDO.getRows(defValTable,servicecr);
					if(defSer.hasNext()){
						while(defSer.hasNext()){
							Row row = (Row) defSer.next();
							serviceMap.put(row.get("SERVICEID"),serMap.get(row.get("SERVICEID")));
						}
						serviceMap = HdServiceDeskUtil.getInstance().getSortedMap(serviceMap);
						logger.log(Level.FINER,"settemplatedefaultvalues() servicemap::"+serviceMap);
					}
				}
			}
			
			try {
				Object defValue = new Object();
				// A stored change manager is kept only while the user still holds the
				// SDChangeManager role; otherwise the default becomes 0, the empty choice.
				if(columnName.equals("CHANGEMANAGERID")){
					Long cmId = (Long)rtDO.getValue(defValTable, columnName,(Criteria)null);
					if(cmId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager",cmId)){//NO i18N
						defValue = cmId;
					}
					else{
						defValue = Integer.valueOf(0);
					}
				}
				else if(columnName.equals("ASSETID")){
					defValue = assetMap;
				}
				else if(columnName.equals("SERVICEID")){
					defValue = serviceMap;
				}else if(columnName.equals("SITEID")){
					defValue = rtDO.getValue(defValTable, columnName,(Criteria)null);
					if(defValue==null){
						defValue = Integer.valueOf(0);
					}
				}
				else if(columnName.equals("DESCRIPTION")){
					defValue = rtDO.getValue(defValTable, columnName,(Criteria)null);
					if(defValue!=null){
						// A stored description gets its image token appended for the template's
						// inline images.
						defValue=InlineImageUtil.getInstance().appendImageToken(defValue.toString(),"change_template",tempID);
					}
				}
				else if(columnName.equals("SCHEDULEDSTARTTIME")||columnName.equals("SCHEDULEDENDTIME")||columnName.equals("CREATEDTIME")||columnName.equals("COMPLETEDTIME")) {
					defValue = "";//No i18N
				}
				else {
					defValue = rtDO.getValue(defValTable, columnName,(Criteria)null);				
				}
				// A UDF_DATE long other than 0 or -1 is turned into its decimal text. Example:
				// 1700000000000L becomes "1700000000000".
				if(defValue != null && columnName.indexOf("UDF_DATE") >= 0 && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))) {
					Long date = (Long)defValue;	
					defValue = date.longValue() + ""; //NO I18N
				}
				// A CHAR UDF without a template value falls back to the DEFAULT_VALUE of its
				// ColumnAliases row in Change_Fields.
				if(defValue == null &&  fd.getIsUDF() && columnName.indexOf("CHAR") > 0) {
						defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",gdcr.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),columnName,0)));
				}
				fd.setValue(defValue);
				fd.setDefaultValue(defValue);
			}
			catch(Exception er)
			{
				if(!columnName.equals("REQUESTERDETAILS")) 					
				{
					logger.log(Level.SEVERE,"Exception fetching default value for "+columnName,er);//NO i18N
				}
			}
		}
		logger.log(Level.FINER,"setTemplateDefaultFeilds() : All Fields "+fields);

	}


	/**
	 * The id of the change-manager role, used by getDefaultFields to list change manager
	 * candidates.
	 */
	public Long getSDCMRoleID() throws Exception
	{
		return sdUtil.getSDCMRoleID();
	}
}
