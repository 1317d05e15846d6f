/*
 * Preprocesses request business rule groups around the parent's validation. On update with a
 * non-empty site list, the stored group must already have sites, and the first site entry with id
 * -1 is taken out before the parent runs. A JSON null is appended in its place afterwards. A group
 * for the service_request module is rejected unless the user has service business-rule access.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupValidator extends DefaultEntityValidator {

	public RequestBusinessRuleGroupValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		boolean isNotAssociatedToAnySitePresent=false;
		JSONArray newBeanSiteArr = newBean.optJSONArray("site");
		if(newBeanSiteArr != null && !newBeanSiteArr.isEmpty() && oldBean != null) {
			JSONArray oldBeanSiteArr = oldBean.optJSONArray("site");
			if(oldBeanSiteArr == null || oldBeanSiteArr.isEmpty()) {
				throw new SDPAPIException(4001, "site");
			}
			int siteArrLen = newBeanSiteArr.length();
			for (int i = 0; i < siteArrLen; i++) {
				JSONObject siteObj = (JSONObject) newBeanSiteArr.get(i);
				long id = siteObj.getLong("id");
				// Only the first -1 entry is removed. The loop breaks right after the removal
				// because removing an entry shifts the later indices.
				if(id == -1) {
					newBeanSiteArr.remove(i);
					isNotAssociatedToAnySitePresent = true;
					break;
				}
			}
		}

		super.validateAndPreProcess(oldBean, newBean);

		if(isNotAssociatedToAnySitePresent) {
			// The null marker is appended at the end of the list, not at the removed entry's
			// original position.
			newBean.optJSONArray("site").put(JSONObject.NULL);
		}

		if(!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && newBean.has("module_type") && "service_request".equals(newBean.getString("module_type"))){
			throw new SDPAPIException(4002, "module_type");
		}
	}
}
