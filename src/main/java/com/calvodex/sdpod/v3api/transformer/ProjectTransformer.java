/*
 * Controls what project-type records, such as projects and milestones, reveal to the current user.
 * For lists, initListRendering runs first: it checks view permission per record and caches the
 * permitted IDs, plus milestone task counts, as request transient values. transformEntityJSON then
 * reads that cache for list records, trimming unpermitted ones to partial fields and adding
 * includes. For a single record it checks permission directly, and a project may also gain its
 * initiating change's details. All of this is skipped while auto-close or top-bottom propagation
 * is active.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTransformer extends DefaultEntityTransformer {

	private static final Logger LOGGER = Logger.getLogger(ProjectTransformer.class.getName());

    public ProjectTransformer(Entity entity) {
        super(entity);
    }

    /**
     * The first entry of resultObj is a header row of column names, and data rows start at index
     * 1. This relies on the map's iteration order. Permitted IDs are stored under
     * "<entity>PermittedList". For milestones with include=summary, task counts go under
     * "<entity>PermittedListWithSummary", which is null when nothing is permitted. On any
     * exception the permitted list is set empty, so every record is trimmed.
     */
    @Override
    public void initListRendering(APIRequest apiRequest,Map<Long,Object[]> resultObj) {
        try {
            String entityName=entity.getName();
			ArrayList<Long> projectArrayList = new ArrayList<Long>();
			List<Map.Entry<Long,Object[]>> resultList = new ArrayList<Map.Entry<Long,Object[]>>(resultObj.entrySet());
			Object[] headerObject=resultList.get(0).getValue();
			// For milestones, index is the owner column's position in the header row. For other
			// entities it stays 0, which the loop reads as having no owner column.
			int index = 0;
			if(entityName.equals("milestone")){
				index = Arrays.asList(headerObject).indexOf("owner");
			}
			for(int i=1;i<resultList.size();i++)
			{
				Long ownerId = null;
				if(index != 0){
					ownerId = (Long) resultList.get(i).getValue()[index];
				}
				Long entityId = resultList.get(i).getKey();
				// The owner ID passed to the permission check stays null unless an owner column
				// was found.
				if(ProjectUtil.getInstance().isPermittedToView(entityId, entityName, ownerId, apiRequest.navigationInfo, apiRequest.convenienceOperationName)){
					projectArrayList.add(entityId);
				}
			}
			if("milestone".equals(entityName) && apiRequest.inputData.getInclude() != null && apiRequest.inputData.getInclude().contains("summary"))
			{
				HashMap<Long,JSONObject> countMap = null;
				if(projectArrayList.size() > 0)
				{
					// The permitted IDs are converted to a Long[] for one batch task-count lookup,
					// whose result is keyed by entity ID.
					countMap = ProjectUtil.getInstance().getTaskCount(Arrays.stream(projectArrayList.toArray()).map(obj ->(Long)obj).toArray(Long[] :: new), entityName);
				}
				apiRequest.setTransientValue(entityName+"PermittedListWithSummary", countMap);
			}
			apiRequest.setTransientValue(entityName+"PermittedList", projectArrayList);
        }
        catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception during InitListRendering",e);
			apiRequest.setTransientValue(entity.getName()+"PermittedList", new ArrayList<Long>());
		}    
	}

 

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest=APIContext.getAPIRequest();
        // All trimming, permission checks and include handling run only when neither auto-close
        // nor top-bottom propagation is active.
        if (!AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isTopBottomPropagation()) {
            Long entityId = entityJSON.getId();
			String entityName=entity.getName();
			// A non-null listInfo marks list rendering, which relies on the cache built by
			// initListRendering. Otherwise a single record is checked directly.
			if (listInfo != null) {
                // A null list, meaning init did not run, leaves every record untrimmed.
                ArrayList<Long> permittedList = (ArrayList<Long>) apiRequest.getTransientValue(entityJSON.getEntityOrRelationName() + "PermittedList");
                // An unpermitted record keeps only the keys whose field is among the entity's
                // partial fields.
                if (permittedList != null && !permittedList.contains(entityId)) {
					List<Field> partialFields = EntityFields.getPartialFields(entity);
					// Keys are copied to an array first, so removing keys does not disturb
					// iteration over the key set.
					Object[] jsonKeys = entityJSON.keySet().toArray();
					for(Object jsonKey : jsonKeys){
						String key = (String)jsonKey;
						if(!partialFields.contains(EntityFields.getFieldByName(entity, key))){
							entityJSON.remove(key);
						}
					}
                }
				// Includes are added for every list record, trimmed ones included.
				handleIncludesForGetList(apiRequest,entityJSON);
            } else {
				Long ownerId = null;
				// For milestones, the owner ID comes from the nested owner object. An absent or
				// null owner leaves it null.
				if(entityName.equals("milestone") && entityJSON.has("owner") && !entityJSON.isNull("owner")){
					ownerId = entityJSON.optJSONObject("owner").getLong("id");
				} 
                if (ProjectUtil.getInstance().isPermittedToView(entityId, entityName, ownerId ,navInfo, null)) {
					// Records in the request, under a key ending with the entity name, that this
					// user passed the view check.
					apiRequest.setTransientValue("isUserPermittedToView"+entityName, true);
					handleIncludesForGet(apiRequest,entityJSON);
					// The initiating change is looked up for projects only, and only when
					// initiated_change is included or the operation is DELETE.
					if(entityName.equals("project") && (apiRequest.inputData.isKeyInInclude("initiated_change") || EntityOperation.DELETE.equals(apiRequest.operation)))
					{
						ArrayList<Long> changeIDList = ProjectUtil.getInstance().getParentChildChanges(entityId,"change");
						// Only the first linked change is used.
						Long changeID = changeIDList.size() > 0 ? changeIDList.get(0) : null;
						if(changeID != null){
							Long userID = apiRequest.userId;
							AccessTheChange cmAcc = AccessTheChange.getInstance();
							Long projectOwnerID = null ;
							if(entityJSON.has("owner") && !entityJSON.isNull("owner")){
								projectOwnerID = entityJSON.optJSONObject("owner").getLong("id");
							} 
							// The change details are added when the user owns the project, or when
							// the user is associated with the change and has view permission for
							// its Implementation stage.
							if(userID.equals(projectOwnerID) || (cmAcc.isUserAssociatedToChange(changeID,userID) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), ChangeAdminUtil.getInstance().getStageId("Implementation").toString(), userID.toString(),"view"))){
								entityJSON.append("initiated_by",ProjectUtil.getInstance().getTrimmedChangeDetails(changeID));
							}
						}
					}   
                }
            }
            // When the request carries the manuallyAddedOwnerFieldInTheQuery flag, owner is
            // removed from the record whether or not it was trimmed.
            if(apiRequest.getTransientValue("manuallyAddedOwnerFieldInTheQuery") != null){
            	entityJSON.remove("owner");
			}
			// For web clients, getDateDiff is given the record. List rows then lose
			// actual_end_time and projected_end_time unless those are among the required fields.
			if(SDPAPIUtil.fromWebClient(apiRequest))
			{
				ProjectUtil.getInstance().getDateDiff(entityJSON);
				if (listInfo != null && listInfo.getRequiredFields() != null) {
					if(!listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")){
						entityJSON.remove("actual_end_time");
					}
					if(!listInfo.getRequiredFields().contains("projected_end_time") && entityJSON.has("projected_end_time")){
						entityJSON.remove("projected_end_time");
					}
				}
			}

        }

    }
	
	/**
	 * Adds task counts for one milestone under summary.task when summary is included. If the count
	 * map has no entry for the ID, put with a null value leaves the task key absent.
	 */
	private void handleIncludesForGet(APIRequest apiRequest,EntityBeanObject entityJSON)throws Exception
	{
		Long entityId = entityJSON.getId();
		String entityName=entity.getName();
		if("milestone".equals(entityName) && apiRequest.inputData.getInclude() != null && apiRequest.inputData.getInclude().contains("summary"))
		{
			HashMap<Long,JSONObject> countMap = ProjectUtil.getInstance().getTaskCount(new Long[]{entityId}, entityName);
				entityJSON.put("summary", new JSONObject().put("task", countMap.get(entityId)));
		}	
	}	
	/**
	 * Adds the tags, image_token and summary includes for a list record. This happens only when
	 * include is present and either web-client check passes. Tags are fetched using the permitted
	 * ID list.
	 */
	private void handleIncludesForGetList(APIRequest apiRequest,EntityBeanObject entityJSON)throws Exception
	{
		Long entityId = entityJSON.getId();
		ArrayList<Long> permittedList = (ArrayList<Long>) apiRequest.getTransientValue(entityJSON.getEntityOrRelationName()+"PermittedList");
		List<String> include=apiRequest.inputData.getInclude();		
		if(        include!=null && ( SDPAPIUtil.fromWebClient(apiRequest) ||apiRequest.isFromWebClient()  ))
		{
				if(include.contains("tags")){
					JSONArray tags = ProjectUtil.getInstance().getTags(entity.getName(),"PROJECTID",permittedList,entityId,apiRequest);
					if(tags!=null){
						entityJSON.put("tags",tags);
					}
				}
				if(include.contains("image_token")){
					entityJSON.put("image_token",InlineImageUtil.getInstance().getImageToken(entity.getName(), entityId,null));
				}
				if(include.contains("summary")){
					// The map cached by initListRendering is null when no record was permitted,
					// and in that case no summary is added.
					HashMap<Long,JSONObject> summaryList = (HashMap<Long, JSONObject>) apiRequest.getTransientValue(entityJSON.getEntityOrRelationName()+"PermittedListWithSummary");
					if(summaryList != null ){
					// A record missing from the map gets all-zero counts: ontrack, overdue,
					// ontime, delayed and total are each 0.
					entityJSON.merge(new JSONObject().put("summary",new JSONObject().put("task",summaryList.get(entityId) != null ? summaryList.get(entityId) : new JSONObject().put("ontrack", 0).put("overdue",0).put("ontime",0).put("delayed", 0).put("total",0)))); }
				}
		}
	}

	/**
	 * Renders the project field as partial data built from the navigation parent bean, instead of
	 * using the default rendering. A parent bean with at most one key is replaced by a temporary
	 * object built from the referenced entity, and in that case value must be a Long.
	 */
	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo)
			throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			NavigationInfo navInfo = apiRequest.navigationInfo;
			if(navInfo != null && field.getName().equals("project"))
			{
				EntityBeanObject parentBean = navInfo.getParentBean();
				if(parentBean != JSONObject.NULL && parentBean != null && parentBean.length()<=1){
					parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(),(Long)value);
				}
				entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean, navInfo));
				return;
			}
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}
	
}
