/*
 * Connects change records to the action-trigger framework. It loads a change as JSON with its
 * latest approval level attached, computes a field-by-field diff between two such snapshots, and
 * writes history entries when a trigger is invoked and when its result comes back. After a trigger
 * runs, handleReturnOperation walks the returned operations and sends "UPDATE_ROLES" ones to
 * updateChangeFromCustomTrigger. That method resolves roles and users, updates owner, manager and
 * requester in one API call, adds CAB users as approvers through addApprovalViaTrigger, adds other
 * role assignments one at a time, and then runs workflows. Its outcome comes back as a
 * response_status JSON, and a failed status is written to the change history.
 */
package com.calvodex.servicedesk.actionplugin.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module-specific executor for changes; the module name is handed to the ActionExecutor base
 * unchanged.
 */
public class ChangeActionExecutor extends ActionExecutor {
    private static Logger logger = Logger.getLogger(ChangeActionExecutor.class.getName());

    /**
     * Shared helper from ActionExecutionUtil.getInstance(), set once in the constructor.
     * getDiffJSONObject uses it to build id sets, fill name- or id-keyed maps and append diff
     * entries.
     */
    private ActionExecutionUtil actionUtil;

    public ChangeActionExecutor(String module) {
        super(module);
        this.actionUtil = ActionExecutionUtil.getInstance();
    }

    /**
     * Handles a trigger's return JSON. When "message" is present, a history entry records the
     * action name, message and result. Then each element of "operations" is handled in array
     * order. Only UPDATE_ROLES operations change the change record, and only failed outcomes are
     * written to history. Any exception ends the whole pass at the outer catch, so later
     * operations are not processed.
     */
    @Override
    public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
        try {
            // The history entry also reads "result" with get, which throws JSONException when that
            // key is missing. The outer catch then skips all operations.
            if(returnJSON.has("message"))
            {
                populateChangeHistory(entityId, new String[]{executorData.getAdditionalProps().get("actionName").toString(),returnJSON.get("message").toString(), returnJSON.get("result").toString()},"ACTION_TRIGGER_RESULT", new String[]{"Trigger_Name","Trigger_Result","Trigger_Response"});
            }
            JSONArray operationArr=null;
                // optJSONArray gives null when "operations" is absent or is not an array, and then
                // nothing more is done.
                operationArr = returnJSON.optJSONArray("operations");
                if(operationArr!=null){
                for(int p=0;p<operationArr.length();p++)
                {
                    // Thread-local change-management state is reset before each operation, so
                    // every operation starts from the same state.
                    ChangeManagementUtil.getInstance().resetThreadLocal();
                    // Each element must be a JSONObject carrying operation_name and input_data. A
                    // missing key throws and stops the loop for the remaining operations too.
                    JSONObject jsonObj = (JSONObject) operationArr.get(p);
                    String operationName = jsonObj.getString("operation_name");

                    JSONObject inputData = jsonObj.getJSONObject("input_data");
                    JSONObject responseJSON = new JSONObject();

                    Object scriptName = executorData.getAdditionalProps().get("scriptName");
                    // Example: a scriptName of "run.sh $COMPLETE_JSON_FILE" gives true, while
                    // "run.sh" gives false and the role update below is skipped for that
                    // operation.
                    boolean isV1API = scriptName != null && scriptName.toString().contains("$COMPLETE_JSON_FILE");

                    // The operation name is matched ignoring case. Any other name leaves
                    // responseJSON empty, so the null check below skips to the next operation.
                    if("UPDATE_ROLES".equalsIgnoreCase(operationName) && (scriptName == null || isV1API)) { // when no script name is selected, it will be null
                        // The role update runs as the system user, not as the user who triggered
                        // the action.
                        responseJSON = updateChangeFromCustomTrigger(entityId, inputData, ServiceDeskUtil.getInstance().getSystemUser());
                    }

                    JSONObject responseStatusJSON = responseJSON.optJSONObject("response_status");
                    if(responseStatusJSON == null) {
                        continue;
                    }
                    String responseStatus = (String) responseStatusJSON.get("status");

                    // Only a failed status leaves a trace, as a generic history entry plus a log
                    // line with the detailed messages. A success writes nothing here.
                    if(responseStatus.equalsIgnoreCase("failed")){
                        populateChangeHistory(entityId, new String[]{"Error processing the response of Custom Trigger '"+executorData.getAdditionalProps().get("actionName")+"' for the operation: '"+operationName+"'. Kindly refer logs for more details."},"ACTION_TRIGGER_FAILURE", new String[]{"Trigger_Result"});
                        logger.log(Level.INFO,"Custom Trigger Execution for operation {0} Response{1}", new Object[]{operationName,responseStatusJSON.get("messages")});
                    }
                }
                }
        } catch (Exception e) {
            // The exception is only printed. No history entry is added for it, and the operations
            // after the failing one are not processed.
            e.printStackTrace();

        }
    }

    /**
     * Wraps addHistoryEntryForFailure under the "Trigger Result" label. Callers pass messages and
     * columns in matching order, e.g. three values for Trigger_Name, Trigger_Result and
     * Trigger_Response.
     */
    private void populateChangeHistory(Long entityId, String[] messages,String historyDesc,String[] columns){
        ChangeOldUIUtil.getInstance().addHistoryEntryForFailure(entityId,historyDesc,messages,"Trigger Result",columns,null,null,null);
    }

    /**
     * Builds the snapshot used for trigger input and diffs: the change JSON plus an
     * "approval_levels" array. That array has at most one element, the latest level of the
     * change's current stage with its approvals. Returns null when the change is not found or when
     * the outer block throws.
     */
    @Override
    public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
        try
        {
        Long technicianID=ServiceDeskUtil.getInstance().getUserId();

        JSONObject userInfo = additionalProps.get("userInfo") != null ? (JSONObject) additionalProps.get("userInfo") : null;
        Long userID = userInfo != null && userInfo.has("userID") ? new Long(userInfo.get("userID").toString()) : technicianID;
        String key = userInfo != null && userInfo.has("key") ? (String) userInfo.get("key") : null;
        boolean skipAuth = true;
        // The change is read with the skipAuth flag set to true and the last argument set to
        // false.
        JSONObject changeJSON = ChangeODAPIUtil.getInstance().getChange(entityId, skipAuth, false);
        // A missing change returns null before any approval lookup.
        if(changeJSON == null) return null;
            // Approval lookup failures are caught here, so the change JSON is still returned. If
            // the failure comes before the put below, the JSON has no "approval_levels" key at
            // all.
            try {

                // A change without a "stage" object throws here, which lands in the inner catch.
                Long stageId = changeJSON.getJSONObject("stage").getLong("id");
                // The lookup result is expected to carry the level under "approval_level" and its
                // approvals under "approval".
                JSONObject approvalAndLevel = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(entityId, "change", stageId, null, null);
                JSONArray approvalLevelArray = new JSONArray();
                if (approvalAndLevel != null && approvalAndLevel.has("approval_level")) {


                    JSONObject latestApprovalLevel = approvalAndLevel.getJSONObject("approval_level");
                    JSONArray approvals=new JSONArray();
                    // getJSONArray throws when "approval" is absent, so such a result also lands
                    // in the inner catch. An empty "approval" array leaves the level with an empty
                    // "approvals" array.
                    if(approvalAndLevel.getJSONArray("approval").length()>0)
                        approvals = approvalAndLevel.getJSONArray("approval");

                    latestApprovalLevel.put("approvals", approvals);
                    approvalLevelArray.put(latestApprovalLevel);
                }
                // When reached, this sets "approval_levels" even if nothing was found, e.g. []
                // with no level, or [{...level fields, "approvals":[...]}] with one.
                changeJSON.put("approval_levels", approvalLevelArray);
            }catch (Exception e) {
                logger.log(Level.SEVERE, "Error while fetching approval details for change", e);
            }

        return changeJSON;
    }catch(Exception e){
        e.printStackTrace();
        return null;
    }
    }

    /**
     * Runs before the trigger is invoked and records the action name as an invocation entry. The
     * additional props must contain "actionName", or toString throws on null.
     */
    @Override
    public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
        populateChangeHistory(entityId, new String[]{executorData.getAdditionalProps().get("actionName").toString()},"ACTION_TRIGGER_INVOCATION", new String[]{"Trigger_Result"});
    }

    /**
     * Changes offer no trigger menus, so callers get null.
     */
    @Override
    public JSONObject getAllowedMenus(HashMap additionalProps) {
        return null;
    }

    /**
     * No old-DataObject snapshot is built for changes, so null is returned.
     */
    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj, String requestId) {
        return null;
    }

    /**
     * Compares two change snapshots key by key and returns only the differences. Most changed keys
     * are handed to actionUtil.constructDiffJSONForFields. approval_levels, non-V3 custom_fields
     * and non-V3 roles instead write their own entries into diffJSON directly. Keys found only in
     * the new snapshot are added at the end.
     */
    @Override
    protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException {
        JSONObject diffJSON = new JSONObject();
        // Deep copy through a string round trip, so removing keys from clonedJSON never touches
        // newJSON. After the main loop it holds only the keys that oldJSON lacks.
        JSONObject clonedJSON = new JSONObject(newJSON.toString());
        JSONObject approval_levels,eachApproval;
        JSONObject oldapprovalObj;
        JSONArray newapprovalObj,approvalsArray;
        // A snapshot counts as V3 when it has "change_manager". In V3 snapshots, custom_fields and
        // roles use the generic array comparison instead of their own branches.
        boolean isV3 = oldJSON.has("change_manager");
        // An empty old snapshot skips all comparison and returns an empty diff.
        if(oldJSON != null &&  oldJSON.length() > 0)
        {

            Iterator KeyIterator = oldJSON.keys();

            while(KeyIterator.hasNext()) {

                String key = KeyIterator.next().toString();
                Boolean keyValueChanged = false;


                // This branch handles keys present in both snapshots with a non-null old value.
                // Other cases go to the else-if further down.
                if ((oldJSON.get(key) != JSONObject.NULL) && newJSON.has(key)) {
                    if((oldJSON.get(key) instanceof JSONObject) || (oldJSON.get(key) instanceof JSONArray))
                    {
                        // Here the old side holds a single approval object and the new side an
                        // array of levels. The code finds the level whose approvals contain the
                        // same id, compared as strings ignoring case. Example: old {"id":"7"} and
                        // new [{"level":1,"approvals":[{"id":"7"}]}] give
                        // {"approval_levels":[{"level":1,"approvals":[{"old":...,"new":...}]}]}.
                        // keyValueChanged stays false, so no generic field entry follows for this
                        // key.
                        if(key.equalsIgnoreCase("approval_levels"))
                        {

                            oldapprovalObj = (JSONObject) oldJSON.get("approval_levels");
                            newapprovalObj = (JSONArray) newJSON.get("approval_levels");
                            // The old approval must have an "id", or get throws JSONException out
                            // of the method.
                            String approvalId = oldapprovalObj.get("id").toString();

                            int k = 0;
                            for (k = 0; k < newapprovalObj.length(); k++) {

                                approval_levels = (JSONObject) newapprovalObj.get(k);
                                approvalsArray = (JSONArray) approval_levels.get("approvals");

                                for (int l = 0; l < approvalsArray.length(); l++) {
                                    eachApproval = (JSONObject) approvalsArray.get(l);
                                    String apprID = eachApproval.get("id").toString();
                                    if (approvalId.equalsIgnoreCase(apprID)) {
                                        JSONArray levelArray = new JSONArray();
                                        JSONObject diffApprovals = new JSONObject();
                                        diffApprovals.put("old",oldapprovalObj);
                                        diffApprovals.put("new",eachApproval);

                                        JSONArray approvalArray = new JSONArray();
                                        approvalArray.put(diffApprovals);

                                        JSONObject finalJSON = new JSONObject();
                                        finalJSON.put("level",approval_levels.get("level"));
                                        finalJSON.put("approvals",approvalArray);
                                        levelArray.put(finalJSON);

                                        diffJSON.put("approval_levels", levelArray );
                                        // The break only leaves the approvals loop. A later level
                                        // holding the same id would overwrite this entry.
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Object values are changed when the new side is JSON null. Otherwise
                            // they are compared by "value" when the new object has one, and by
                            // "id" if not.
                            if(oldJSON.get(key) instanceof JSONObject) {
                                JSONObject oldValue = (JSONObject) oldJSON.get(key);
                                if (newJSON.get(key) == JSONObject.NULL) {
                                    keyValueChanged = true;
                                } else {
                                    JSONObject newValue = (JSONObject) newJSON.get(key);
                                    String idType="id";
                                    if(newValue.has("value"))
                                    {
                                        idType="value";
                                    }
                                    // state and udf_fields are compared as whole JSON strings
                                    // ignoring case, so any change in a nested field counts.
                                    if(key.equalsIgnoreCase("state") || key.equalsIgnoreCase("udf_fields")) {
                                        String previousState=oldValue.toString();
                                        String currentState=newValue.toString();
                                        if (!previousState.equalsIgnoreCase(currentState)) {
                                            keyValueChanged = true;
                                        }
                                    }
                                    else if (oldValue.has(idType) && newValue.has(idType) && (!(oldValue.get(idType).equals(newValue.get(idType))))) {
                                        keyValueChanged = true;
                                    }
                                }
                            }

                            else if(oldJSON.get(key) instanceof JSONArray)
                            {
                                    JSONArray oldJSONArray = new JSONArray();
                                    JSONArray newJSONArray = new JSONArray();

                                    if(newJSON.has(key)) {
                                        // The new value must also be an array here, or the cast
                                        // throws ClassCastException.
                                        newJSONArray = (JSONArray) newJSON.get(key);
                                    }
                                    if(oldJSON.has(key)) {
                                        oldJSONArray = (JSONArray) oldJSON.get(key);
                                    }

                                    // The generic array comparison is used for every array key in
                                    // V3 snapshots, and for any key other than custom_fields and
                                    // roles otherwise.
                                    if(isV3 || !(key.equalsIgnoreCase("custom_fields") || key.equalsIgnoreCase("roles")))
                                    {
                                        if(oldJSONArray.length() > 0 && newJSONArray.length() > 0)
                                        {
                                            Set firstValueSet = new HashSet();
                                            Set secondValueSet = new HashSet();
                                            Boolean areUnEqualArrays = false;
                                            // Different lengths mean changed. With equal lengths,
                                            // the result is changed only when the new ids are not
                                            // all in the old set. Example: [{id:1},{id:2}] vs
                                            // [{id:2},{id:1}] is unchanged, but vs [{id:1},{id:3}]
                                            // it is changed. Two empty arrays count as unchanged.
                                            if(oldJSONArray.length() != newJSONArray.length()) {
                                                keyValueChanged = true;
                                            }
                                            else
                                            {
                                                firstValueSet = actionUtil.getIDAsSet(oldJSONArray, "id");
                                                secondValueSet = actionUtil.getIDAsSet(newJSONArray, "id");
                                                keyValueChanged = !firstValueSet.containsAll(secondValueSet);
                                            }
                                        }
                                        else if(oldJSONArray.length() > 0 && newJSONArray.length() == 0)
                                        {
                                            keyValueChanged = true;
                                        }
                                        else if (oldJSONArray.length() == 0 && newJSONArray.length() > 0)
                                        {
                                            keyValueChanged = true;
                                        }
                                    }
                                    else if (key.equalsIgnoreCase("custom_fields"))
                                    {

                                        // Non-V3 custom fields are compared by name. Each side's
                                        // elements go into a map keyed by "name", built from their
                                        // "value" and "label" sub-keys, and index 0 of each stored
                                        // list is the entry compared. The diff entries go straight
                                        // into udfArray, and nothing is compared when either array
                                        // is empty.
                                        JSONArray udfArray = new JSONArray();
                                        if(oldJSONArray.length() > 0 && newJSONArray.length() > 0)
                                        {
                                            JSONObject firstElement, secondElement;
                                            HashMap valueMap = new HashMap();
                                            HashMap secondValueMap = new HashMap();
                                            String[] subKeys = {"value", "label"};

                                            for (int k = 0; k < oldJSONArray.length(); k++) {
                                                firstElement = (JSONObject) oldJSONArray.get(k);
                                                actionUtil.populateMapFromGivenJSON(firstElement, "name", subKeys, valueMap);
                                            }


                                            for (int k = 0; k < newJSONArray.length(); k++) {
                                                secondElement = (JSONObject) newJSONArray.get(k);
                                                actionUtil.populateMapFromGivenJSON(secondElement, "name", subKeys, secondValueMap);

                                            }

                                            Iterator keyIterator = valueMap.keySet().iterator();
                                            while (keyIterator.hasNext()) {
                                                String udfKey = (String) keyIterator.next();
                                                ArrayList vl1 = (ArrayList) valueMap.get(udfKey);
                                                ArrayList vl2 = (ArrayList) secondValueMap.get(udfKey);

                                                // A field present on both sides adds an entry when
                                                // exactly one side is JSON null or both are non-null
                                                // and unequal. Two JSON nulls add nothing. Example:
                                                // "High" vs "Low" adds an entry, and "High" vs
                                                // "High" does not. A field missing on the new side
                                                // adds an entry with a null new list.
                                                if (vl2 != null) {
                                                    if (!vl1.get(0).equals(JSONObject.NULL) && vl2.get(0).equals(JSONObject.NULL)) {
                                                        actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
                                                    } else if (!vl1.get(0).equals(JSONObject.NULL) && !vl2.get(0).equals(JSONObject.NULL)) {
                                                        if(!(vl1.get(0).equals(vl2.get(0)))) {
                                                            actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
                                                        }
                                                    }
                                                    else if(vl1.get(0).equals(JSONObject.NULL) && !vl2.get(0).equals(JSONObject.NULL))
                                                    {
                                                        actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
                                                    }
                                                } else {
                                                    actionUtil.constructDiffJSONForUDF(udfKey, vl1, null, udfArray);
                                                }
                                                // Each name handled here is removed from the new
                                                // map, so the loop below sees only fields that
                                                // appear in the new snapshot alone.
                                                secondValueMap.remove(udfKey);
                                            }

                                            Iterator secondKeyIterator = secondValueMap.keySet().iterator();

                                            while (secondKeyIterator.hasNext()) {
                                                String udfKey = (String) secondKeyIterator.next();
                                                ArrayList vl1 = (ArrayList) secondValueMap.get(udfKey);

                                                // A new-only field is added when its first entry is
                                                // not Java null. A JSON null entry still passes this
                                                // check.
                                                if (vl1.get(0) != null) {
                                                    actionUtil.constructDiffJSONForUDF(udfKey, null, vl1, udfArray);
                                                }
                                            }
                                        }
                                        // The custom_fields diff is written only when some field
                                        // differed. keyValueChanged stays false, so no generic
                                        // entry is added as well.
                                        if(udfArray.length() > 0) {
                                            diffJSON.put(key, udfArray);
                                        }
                                    }
                                    else if(key.equalsIgnoreCase("roles"))
                                    {
                                        // Old and new role arrays are walked with the same index,
                                        // so the new array needs at least as many elements as the
                                        // old one, or get throws. Only roles whose "users" is a
                                        // non-empty array go into the maps, keyed by role id with
                                        // their users and name.
                                        JSONArray oldroleObj = (JSONArray) oldJSON.get("roles");
                                        JSONArray newroleObj = (JSONArray) newJSON.get("roles");

                                        HashMap oldMap = new HashMap();
                                        HashMap newMap = new HashMap();


                                        for(int k = 0; k < oldroleObj.length(); k++)
                                        {

                                           JSONObject oldrole = (JSONObject) oldroleObj.get(k);

                                            if(oldrole.get("users") instanceof JSONArray && ((JSONArray)oldrole.get("users")).length() > 0)
                                            actionUtil.populateMapFromGivenJSON(oldrole, "id", new String[]{"users", "name"}, oldMap);
                                            JSONObject newrole = (JSONObject) newroleObj.get(k);

                                            if(newrole.get("users") instanceof JSONArray && ((JSONArray) newrole.get("users")).length() > 0)
                                            actionUtil.populateMapFromGivenJSON(newrole, "id", new String[]{"users", "name"}, newMap);
                                        }
                                        if(oldMap.keySet().isEmpty() && newMap.keySet().isEmpty())
                                        {
                                            if(!oldMap.keySet().isEmpty()) {
                                                diffJSON.put("roles", oldJSON.get("roles"));
                                            } else if(!newMap.keySet().isEmpty()) {
                                                diffJSON.put("roles", newJSON.get("roles"));
                                            }
                                        }
                                        else
                                        {
                                            // Each old role id is checked against the new map.
                                            // User lists of different lengths differ; equal
                                            // lengths differ when the new user ids do not include
                                            // all old ones; a role missing on the new side
                                            // differs. Example: role 5 with users [{id:1}] old and
                                            // [{id:2}] new differs, and
                                            // constructDiffJSONForRoles(5, newList, oldList, ...)
                                            // is called, with the new list passed first.
                                            Iterator oldIterator = oldMap.keySet().iterator();
                                            JSONArray diffArray = new JSONArray();
                                            while(oldIterator.hasNext())
                                            {
                                                String id = oldIterator.next().toString();
                                                ArrayList newList;
                                                ArrayList oldList;
                                                if(newMap.containsKey(id))
                                                newList = (ArrayList) newMap.get(id);
                                                else
                                                    newList = null;
                                                oldList = (ArrayList) oldMap.get(id);
                                                // Removing the id leaves only roles that gained
                                                // users for the pass below.
                                                newMap.remove(id);
                                                Boolean differs = false;

                                                if(newList != null && oldList != null)
                                                {
                                                    JSONArray newUserList = (JSONArray) newList.get(0);
                                                    JSONArray oldUserList = (JSONArray) oldList.get(0);
                                                    if(newUserList.length() != oldUserList.length())
                                                    {
                                                        differs = true;
                                                    }
                                                    else
                                                    {

                                                        Set newSet = actionUtil.getIDAsSet(newUserList, "id");
                                                        Set oldSet = actionUtil.getIDAsSet(oldUserList, "id");
                                                        if (!newSet.containsAll(oldSet)) {
                                                            differs = true;
                                                        }
                                                    }
                                                }
                                                else if(newList == null)
                                                {
                                                    differs = true;
                                                }
                                                else if(oldList == null)
                                                {
                                                    differs = true;
                                                }
                                                if(differs)
                                                {
                                                    diffArray = actionUtil.constructDiffJSONForRoles(new Long(id), newList , oldList, diffArray);
                                                }
                                            }
                                            // Roles with users only in the new snapshot are added
                                            // with a null old list.
                                            if(!newMap.isEmpty())
                                            {
                                                Iterator newIterator = newMap.keySet().iterator();
                                                Long id;
                                                while(newIterator.hasNext())
                                                {
                                                    Object idKey = newIterator.next();
                                                    id = Long.valueOf(idKey.toString());
                                                    diffArray = actionUtil.constructDiffJSONForRoles(id, (ArrayList) newMap.get(idKey) , null, diffArray);
                                                }
                                            }
                                            // roles is written only when at least one role
                                            // differed.
                                            if(diffArray.length() > 0)
                                                diffJSON.put("roles", diffArray);
                                        } //else at least one of the role maps is non empty
                                    } //if (key == "roles")
                            } //else if(oldValue instanceof JSONArray)

                        } //else not approval


                    } //if(oldValue instanceof JSONObject || JSONArray)
                    else
                    {
                        // Plain values are compared as strings ignoring case, so "Open" vs "open"
                        // is unchanged and 3 vs "3" is also unchanged.
                        String oldValue = oldJSON.get(key).toString();
                        String newValue = newJSON.get(key).toString();
                        if(!oldValue.equalsIgnoreCase(newValue)) {
                            keyValueChanged = true;
                        }
                    }
                } //newJSON and oldJSON Both have key
                else if ((!newJSON.has(key) && oldJSON.get(key) != JSONObject.NULL) ||  (newJSON.has(key) && newJSON.get(key) != JSONObject.NULL))
                {
                    keyValueChanged = true;
                }



                if(keyValueChanged)
                {
                    // Scalars, objects, generic arrays and removed keys all get their diff entry
                    // through this shared helper.
                    actionUtil.constructDiffJSONForFields(key, oldJSON, newJSON, diffJSON);

                }
                // Each old key is removed from the clone whether it changed or not, so the clone
                // ends up holding only keys added in the new snapshot.
                clonedJSON.remove(key);
            } //WhileKeyIterator hasNext

            if(clonedJSON.length() > 0)
            {
                Iterator newIterator = clonedJSON.keys();
                while(newIterator.hasNext())
                {
                    Object key = newIterator.next();

                    // approval_levels is left out here, as it is only diffed through the approval
                    // match above.
                    if (!key.equals("approval_levels")) {
                        actionUtil.constructDiffJSONForFields(key, oldJSON, newJSON, diffJSON);
                    }
                }
            }
        }

        return diffJSON;
    }

    /**
     * Applies a custom trigger's role update to a change and reports the outcome as
     * {"response_status":{"id":changeId,"status":"success"|"failed","messages":[...]}}. Roles are
     * resolved first, and users are sorted into owner, manager, requester, CAB approvers or other
     * role assignments. Those are then applied through the API in that order, and workflows run
     * last. Failures are caught and turned into a failed status with one message. Calls made
     * before a failure stay applied.
     */
    private JSONObject updateChangeFromCustomTrigger(Long changeId, JSONObject input_data, Long userId) throws Exception{

        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject message,responseStatus,response;
        JSONArray statusMsgs = new JSONArray();


        JSONObject changeData,role,roleJson,roleToBeUpdated,userToBeAssigned,response_json,changeJson;
        JSONArray roles,users,rolesToBeUpdated = new JSONArray();
        Long roleId;
        Long crId = null, cmId = null, coId = null, usrid;
        String roleName,userType, urlPath,internalName,mailId;
        JSONObject SearchRule;
        JSONObject listInfo;
        APIRequest apiRequest;
        NavigationInfo navInfo;

        boolean success = false;

        String[] cabUsers=null;

        try
        {
            changeData = input_data;

            // Without a "change" object the update fails with a not-found message naming "change".
            if(!input_data.has("change"))
            {
                throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.entity.notfound", new Object[]{ "change"}));
            }

            changeData = input_data.getJSONObject("change");

            // A missing "roles" array throws JSONException, which gives the JSON parse error
            // message.
            roles = changeData.getJSONArray("roles");

            for(int i=0; i<roles.length() && roles != JSONObject.NULL; i++)
            {
                role = roles.getJSONObject(i);
                roleId = null;

                // A role is found by "id" through the change-role admin API, or by exact "name"
                // through a list search. With neither key the update fails before any API write.
                if (role.has("id"))
                {
                    roleId = role.getLong("id");
                    roleJson = ChangeAdminODAPIUtil.getInstance().getChangeRolesThroAPI(roleId).optJSONObject("change_role");
                }
                else if(role.has("name"))
                {
                    roleName = role.getString("name");
                    SearchRule = new JSONObject().put("field","name");
                    SearchRule.put("condition", "=");
                    SearchRule.put("value", roleName);
                    listInfo = new JSONObject().put("search_criteria", SearchRule);
                    apiRequest = SDPAPIUtil.invokeListAPICall("change_role", listInfo,null,null,false,false);

                    // Only the first search match is used. With no match, optJSONObject gives null
                    // and getLong throws NullPointerException, which ends as the general server
                    // error message.
                    roleJson = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("change_roles").optJSONObject(0);
                    roleId = roleJson.getLong("id");
                    if(roleId == null)
                    {
                        throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.invalid.values", new Object[]{"roles", "name", roleName}));
                    }
                }
                else
                {
                    throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]{"roles.id or roles.name"}));
                }
                // internal_name decides how the users are applied. A user_type of SUPGRP means the
                // entries are read from "groups" instead of "users".
                internalName=roleJson.getString("internal_name");
                userType=roleJson.getString("user_type");
                users=null;
                JSONArray groups = null;

                // Example: a SUPGRP role must carry "groups", and any other role must carry
                // "users". Otherwise the error names the key that was expected.
                if(role.has("users") && !userType.equals("SUPGRP")){
                    users=role.getJSONArray("users");
                }
                else if(role.has("groups") && userType.equals("SUPGRP")){
                    users=role.getJSONArray("groups");
                }
                else{

                    if(userType.equals("SUPGRP"))
                    {
                        throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]{"roles.groups"}));
                    }
                    else if(!userType.equals("SUPGRP"))
                        throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]{"roles.users"}));
                }
                // The CAB array is sized to this role's entry count and filled by index. A second
                // CAB role in the input replaces the first one's array.
                if(internalName.equals("CAB"))
                    cabUsers = new String[users.length()];

                for(int j=0; j<users.length(); j++)
                {
                    JSONObject user = users.getJSONObject(j);
                    usrid=null;
                    // A user is given by "id" or looked up by "email". An email with no matching
                    // user fails the update with an invalid-value error.
                    if(user.has("id")) {
                        usrid = user.getLong("id");
                    }
                    else if(user.has("email")) {
                        mailId = user.getString("email");
                        usrid = HdServiceDeskUtil.getInstance().getUserIdForMail(mailId);
                        if (usrid == null) {
                            throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.invalid.values", new Object[]{"roles", "email", mailId}));

                        }
                    }else
                    {
                        throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]{"roles.users.id or roles.users.mail"}));
                    }

                    // Owner, manager and requester take only the first user listed, through the
                    // break. Example: ChangeManager users [{id:10},{id:11}] set cmId to 10. A
                    // later role of the same kind overwrites the id.
                    if (internalName.equals("ChangeOwner"))
                    {
                        coId = usrid;
                        break;
                    }
                    else if(internalName.equals("ChangeManager"))
                    {
                        cmId = usrid;
                        break;
                    }
                    else if(internalName.equals("ChangeRequester"))
                    {
                        crId = usrid;
                        break;
                    }
                    else {

                        // CAB ids are collected as strings. Each other entry is queued as one
                        // role-user or role-group pair, e.g. {"role":{"id":r},"user":{"id":u}}, to
                        // be added after the CAB step.
                        if(internalName.equals("CAB"))
                            cabUsers[j]=usrid.toString();
                        else {
                            roleToBeUpdated = new JSONObject();
                            roleToBeUpdated.put("id", roleId);

                            userToBeAssigned = new JSONObject();
                            userToBeAssigned.put("id", usrid);

                            if (userType.equals("SUPGRP"))
                                rolesToBeUpdated.put(new JSONObject().put("role",roleToBeUpdated).put("group", userToBeAssigned));
                            else
                                rolesToBeUpdated.put(new JSONObject().put("role",roleToBeUpdated).put("user", userToBeAssigned));
                        }
                    }


                } // users for loop

            } // roles for loop

            // Owner, manager and requester are sent together in one UPDATE call as the given user,
            // and only the ones set above are included.
            if(cmId != null || crId != null || coId != null) {
                changeJson = new JSONObject();
                if(cmId != null)
                {
                    changeJson.put("change_manager", new JSONObject().put("id", cmId));
                }
                if(coId != null)
                {
                    changeJson.put("change_owner", new JSONObject().put("id", coId));
                }
                if(crId != null)
                {
                    changeJson.put("change_requester", new JSONObject().put("id", crId));
                }

                apiRequest = SDPAPIUtil.invokeAPICall("change", changeId, EntityOperation.UPDATE, changeJson, null, null, false, userId, false, null);
                response_json = apiRequest.result.getResultJSON(EntityOperation.UPDATE);
            }

            // The CAB step runs only when a CAB role was in the input.
            if(cabUsers!=null) {

                ArrayList<String> cabUsersToBeAdded = new ArrayList<String>();
                ArrayList<String> cabUsersToBeRemoved = new ArrayList<String>();

                // The ids of all CAB members, used to check every requested CAB user.
                Set<Long> allCABMembersIds = AccessTheChange.getInstance().getAllCABMembers().keySet();

                // Current approvers of the change come from the APPROVERID column of the
                // ApprovalDetails rows, kept as strings.
                DataObject approvalsDO = CMApprovalUtil.getInstance().getApprovalsDOForEntity(changeId, "change");
                Iterator<Row> iter= approvalsDO.getRows("ApprovalDetails");
                while(iter.hasNext()){
                    Row row= iter.next();
                    cabUsersToBeRemoved.add(row.get("APPROVERID").toString());
                }
                // cabApprovers is a separate copy, so the removals from the other list in the loop
                // below do not change the already-approver check.
                ArrayList<String> cabApprovers = new ArrayList<String>(cabUsersToBeRemoved);

                // Every CAB user must be a CAB member, or the update fails with a roles error.
                // A user already an approver of the change is not added again. Other duplicate
                // ids in the input are kept as duplicates.
                for (int j=0; j<cabUsers.length; j++) {
                    // Ids are checked as Long against the member set and as strings against the
                    // approver lists.
                    usrid = new Long(cabUsers[j]);
                    if (!allCABMembersIds.contains(usrid)) {
                        // Every id is checked before any approver is added, so a single non-member
                        // stops this CAB list from being added at all.
                        throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.update.roles.error", new Object[]{usrid, ""}));
                    }
                    if(cabUsersToBeRemoved.contains(usrid.toString()))
                    {
                        cabUsersToBeRemoved.remove(usrid.toString());
                    }
                    if(!cabApprovers.contains(usrid.toString()))
                    {
                        cabUsersToBeAdded.add(usrid.toString());
                    }
                }
                // Only ids that are not yet approvers are passed on.
                addApprovalViaTrigger(changeId,cabUsersToBeAdded, userId);

            }

            for (int roleIndex = 0; roleIndex < rolesToBeUpdated.length(); roleIndex++)
            {
                JSONObject currentRoleJson = rolesToBeUpdated.getJSONObject(roleIndex);
                // Each queued pair is posted on its own as an ADD on change_to_change_role, e.g.
                // under "/changes/42/roles".
                urlPath = "/changes/" + changeId + "/" + "roles" ;

                navInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
                apiRequest = SDPAPIUtil.invokeAPICall("change_to_change_role", null, EntityOperation.ADD, currentRoleJson, navInfo, null, false, userId, false, null);
                response_json = apiRequest.result.getResultJSON(EntityOperation.UPDATE);

            }
            boolean hasStageChanged = false;
            boolean isStatusUpdate=false;
            // Workflows run once after all updates, with the status-update and stage-changed flags
            // both false.
            ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeId, null, isStatusUpdate, hasStageChanged, null);

            // The success message is reached only when every step above finished without an
            // exception.
            message = new JSONObject();
            message.put("type", "success");
            message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.update.success"));
            statusMsgs.put(message);
            success = true;
        }
        catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON parse exception occured when updating Change from custom trigger: ", e.getMessage());
            message = new JSONObject();
            message.put("type", "failed");
            message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.json.parse.error"));
            statusMsgs.put(message);
        }
        catch (ServiceDeskException e) {
            logger.log(Level.SEVERE, "SD exception occured when updating Change from custom trigger: ", e.getMessage());
            message = new JSONObject();
            message.put("type", "failed");
            String statusmsg = e.getMessage();
            if("sdp.api.change.get.nopermission".startsWith(statusmsg)){
                statusmsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(statusmsg);
            }
            message.put("message", statusmsg);
            statusMsgs.put(message);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured when updating Change from custom trigger: ", e.getMessage());
            message = new JSONObject();
            message.put("type", "failed");
            message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.server.error"));
            statusMsgs.put(message);
        }

        // Example of a failed result:
        // {"response_status":{"id":42,"status":"failed","messages":[{"type":"failed","message":"..."}]}}.
        // handleReturnOperation reads this status.
        responseStatus = new JSONObject();
        responseStatus.put("id", changeId);
        responseStatus.put("status", success ? "success" : "failed");
        responseStatus.put("messages", statusMsgs);

        response = new JSONObject();
        response.put("response_status", responseStatus);

        return response;

    }


    /**
     * Adds the given users as approvers in the Approval stage. When the change has no current
     * approval level there, one level is created holding all of them, even if the list is empty.
     * Otherwise each user is added to the current level with one API call each.
     */
    private void addApprovalViaTrigger(Long changeId, ArrayList<String> cabUsers,Long userId) throws Exception{

		// The stage id is looked up by the name "Approval" and is used both for the level lookup
		// and for a new level.
		Long stageId= ChangeAdminUtil.getInstance().getStageId("Approval");

        Long approvalLevelId=MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(changeId, "change", stageId, "change_approval_level");

        String approver;

        if(approvalLevelId==null){

            JSONArray approvals = new JSONArray();

            for (int i=0;i<cabUsers.size();i++) {

                approver=cabUsers.get(i);

                approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
            }
            SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject inputJSON = new JSONObject();
            // The new level's name comes from a resource bundle for the given user.
            inputJSON.put("name", bnd.getString("change.mla.level.name.createdfrom.customtrigger"));

            JSONObject rule = new JSONObject();
            // The rule is sent as type "percent" with value "100", both as strings.
            rule.put("type","percent");
            rule.put("value","100");

            inputJSON.put("rule",rule);
            inputJSON.put("approvals",approvals);
            inputJSON.put("stage",stageId);


            String url = "/changes/" + changeId + "/" + "approval_levels" + "/";
            HashMap<String, Long> requestParams = new HashMap<String, Long>();
            requestParams.put("stageid", stageId);
            // The level and its approvals are created in one add call on change_approval_level as
            // the given user.
            SDPAPIUtil.invokeAddAPI("change_approval_level", url, inputJSON, userId, false, false, false, false, null,false,false);

        }
        else{
            for (int i=0;i<cabUsers.size();i++) {

                approver=cabUsers.get(i);
                // Example path: "/changes/42/approval_levels/9/approvals/". Each approver is
                // posted separately, so a failure partway leaves the earlier approvers added.
                String url = "/changes/" + changeId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/";

                SDPAPIUtil.invokeAddAPI("approval", url, new JSONObject().put("approver", new JSONObject().put("id", approver)), userId, false, false, false, false, null,false,false);

            }
        }
    }
}
