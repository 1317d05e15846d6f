/*
 * Serves the API for CreatorDashboard pages, which are the requester home page templates. It adds
 * custom operations that render the selected page or a chosen page, duplicate a page together with
 * its preview image, select a page and rename a page. All other operations go to the cached base
 * handler. Rendering stores the page's translation keys in a thread-local only while
 * IntegrationUtil produces the HTML, and getTranslatedText reads those keys, falling back to the
 * shared static copy. It also places uploaded panel images, resolves the preview-image folder for
 * each helpdesk, and labels system-log entries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dashboard.util.IntegrationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorDashboardHandler extends CachedEntityHandler {

	/**
	 * This field is static and shared by all requests and threads. It holds the translation keys
	 * of the page most recently rendered by _requester_home or _preview. getTranslatedText reads
	 * it only when no render is in progress on the calling thread.
	 */
	public static JSONObject livePageTranslationKeys = null;
	/**
	 * Holds the translation keys of the page being rendered on the current thread; it is set and
	 * cleared only by renderLiveContent.
	 */
	private static final ThreadLocal<JSONObject> RENDER_TRANSLATION_KEYS = new ThreadLocal<>();
	private final Logger logger = Logger.getLogger(this.getClass().getName());
	
	public CreatorDashboardHandler(Entity entity) {
		super(entity);
	}
	
	public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
		
		// Refuses all file handling when the helpdesk instance does not allow DB operations, by
		// throwing instead of returning.
		if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
			logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
			throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
		}
		
		// Runs only when the upload carried a panel_image_name parameter. The stored media file is
		// then moved out of the inline-image store into the SSP images folder.
		if (event.request.inputData.getParams().containsKey("panel_image_name")) {
			Long imageId = (Long) event.new_beanobj.getLong("id");
			EntityBeanObject mediaObj = InlineImageUtil.getInstance().getMediaBean(imageId);
			String newFilename = event.request.inputData.getParams().get("panel_image_name")[0];
			File srcFile = new File( InlineImageUtil.getAbsolutePath(mediaObj.getString("path")));
			String ext = "."+FilenameUtils.getExtension(srcFile.getName());
			// Long.parseLong makes the target name purely numeric, and any other name throws
			// NumberFormatException before a file is moved. The extension comes from the source
			// file, so name "12" and "pic.jpg" give "12.jpg".
			File destFile = new File(".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator+"images"+
					File.separator+Long.parseLong(newFilename)+ext);
			
			FileUtils.moveFile(srcFile, destFile);
		}
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON,EntityOperation operation,Map<String, FieldDiff> fieldDiff)
	{
		// Drops the structure, preview_file and last_updated_time differences from the caller's
		// map before the base log message is built, so those changes never appear in the system
		// log.
		if(fieldDiff != null && !fieldDiff.isEmpty())
		{
			fieldDiff.remove("structure");
			fieldDiff.remove("preview_file");
			fieldDiff.remove("last_updated_time");
		}
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// Prefixes the base message with the kind of template change; any other operation keeps
		// the base message as it is.
		switch (operation.name()) {
		case "ADD":
			sysLogInfo.put("message", "New Template Added, " + sysLogInfo.get("message"));
			break;
		case "UPDATE":
			sysLogInfo.put("message", "Template Updated, " + sysLogInfo.get("message"));
			break;
		case "DELETE":
			sysLogInfo.put("message", "Template Deleted, " + sysLogInfo.get("message"));
			break;
		}
		sysLogInfo.put("sub_module", "Requester HomePage");
		return sysLogInfo;
	}
	
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
    	
    	String operationName = apiRequest.convenienceOperationName;
    	APIResult result = null;
    	EntityOrRelationshipResponse er;
    	if("_requester_home".equals(operationName)) {
    		// Technicians are refused with error 4002, so only non-technician users can fetch the
    		// live requester home page.
    		if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
				throw new SDPAPIException("api.validation.unauthorised", 4002);
			}
    		String tableName = "CreatorDashboard";
    		// Takes the first row flagged ISSELECTED as the page that is currently live.
    		Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true, QueryConstants.EQUAL, false);
        	DataObject dobj = DataAccessUtil.getInstance().get(tableName, selectedCri);
        	Row selectedRow = dobj.getFirstRow(tableName);
        	Long selectedPage = (Long) selectedRow.get("ID");
        	EntityBeanObject entityJSON = super.get(selectedPage);
        	String translationKeys = entityJSON.optString("translation_keys");
        	// A missing translation_keys value comes back from optString as "", and it becomes an
        	// empty key map instead of a JSON parse error.
        	JSONObject pageKeys =  translationKeys.equals("") ? new JSONObject() : new JSONObject(translationKeys);
        	// Publishes the keys to the shared static field as well, so that translations
        	// requested outside a render use this page.
        	livePageTranslationKeys = pageKeys;
        	String xml = entityJSON.optString("structure");
        	String html = renderLiveContent(xml, pageKeys);
        	// The response carries the rendered HTML in place of the stored XML structure.
        	entityJSON.put("structure", html);
        	er = new EntityOrRelationshipResponse(entity.getName());
        	er.setData(entityJSON);
        	result = new APIResult(er);
		}
		else if("_preview".equals(operationName)) {
			// Renders any page by its id in the same way as _requester_home, but without the
			// user-type check or the selected flag.
			Long pageId = apiRequest.entityId;
			EntityBeanObject entityJSON = super.get(pageId);
			String translationKeys = entityJSON.optString("translation_keys");
			JSONObject pageKeys =  translationKeys.equals("") ? new JSONObject() : new JSONObject(translationKeys);
			livePageTranslationKeys = pageKeys;
			String xml = entityJSON.optString("structure");
			String html = renderLiveContent(xml, pageKeys);
			entityJSON.put("structure", html);
			er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(entityJSON);
			result = new APIResult(er);
		}
		else if("_duplicate".equals(operationName)) {
			// Refuses the copy with the entity's tuple_properties error code when checkTupleLimit
			// returns false.
			if(!checkTupleLimit(apiRequest)) {
				throw new SDPAPIException(entity.getErrorCode("tuple_properties").intValue());
			}
			Long pageId = apiRequest.entityId;
			String tableName = "CreatorDashboard";
//			Creator Dashboard JSON
			EntityBeanObject original_bean = super.get(pageId);  
//				checking if file type preview icon or custom preview icon
			if(original_bean.get("preview_icon") != JSONObject.NULL) {
				Map<String, Object> values = new HashMap<>();
				values.put("name", original_bean.get("name") + "_1");
				values.put("structure", original_bean.get("structure"));
				values.put("is_selected", false);
				values.put("helpdesk_id", original_bean.get("helpdesk_id"));
				values.put("preview_icon", original_bean.get("preview_icon"));
				
				JSONObject inputJson = new JSONObject(values);
				
				APIResult infoResp = SDPAPIUtil.invokeAddAPI("creator_dashboard", "creator_dashboard", inputJson, ServiceDeskUtil.getInstance().getUserId(),
						true, true, false, false, null, false, false).result;
				
				infoResp.getResultJSON(EntityOperation.ADD);
				
				result = new APIResult(infoResp.er);
				return result;
			}
			else {
//				if icon is imported as an image
//				handling preview icon for duplicate records
				String previewFile = original_bean.optString("preview_file");
				// Strips directory-traversal characters from the stored name before it is joined
				// to the preview folder.
				previewFile = SecurityUtil.getInstance().removeDirectoryTraversalChars(previewFile);
				String newFileName = "";
				String exceptionMessage = "";
				boolean fileCopied = false;
				
		        String filePath = getPreviewImagesPath();
				
	
		        File toCopy = new File( filePath+ File.separator + previewFile);
			        
				if (!toCopy.exists()) {
					Exception e = new Exception("File " + previewFile + " not found");
					throw e;
				}
	
		        // The copy is always named with a .png extension: "home.jpg" becomes
		        // "home_duplicate.png". If that name is taken, the loop tries
		        // "home_duplicate(0).png", then "(1)", and so on until it finds a free name.
		        String destFile = previewFile.substring(0,previewFile.lastIndexOf('.')) + "_duplicate" + ".png";
		        File newPreview = new File(filePath, destFile);           
				int attIndex=0;
				attIndex = destFile.lastIndexOf(".");
				String name = destFile;
		    	String ext = "";
		    	if(attIndex !=-1) {
		    		name = destFile.substring(0,attIndex);
		    		ext = destFile.substring(attIndex);
		    	}
		    	int j=0;
		    	String fileName1 = destFile;
		    	while(newPreview.exists()) {
				     fileName1 = name+"("+j+")"+ext;
		    		newPreview = new File(filePath, fileName1);
		    		j++;
		    	}    
			    // Creates the chosen file first to claim the name, and the copy that follows then
			    // fills it with the original's bytes.
			    newPreview.createNewFile();
			    newFileName = newPreview.getName();
	
		        FileUtils.copyFile(toCopy, newPreview);
		        fileCopied= true;
	
		        Criteria idCriteria = new Criteria(Column.getColumn(tableName, "ID"), pageId, QueryConstants.EQUAL, false);
		        DataObject dobj = DataAccessUtil.getInstance().get(tableName, idCriteria);
		        Row row = dobj.getFirstRow(tableName);
		        Long helpdeskID = (Long) row.get("HELPDESKID");
		        Row duplicatepage = new Row(tableName);
		        List<String> columnNames = row.getColumns();
		        Long currentTime = System.currentTimeMillis();
		        Map<String, Object> values = new HashMap<>();
		        // Row column positions are 1-based, hence i+1. The primary key is skipped so that
		        // the database assigns a new ID, and the other columns are copied with the page
		        // name, preview file, selection flag, creator and timestamps overridden.
		        for(int i=0; i<columnNames.size(); i++) {
		        	if(!row.isPKColumn(i+1)) {
		        		if("PAGENAME".equals(columnNames.get(i))) {
		        			values.put(columnNames.get(i), row.get(columnNames.get(i)) + "_1");
		        		}
		        		else if("PREVIEWFILE".equals(columnNames.get(i))) {
		        			values.put(columnNames.get(i), newFileName);
		        		}
		        		else if("ISSELECTED".equals(columnNames.get(i))) {
		        			values.put(columnNames.get(i), false);
		        		}
		        		else if("CREATEDBY".equals(columnNames.get(i))) {
		        			values.put(columnNames.get(i), ServiceDeskUtil.getInstance().getUserId());
		        		}
		        		else if("CREATEDTIME".equals(columnNames.get(i))) {
		        			values.put(columnNames.get(i), currentTime);
		        		}
		        		else if("LASTUPDATEDTIME".equals(columnNames.get(i))) {
		        			values.put(columnNames.get(i), currentTime);
		        		}
		        		else {
		        			values.put(columnNames.get(i), row.get(columnNames.get(i)));
		        		}
		        	}
		        }
		        values.put("LASTUPDATEDBY", null);
		        duplicatepage.setAll(values);
		        
		        DataObject newDobj = DataAccessUtil.getInstance().constructDataObject();       
		        newDobj.addRow(duplicatepage);
	//	        created creator dashboard object
		        newDobj = ResourcesUtil.getInstance().update(newDobj);
		        
		       		      
		        Long newId = (Long) newDobj.getFirstRow(tableName).get("ID");
		        EntityBeanObject newEntityJSON = super.get(newId);
		        // structure is removed from the bean used for history and the log, and the
		        // response also omits it.
		        newEntityJSON.remove("structure");
		        addHistoryForOperation(pageId, "add", (String) null, newDobj, dobj, null, null, newEntityJSON);
				ResourcesUtil.getInstance().update(newDobj);
				Map fieldDiff = EntityBeanUtil.getDiff(original_bean, newEntityJSON);
				populateSystemLog(newEntityJSON, EntityOperation.ADD, fieldDiff);
				
				
				er = new EntityOrRelationshipResponse(entity.getName());
				er.setData(newEntityJSON);
				result = new APIResult(er);
			}
		}	
		else if ("_select_page".equals(operationName)) {
			Criteria idCriteria = new Criteria(Column.getColumn("CreatorDashboard", "ID"), apiRequest.entityId, QueryConstants.EQUAL, false);
			DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", idCriteria);
			Row row = dobj.getFirstRow("CreatorDashboard");
			Boolean isselected = (Boolean) row.get("ISSELECTED");
			
			// Re-selecting a page that is already selected is rejected with 4001 only when the
			// ZC_BUILDER_ENABLED homepage setting is "true"; otherwise it falls through to a
			// normal edit.
			if(isselected==true && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED","HOMEPAGE_CONFIG", "false")))
			{
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 4001);
			}
			// The request is turned into an edit whose only input is is_selected=true, and the
			// response carries just the edit's messages.
			apiRequest.convenienceOperationName = "edit"+apiRequest.convenienceOperationName;
			JSONObject input = new JSONObject();
			input.put("is_selected", true);
			apiRequest.inputData = InputData.getInputDataForCustomOperation(input, apiRequest.entity, apiRequest.entityId);
			super.edit(apiRequest);
			er = new EntityOrRelationshipResponse(entity.getName());
			er.addMessages(apiRequest.er.getMessages());
			result = new APIResult(er);
		}
		else if("_rename".equals(operationName)){
			// Rename is a plain edit of the request's own input, and that input bean is echoed
			// back as the response data.
			apiRequest.convenienceOperationName = "edit"+apiRequest.convenienceOperationName;
			super.edit(apiRequest);
			er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(apiRequest.inputData.getBeanObjectInInput());
			er.addMessages(apiRequest.er.getMessages());
			result = new APIResult(er);
		}
		else {
			result = super.handleOperation(apiRequest);
		}
		return result;
    }
    
     /**
      * Returns true for every media row and field.
      */
     protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
    	 return true;
     }

    private static String renderLiveContent(String xml, JSONObject pageKeys) throws Exception {
    	// The keys are visible to getTranslatedText on this thread only while getLiveContent runs.
    	// The finally block clears them even on failure, so a reused thread never sees a previous
    	// page's keys.
    	RENDER_TRANSLATION_KEYS.set(pageKeys);
    	try {
    		return IntegrationUtil.getLiveContent(xml);
    	} finally {
    		RENDER_TRANSLATION_KEYS.remove();
    	}
    }
    

    /**
     * The path is relative to the working directory. A non-default helpdesk gets its own folder,
     * for example SSP_<helpdesk>/PreviewImages, and the default helpdesk uses SSP/PreviewImages.
     */
    public static String getPreviewImagesPath() {
    	if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
    		return ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP_"+MDHThreadLocal.getHelpdesk()+File.separator+"PreviewImages";
    	}
    	else {
    		return ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator+"PreviewImages";
    	}
    }
    
    public static String getTranslatedText(String translationKey, String defaultText) {

    	try {
    		// The locale's string form, such as "en_US", is compared with each entry's
    		// selectedField.
    		String chosenLocale = ResourcesUtil.getInstance().getLocale(com.adventnet.iam.security.SecurityUtil.getCurrentRequest()).toString();
    		if(!translationKey.equals("")) {
    			JSONObject pageKeys = RENDER_TRANSLATION_KEYS.get();
    			// Prefers the keys of a render in progress and otherwise uses the last published
    			// page keys. Each key maps to an array of objects that each hold a locale and a
    			// value.
    			JSONArray keys =  (JSONArray) (pageKeys != null ? pageKeys : livePageTranslationKeys).opt(translationKey);
    			if(keys != null) {
    				for(Object key: keys) {
    					JSONObject transConfig = (JSONObject) key;
    					String locale = transConfig.getString("selectedField");
    					// The first entry whose locale matches wins. For example, with
    					// [{"selectedField":"fr_FR","value":"Accueil"}], a fr_FR request gets
    					// "Accueil" and an en_US request gets defaultText.
    					if(locale.equals(chosenLocale)) {
    						return transConfig.optString("value");
    					}
    				}
    			}
    		}
    		return defaultText;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return defaultText;
    }
}
