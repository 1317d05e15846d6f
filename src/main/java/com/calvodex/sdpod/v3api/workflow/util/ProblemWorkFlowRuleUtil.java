/*
 * Problem-specific workflow rule helper. It reaches its shared instance through the parent
 * registry and names the problem notification dispatcher. It resolves notification placeholders to
 * user IDs for a problem, turns history detail JSON into display text through a resource bundle,
 * and writes admin system-log lines for adds, updates and deletes of rules and rule groups.
 * Placeholder resolution first turns the placeholder ID into a name, then reads IDs from the
 * problem bean, from group technician lookups, from asset or category API calls, or from
 * ProblemAPIUtil queries. The two log methods build one line of text from the result JSON; for
 * updates, only fields named in the field diff are included.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ProblemNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemWorkFlowRuleUtil extends WorkFlowRuleUtil
{

    private static Logger logger = Logger.getLogger(ProblemWorkFlowRuleUtil.class.getName());
    /**
     * Cached instance. It stays null until getInstance finds a problem entry in the parent
     * registry.
     */
    private static ProblemWorkFlowRuleUtil problemWorkFlowRuleUtil = null;

    protected ProblemWorkFlowRuleUtil()
    {
    }

    /**
     * On the first successful call, fills the cache from WorkFlowRuleUtil.getInstance("problem")
     * and casts that entry to this class. If the registry has no such entry, the method returns
     * null, and the next call tries again.
     */
    public static ProblemWorkFlowRuleUtil getInstance() throws Exception
    {
        if (problemWorkFlowRuleUtil == null)
        {
            Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("problem");
            if (util.isPresent())
            {
                problemWorkFlowRuleUtil = (ProblemWorkFlowRuleUtil) util.get();
            }
        }
        return problemWorkFlowRuleUtil;
    }

    @Override
    protected Class getDefaultNotificationActionDispatcherClass()
    {
        return ProblemNotificationActionDispatcher.class;
    }

    /**
     * Builds the display text in one of four ways. With value_key and value_params, the key is
     * looked up with the params as message arguments. With value_key alone, the key is looked up
     * plainly. With value_params alone, each value is looked up and the results are joined by ",
     * ". A missing bundle entry falls back to the raw text. With neither field, the result is the
     * empty string.
     */
    public String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd)
    {
        String currentValue = "";
        if (detailJSON.has("value_key"))
        {
            if (detailJSON.has("value_params"))
            {
                try
                {
                    // The JSON array is turned into an Object array so that it can be passed as
                    // the format arguments. If the key is missing from the bundle, the whole
                    // params array is shown as JSON text.
                    currentValue = bnd.getString(detailJSON.getString("value_key"), detailJSON.getJSONArray("value_params").toList().toArray());
                } catch (java.util.MissingResourceException e)
                {
                    currentValue = detailJSON.getJSONArray("value_params").toString();
                }
            }
            else
            {
                try
                {
                    currentValue = bnd.getString(detailJSON.getString("value_key"));
                } catch (java.util.MissingResourceException e)
                {
                    // Without a translation, the key itself becomes the display value.
                    currentValue = detailJSON.getString("value_key");
                }
            }
        }
        else
        {
            if (detailJSON.has("value_params"))
            {
                Object params = detailJSON.get("value_params");
                if (params instanceof JSONArray)
                {
                    JSONArray values = (JSONArray) params;
                    for (Object val : values)
                    {
                        // The separator goes before every value except the first. For example,
                        // params ["a","b"] with no bundle entries give "a, b".
                        if (!currentValue.isEmpty())
                        {
                            currentValue += ", ";
                        }
                        try
                        {
                            currentValue += bnd.getString(val.toString());
                        } catch (MissingResourceException e)
                        {
                            currentValue += val.toString();
                        }
                    }
                }
                else
                {
                    // A value_params that is not an array, such as a single string, is shown by
                    // its string form.
                    currentValue = params.toString();
                }
            }
        }

        return currentValue;
    }

    /**
     * Describes one rule change as a single line and writes it to the admin system log. ADD lists
     * all main settings, DELETE lists id, name and group, and UPDATE lists the id plus only the
     * fields named in the diff. For any other operation the description is empty, but the log call
     * is still made.
     */
    public void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String ruleType) throws Exception
    {
        StringBuffer resultStr = new StringBuffer();
        if (operation.equals(EntityOperation.ADD))
        {
            resultStr.append("New " + ruleType + " Created ");
            resultStr.append("Id - " + resultJSON.optString("id"));
            resultStr.append(", Name - " + resultJSON.optString("name"));
            resultStr.append(", Description - " + resultJSON.optString("description"));
            resultStr.append(", Enabled - " + resultJSON.optString("is_enabled"));
            // The group name and id are added only when a group value is present and is not JSON
            // null.
            if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
            {
                resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : " + resultJSON.optJSONObject("group").optString("id") + ")");
            }

            JSONArray events = resultJSON.optJSONArray("events");
            resultStr.append(", Execute During - ");
            // Each event's display name is followed by a space; for example, two events give
            // "Execute During - Created Edited ".
            for (int i = 0; i < events.length(); i++)
            {
                resultStr.append(events.optJSONObject(i).opt("display_name") + " ");
            }
            resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));
            resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));
            resultStr.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));
        }
        else if (operation.equals(EntityOperation.DELETE))
        {
            resultStr.append(ruleType + " Deleted. ");
            resultStr.append("Id - " + resultJSON.optString("id"));
            resultStr.append(", Name - " + resultJSON.optString("name"));
            if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
            {
                resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : " + resultJSON.optJSONObject("group").optString("id") + ")");
            }
        }
        else if (operation.equals(EntityOperation.UPDATE))
        {
            resultStr.append(ruleType + " Updated. ");
            resultStr.append("Id - " + resultJSON.optString("id"));
            // With a null diff, an update log line carries only the rule id. With a diff, the
            // current values come from resultJSON, and the diff is used only to choose which
            // fields appear.
            if (fieldDiff != null)
            {
                if (fieldDiff.containsKey("name"))
                {
                    resultStr.append(", Name - " + resultJSON.optString("name"));
                }
                if (fieldDiff.containsKey("description"))
                {
                    resultStr.append(", Description - " + resultJSON.optString("description"));
                }
                if (fieldDiff.containsKey("is_enabled"))
                {
                    resultStr.append(", Enabled - " + resultJSON.optString("is_enabled"));
                }
                if (fieldDiff.containsKey("group") && resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
                {
                    resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : " + resultJSON.optJSONObject("group").optString("id") + ")");
                }
                if (fieldDiff.containsKey("events"))
                {
                    JSONArray events = resultJSON.optJSONArray("events");
                    resultStr.append(", Execute During - ");
                    for (int i = 0; i < events.length(); i++)
                    {
                        resultStr.append(events.optJSONObject(i).opt("display_name") + " ");
                    }
                }
                if (fieldDiff.containsKey("cascade_to_next_group"))
                {
                    resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));
                }
                if (fieldDiff.containsKey("execute_on_first_match"))
                {
                    resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));
                }
                if (fieldDiff.containsKey("is_cascade"))
                {
                    resultStr.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));
                }
            }

        }
        // The rule type is used as the log's module label, and the operation is turned into the
        // log's operation value through EntitySysLogger.OPERATION_MAP.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2, EntitySysLogger.OPERATION_MAP.get(operation));
    }


    /**
     * Same scheme as the rule log, for rule groups. ADD and DELETE add the site when one is
     * present, and UPDATE can list only name and description.
     */
    public void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String groupType) throws Exception
    {
        StringBuffer resultStr = new StringBuffer();
        if (operation.equals(EntityOperation.ADD))
        {
            resultStr.append("New " + groupType + " Group Created. ");
            resultStr.append("Id - " + resultJSON.optString("id"));
            resultStr.append(", Name - " + resultJSON.optString("name"));
            resultStr.append(", Description - " + resultJSON.optString("description"));
            if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site")))
            {
                JSONObject siteJson = resultJSON.optJSONObject("site");
                resultStr.append(", Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") + ")");
            }
        }
        else if (operation.equals(EntityOperation.UPDATE))
        {
            resultStr.append(groupType + " Group Updated. ");
            resultStr.append("Id - " + resultJSON.optString("id"));
            if (fieldDiff != null)
            {
                if (fieldDiff.containsKey("name"))
                {
                    resultStr.append(", Name - " + resultJSON.optString("name") + " ");
                }
                if (fieldDiff.containsKey("description"))
                {
                    resultStr.append(", Description - " + resultJSON.optString("description"));
                }
            }
        }
        else if (operation.equals(EntityOperation.DELETE))
        {
            resultStr.append(groupType + " Group Deleted. ");
            resultStr.append("Id - " + resultJSON.optString("id"));
            resultStr.append(", Name - " + resultJSON.optString("name"));
            if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site")))
            {
                JSONObject siteJson = resultJSON.optJSONObject("site");
                resultStr.append("Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") + ") ");
            }
        }
        // The module label is the group type with " Group" appended, which keeps group entries
        // apart from rule entries.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType + " Group", resultStr.toString(), "", 2, EntitySysLogger.OPERATION_MAP.get(operation));
    }


    /**
     * Returns the user IDs that a notification placeholder stands for on this problem. The bean
     * must be a Problem, because it is cast first. A placeholder name that matches no branch gives
     * an empty list, and no branch removes duplicate IDs.
     */
    @Override
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception
    {
        Problem problemBean = (Problem) bean;
        // These four association placeholders are read from the bean's stored
        // ASSOCIATED_PLACEHOLDER_VALUES object during a DELETE. For any other operation they fall
        // through to the ProblemAPIUtil branches further down.
        List<String> associationPlaceholderList = Arrays.asList("task_owners","associated_incident_techs","associated_incident_requesters","associated_change_owner");
        // The placeholder ID is converted to a new Long through its string form, and its name is
        // read with the "NAME" lookup. All branches below compare against this name.
        String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
        List<Long> userIDs = new ArrayList<Long>();
        // The list check matches case exactly, while the branches below ignore case. A DELETE for
        // an association placeholder skips the whole chain below.
        if(associationPlaceholderList.contains(placeHolder) && workFlowExecutionIO.entityOperation.equals(EntityOperation.DELETE)){
            JSONObject wfProblemAssoctionPlaceHolderValueMap = bean.getJSONObject("ASSOCIATED_PLACEHOLDER_VALUES");
            // A stored value may be an array of IDs or a single Long. A value of any other type
            // adds nothing.
            if(wfProblemAssoctionPlaceHolderValueMap.get(placeHolder) instanceof JSONArray){
                JSONArray placeHolderValueJSONArray =  wfProblemAssoctionPlaceHolderValueMap.getJSONArray(placeHolder);
                int arrLen = placeHolderValueJSONArray.length();
                for (int i = 0; i < arrLen; i++)
                {
                    userIDs.add(placeHolderValueJSONArray.getLong(i));
                }
            }else if(wfProblemAssoctionPlaceHolderValueMap.get(placeHolder) instanceof Long ){
                Long placeHolderValue =    wfProblemAssoctionPlaceHolderValueMap.getLong(placeHolder);
                if (placeHolderValue != null)
                {
                    userIDs.add(placeHolderValue);
                }
            }
        }
       else if ("technician".equalsIgnoreCase(placeHolder))
        {
            Long userId = problemBean.getTechnicianID();
            if (userId != null)
            {
                userIDs.add(userId);
            }
        }
        else if ("reported_by".equalsIgnoreCase(placeHolder))
        {
            Long userId = problemBean.getReportedByID();
            if (userId != null)
            {
                userIDs.add(userId);
            }
        }
        else if ("group_members".equalsIgnoreCase(placeHolder))
        {
            Long groupId = problemBean.getGroupID();
            if (groupId != null)
            {
                // The group's technicians are returned as a Hashtable whose keys are the user IDs,
                // so only the keys are collected.
                Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
                if (groupUsers != null && groupUsers.size() > 0)
                {
                    Iterator techIds = groupUsers.keySet().iterator();
                    while (techIds.hasNext())
                    {
                        final Long userId = (Long) techIds.next();
                        userIDs.add(userId);
                    }
                }
            }
        }
        else if ("asset_owner".equalsIgnoreCase(placeHolder))
        {
            // Collects the IDs of the assets associated with the problem, then fetches them all in
            // one list call and adds each asset's user. For example, assets 5 and 9 give the
            // search criteria field id, values [5,9], condition is. With no assets, no API call is
            // made.
            JSONArray associatedAssets = problemBean.getAsset();
            JSONArray assetIds = new JSONArray();

            int assetLen = associatedAssets.length();
            for (int i = 0; i < assetLen; i++)
            {
                assetIds.put(((AssetBean) associatedAssets.get(i)).getId());
            }

            if (!assetIds.isEmpty())
            {
                JSONObject inputData = new JSONObject();
                JSONObject listInfo = new JSONObject();
                JSONObject searchCriteria = new JSONObject();

                searchCriteria.put("field", "id");
                searchCriteria.put("values", assetIds);
                searchCriteria.put("condition", "is");
                searchCriteria.put("logical_operator", "and");
                listInfo.put("search_criteria", searchCriteria);
                inputData.put("list_info", listInfo);

                APIRequest assetsGet = SDPAPIUtil.invokeListAPICall("asset", inputData, null, "/assets", null, null, false, false, null, null, null, false);
                // If the list call does not succeed, no asset owners are added. Assets without a
                // user are skipped.
                if (MessageType.SUCCESS.equals(assetsGet.er.getFinalStatus()))
                {
                    JSONObject[] assetsArray = (JSONObject[]) assetsGet.result.er.getData();
                    for (int i = 0; i < assetsArray.length; i++)
                    {
                        Long assetUserId = ((AssetBean) assetsArray[i]).getUserID();
                        if (assetUserId != null)
                        {
                            userIDs.add(assetUserId);
                        }
                    }
                }
            }
        }
        else if ("category_owner".equalsIgnoreCase(placeHolder))
        {
            Long categoryId = problemBean.getCategoryID();
            if (categoryId != null)
            {
                // The category is fetched by its ID, and its technician object is taken as the
                // owner. A failed fetch, or a category with no technician, adds nothing.
                APIRequest categoryGet = SDPAPIUtil.invokeGetAPI("category", categoryId, "/categories/" + categoryId + "/", null, false, false, false, null);
                if (MessageType.SUCCESS.equals(categoryGet.er.getFinalStatus()))
                {
                    EntityBeanObject categoryBean = (EntityBeanObject) categoryGet.result.er.getData();
                    EntityBeanObject categoryOwnerBean = categoryBean.getEntityBeanObject("technician");
                    if (categoryOwnerBean != null)
                    {
                        Long categoryOwnerId = categoryOwnerBean.optLong("id");
                        userIDs.add(categoryOwnerId);
                    }
                }
            }
        }
        else if ("task_owners".equalsIgnoreCase(placeHolder))
        {
            // All task owner IDs are appended as returned. This branch, like the next three, runs
            // for the association placeholders only when the operation is not DELETE.
            List taskOwners = ProblemAPIUtil.getInstance().getProblemTaskOwnerIds(problemBean.getId());
            userIDs.addAll(taskOwners);
        }
   else if ("associated_incident_techs".equalsIgnoreCase(placeHolder))
        {
            List technicianList = ProblemAPIUtil.getInstance().getAssociatedIncidentsTechnicianList(problemBean.getId());
            userIDs.addAll(technicianList);
        }
        else if ("associated_incident_requesters".equalsIgnoreCase(placeHolder))
        {
            List requesterList = ProblemAPIUtil.getInstance().getAssociatedIncidentsRequesterList(problemBean.getId());
            userIDs.addAll(requesterList);
        }
        else if ("associated_change_owner".equalsIgnoreCase(placeHolder))
        {
            // A problem has at most one associated change owner ID here, and a null result adds
            // nothing.
            Long ownerid = ProblemAPIUtil.getInstance().getAssociatedChangeOwner(problemBean.getId());
            if(ownerid != null)
            {
                userIDs.add(ownerid);
            }
        }
        return userIDs;
    }
}
