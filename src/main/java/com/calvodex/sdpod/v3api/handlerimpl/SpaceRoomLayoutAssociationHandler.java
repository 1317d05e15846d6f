/*
 * Handles the association between spaces and room layouts. When room layouts change inside a space
 * update, it records the added or removed layout ids in the space's history. It then executes the
 * pending sub-requests and stops at the first one whose final status is FAILED. Errors are
 * gathered as failure messages on the request instead of being thrown. When resolving allowed room
 * layouts for update or delete sub-requests of a space update, the allowed set is narrowed to the
 * one layout named in the input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SpaceRoomLayoutAssociationHandler extends MtoNRelationshipHandlerImpl {

    public SpaceRoomLayoutAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    protected void addHistoryForBulkOperation(APIRequest apiRequest,Boolean isAssociation){
        // The cast comes before the try block, so the request must be a SubApiRequest.
        APIRequest.SubApiRequest cloneApiRequest = (APIRequest.SubApiRequest) apiRequest;
        EntityMessages messages = new EntityMessages();
        try {
            // Operations other than a parent UPDATE record nothing, though the empty message set
            // is still attached in the finally block.
            if(cloneApiRequest.getParentRequest().operation.equals(EntityOperation.UPDATE)) {
                EntityBeanObject[] entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
                List<FieldDiff> historyDiffValues = new LinkedList <>();
                // Removing Room Layouts
                if(!isAssociation) {
                    ArrayList <Object> oldList = new ArrayList <>();
                    for (EntityBeanObject entityJSON : entityJSONArr) {
                        oldList.add(entityJSON.getEntityBeanObject("room_layout").getId());
                    }
                    // If the parent's current room_layouts array is empty, every layout was
                    // removed and the diff carries null for both values. Otherwise the removed ids
                    // are the old value, for example removing layouts 5 and 7 gives
                    // FieldDiff("room_layouts", [5, 7], "").
                    if (cloneApiRequest.getParentRequest().inputData.getCurrentBeanObject().getJSONArray("room_layouts").isEmpty()) {
                        historyDiffValues.add(new FieldDiff("room_layouts", null, null));
                    } else {
                        historyDiffValues.add(new FieldDiff("room_layouts", oldList, ""));
                    }
                    addRoomLayoutHistoryInSpaceEntity(apiRequest, historyDiffValues);
                }
                // Adding Room Layouts
                if(isAssociation) {
                    ArrayList <Object> newList = new ArrayList <>();
                    for(EntityBeanObject entityJSON : entityJSONArr){
                        newList.add(entityJSON.getEntityBeanObject("room_layout").getId());
                    }
                    // Added layout ids become the new value with an empty old value, for example
                    // ("", [9]).
                    historyDiffValues.add(new FieldDiff("room_layouts","",newList));
                    addRoomLayoutHistoryInSpaceEntity(apiRequest, historyDiffValues);
                }
            }
        }catch(Exception apiex){
            // Any failure, including the one thrown when a sub-request fails, becomes a failure
            // message. The finally block attaches the messages to apiRequest.er in every case.
            messages.addFailure(apiex);
        }finally{
            apiRequest.er.addMessages(messages);
        }
    }

    private void addRoomLayoutHistoryInSpaceEntity(APIRequest apiRequest,List<FieldDiff> historyDiffValues) throws Exception{
        // Entity Information
        Entity spaceEntity = Entity.getByName("space");
        SpaceHandler spaceHandler = (SpaceHandler) spaceEntity.getHandlerInstance();

        // History is written before the sub-requests run, so it is recorded even if a later
        // sub-request fails.
        spaceHandler.addHistoryForChildEntity("edit",historyDiffValues,apiRequest.navigationInfo,null,"edit");
        // Executing Sub Request
        if (apiRequest.subRequest != null) {
            Iterator resultJSON = apiRequest.subRequest.iterator();
            while (resultJSON.hasNext()) {
                APIRequest.SubApiRequest re = (APIRequest.SubApiRequest) resultJSON.next();
                APIHandler handler = re.entity.getHandlerInstance();
                handler.handleAPICall(re);

                // The loop stops at the first sub-request whose final status is FAILED. The
                // exception it throws is caught in addHistoryForBulkOperation.
                if(re.er.getFinalStatus() == MessageType.FAILED){
                    throw new SDPAPIException(4004);
                }

            }
        }

    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Field referringField,Object referEntData,ArrayList<Join> joins,APIRequest apiRequest)throws Exception{
        // Applies only to a sub-request resolving a room_layout field that refers to the
        // room_layout entity.
        if(apiRequest.isSubRequest() && "room_layout".equals(referEnt.getName()) && "room_layout".equals(referringField.getName())){
            APIRequest.SubApiRequest cloneApiRequest = (APIRequest.SubApiRequest) apiRequest;
            if(cloneApiRequest.getParentRequest().operation.equals(EntityOperation.UPDATE) && (apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.DELETE))){
                // The base criteria are replaced, not combined, by a match on LAYOUTID equal to
                // the id read from referEntData. The layout being updated or removed is therefore
                // accepted whatever baseCrit would have allowed.
                Criteria existingLayoutsCrit = new Criteria(Column.getColumn("RoomLayoutDefinition","LAYOUTID"),new JSONObject(referEntData).getLong("id"), 0);
                return existingLayoutsCrit;
            }
        }
        // All other cases keep the allowed values unchanged.
        return baseCrit;
    }


}
