/*
 * Checks access to release descriptive fields and records history for their attachments, through
 * one lazily built instance. The constructor copies the stage handler map from ReleaseAPIUtil;
 * isAuthorized finds the release and the field's stage, then hands the decision to that stage's
 * handler. handleHistoryForSubEntity tags attachment history with the descriptive field's internal
 * name before passing it to the release handler.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseDescriptiveFieldsUtil extends DescriptiveFieldsUtil {

	private static final Logger LOGGER = Logger.getLogger(ReleaseDescriptiveFieldsUtil.class.getName());

	private static ReleaseDescriptiveFieldsUtil releaseDescFieldsUtil = null;

	private LinkedHashMap<String, ReleaseBaseHandler> stageHandlerMap = null;

	private ReleaseDescriptiveFieldsUtil() throws Exception {
		stageHandlerMap = ReleaseAPIUtil.getInstance().getStageHandlers();
	}

	/**
	 * Builds the instance on the first call only; if the constructor throws, the field stays null
	 * and the next call tries again.
	 */
	public static ReleaseDescriptiveFieldsUtil getInstance() throws Exception {
		if (releaseDescFieldsUtil == null) {
			releaseDescFieldsUtil = new ReleaseDescriptiveFieldsUtil();
		}
		return releaseDescFieldsUtil;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest params)
		throws Exception {
		final EntityOperation oper = info.originalEntityOperation;
		final NavigationInfo navInfo = params.navigationInfo;

		// Returns true without checks when the policy skips authorization, for sub-requests, for
		// GETs that carry navigation info, and for the metainfo, allowed_values, _links and images
		// operations.
		if (!params.requestPolicy.skipAuthorization && !params.isSubRequest()
			&& (!EntityOperation.GET.equals(oper) || navInfo == null)
			&& !"metainfo".equals(params.convenienceOperationName)
			&& !"allowed_values".equals(params.convenienceOperationName)
			&& !"_links".equals(params.convenienceOperationName)
			&& !"images".equals(params.convenienceOperationName)) {
			// A non-upload ADD by anyone but the system user is refused with SDPAPIException 4007;
			// an upload ADD returns true at once.
			if (!"upload".equals(params.convenienceOperationName) && oper.equals(EntityOperation.ADD) && !params.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
				throw new SDPAPIException(4007);
			}
			if ("upload".equals(params.convenienceOperationName) && oper.equals(EntityOperation.ADD)) return true;
			final Long releaseId = navInfo.getParentId();
			// The release bean comes from the parent info first, then the PARENT_RELEASE_JSON
			// transient value, and only then from a lookup by release id.
			final EntityBeanObject relBean = info.parentInfo.getParentBean() != null ? info.parentInfo.getParentBean() : (EntityBeanObject) params.getTransientValue(ReleaseConstants.PARENT_RELEASE_JSON);
			EntityBeanObject relationBean = relBean != null ? relBean : ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
			EntityBeanObject entityBeanToCheck = null;
			// For a non-upload update, the stage is read from the old bean rather than from the
			// incoming one.
			if (EntityOperation.UPDATE.equals(params.operation) && !"upload".equals(params.convenienceOperationName)){
				entityBeanToCheck = info.oldBean;
			} else {
				entityBeanToCheck = eob;
			}
			final EntityBeanObject stageBean = entityBeanToCheck.getEntityBeanObject("stage");
			final String stageName = stageBean.getString("internal_name");
			// The stage internal_name must be a key of stageHandlerMap.
			return stageHandlerMap.get(stageName).isAuthorized(stageBean, relationBean, params);
		}
		return true;
	}

	@Override
	public void handleHistoryForSubEntity(Long parentId, Entity childEntity, final String operation, String operationName, final EntityBeanObject childObj, DataObject childDO, final Map<String, Long> entityIDMap) throws Exception{
		// Acts only for attachments under a known parent; any other child entity adds no history
		// here.
		if(parentId != null && "attachment".equals(childEntity.getName())){
			final String descriptiveFieldName = SDPAPIUtil.getEntityBeanObject(ReleaseConstants.RELEASE_DESCRIPTIVE_FIELD, parentId).getString("internal_name");
			// The descriptive field's internal name goes into childObj as module before the
			// release handler records the entry.
			childObj.put("module", descriptiveFieldName);
			final ReleaseHandler handler = (ReleaseHandler) Entity.getByName("release").getHandlerInstance();
			handler.addHistoryForChildOperation(parentId, childEntity, operation, operationName, childObj, childDO, entityIDMap);
		}
	}
}
