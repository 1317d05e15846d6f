/*
 * Records problem history for root cause changes and their child attachments. Root cause history
 * is written against the parent problem id. The ProblemHistory rows whose operation is
 * root_cause_add or root_cause_edit are then deleted from the new data object, while
 * getOperationNameForHistory produces such names by prefixing root_cause_. Entries for updated_on
 * are taken out of the field diff, attachment operations and foreign key mappings are delegated to
 * ProblemAPIUtil, and child history is written only when a child object is given.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RootCauseEntityHandler extends DefaultEntityHandler {

    public RootCauseEntityHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(RootCauseEntityHandler.class.getName());


    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The given id is ignored; history is added under info.getParentId(), the owning problem.
        List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
        // Deletion runs after the super call has filled newdo, removing the add and edit rows it
        // produced for the root cause.
        newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"root_cause_add", "root_cause_edit"}, 8));
        return differingValues;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> list = super.getDiff(olddo, newdo);
        for (int i = 0; i < list.size(); i++) {
            FieldDiff diff = list.get(i);
            if (diff.getFieldOrColName().equals("updated_on")) {
                // Taking out the timestamp entry keeps the list to user-visible field changes.
                list.remove(diff);
            }
        }
        return list;
    }

    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        if (childEntityName.equals("attachment")) {
            // Attachments under a root cause use problem sub-module mappings instead of the
            // default child mapping.
            return com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
        }
        return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
    }


    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        if ("root_cause".equals(entityName)) {
            // Example: "add" on a root_cause entity becomes "root_cause_add", one of the names
            // filtered out in addHistoryForOperation.
            operation = "root_cause_" + operation;
        }
        if ("attachment".equals(entityName)) {
            operation = com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
        }
        return operation;
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // With no child object, no child history is written at all.
        if (childObj != null) {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

}
