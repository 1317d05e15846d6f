/*
 * Abstract base for descriptive-field helpers, looked up by name in a shared map that holds one
 * release helper. Subclasses must decide authorization for a bean against criteria.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseDescriptiveFieldsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class DescriptiveFieldsUtil {



    private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap = null;

    /**
     * Builds the map on the first call and returns that same map afterwards.
     */
    public static final HashMap<String, DescriptiveFieldsUtil> getDescriptiveFieldsUtils() throws Exception {
        if(descriptiveFieldsMap==null){
            descriptiveFieldsMap =new HashMap<>();
            descriptiveFieldsMap.put("release_descriptive_field", ReleaseDescriptiveFieldsUtil.getInstance());
        }
        return descriptiveFieldsMap;
    }

    public abstract boolean isAuthorized(AuthInfo authInfo, JSONArray criteriaJSON, EntityBeanObject ebo, APIRequest apiReq) throws Exception ;

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void handleHistoryForSubEntity(Long parentId,Entity subEntity, String operationName, String workedOn, EntityBeanObject ebo,DataObject dataObject,Map<String,Long> entityIDMap)throws Exception {
    }

}
