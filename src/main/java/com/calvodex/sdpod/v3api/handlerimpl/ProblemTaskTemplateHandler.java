/*
 * Serves task templates that sit under problem templates. It fixes the parent field name and
 * limits linked templates to the general and problem modules. During a copy-template operation it
 * puts a reference to the parent problem template on the current bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class ProblemTaskTemplateHandler extends TaskTemplateHandler {

	public ProblemTaskTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	public String getParentTemplateFieldName(EntityBeanObject bean) {
		return "problem_template";
	}

	@Override
	protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
		// Only templates of these two modules are accepted.
		return new String[] { "general", "problem" };
	}
	//It handles problem_template field in task_template object of problem_template in copy template operation.
	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		EntityBeanObject beanObj = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
		APIRequest apiRequest = APIContext.getAPIRequest();
		APIRequest parentReq = apiRequest.isSubRequest() ? ((APIRequest.SubApiRequest) apiRequest).getParentRequest()
				: null;
		// The flag comes from the parent request, where
		// ProblemTemplateHandler.copyTemplatePreHandling sets it. Outside a sub-request, or with
		// the flag missing or false, navigation info passes through unchanged.
		if (parentReq != null && parentReq.getTransientValue("copy_template") != null
				&& (Boolean) parentReq.getTransientValue("copy_template")) {
			TemplateBean probTempBean = (TemplateBean) EntityBeanObject
					.getNewBeanObject(Entity.getByName("problem_template"));
			// The referenced problem template carries only an id, taken from the navigation
			// parent.
			probTempBean.setId(info.getParentId());
			beanObj.put("problem_template", probTempBean);

		}
		return super.modifyNavigationInfo(entityId, info);
	}
}
