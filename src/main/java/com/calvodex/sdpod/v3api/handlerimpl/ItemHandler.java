/*
 * Serves admin item records and adds subcategory to the fields that get allowed values. Under an
 * MSP license, a partial-data lookup of an unknown id throws instead of returning null. When the
 * item is fetched during a workflow or lifecycle value transform, its subcategory is attached with
 * the category nested inside it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.json.JSONObject;

public class ItemHandler extends AdminEntityHandler{
    public ItemHandler(Entity entity) {
        super(entity);
    }

    /**
     * Copies the parent's array into a new list before appending "subcategory", so the parent's
     * array is never changed.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        ArrayList<String> fieldsList = new ArrayList(Arrays.asList(parentAllowedFieldsArray));
        fieldsList.add("subcategory");
        return fieldsList.toArray(new String[0]);
    }


    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception{
        EntityBeanObject obj = super.getPartialData(id);
        if(ServiceDeskUtil.isMSPLicense() && obj==null){
            LOGGER.log(Level.INFO,"The id is not present in DB and so throwing invalid input.");
            throw new SDPAPIException(4001);
        }
        if(APIContext.getAPIRequest()!=null){
            APIRequest apiRequest = APIContext.getAPIRequest();
            WFRuleTransientObject wfRuleTransientObject  = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
            LifeCycleTransientObject lifeCycleTransientObject = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
            // A workflow transient object takes precedence: when it exists, its flag decides even
            // if that flag is false. The lifecycle object is consulted only when there is no
            // workflow object, and with neither the result is false.
            boolean isFromWorkFlow = wfRuleTransientObject != null ? wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue() : (lifeCycleTransientObject != null ? lifeCycleTransientObject.getInvokedFromLifeCycleForTransformValue(): false);
            if(isFromWorkFlow){
                Long itemId = obj.getId();
                // The item's subcategory comes from CSIUtil. Its "id" is used to look up the
                // category, which is nested under "category" before the whole object is stored as
                // "subcategory" on the bean.
                JSONObject subCategoryJSON = CSIUtil.getInstance().getSubCategoryForItem(itemId);
                JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCategoryJSON.getLong("id"));
                subCategoryJSON.put("category",categoryJSON);
                obj.put("subcategory",subCategoryJSON);
            }
        }
        return obj;
    }
}
