/*
 * Records history for space documents on their owning space rather than only on the document. Add
 * and delete operations are reported to SpaceHandler as a single entry naming the document id.
 * Edits are reported only when the document's own fields changed. getDiff drops last_updated_by
 * and last_updated_time, so an edit that only touches these audit fields yields no history. The
 * pre-hook also writes attachment history to the space, reached through the grandparent navigation
 * or SpaceUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpaceDocumentHandler extends DefaultEntityHandler {
    public SpaceDocumentHandler(Entity entity){
        super(entity);
    }

    @Override
    protected void propagateHistoryToParent(Object id,String operation,String desc,DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String,Long> entityIDMap,JSONObject additionalInfo)throws Exception {
        Entity entity = Entity.getByName("space");
        // The cast requires the space entity's handler to be a SpaceHandler.
        SpaceHandler spaceHandler = (SpaceHandler) entity.getHandlerInstance();
        // For add or delete, the incoming diffs are replaced by one entry. For example, adding
        // document 42 records FieldDiff("space_documents", "", "42").
        if("add".equals(operation) || "delete".equals(operation)){
            historyDiffValues = new LinkedList<>();
            historyDiffValues.add(new FieldDiff("space_documents","",""+id));
        }else if(!historyDiffValues.isEmpty()){
            historyDiffValues.add(new FieldDiff("space_documents","",""+id));
            desc = id.toString();
        }
        if(!historyDiffValues.isEmpty()){
            spaceHandler.addHistoryForChildEntity(operation,historyDiffValues,info,desc,"space_document_"+operation);
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean)throws Exception {
        // getDiff here is the override below, so audit columns are already removed before HTML
        // field diffs are appended to the same list.
        List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
        getDiffForHtmlField(oldBean,olddo,newBean,newdo,historyDiffValues);
        return historyDiffValues;
    }

    protected void preHookForChildHistory(Object id,String operation,String desc,DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String,Long> entityIDMap,JSONObject additionalInfo)throws Exception{
        Entity spaceEntity = Entity.getByName("space");
        SpaceHandler spaceHandler = (SpaceHandler) spaceEntity.getHandlerInstance();
        List<FieldDiff> diffValues = new LinkedList<>();
        // An edit is logged as an attachment add, but an edit with no diffs returns without
        // writing anything.
        if(operation.equals("edit")){
            operation="add";
            if(historyDiffValues.isEmpty()){
                return;
            }
        }
        // Other operations get no name entry, only the space_documents entry further down.
        if ("add".equals(operation) || "delete".equals(operation)) {
            String attachmentName = partialObj.optString("name");
            diffValues.add(new FieldDiff("name", "", attachmentName));
        }

        // Without a grandparent, the space id is derived from the parent document id through
        // SpaceUtil. Otherwise the grandparent's parent id is the space.
        NavigationInfo navigationInfo = new NavigationInfo(spaceEntity, info.getGrandParentInfo() == null ? SpaceUtil.getSpaceIdForDocument(info.getParentId()):info.getGrandParentInfo().getParentId(),EntityFields.getFieldByName(spaceEntity, "space_documents"), null);
        // Without a parent id, no attachment history is written at all.
        if(info.getParentId()!=null) {
            diffValues.add(new FieldDiff("space_documents", "", info.getParentId().toString()));
            spaceHandler.addHistoryForChildEntity(operation, diffValues, navigationInfo,desc, "space_document_attachment_"+operation);
        }
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffList=super.getDiff(olddo, newdo);
        List<FieldDiff> returnList=new ArrayList<>();
        for(FieldDiff diff:diffList){
            // Names are compared case-insensitively, so differently cased audit columns are
            // dropped too.
            if(!diff.getFieldOrColName().equalsIgnoreCase("last_updated_by") && !diff.getFieldOrColName().equalsIgnoreCase("last_updated_time")){
                returnList.add(diff);
            }
        }
        return returnList;
    }
}
