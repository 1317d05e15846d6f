/*
 * Handles the "close" convenience operation on a release. It first authorizes the caller against
 * the operation name. It then looks up the close stage and the requested status in the cache, and
 * rejects the request when the release already has that status. Otherwise it closes the release by
 * sending a generic release UPDATE that carries the stage, status and comment. Any other operation
 * name passes the authorization check and returns null.
 */
package com.calvodex.servicedesk.release.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseCloseHandler extends ReleaseBaseHandler {

	private static final Logger LOGGER = Logger.getLogger(ReleaseCloseHandler.class.getName());

	private static ReleaseCloseHandler closeHandler = null;

	/**
	 * Creates one shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static ReleaseCloseHandler getInstance() throws Exception {
		if (closeHandler == null) {
			closeHandler = new ReleaseCloseHandler();

		}
		return closeHandler;
	}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		APIResult apiResult = null;
		EntityBeanObject releaseBean = null;

		// Without an entity id, releaseBean stays null and is passed to the authorization check as
		// it is.
		if (apiRequest.entityId != null) {
			releaseBean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
		}

		AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation, false);
		// Setting the operation name makes the permission check apply to "close" rather than only
		// to the request's plain operation.
		authInfo.operationName = convenienceOperatiton;
		ReleaseHandler relHandler = (ReleaseHandler) EntityLocator.getEntityHandler(apiRequest.entity);

		if (!relHandler.isAuthorized(authInfo, null, releaseBean, apiRequest)) {
			// Rejection happens before any input is read, so an unauthorized caller never reaches
			// the lookups below.
			throw new SDPAPIException(4002);
		}
		if ("close".equals(convenienceOperatiton)) {
			JSONObject userInput = apiRequest.inputData.getInputJSON();
			String comment = userInput.optString("comment", null);
			String statusName = userInput.optString("status");

			EntityBeanObject stage = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache("close", "internal_name");
			// Status names are matched only among statuses of the close stage; a name outside that
			// stage yields null and ends in the 4001 error on "status".
			EntityBeanObject status = ReleaseAdminUtil.getInstance().getStatusPartialDataByStageIdFromCache(stage.getId(), statusName, "internal_name");

			// If the requested status's internal name equals the release's current status internal
			// name, the release is treated as already closed.
			if (status != null && status.optString("internal_name").equals(((EntityBeanObject) ReleaseUtil.getInstance().checkAndFillReleaseSubEntitiesInBean(releaseBean, "status")).get("internal_name"))) {
				throw new SDPAPIException("api.request.update.alreadyclosed", "Release", 4001, (String)  null);
			}
			if (status != null) {
				JSONObject inputJSON = new JSONObject();
				inputJSON.put("stage", stage);
				inputJSON.put("status", status);
				inputJSON.put("comment", comment);
				// Going through the standard release update lets that path apply its own handling;
				// its result is returned directly.
				APIRequest apiRed = SDPAPIUtil.invokeAPICall("release", apiRequest.entityId, EntityOperation.UPDATE, inputJSON, null, Boolean.FALSE, null);
				return apiRed.result;
			} else {
				throw new SDPAPIException(null, 4001, "status");
			}
		}
		// Reached only for operation names other than "close".
		return apiResult;
	}
}
