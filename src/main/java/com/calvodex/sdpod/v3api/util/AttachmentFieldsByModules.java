/*
 * Per-module hooks for attachment-field entities, looked up by entity name in a static registry.
 * The defaults authorize any request that has a user id and leave list queries, new data objects
 * and history untouched. A module's implementation overrides what it needs.
 */
package com.calvodex.sdpod.v3api.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAttachmentFieldsImpl;

/**
 * Base of each module's rules for its attachment fields: who may use them, which rows a list
 * shows, what a new row carries and the module's history of them.
 */
public abstract class AttachmentFieldsByModules
{
    /**
     * Null until the first getAttachmentFieldsUtils call fills it; after that, every caller shares
     * it.
     */
    private static HashMap<String, AttachmentFieldsByModules> attachmentFieldsMap = null;

    /** Each module's rules by the name of its attachment-field entity, built on first use. */
    public static HashMap<String, AttachmentFieldsByModules> getAttachmentFieldsUtils() throws Exception
    {
        if (attachmentFieldsMap == null) {
            attachmentFieldsMap = new HashMap<>();
            // Only the release module is registered; looking up any other name in the map gives
            // null.
            attachmentFieldsMap.put("release_attachment_field", ReleaseAttachmentFieldsImpl.getInstance());
        }
        return attachmentFieldsMap;
    }

    /** Authorized unless the module says otherwise. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // By default any caller with a user id passes, and a null userId is refused.
        return apiRequest.userId != null;
    }

    /**
     * No-op, so list results are not narrowed unless a module overrides this.
     */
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
