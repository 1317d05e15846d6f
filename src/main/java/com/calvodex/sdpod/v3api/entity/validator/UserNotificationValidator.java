/*
 * Relaxes two field checks for notifications reached under the release_status entity in the URI:
 * type may be given on add, and mode may be changed on update. Every other case goes to the parent
 * checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

public class UserNotificationValidator extends DefaultEntityValidator {
    public UserNotificationValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
        // Returning true skips the parent's read-only check only when type is actually present in
        // the bean; otherwise the normal rule applies.
        if(oper.equals(EntityOperation.ADD) && field.getName().equals("type") && currentBean.has(field) && APIContext.getURIContext().entity.getName().equals("release_status")) {
            return true;
        }
        return super.doReadOnlyFieldCheck(field, oper, isImport, currentBean);
    }

    @Override
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // Same pattern for mode on update, keyed on the entity in the URI context rather than this
        // validator's own entity.
        if(oper.equals(EntityOperation.UPDATE) && field.getName().equals("mode") && currentBean.has(field) && APIContext.getURIContext().entity.getName().equals("release_status")) {
            return true;
        }
        return super.doNonEditableCheck(field, oper, diff, currentBean);
    }
}
