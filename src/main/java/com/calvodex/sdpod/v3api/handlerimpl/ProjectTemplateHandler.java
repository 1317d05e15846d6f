/*
 * Serves project templates as an admin entity. Media under a project template, with no
 * grandparent, is open only to users with the SDAdmin role. History entries take their name from
 * the changed title, name or user of the child being edited. In bulk adds of project task
 * templates or members from the web client, the resolved project template id is cached on the
 * request and reused for later items.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTemplateHandler extends AdminEntityHandler {

    public ProjectTemplateHandler(Entity entity){
        super(entity);
    }
    /**
     * A media request whose navigation has no grandparent is refused to anyone without SDAdmin.
     * Everything else follows the superclass.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if(apiRequest.entity.getName().equals("media") && apiRequest.navigationInfo.getGrandParentInfo() == null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            return false;
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        return isAuthorized;
    }

    /**
     * The first matching diff wins: the title for milestone templates, the name for task_template
     * descendants, or the user's name for members with a new user. With no navigation or no match,
     * the superclass decides.
     */
    @Override
    protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        if(navigationInfo != null){
            Entity refEntity = navigationInfo.getRefField().getRefEntity();
            String refEntityName = refEntity.getName();
            for(FieldDiff diff: historyDiffValues){
                if(refEntityName.equals("milestone_template") && diff.getFieldOrColName().equals("title")){
                    return String.valueOf(diff.getNewValue());
                }
                else if(refEntity.isDescendantOf(Entity.getByName("task_template")) && diff.getFieldOrColName().equals("name")){
                    return String.valueOf(diff.getNewValue());
                }
                else if(refEntityName.equals("project_template_member") && diff.getFieldOrColName().equals("user") && diff.getNewValue() != null){
                    return String.valueOf(ServiceDeskUtil.getInstance().getUserName((Long)diff.getNewValue()));
                }
            }
        }
        return super.getNameFieldValueForEntity(entity, dataObject, historyDiffValues);
    }

    /**
     * Once projectTemplateId is cached on the request, it is returned at once and the superclass
     * check is skipped. The value is cached only on ADD, in web-client bulk requests, when the
     * referring entity is project_task_template or project_template_member.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        APIRequest req = APIContext.getAPIRequest();
        if(req != null && req.getTransientValue("projectTemplateId") != null){
            return Long.valueOf(req.getTransientValue("projectTemplateId").toString());
        }
        Long projectTemplateId = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        if(("project_task_template".equals(referringEntity.getName()) || "project_template_member".equals(referringEntity.getName())) && req != null && req.isBulkOperation() && SDPAPIUtil.fromWebClient(req)){
            if(req.operation == EntityOperation.ADD){
                req.setTransientValue("projectTemplateId", projectTemplateId);
            }
        }
        return projectTemplateId;
    }

    /**
     * Always true, which puts this entity on the new user-defined-field flow.
     */
    protected boolean isNewUDFFlow(){
        return true;
    }

}
