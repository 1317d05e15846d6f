/*
 * Decides who may work with stage data records that sit under a release, and trims what those
 * records put into history. Authorization first runs the parent handler's check and then, for
 * direct requests, resolves the release and the stage and asks ReleaseAuthUtil whether the user
 * can edit that stage. History diffs drop audit fields whose names end in updated_on or
 * updated_by. The partial data sent to the parent's history drops null-valued fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseStageDataHandler extends DefaultEntityHandler
{
    private static final java.util.logging.Logger LOGGER = Logger.getLogger(ReleaseStageDataHandler.class.getName());
    public ReleaseStageDataHandler(Entity entity) throws Exception
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
       if(super.isAuthorized(authInfo, definedRoles, eob, apiRequest))
       {
            EntityOperation oper=authInfo.originalEntityOperation;
            NavigationInfo navInfo=apiRequest.navigationInfo;
            // The stage check is skipped for requests that carry the skip-authorization policy,
            // for sub-requests, for GETs reached through a navigation path, for the metainfo and
            // _links convenience operations and for the media entity; these pass once the parent
            // check passes.
            if(!apiRequest.requestPolicy.skipAuthorization && !apiRequest.isSubRequest() && !(EntityOperation.GET.equals(oper) && navInfo!=null) &&
                    !"metainfo".equals( apiRequest.convenienceOperationName) && !"_links".equals( apiRequest.convenienceOperationName) && !"media".equals(apiRequest.entity.getName()))
            {
                // An ADD must name a stage: a missing key, JSON null or an empty object such as {}
                // are all rejected with 4012 before any lookup is made.
                if(oper.equals(EntityOperation.ADD) && eob!=null && (!eob.has("stage") || ((eob.has("stage") && (eob.opt("stage")==JSONObject.NULL || (eob.optJSONObject("stage").length()==0))))))
                {
                    throw new SDPAPIException(4012,"stage");
                }
                Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
                // The release bean comes from the navigation parent first, then from the
                // PARENT_RELEASE_JSON transient value, and only if both are absent is it loaded
                // from the database by the id in the path.
                EntityBeanObject releaseBean=authInfo.parentInfo.getParentBean()!=null ? authInfo.parentInfo.getParentBean() : (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
                if(releaseBean==null)
                {
                    releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
                }
                // For UPDATE the stage stored on the old bean decides the permission, not the
                // stage in the incoming request; every other operation checks the request bean.
                EntityBeanObject entityBeanToCheck= oper!=EntityOperation.UPDATE ? eob : authInfo.oldBean;
                EntityBeanObject stageBean=entityBeanToCheck.getEntityBeanObject("stage");
                if(oper==EntityOperation.ADD && stageBean!=null){
                    // On ADD the stage may be given by id or by a unique value that is resolved to
                    // an id; it is then replaced by cached partial data, so a stage id the cache
                    // does not know yields null and the 4001 error below.
                    Long stageId= stageBean.has("id") ? stageBean.getId() : APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"),stageBean);
                    stageBean=ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId,"id");
                }
                if(stageBean==null){
                    throw new SDPAPIException(4001,"stage");
                }
                // Both beans are resolved by now, so the final answer depends only on the release,
                // the stage and the requesting user.
                return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageBean, apiRequest.userId);
            }
            return true;
        }
        return false;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
    {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<FieldDiff>();
        for(FieldDiff diff: diffs)
        {
            String fieldName = diff.getFieldOrColName();
            // This is a suffix match, so any column ending in these names is dropped, not only
            // exact matches.
            if(fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by"))
            {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject dataObj) throws Exception {
        EntityBeanObject partialFields = super.getPartialFieldsForParentHistory(dataObj);
        // The keys are copied first because removing entries from partialFields while iterating
        // its own key set would break the iteration.
        Set<String> fields = new HashSet<String>(partialFields.keySet());
        for(String field: fields){
            if(partialFields.isNull(field)){
                partialFields.remove(field);
            }
        }
        return partialFields;
    }

}
