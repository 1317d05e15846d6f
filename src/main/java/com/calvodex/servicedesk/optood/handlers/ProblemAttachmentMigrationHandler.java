/*
 * Gathers a problem's attachments for migration. getData fetches the parent problem through the v3
 * GET API, collects attachment arrays from the problem itself and from three nested sections, and
 * wraps them under attachment.attachments. It stores parent_entity_id and file_path as transients
 * on this handler's entityDetails, then runs getTransformedEntityData, which reads
 * parent_entity_id back, so getData has to run first. After the parent transform, each attachment
 * gets a file_path built from the parent name, parent id, module, attachment id and name.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemAttachmentMigrationHandler extends AttachmentMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(ProblemAttachmentMigrationHandler.class.getName());

    public ProblemAttachmentMigrationHandler() {
        LOGGER.log(Level.INFO, "ProblemAttachmentMigrationHandler instantiated");
    }


    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
        String entityName = parentEntityDetails.getEntityName();
        Long entityId = parentEntityDetails.getPrimaryKeyValue();
        // The parent form must carry an entity_url_path transient; if it is missing, toString
        // throws.
        String path = parentEntityDetails.getTransientValue("entity_url_path").toString();
        APIRequest problemRequest = SDPAPIUtil.invokeGetAPI(entityName,entityId, path, ServiceDeskUtil.getInstance().getUserId(), true, true, false,null);
        JSONObject problemJSON = problemRequest.result.getResultJSON(EntityOperation.GET);
        // Arrays from these four paths are concatenated in this order, and a path absent from the
        // response adds nothing.
        List<String> subEntityNames = Arrays.asList("problem.attachments","problem.root_cause.attachments","problem.symptoms.attachments","problem.impact_details.attachments");
        JSONArray attachmentArray = fetchAttachmentsFromEntity(problemJSON,subEntityNames);
        JSONObject attachmentJSON = new JSONObject();
        attachmentJSON.put("attachments", attachmentArray);
        JSONObject entityData = new JSONObject();
        entityData.put("attachment", attachmentJSON);
        entityDetails.setTransientValue("file_path",entityName+"/"+ entityId );
        entityDetails.setTransientValue("parent_entity_id",entityId );
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        String parentEntity = entityDetails.getParentEntityName();
        // parent_entity_id is set only by getData, so calling this method on its own puts a null
        // id into the paths.
        Long parentEntityId =  (Long) entityDetails.getTransientValue("parent_entity_id");
        JSONObject transformedJson = super.getTransformedEntityData(entityData);
        if(entityData.optJSONObject("attachment")!=null){
            JSONArray attachmentArray = transformedJson.optJSONArray("attachment");
            if(attachmentArray!=null){
                for(int i=0;i<attachmentArray.length();i++){
                    JSONObject attachmentJson = attachmentArray.optJSONObject(i);
                    if(attachmentJson!=null){
                        String module = attachmentJson.getString("module");
                        Long attachmentId = attachmentJson.getLong("id");
                        String attachmentName = attachmentJson.getString("name");
                        // Attachments whose module is 'problem' sit directly under the parent
                        // folder, and others sit under a module subfolder. E.g. parent 'problem',
                        // id 7, module m, attachment 3 named a.txt gives 'problem/7/m/3/a.txt',
                        // and for module 'problem' it gives 'problem/7/3/a.txt'. module, id and
                        // name must all be present, or getString and getLong throw.
                        if(!"problem".equals(module)){
                            attachmentJson.put("file_path",parentEntity + "/"+parentEntityId+"/" +module+"/" + attachmentId + "/" + attachmentName);
                        } else{
                            attachmentJson.put("file_path",parentEntity + "/"+parentEntityId+"/" + attachmentId + "/" + attachmentName);
                        }

                    }
                }
            }
        }
        return transformedJson;
    }

    private JSONArray fetchAttachmentsFromEntity(JSONObject entityData,List<String> subEntityList) throws Exception{
        JSONArray attachmentArray = new JSONArray();
        for (String subEntity : subEntityList) {
            JSONArray subArray = fetchAttachmentArrayFromEntity(entityData,subEntity);
            for(int i=0;i<subArray.length();i++){
                attachmentArray.put(subArray.getJSONObject(i));
            }
        }
        return attachmentArray;
    }

    private JSONArray fetchAttachmentArrayFromEntity(JSONObject entityData,String searchQuery) throws Exception{
        // Looks up the segment before the first '.', and while segments remain, recurses into that
        // value if it is a JSONObject. E.g. 'problem.root_cause.attachments' descends into
        // problem, then root_cause, then reads attachments. A missing key or a non-object step
        // gives an empty array, and getJSONArray throws if the final value is not an array.
        String searchKey = searchQuery.contains(".") ? searchQuery.substring(0,searchQuery.indexOf(".")) : searchQuery;
        if(entityData.has(searchKey)){
            Object srcValue = entityData.get(searchKey);
            if(!searchQuery.contains(".")){
                return entityData.getJSONArray(searchKey);
            } else if(searchQuery.contains(".") && srcValue instanceof JSONObject){
                return fetchAttachmentArrayFromEntity((JSONObject)srcValue,searchQuery.substring(searchQuery.indexOf(".")+1));
            } else{
                return new JSONArray();
            }
        } else{
            return new JSONArray();
        }
    }

}
