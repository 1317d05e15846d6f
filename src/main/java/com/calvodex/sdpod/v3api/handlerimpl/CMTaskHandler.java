/*
 * Serves tasks nested under a parent entity, keeping queries, authorization, filters and user
 * choices tied to that parent. Every select is restricted to tasks whose module matches the parent
 * entity and whose parent reference matches the parent id. Organize requests are authorized with a
 * fresh AuthInfo in place of the supplied one. Filters are built as task filters and then stripped
 * of group criteria. User and technician allowed values under a grandparent entity are narrowed by
 * owner criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMTaskHandler extends TaskHandler
{

	public CMTaskHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		if("organize".equals(apiRequest.convenienceOperationName)){
			authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation, false);
		}
		return super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		Entity parentEntity = navigationInfo.getParentEntity();
		
		Criteria criteria = new Criteria(Column.getColumn("TaskDetails","MODULE"),parentEntity.getName(),0);
		criteria = criteria.and(new Criteria(Column.getColumn(EntityFields.getFieldByName(parentEntity, "tasks").getTableName(),"INSTANCE_ID_P_REF"),navigationInfo.getParentId(),0));
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
	}
	
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module)
			throws SDPAPIException {
		Object critObj = super.getCriteriaForFilter(filterBy, "task");
		return TaskUtil.getInstance().removeGroupCritInFilter(critObj, module);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(
			Criteria cri, Entity referEnt, Long referringEntityId,
			Field referringField, Object referEntData, Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getGrandParentInfo() != null 
				&& apiRequest.navigationInfo.getGrandParentInfo().getParentEntity() != null &&
				(referringField.getRefEntity().getName().equals("user") || 
						referringField.getRefEntity().getName().equals("technician"))){
			Criteria cmOwnerCriteria = TaskUtil.getOwnerCriteriaForCM(apiRequest,apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName());
			if(cmOwnerCriteria != null)	{
					criteria = criteria.and(cmOwnerCriteria);
			}
		}
		return criteria;
	}
}
