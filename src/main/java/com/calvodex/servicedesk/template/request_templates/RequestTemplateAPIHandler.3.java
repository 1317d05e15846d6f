package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler
{
    private static Logger logger=Logger.getLogger(RequestTemplateAPIHandler.class.getName());
    private static Map<String,String> systemFieldToFAFRMap=null;
    
    public DataObject updateResources(RequestTemplateForm templateBean, DataObject tempDO) throws Exception
    {	
		DataObject tempResourceDao = null;
		DataObject resDao = null;
		String resKey = null;
    	JSONArray layouts = templateBean.getLayoutDetails();
    	int resLayoutIndex = getLayoutIndex(layouts, "resource_layout");
    	// With no resource layout nothing changes and the method returns null, even when a tempDO
    	// was passed in.
    	if(resLayoutIndex != -1)
    	{
    		Long resId = null;
    		List<Long> deleteResIds = new ArrayList<Long>();
    		Object templateId;
    		// With no DO given, the mappings are loaded for the template id on the form. Otherwise
    		// the passed DO is edited in place and the id comes from its RequestTemplate_List row.
    		if(tempDO == null)
    		{
        		templateId = templateBean.getTemplateId();
        		tempResourceDao = DataAccessUtil.getInstance().get(ServiceTemplateUtil.getInstance().getResourceDetailsSQL((Long) templateId));
    		}
    		else
    		{
    			Row tempRow = tempDO.getRow("RequestTemplate_List");
    			tempResourceDao = tempDO;
    			templateId = tempRow.get("TEMPLATEID");
    		}
    		resDao =  ResourceQuestionUtil.getInstance().getServiceResourcesDO();
    		Iterator<Row> resItr = tempResourceDao.getRows("ResourceTemplateMapping");
    		//Use deleteResIds list and adding existing itemIds since we have to validate before deleting the resource
    		while(resItr.hasNext())
    		{
    			Row resRow = resItr.next();
    			deleteResIds.add((Long)resRow.get("RESOURCEID"));
    		}
    		int resource_view = ((ServiceTemplateForm)(templateBean)).getResourceView();
    		Boolean relative_view =  resource_view==1;
    		JSONObject resLayout = layouts.getJSONObject(resLayoutIndex);
    		JSONArray sections = resLayout.optJSONArray("sections");
    		for(int i=0; i<sections.length(); i++)
    		{
    			JSONObject resSection = sections.getJSONObject(i);
    			resKey = resSection.optString("name", null);
    			Row resRow = null;
    			Row templateMapRow = null;
    			boolean isResMapExists = false;
    			// A section without a name gets neither a resource row nor a mapping, so it is
    			// skipped.
    			if(resKey != null)
    			{
    				// The resource id follows the first underscore of the section name, e.g.
    				// "res_15" gives 15. A name without an underscore, or with a non-numeric part
    				// there, throws.
    				resId = Long.valueOf(resKey.split("_")[1]);
    				Criteria resCrit = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, 0);
    				Criteria resTempCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resId, 0);
    				resRow = resDao.getRow("CatalogResource", resCrit);
    				templateMapRow = tempResourceDao.getRow("ResourceTemplateMapping", resTempCrit);
    				if(resRow != null)
    				{
	    				if(templateMapRow == null)// this will create new association
	    				{
	    					templateMapRow = new Row("ResourceTemplateMapping");
	    				}
	    				else
	    				{
	    					isResMapExists = true;
	    				}
    				}
    			}
    			// Only resources still found in the service resources DO leave the delete list. A
    			// mapped resource whose CatalogResource row is gone stays listed and goes through
    			// the delete step below.
    			if(resRow != null)//If resource existing just ignoring delete
    				deleteResIds.remove((Long)resRow.get("UID"));
    			if(templateMapRow != null)
    			{
					setResourceRow(resSection, templateMapRow, templateId, relative_view, i);
					if(isResMapExists)
						tempResourceDao.updateRow(templateMapRow);
					else
						tempResourceDao.addRow(templateMapRow);
    			}
    		}
    		if(deleteResIds.size() > 0)
    		{
    			Criteria delResCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"),deleteResIds.toArray(),8);
    			delResCrit = delResCrit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
    			// The -1 compared here is the same value written below for retained rows, so this
    			// filter decides whether rows flagged on an earlier save are visited again.
    			Criteria inactiveResCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"), -1, 1);
    			Boolean canDelete = false;
    			Iterator itr =  tempResourceDao.getRows("ResourceTemplateMapping", delResCrit.and(inactiveResCrit));
    			while(itr.hasNext())
    			{
    				Row resTempRow = (Row) itr.next();
    				//check whether assoc is used in WO
    				Long associationId = (Long) resTempRow.get("MAPPINGID");
    				// The branch follows the flag from checkAssociationUsed as it stands. When it
    				// is false the mapping row is removed outright. When it is true the row is
    				// kept but flagged ISDELETED, with column and order set to -1, so its
    				// MAPPINGID still exists for anything that holds it.
    				canDelete = ResourceQuestionUtil.getInstance().checkAssociationUsed(associationId);
    				if(!canDelete){
    					tempResourceDao.deleteRow(resTempRow);
    				}
    				else{
    					resTempRow.set("ISDELETED", Boolean.TRUE);
 	    				resTempRow.set("RESOURCE_COLUMN", -1);
 	    				resTempRow.set("RESOURCE_ORDER", -1);
    				}
    			}   		
    		}
    	}
    	return tempResourceDao;
    }
    
    private void setResourceQuestionRow(JSONObject resQuestion, Row resourceQnRow, Object resId)
    {
    	// The question id is the third underscore-separated part of the name, e.g. "res_5_12"
    	// gives 12.
    	Long qnId = Long.valueOf(resQuestion.getString("name").split("_")[2]);
    	JSONObject qnPosition = resQuestion.getJSONObject("position");
    	resourceQnRow.set("CatResID", resId);
    	resourceQnRow.set("QUESTIONID", qnId);
    	resourceQnRow.set("QUESTION_COLUMN", qnPosition.getInt("col"));
    	resourceQnRow.set("QUESTION_ORDER", qnPosition.getInt("row"));
    	resourceQnRow.set("MANDATORY", resQuestion.optBoolean("mandatory"));
    }
    
    private Long setResourceRow(JSONObject resSection, Row templateMapRow, Object templateId, boolean isRelativeView, Integer resourceIndex) throws Exception
    {
    	Boolean isNewRes = false;
    	JSONObject resPosition = resSection.getJSONObject("position");
    	String resKey = resSection.optString("name", null);
		Long resId = Long.valueOf(resKey.split("_")[1]);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, 0);
        sql.setCriteria(crit);
    	DataObject resDao = DataAccessUtil.getInstance().get(sql);
    	Row resRow = resDao.getRow("CatalogResource");
    	if(resRow == null)
    	{
    		resRow = new Row("CatalogResource");
    		isNewRes = true;
    	}
    	boolean isExpendable = false;
    	// Only the exact value "expanded" sets the flag; a missing or any other collapsed_state
    	// saves false.
    	if("expanded".equals(resSection.optString("collapsed_state")))
    	{
    		isExpendable = true;
    	}
    	templateMapRow.set("RESOURCEID", resRow.get("UID"));
    	templateMapRow.set("TEMPLATEID", templateId);
    	resRow.set("TITLE", resSection.getString("title"));
    	resRow.set("DESCRIPTION", resSection.optString("help_text"));
    	// In relative view the layout positions are ignored. Every resource goes to column 1 and
    	// the order follows the section index, so the section at index 2 gets order 3.
    	if(isRelativeView)
    	{
    		templateMapRow.set("RESOURCE_COLUMN", 1);
    		templateMapRow.set("RESOURCE_ORDER", resourceIndex+1);
    	}
    	else
    	{
        	templateMapRow.set("RESOURCE_COLUMN", resPosition.getInt("col"));
        	templateMapRow.set("RESOURCE_ORDER", resPosition.getInt("row"));
    	}
    	resRow.set("IS_EXPENDABLE", Boolean.valueOf(isExpendable));
    	// Clearing the flag makes a mapping soft-deleted by an earlier save active again when its
    	// resource reappears in the layout.
    	if(templateMapRow.getBoolean("ISDELETED")){
    		templateMapRow.set("ISDELETED", Boolean.FALSE);
    	}
    	if(isNewRes)
    		resDao.addRow(resRow);
    	else
    		resDao.updateRow(resRow);
    	// Title, description and expand flag are saved here at once through their own DataObject,
    	// apart from the template DataObject the caller saves.
    	ResourcesUtil.getInstance().update(resDao);
    	return resRow.getLong("UID");
    }
    
    private ArrayList<String> getDeletedFAFRQuestionFields(DataObject resourceDao, List<Long> resQnIds) throws DataAccessException
    {
    	ArrayList<String> fields = new ArrayList<String>();
    	Criteria fieldsCrit = new Criteria(Column.getColumn("Resource_Question", "UID"), resQnIds.toArray(), 8);
    	Iterator<Row> fieldsItr = resourceDao.getRows("Resource_Question", fieldsCrit);
    	while(fieldsItr.hasNext())
    	{
    		Row fieldRow = (Row) fieldsItr.next();
    		Object resId = fieldRow.get("CatResID");
    		Object questId = fieldRow.get("QUESTIONID");
    		// Each key has the form RES_<resource id>_QUS_<question id>, e.g. resource 5 and
    		// question 12 give "RES_5_QUS_12".
    		fields.add("RES_"+resId+"_QUS_"+questId);
    	}
    	return fields;
    }

    public void updateGroups(RequestTemplateForm reqTempForm,DataObject tempDO, Boolean support_group) throws Exception
    {
          Boolean isCatalog= reqTempForm.getTemplateType();

          JSONArray groupArray = new JSONArray();
          // Technician groups take priority. User groups are read only when support_group is false
          // and the template is shown to requesters; otherwise an empty array is passed on.
          // support_group must not be null, since it is unboxed here.
          if(support_group)
         	  groupArray = reqTempForm.getSelectedGroupsId();
          else if(reqTempForm.getShowToRequester()){
        	  groupArray = reqTempForm.getSelectedUserGroupsId();
          }
          ArrayList groups = convertJSONArraytoList(reqTempForm, groupArray, "id");
          String[] groupsArr = (String[]) groups.toArray(new String[groups.size()]);
          String module = isCatalog ? "ServiceCatalog" : "RequestTemplate";
          
          if(support_group)
          {
        	  TemplateToGroupUtil.getInstance().handleTechnicianGroups(tempDO, groupsArr, "edit");
          }
          else
          {
        	  UserGroupUtil.getInstance().handleUserGroups(tempDO, groupsArr, "edit", module);
          }
    }

    public void updateLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception
    {
      logger.log(Level.FINE, "came into updateLayoutDetails");
      Long tempId= reqTempForm.getTemplateId();
      // updateFieldDetails runs first because it rewrites the Form_Customizer rows and returns the
      // layout JSON stored below.
      JSONArray layoutConfiguration = updateFieldDetails(reqTempForm, tempDO);
      Row tempRow = tempDO.getRow("Template_Customization");
      if(tempRow != null)
      {
    	  // The customization row is replaced, not updated: the old row is deleted and a new one
    	  // is added to the same DO.
    	  tempDO.deleteRow(tempRow);
      }            
      Row newTempRow= new Row("Template_Customization");
      newTempRow.set("TEMPLATEID", tempId);
      newTempRow.set("CUSTOM_JSON", layoutConfiguration.toString());
      JSONObject styleProperties = reqTempForm.getStyleProperties();
      // A missing style object is stored as an empty JSON object rather than null.
      if(styleProperties == null)
      {
    	  styleProperties = new JSONObject();
      }
      newTempRow.set("STYLE_PROPERTIES", styleProperties);
      tempDO.addRow(newTempRow);
    }
    
    public JSONArray updateFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception
    {
        JSONArray tempConfJSON = new JSONArray();

        String tempName = "WorkOrder_"+reqTempForm.getOldTempName();
        Criteria crit = new Criteria (Column.getColumn("Form_Customizer","FORM_NAME"),tempName,0, false);
        DataObject oldFieldDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
        reqTempForm.setOldFormDO(oldFieldDO);

        // The clone is edited so oldFieldDO keeps the previous field rows. It is stored on the
        // form first so later steps can compare old and new fields.
        DataObject updatedDO = (DataObject) oldFieldDO.clone();
        updatedDO.deleteRows("Form_Customizer", crit);
        // This deletion is written to the database straight away, before addFieldDetails builds
        // the new rows.
        ResourcesUtil.getInstance().update(updatedDO);
        
        tempConfJSON = addFieldDetails(reqTempForm, tempDO);
        
        return tempConfJSON;
    }
    /**
     * Removing the rules associated with fields which is no longer available in the template
     * @param is_service_template
     * @param tempId
     * @param oldFieldDO
     * @param updatedDO
     * @throws exception
     */
    
    public void removeRulesForRemovedFields(Boolean is_service_template, Long tempId, DataObject oldFieldDO, DataObject updatedDO) throws Exception{

        Criteria reqCrit = new Criteria(Column.getColumn("Form_Customizer","INDEX_REQ"),"-1",1);
        Criteria sysCrit = new Criteria (Column.getColumn("Form_Customizer","FIELD_NAME"),"udf_*",3);
        Criteria udfCrit = new Criteria (Column.getColumn("Form_Customizer","FIELD_NAME"),"udf_*",2);
        Vector oldReqFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME", sysCrit.and(reqCrit));
        Vector oldTechFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME", sysCrit);
        Vector oldUdfTechFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME", udfCrit);
        Vector oldUdfReqFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME",udfCrit.and(reqCrit));

        String module = is_service_template ? "SERVICE" : "INCIDENT";  
        Vector updatedReqFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME", sysCrit.and(reqCrit));
        Vector updatedTechFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME", sysCrit);
        Vector updatedUdfTechFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME", udfCrit);
        Vector updatedUdfReqFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME",udfCrit.and(reqCrit));
        // Removing the updated names from the old ones leaves only the fields dropped from the
        // layout.
        oldTechFields.removeAll(updatedTechFields);
        oldReqFields.removeAll(updatedReqFields);
        oldUdfTechFields.removeAll(updatedUdfTechFields);
        oldUdfReqFields.removeAll(updatedUdfReqFields);
        //Converted into system format fields
        ArrayList modifiedTechFields = modifySystemFields(oldTechFields);
        ArrayList modifiedReqFields = modifySystemFields(oldReqFields);
        ArrayList modifiedUdfTechFields = modifyUdfIdToUDFDataTypes(oldUdfTechFields);
        ArrayList modifiedUdfReqFields = modifyUdfIdToUDFDataTypes(oldUdfReqFields);
        //Added UDF fields
        modifiedTechFields.addAll(modifiedUdfTechFields);
        modifiedReqFields.addAll(modifiedUdfReqFields);
        
            
        // Only the technician list (system plus UDF fields) and the requester UDF list are passed
        // on. The last argument tells the call which layout the fields came from.
        if(modifiedTechFields.size()!=0) {
            logger.log(Level.FINE,"Field that are removed from techlayout, to delete FAFR {0} ",modifiedTechFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(),module,new ArrayList(modifiedTechFields),false);
        }
        if(modifiedUdfReqFields.size()!=0) {
            logger.log(Level.FINE,"Field that are removed from reqlayout, to delete FAFR {0} ",modifiedUdfReqFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(),module,new ArrayList(modifiedUdfReqFields),true);
        }
    }
    /**
     * Changing the udf names to required Data types which is saved in DB for FAFR module
     * @param fieldList
     * @return
     * @throws exception
     */
    
     public ArrayList modifyUdfIdToUDFDataTypes(Vector<String> fieldList) throws Exception
    {
        Iterator itr = fieldList.iterator();
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while(itr.hasNext()){
            String udfIdStr = (String) itr.next();
            // The UDF id is the text after the last underscore, e.g. "udf_char_7" gives 7. A
            // non-numeric suffix throws.
            Long udfId = new Long(udfIdStr.substring(udfIdStr.lastIndexOf("_")+1));
            JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(udfId);
            String table_name =udfObj.get("table_name").toString();
            String col_name = udfObj.get("column_name").toString();
            // Column names containing "GUDF" are used as they are; all others get the table name
            // as a prefix, e.g. table "T" and column "C" give "T_C".
            String modifiedName = (col_name.indexOf("GUDF")>=0)? col_name : table_name+'_'+col_name;
            changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }
    /**
     * Changing the system fields to required Data types which is saved in DB for FAFR module
     * @param fieldList
     * @return
     * @throws exception
     */   
    
    public ArrayList modifySystemFields (Vector<String> fieldList) throws Exception
    {
        Iterator itr = fieldList.iterator();
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while(itr.hasNext()){
               String fieldName = (String) itr.next();
               // A name with no entry in the map adds null, so the result always has one entry per
               // input field.
               String modifiedName=(String) systemFieldToFAFRMap.get(fieldName);
               changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }
    
    public Long addTemplate(RequestTemplateForm reqTempForm,JSONObject reqTemplates,Long userId,String templateName) throws Exception
    {
    	return addTemplate(reqTempForm, reqTemplates, userId, templateName, false);
    }
    
    /**
     * There are two copy markers. fromCopyTemp is set whenever a template name is passed in, while
     * fromCopyTemplate only skips the service cost check.
     */
    public Long addTemplate(RequestTemplateForm reqTempForm,JSONObject reqTemplates,Long userId,String templateName, boolean fromCopyTemplate) throws Exception
    {
          Long tempId = null;
          Boolean isCatalog = reqTemplates.getBoolean("is_service_template");
          Boolean fromCopyTemp = false;

          if(isCatalog && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
      		throw MessageUtil.getInstance().constructSDException("sdp.common.noprivilege");
      	  }

          if(templateName == null){
	          templateName = reqTemplates.get("name").toString();
          }
          else{
        	  fromCopyTemp = true;
          }

		  APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_template", null, EntityOperation.GET, null, null, "_total_count", null, false, false, false, reqTempForm.getUserId(), true, null, true, true);
		  JSONObject jsonObject = apiRequest.result.getResultJSON(EntityOperation.GET);

		  Long count = jsonObject.getJSONObject("_total_count").getLong("request_templates");

		  Long maxLimit = ((TupleProperty) apiRequest.entity.getTuplePropertyList().get(0)).getMaximumLimit();
		  // The add is refused only when the existing count is above the limit; at exactly the
		  // limit it goes ahead.
		  if (count > maxLimit) {
			  reqTempForm.setResponseObj("apicodes.4018", "error", null, null);
			  return null;
		  }

          // checkTemplateNameExists returns false when the name is taken, hence the negation.
          if(!checkTemplateNameExists(null, templateName)){
              reqTempForm.setResponseObj("temp.name.already.exists.msg","error",null,null);
              return null;
          }
	      else if(templateName.matches("[\\d.]+")){		        
		        reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric","error",null,null);
	            return null;
	      }
          reqTempForm.setUserId(userId);
          setFormValues(fromCopyTemp,reqTemplates,reqTempForm,templateName);
          reqTempForm.setRealPath(reqTemplates.get("realPath").toString());
          
          if(isCatalog && !fromCopyTemplate)
          {
	          ServiceTemplateForm servTempForm = (ServiceTemplateForm)reqTempForm;
	          // A cost-enabled service template needs a cost above zero.
	          if(servTempForm.getIsCostEnabled() && (servTempForm.getTemplateCost()<=0)){
	        	   reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error" ,"error",null,null);
	        	   return null;
	         }
          }
          
          reqTempForm.setCreatedBy(userId);
          try
          {
	        if(isOperationSuccess(reqTempForm))
	        {
	            Boolean is_service_template = reqTempForm.getTemplateType();
	            DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
	            if(is_service_template)
	            {
	            	JSONArray layoutObj = reqTempForm.getLayoutDetails();
	            	int resIndex = getLayoutIndex(layoutObj, "resource_layout");
	            	if(resIndex != -1)
	            	{
	            		JSONObject resLayout = layoutObj.getJSONObject(resIndex);
	            		Integer resView = resLayout.getInt("resource_view");
	            		((ServiceTemplateForm)reqTempForm).setResourceView(resView);
	            		checkForUniqueQuestions(resLayout.getJSONArray("sections"),reqTempForm);
	            		// checkForUniqueQuestions reports problems through the form's response, so
	            		// success is checked again.
	            		if(!isOperationSuccess(reqTempForm))
	            			return null;
	            	}
	            }
	            if(saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template))
	            {
		            saveLayoutDetails(reqTempForm, tempDO);
		            saveSupportGroups(reqTempForm, tempDO);
		            saveUserGroups(reqTempForm,tempDO);
		            saveTemplateDefaultValues(reqTempForm, tempDO);
		            if(is_service_template)
		            {
		            	updateResources(reqTempForm, tempDO);
		            }
		            logger.log(Level.FINE, "addRequestTemplate >> added DO {0}", new Object[]{tempDO});
		
		            // The transaction covers only the database writes; the DO is fully built
		            // before it begins.
		            ResourcesUtil.getInstance().getUserTransaction().begin();
		            ResourcesUtil.getInstance().add(tempDO);
		
		            Row tempRow = tempDO.getRow("RequestTemplate_List");
		            // The template id is read only after the add, and the description and image
		            // steps below work on the saved DO.
		            tempId = (Long)tempRow.get("TEMPLATEID");
		            
		            saveDescriptionVal(reqTempForm, tempDO);
		            
	                Object oldImage=tempRow.get("IMAGE_MEDIAID");
	        		Long newImage=reqTempForm.getTemplateIconID();
					// Images are handled only when none is stored yet or the chosen icon differs.
					if(oldImage==null || !oldImage.equals(newImage)){
						handleTemplateImages(reqTempForm, tempRow, false);
					}
					
					ResourcesUtil.getInstance().update(tempDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
		            String templateInfo = getTemplateInfoForErrorLogEntry(reqTempForm, tempDO, null);
		    		HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Template",templateInfo,"",2,1);
	            }
	        }
          }
          catch(Exception e)
          {
              e.printStackTrace();
              // Any failure inside the try rolls back and sets the failure message, so the caller
              // gets a return value rather than an exception.
              ResourcesUtil.getInstance().getUserTransaction().rollback();
              reqTempForm.setResponseObj("req.templates.addition.failure.msg","error",null,null);
          }
          // Null when a check fails or the save path is not reached.
          return tempId;
    }

}
