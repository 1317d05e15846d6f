/*
 * Defines the per-stage hooks that release processing calls, each with a default a stage handler
 * may override, and decides stage edit rights through ReleaseAuthUtil. The deployment,
 * development, planning and review handlers keep every default, so their behaviour is exactly this
 * class's.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stage-specific hooks of the release entity: convenience operations, allowed-value criteria,
 * non-editable fields, metainfo additions and stage authorization. A stage with nothing to add
 * for a hook returns its input unchanged, returns null or does nothing.
 */
public abstract class ReleaseBaseHandler {

	/**
	 * Returns null for every operation name.
	 */
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		return null;
	}

	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/**
	 * Hands back the caller's own array unchanged.
	 */
	public JSONArray getStageWiseNonEditableFields(Long eid, EntityBeanObject releaseBean, String oper, JSONArray nonEditableFields) {
		return nonEditableFields;
	}

	public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
	}

	public void setNonEditableForFields(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
	}

	/**
	 * A user may change the fields of a stage when he may edit that stage of the release. A new
	 * release (no bean yet) is authorized by the release handler itself; the role pseudo-stage
	 * (id -1) needs edit permission on the release.
	 */
	public boolean isAuthorized(JSONObject stageJSON, EntityBeanObject releaseBean, APIRequest apiRequest) throws Exception {
		// Without a release bean no permission is checked here.
		if (releaseBean == null) {
			return true;
		}
		// A missing stage, or an id that is absent or negative, falls back to release edit
		// permission: {} reads as -1 and goes to canEditRelease, while {"id": 3} goes to
		// canEditStage.
		if (stageJSON == null || stageJSON.optLong("id", -1L) < 0) {
			return ReleaseAuthUtil.getInstance().canEditRelease(releaseBean, apiRequest.userId);
		}
		return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageJSON, apiRequest.userId);
	}
}
