/*
 * Serves change notifications, mostly by deferring to NotificationHandler. The system user may
 * read them with no further check. Three fields are removed from the parent history snapshot. The
 * sender field's allowed-value criteria is skipped when the system user is calling the API.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ChangeNotificationHandler extends NotificationHandler {

	private static Logger logger = Logger.getLogger(ChangeNotificationHandler.class.getName());

    public ChangeNotificationHandler(Entity entity) {
		super(entity);
	}

    /**
     * Only a GET by the system user returns early; any other user or operation goes through the
     * superclass check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && EntityOperation.GET.equals(apiRequest.operation)) {
            return true;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(
			DataObject newdo) throws Exception {
		EntityBeanObject ebo =	super.getPartialFieldsForParentHistory(newdo);

        // These fields are left out of the parent history
        ebo.remove("has_attachments");
        ebo.remove("type");
        ebo.remove("is_public");
        return ebo;
	}

    /**
     * For the sender field with the system user in the API, this returns null instead of the
     * superclass criteria. Every other field, and sender for other callers, gets the superclass
     * result.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,  Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        String refname= referringField.getName();
         if("sender".equals(refname)) {
            Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            if(isSystemUserInAPI) {
                return null;    
            }
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

}
