/*
 * Handles worklogs whose parent may be a release. When the parent is a release, authorization goes
 * to ReleaseAuthUtil, and the history diff is keyed by field name. When a worklog is created under
 * a release task, the task's stage is fetched through an internal GET call and copied onto the
 * worklog. Referenced IDs are shown by name where the referred entity has one, and list queries
 * that ask for associated_entity have "release" moved to the end of their required fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWorklogHandler extends WorklogHandler {

	public ReleaseWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String parent = info.parentInfo.getParentEntity().getName();
		if(parent.equals("release")) {
			// For updates, the check uses the stored bean, because the incoming bean may hold only
			// the changed fields.
			EntityBeanObject worklogBean = (apiRequest.operation != EntityOperation.UPDATE)?eob:info.oldBean;
			return ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, worklogBean, apiRequest);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDO = super.convertToDO(apiRequest);
		NavigationInfo navInfo = apiRequest.navigationInfo;
		// Applies only to nested paths with a grandparent. For example, a release 5 with task 9
		// builds the lookup path "/releases/5/tasks/9".
		if(navInfo != null && navInfo.getGrandParentInfo() != null){
			if(navInfo.isEntityInPath("release") && navInfo.isEntityInPath("release_task")){
				String reqPathTask = "/releases/" + navInfo.getEntityIdInPath("release") + "/tasks/" + navInfo.getEntityIdInPath("release_task");
				// Fetches the task through the internal GET API and takes its "task" object, which
				// carries the stage assigned to that task.
				EntityBeanObject task = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("release_task", navInfo.getParentId(), reqPathTask, null, true, true, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("task");
				EntityBeanObject task_stage = task.getEntityBeanObject("stage");
				// When the task has no stage, the stage value built by the parent is left as it
				// is.
				if(null != task_stage) {
					Row row = entityDO.getFirstRow(entity.getFieldByName("stage").getTableName());
					row.set(entity.getFieldByName("stage").getColumnName(), task_stage.getId());
					entityDO.updateRow(row);
				}
			}
		}
		return entityDO;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// The value is parsed as a Long ID, so a non-numeric value throws. If the partial data has
		// no "name", the raw ID is returned unchanged.
		JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
		if(partialData.has("name")) {
			value = partialData.get("name");
		}
		return value;
	}

	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		// The parent entity is read from the request stored in APIContext, not from a parameter,
		// so this needs an active API request.
		if("release".equals(APIContext.getAPIRequest().navigationInfo.getParentEntity().getName())) {
			return field.getName();
		}
		return super.getColumnNameForHistoryDiff(field);
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		List<String> fieldsReq = input.getRequiredFields();
		// Removing one occurrence and then appending places "release" last; if it was absent, it
		// is simply added.
		if(fieldsReq != null && fieldsReq.contains("associated_entity")){
			fieldsReq.remove("release");
			fieldsReq.add("release");
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}
}
