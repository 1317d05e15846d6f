/*
 * Authorization and history hooks for release attachment fields inside the
 * AttachmentFieldsByModules framework. One shared instance captures ReleaseAPIUtil's stage handler
 * registry when built, and isAuthorized passes most checks to the handler for the stage of the
 * bean being checked. Uploads pass outright, other adds by anyone but the system user fail with
 * 4007, and several request kinds skip checks. Attachment history is tagged with the attachment
 * field's internal name and recorded through the release handler, while the list-scoping and
 * DataObject hooks do nothing.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseAttachmentFieldsImpl extends AttachmentFieldsByModules {
	
private static final Logger LOGGER = Logger.getLogger(ReleaseAttachmentFieldsImpl.class.getName());	
private static ReleaseAttachmentFieldsImpl releaseAttFieldsUtil = null;
/**
 * Refers to the registry map present at construction; a later reassignment of
 * ReleaseAPIUtil.handlerInstances is not seen here.
 */
private LinkedHashMap<String, ReleaseBaseHandler> stageHandlerMap = null;
	
	private ReleaseAttachmentFieldsImpl() throws Exception{
		this.stageHandlerMap = ReleaseAPIUtil.getInstance().getStageHandlers();
	}
	
	public static ReleaseAttachmentFieldsImpl getInstance() throws Exception {
        if(releaseAttFieldsUtil == null) {
            releaseAttFieldsUtil = new ReleaseAttachmentFieldsImpl();
        }
        return releaseAttFieldsUtil;
    }
	
	/**
	 * Returns true without checks for requests whose policy skips authorization, subrequests, GETs
	 * with navigation info, and the metainfo, allowed_values, _links and images convenience
	 * operations.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		EntityOperation oper = info.originalEntityOperation;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(!apiRequest.requestPolicy.skipAuthorization && !apiRequest.isSubRequest() && !(EntityOperation.GET.equals(oper) && navInfo !=null) && !"metainfo".equals(apiRequest.convenienceOperationName) && !"allowed_values".equals(apiRequest.convenienceOperationName) && !"_links".equals(apiRequest.convenienceOperationName) && !"images".equals(apiRequest.convenienceOperationName))
		{	
			if(!"upload".equals(apiRequest.convenienceOperationName) && oper.equals(EntityOperation.ADD) && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
				throw new SDPAPIException(4007);
			}else if("upload".equals(apiRequest.convenienceOperationName) && oper.equals(EntityOperation.ADD)) {
				  return true;
			}else {
							
				Long releaseId = navInfo.getParentId();
				// The release bean comes from the parent info, then the PARENT_RELEASE_JSON
				// transient value, and only then from a load by the navigation parent id.
				EntityBeanObject relBean = (info.parentInfo.getParentBean() != null) ? info.parentInfo.getParentBean() : (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
				if(relBean == null) {
					relBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
				}
				// A non-upload update is judged by the stored bean's stage, so a change of stage
				// is authorized by the handler of the current stage; other operations use the
				// incoming bean.
				EntityBeanObject entityBeanToCheck = (EntityOperation.UPDATE.equals(apiRequest.operation) && !"upload".equals(apiRequest.convenienceOperationName)) ? info.oldBean : eob;
				EntityBeanObject stageBean = entityBeanToCheck.getEntityBeanObject("stage");
				String stageName= stageBean.getString("internal_name");
				// The stage's internal name must be a key of the handler registry, such as one of
				// the ReleaseStages internal names.
				return stageHandlerMap.get(stageName).isAuthorized(stageBean, relBean, apiRequest);
			}
		}
		return true;
	}

	@Override
	public void scopeListData(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray resultArray) throws Exception {
	}

	@Override
	public void addDetailsInDO(APIRequest apiRequest, DataObject attachmentFieldDO) {
	}

	/**
	 * Only attachment children with a parent id are handled; the parent id names a
	 * release_attachment_field whose internal name is stored as "module" on the child before the
	 * release handler records history.
	 */
	@Override
    public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (parentId != null && "attachment".equals(childEntity.getName())) {
            String attachmentFieldName = SDPAPIUtil.getEntityBeanObject("release_attachment_field", parentId).getString("internal_name");
            childObj.put("module", attachmentFieldName);
            ReleaseHandler handler = (ReleaseHandler) Entity.getByName("release").getHandlerInstance();
            handler.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }
}
