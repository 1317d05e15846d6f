/*
 * Accepts a widget share only if its reference_type and reference_id point at something that the
 * matching user, role, group or organisation role lookup finds. Any other outcome raises the
 * shared_to 4001 error before the parent validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.Map;

public class WidgetSharedValidator extends DefaultEntityValidator {

    public WidgetSharedValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValid = false;
        try {
        // Any exception from reading these fields or from a lookup is only logged by the catch, so
        // isValid stays false.
        String refType = currentBean.getString("reference_type");
        Long refId = currentBean.getLong("reference_id");
        if ("user".equals(refType) && UserOperationUtil.getInstance().isValidUser(refId.toString())) {
            isValid = true;
        } else if ("userRole".equals(refType) && (UserAdminUtil.getInstance().getRoleName(refId.toString()) != null)) {
            isValid = true;
        } else if ("supportGroup".equals(refType) && (!"".equals(SDUtil.getGroupName(refId, "")))) {
            isValid = true;
        } else if ("orgRole".equals(refType) && (!refId.toString().equals(RoleUtils.getInstance().getRoleNameFromId(refId)))) {
            isValid = true;
        } else if ("userGroup".equals(refType) && ((UserGroupUtil.getInstance().getUserGroupName(refId)!=null))) {
            isValid = true;
        } else if ("All".equals(refType) && "0".equals(refId.toString())) {
            isValid = true;
        }
       }
        catch(Exception ex)
       {
         ex.printStackTrace();
       }
        finally
        {
        // Any failure during lookup leaves the share target invalid
        if (!isValid) {
            throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "shared_to", 4001, "shared_to");
        }
        }
        return super.validate(diff, currentBean, apiRequest);
    }
}
