/*
 * Symptom handler that records its history on the parent record and filters out noise.
 * addHistoryForOperation writes history under the navigation parent id, then deletes the symptom
 * add and edit operation rows from the new DataObject. getOperationNameForHistory produces those
 * prefixed names, and getDiff drops updated_on changes. Attachment children get their foreign-key
 * mapping and operation name from ProblemAPIUtil, and child history is skipped entirely when no
 * child bean is given.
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

public class SymptomEntityHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger ( SymptomEntityHandler.class.getName());
	
	public SymptomEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
	{
		
		// The id argument is not used; info.getParentId() is passed instead, so info must carry a
		// parent.
		List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
		// Drop the symptom add/edit rows from the problem history
		newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"symptoms_add","symptoms_edit"}, 8));
		return differingValues;
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> list = super.getDiff(olddo, newdo);
		
		// Removes updated_on entries in place from the list the parent built; getFieldOrColName
		// must be non-null for every entry.
		for(int i=0;i<list.size();i++)
		{
			FieldDiff diff = list.get(i);
			if(diff.getFieldOrColName().equals("updated_on"))
			{
				list.remove(diff);
			}
		}
		return list;
	}

	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIdMap) {
		JSONObject fkMapping = null;
		// Attachments use the problem sub-module mapping; every other child name uses the parent
		// class's mapping.
		if (childEntityName.equals("attachment"))
		{
			fkMapping = ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIdMap);
		}
		else
		{
			fkMapping = super.fillFKMappingsForChildHistory(operation, childEntityName, entityIdMap);
		}
		return fkMapping;
	}

	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operationName, Map<String, Long> entityIdMap) {
		String entityName = entityObj.getName();
		// An operation named edit becomes symptoms_edit, one of the two names the history override
		// deletes from the problem history.
		if("symptoms".equals(entityName))
		{
			operationName = "symptoms_" + operationName;
		}
		if ("attachment".equals(entityName))
		{
			operationName = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operationName, entityIdMap);
		}
		return operationName;
	}

	@Override
	protected void addHistoryForChildOperation(Long parentId,Entity childEntity,String operation,String desc,EntityBeanObject childObj,DataObject childDO, Map<String, Long> entityIdMap) throws Exception
	{
		// A null child bean means no child history is written at all.
		if(childObj != null)
		{
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIdMap);
		}
	}
}
