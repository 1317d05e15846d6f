/*
 * Checks a dependency between two task templates. It rejects a template depending on itself, a
 * dependency that would close a cycle within the owning template, and a pending parent paired with
 * a non-pending child. The owning template type and id come from the navigation path. Under a
 * milestone template, the checks move up to the grandparent project template. isPending reads the
 * status flag through the mapping table that matches the owner type.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskTemplateDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;

import java.util.Map;

public class TaskTemplateDependencyValidator extends DefaultEntityValidator {

	public TaskTemplateDependencyValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		super.doFieldValidation(diff, apiRequest, currentBean);
		TaskTemplateDependencyBean bean = (TaskTemplateDependencyBean) currentBean;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		// The owner type and id default to the immediate navigation parent.
		String parentEntity = navInfo.getParentEntity().getName();
		Long parentId = navInfo.getParentId();
		// Example: a request path containing milestone_template switches the owner to
		// project_template and takes the grandparent's id, so the cycle and pending checks use the
		// project template's mappings.
		if (apiRequest.reqPath.contains("milestone_template")) {
			parentEntity = "project_template";
			parentId = navInfo.getGrandParentInfo().getParentId();
		}
		
		// A self-dependency is caught before the cycle query and gets the same message.
		if (bean.getParentTaskTemplateId().equals(bean.getChildTaskTemplateId())) {
			throw new SDPAPIException("sdp.invalid.dependency.msg", null, 4001, (String) null);
		}
		
		if (TaskDependencyUtil.getInstance().checkCyclicDependency(bean.getParentTaskTemplateId(), bean.getChildTaskTemplateId(), parentEntity, parentId)) {
			throw new SDPAPIException("sdp.invalid.dependency.msg", null, 4001, (String) null);
		}
		
		// Only a pending parent with a non-pending child fails. A pending parent with a pending
		// child passes, and a non-pending parent passes whatever the child's state.
		if(isPending(bean.getParentTaskTemplateId(), parentEntity) && !isPending(bean.getChildTaskTemplateId(), parentEntity)) {
			throw new SDPAPIException("sdp.tasks.parentchild.cannotmark.infomsg", 4001);
		}
		
		return true;
	}
	
	// Reads the ISPENDING flag of the status set on the given task template mapping
	private boolean isPending(Long taskTemplateId, String parentEntity) throws Exception{
		// Any owner other than project_template or problem_template falls back to
		// RequestTaskTemplate.
		String tableName = parentEntity.equals("project_template") ? "ProjectTaskTemplate" : (parentEntity.equals("problem_template") ? "ProblemTaskTemplate" :"RequestTaskTemplate");
		
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
		query.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
		
		query.addJoin(new Join("TaskTemplateDetails", tableName, new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"} , 1));
		query.addJoin(new Join("TaskTemplateDetails", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"} , 1));
		// The id is matched against the mapping table's MAPPINGID column, not TEMPLATEID.
		query.setCriteria(new Criteria(Column.getColumn(tableName, "MAPPINGID"), taskTemplateId, 0));
		
		DataObject dob = DataAccessUtil.getInstance().get(query);
		// Only the first matching row's ISPENDING value is read.
		return (Boolean) dob.getFirstValue("StatusDefinition", "ISPENDING");

	}
}
