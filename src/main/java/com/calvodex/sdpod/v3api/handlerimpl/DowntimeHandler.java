/*
 * Adds release-downtime behaviour on top of default entity handling. Most overrides run the base
 * version first and then, only when the entity name is "release_downtime", hand the result to the
 * DowntimeModuleInterface stored under that name in a static map that each constructor refills.
 * Deleting a downtime whose time type is SCHEDULED_ACTUAL, when the user may edit only actual
 * times, becomes an update that clears the actual times instead. The "copy_scheduled_to_actual"
 * operation lists the requested downtimes and re-enters edit with scheduled times copied into
 * actual times. History skips deletes, and parent-history fields drop null values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DowntimeHandler extends DefaultEntityHandler {
    /**
     * Static and shared; each constructor replaces it, and every lookup uses the key
     * "release_downtime".
     */
    private static HashMap<String,DowntimeModuleInterface> downtimesImplMap = null;
    private static final Logger LOGGER = Logger.getLogger(DowntimeHandler.class.getName());
    
    public DowntimeHandler(Entity entity) throws Exception{
        super(entity);
        downtimesImplMap = DowntimeModuleInterface.getDowntimesImpl();
    }
    
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        
        // Other entities get the base answer as is; for release_downtime both the base check and
        // the module must grant access.
        if(entity.getName().equals("release_downtime"))
        {
            if (!parentIsAuth) {
                return false;
            }
            return downtimesImplMap.get(entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
        }
        
        return parentIsAuth;
    }
    
    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper){
        JSONArray fields = super.getNonEditableFields(eid, eob, oper);
        if(entity.getName().equals("release_downtime")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Any module exception is logged and swallowed, so the request still gets whatever
            // fields were gathered up to that point.
            try {
                DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
                boolean canEditScheduled = downTimesImpl.canEditScheduleOnly(apiRequest);
                boolean canEditAactual = downTimesImpl.canEditActualOnly(apiRequest);
                // A schedule-only user has the actual times locked; an actual-only user has the
                // scheduled times locked.
                if(canEditScheduled)
                {
                    fields.put("actual_start_time");
                    fields.put("actual_end_time");
                }
                if(canEditAactual)
                {
                    fields.put("scheduled_start_time");
                    fields.put("scheduled_end_time");
                    if("edit".equals(oper)&&eob!=null){
                        // Inside this branch canEditAactual is true, so time_type "ACTUAL" always
                        // yields false, and any other type yields !canEditScheduled. Example: an
                        // actual-only user (canEditScheduled false) editing a SCHEDULED downtime
                        // gets true, so description is locked as well.
                        boolean canOnlyEditSchedule=("ACTUAL".equals(eob.optString("time_type"))) ? !canEditAactual : !canEditScheduled;
                        if(canOnlyEditSchedule){
                            fields.put("description");
                        }
                    }
                }
                // The module receives the array after the checks above and may append to it.
                downTimesImpl.getNonEditableFields(eid,eob,oper,fields,apiRequest);
            }
            catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while getting downtime non editable fields",ex);
            }
        }
        
        return fields;
    }
    
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo){
        boolean toinclude = super.includeFieldInMetainfo(field,inputData,parentInfo);
        // The module is consulted only when the base already includes the field, so it can only
        // narrow the metainfo, never widen it.
        if(toinclude && entity.getName().equals("release_downtime")){
            DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
            return downTimesImpl.includeFieldInMetainfo(field,inputData,parentInfo);
        }
        return toinclude;
    }
        
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        
        if(entity.getName().equals("release_downtime"))
        {
            // Module scoping is layered on after the base scoping rules.
            downtimesImplMap.get(entity.getName()).applyScopingRulesForSelectQuery(query, apiRequest);
        }
    }
    
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray result = super.converToJSONArray(apiRequest,query,listInfo);
        if(entity.getName().equals("release_downtime"))
        {
            // The module gets the converted list together with the query and list info; the same
            // array object is returned.
            downtimesImplMap.get(entity.getName()).scopeListData(apiRequest,query,listInfo,result);
        }
        return result;
    }
    
    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
        super.scopeEntityData(apiRequest, obj);
        if(entity.getName().equals("release_downtime"))
        {
            downtimesImplMap.get(entity.getName()).scopeEntityData(apiRequest,obj);
        }
    }
    
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)throws Exception
    {
        LOGGER.log(Level.INFO, "entityJSON to handle delete :: {0}", new Object[]{entityJSON});
        if(entity.getName().equals("release_downtime"))
        {
            DowntimeModuleInterface downtimesImpl = downtimesImplMap.get(entity.getName());
            // Both conditions are needed: an actual-only user and a downtime that has both
            // scheduled and actual times. Any other case is a normal delete.
            if(downtimesImpl.canEditActualOnly(apiRequest)&&"SCHEDULED_ACTUAL".equals(entityJSON.optString("time_type")))
            {
                // only the actual times are cleared; the scheduled downtime is kept
                Long id = apiRequest.inputData.getCurrentEntityID();
                Field field = entity.getIdentifierField();
                String mainTable = field.getTableName();
                // The row is updated in the identifier field's table rather than deleted, leaving
                // the downtime with its scheduled times and time type SCHEDULED.
                UpdateQueryImpl uq = new UpdateQueryImpl(mainTable);
                uq.setCriteria(new Criteria(Column.getColumn(mainTable, field.getColumnName()), id, 0));
                uq.setUpdateColumn("ACTUALSTARTTIME", null);
                uq.setUpdateColumn("ACTUALENDTIME", null);
                uq.setUpdateColumn("TIME_TYPE", "SCHEDULED");
                DataAccessUtil.getInstance().update(uq);
            }
            else
            {
                super.handleDelete(entityDO, apiRequest, entityJSON);
            }
        }
        else
        {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        }
    }
    
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
                                                     NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = null;
        // Same rule as elsewhere: no history for deletes, and none unless this entity or its
        // navigation parent needs it.
        if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) ) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        return historyDiffValues;
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception{
        String operationName=apiRequest.convenienceOperationName;
        // Only this convenience operation is intercepted; its failures are logged and returned as
        // failure messages in apiRequest.er instead of being thrown.
        if("copy_scheduled_to_actual".equals(operationName)){
            try {
                return copyScheduleToActual(apiRequest);
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                EntityMessages em = new EntityMessages();
                em.addFailure(ex);
                apiRequest.er.addMessages(em);
                return new APIResult(apiRequest.er);
            }
        } else {
            return super.handleOperation(apiRequest);
        }
    }
    
    
    
    public APIResult copyScheduleToActual(APIRequest apiRequest) throws Exception 
    {
        try
        {
            // The list path is built from the parent's plural name and id, e.g. plural "items" and
            // id 7 give "/items/7/downtimes".
            Long parentIdForSubentity=apiRequest.navigationInfo.getParentId();
            String parent_entity_name=apiRequest.navigationInfo.getParentEntity().getPluralName();
            String entity_name=apiRequest.entity.getName();
            
            Long[] downtimeIds=apiRequest.inputData.getEntityIDs();
            JSONObject searchRule=RuleParser.getCriteriaObject("id",downtimeIds, 8);
            JSONObject list_info=new JSONObject();
            list_info.put("search_criteria", searchRule);
            String path="/" + parent_entity_name + "/" + parentIdForSubentity + "/" + "downtimes";
            // The list call is made with the requesting user's id and a search rule built from the
            // requested ids.
            APIRequest downtimeRequest = SDPAPIUtil.invokeListAPICall(entity_name,list_info,path,apiRequest.userId,false,false);
            JSONArray downtimes=downtimeRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("downtimes");
            
            // If nothing comes back, an SDPAPIException with code 4001 naming "downtimes" is
            // thrown and ends up as a failure message.
            if(downtimes==null || downtimes.length()==0){
               throw new SDPAPIException(4001, Arrays.asList(new String[]{"downtimes"}));
            }
            JSONArray inputJSONArr=new JSONArray();
            // Ids come from the listed downtimes, not from the input, so requested ids the list
            // did not return are left out of the edit.
            Long idsToUpdate[] = new Long[downtimes.length()];
            for(int i=0;i<downtimes.length();i++){
                JSONObject downtime=downtimes.getJSONObject(i);
                idsToUpdate[i]=downtime.getLong("id");
                JSONObject inputJSON = new JSONObject();
                inputJSON.put("id", downtime.getLong("id"));
                // A null scheduled time is written as JSON null, so the matching actual time is
                // cleared rather than left as it was.
                inputJSON.put("actual_start_time", downtime.isNull("scheduled_start_time")?JSONObject.NULL:downtime.optJSONObject("scheduled_start_time"));
                inputJSON.put("actual_end_time", downtime.isNull("scheduled_end_time")?JSONObject.NULL:downtime.optJSONObject("scheduled_end_time"));
                inputJSONArr.put(inputJSON);
            }
            // The request is reshaped into a plain multi-record edit: new input data, no
            // convenience operation name, and a transient IS_COPY_OPERATION flag that later code
            // can read.
            apiRequest.inputData = new InputData(inputJSONArr, apiRequest.entity, idsToUpdate);
            apiRequest.convenienceOperationName=null;
            apiRequest.setTransientValue("IS_COPY_OPERATION", true);
            ((EntityHandler)EntityLocator.getEntityHandler(apiRequest.entity)).edit(apiRequest);
            
            // The result wraps apiRequest.er, which the edit call has filled with its messages.
            return new APIResult(apiRequest.er);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while copying scheduled time to actual time of Downtimes",ex);
            throw ex;
        }
    }
    
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        if(entity.getName().equals("release_downtime"))
        {
            // The base metainfo must contain a "fields" object, since getJSONObject throws when
            // the key is missing.
            JSONObject metainfoFields = metainfo.getJSONObject("fields");
            downtimesImplMap.get(entity.getName()).addAdditionalDataInMetaInfo(metainfoFields,apiRequest);
        }
        
        return metainfo;
    }
    
    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception
    {
        EntityBeanObject partialFields = super.getPartialFieldsForParentHistory(newdo);
        // Keys are copied to a separate set first, so removing entries does not change the key set
        // being iterated.
        Set<String> fields = new HashSet<>(partialFields.keySet());
        for (String field : fields) {
            if(partialFields.isNull(field)){
                partialFields.remove(field);
            }
        }
        return partialFields;
    }
    
    @Override
    protected Object getNameForReferEntity(Object value,Field field) throws Exception
    {
        // The value is returned unchanged, so referenced-entity values are not turned into names
        // for this entity.
        return value;
    }
}
