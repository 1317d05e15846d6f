/*
 * Records history for a problem's impact details under the parent problem's id. It removes the
 * ProblemHistory rows for add and edit and drops updated_on from field diffs.
 * getOperationNameForHistory prefixes impact_details operations, and that produces exactly the
 * names the deletion looks for. Attachment child history takes its FK mappings and operation names
 * from ProblemAPIUtil.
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

public class ImpactDetailsEntityHandler extends DefaultEntityHandler{

    private static Logger logger = Logger.getLogger(ImpactDetailsEntityHandler.class.getName());

    public ImpactDetailsEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * History is recorded under the navigation parent id, not the given id. The rows added for
     * impact_details_add and impact_details_edit are then deleted from newdo, so those two
     * operations leave no ProblemHistory row, while other operations keep theirs.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
            List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
            //Removed all the history entries for edit and add operation
            newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"),new String[]{"impact_details_add","impact_details_edit"},8));

        return differingValues;
    }

    /**
     * Drops diffs on updated_on, so a change in that timestamp alone is not reported as a field
     * change.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
        List<FieldDiff> list = super.getDiff(olddo, newdo);
            for (int i = 0; i < list.size(); i++) {
                FieldDiff diff = list.get(i);
                if (diff.getFieldOrColName().equals("updated_on")) {
                    list.remove(diff);
                }
            }
        return list;
    }

    @Override
    protected  JSONObject fillFKMappingsForChildHistory(final String operation, final String childEntityName, final Map<String, Long> entityIDMap){
        if(childEntityName.equals("attachment")){
            return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
        }
        return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
    }

    /**
     * For example, "edit" on impact_details becomes "impact_details_edit", which matches the
     * deletion criterion in addHistoryForOperation. Attachment operations are named by
     * ProblemAPIUtil from the id map. Any other entity keeps the operation unchanged.
     */
    @Override
    protected String getOperationNameForHistory(final Entity entityObj, final String operation, final Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        String finalOperation = operation;
        if ("impact_details".equals(entityName)) {
            finalOperation = "impact_details_" + operation;
        }
        if("attachment".equals(entityName))
        {
            finalOperation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
        }
        return finalOperation;
    }

    /**
     * Child history is written only when a child bean exists; when childObj is null, no history is
     * recorded for that child.
     */
    @Override
    protected void addHistoryForChildOperation(final Long parentId, final Entity childEntity, final String operation, final String desc, final EntityBeanObject childObj, final DataObject childDO, final Map<String, Long> entityIDMap) throws Exception {
        if (childObj != null) {
             super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO,  entityIDMap);
        }
    }
}
