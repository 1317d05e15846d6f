package com.calvodex.sdpod.v3api.util;

import java.util.Map;

import org.json.JSONArray;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base of each module's rules for its attachment fields: who may use them, which rows a list
 * shows, what a new row carries and the module's history of them.
 */
public abstract class AttachmentFieldsByModules
{
    /** Authorized unless the module says otherwise. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        return apiRequest.userId != null;
    }

    public void scopeListData(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray resultArray) throws Exception
    {
    }

    public void addDetailsInDO(APIRequest apiRequest, DataObject attachmentFieldDO) throws Exception
    {
    }

    public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
    {
    }
}
