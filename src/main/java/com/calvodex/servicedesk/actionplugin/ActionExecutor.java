/*
 * Provides the base class for module action plugins. The central method is performMenuAction. It
 * maps the executor type to an implementing class and builds the entity JSON, the old-data JSON
 * and their diff through subclass hooks. For auto-integration calls it queues a one-time job,
 * placing the data inline or in a file depending on size. For all other calls it runs the action
 * at once, calling handlePreInvokeAction before the action and handleReturnOperation after it.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ActionExecutor {

    protected HashMap<String, ArrayList<ActionData>> actionMap = new HashMap();
    private static Logger logger = Logger.getLogger(ActionExecutor.class.getName());
    /**
     * Module name supplied by the subclass through the protected constructor.
     */
    protected String module = null;


    protected ActionExecutor(String module)
    {
        this.module = module;
    }
    /**
     * After Action invocation,
     * the return json should be handled appropriately and change the entity fields as per the requirement.
     */
    public abstract void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData);

    /**
     * Data Object fetched has to be handled appropriately and sent as JSON .
     */
    public abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps);


    /**
     * Turns a stored old DataObject into JSON; performMenuAction uses it only when no old_JSON is
     * passed in.
     */
    protected abstract JSONObject fetchOldDataObjectAsJSON(DataObject oldDataObject, String entityId);

    /**
     * Computes the change set between the old JSON and the current entity JSON; on both paths it
     * is sent to the action as the diff.
     */
    protected abstract JSONObject getDiffJSONObject(JSONObject oldDataObjectJSON, JSONObject entityJSONObject);


    /**
     * Called before invoking the action.
     */
    public abstract void handlePreInvokeAction(Long entityId, ExecutorData executorData);


    /**
     * This method returns only the allowed menu items from the provided items array.
     */
    public abstract JSONObject getAllowedMenus(HashMap additionalProps);


    /**
     * The additionalProps map must be non-null, because it is read at once. The method returns an
     * empty JSON when the action is queued and the action's result otherwise.
     */
    public JSONObject performMenuAction(Long entityId, HashMap additionalProps) throws Exception {
        String invokeClass = (String) additionalProps.get("executorClass");
        String exeType = (String) additionalProps.get("EXECUTORTYPE");
        // The script, custom_function and webhook types each use a fixed executor class. Any other
        // type uses the executorClass value itself as the class name.
        if ("script".equalsIgnoreCase(exeType)) {
            invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
            additionalProps.put("scriptName", additionalProps.get("executorClass"));       //scriptname is always the executorClass
        } else if ("custom_function".equalsIgnoreCase(exeType)) {
            invokeClass = "com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor";
        } else if ("webhook".equalsIgnoreCase(exeType)) {
            invokeClass = "com.calvodex.sdpod.v3api.integrations.WebhookExecutor";
        }
        // Old data defaults to an empty JSON. When old_JSON is present it overrides any JSON built
        // from Old_Data_Object.
        JSONObject oldDataObjectJSON = new JSONObject();
        if (additionalProps != null && additionalProps.containsKey("Old_Data_Object")) {
            DataObject oldDataObject = (DataObject) additionalProps.get("Old_Data_Object");
            if (oldDataObject != null) {
                oldDataObjectJSON = fetchOldDataObjectAsJSON(oldDataObject, entityId.toString());
            }
        }
        if (additionalProps != null && additionalProps.containsKey("old_JSON")) {
            oldDataObjectJSON = (JSONObject) additionalProps.get("old_JSON");
        }
        JSONObject entityJSONObject = fetchEntityAsJSON(entityId, additionalProps);
        JSONObject diffJSONObject = getDiffJSONObject(oldDataObjectJSON, entityJSONObject);

        JSONObject returnJSON = new JSONObject();
        logger.log(Level.INFO, "invokeClass::::::::::::{0} ; additionalProps.containsKey('isFromAutoIntegration'): {1}", new Object[]{invokeClass, additionalProps.containsKey("isFromAutoIntegration")});
        // Queued path: returnJSON stays empty, and when EXECUTORTYPE is null nothing is queued at
        // all.
        if (additionalProps != null && (additionalProps.containsKey("isFromAutoIntegration"))) {
            if (exeType != null) {
                JSONObject jobInputJson = new JSONObject();
                jobInputJson.put("ENTITY_ID", entityId);
                jobInputJson.put("invokeClass", invokeClass);
                jobInputJson.put("executorClass", (String) additionalProps.get("executorClass"));
                jobInputJson.put("actionName", (String) additionalProps.get("actionName"));
                jobInputJson.put("EXECUTOR_MODULE", (String) additionalProps.get("EXECUTOR_MODULE"));
                jobInputJson.put("EXECUTORTYPE", (String) additionalProps.get("EXECUTORTYPE"));
                if (additionalProps.containsKey("is_empty_crit")) {
                    jobInputJson.put("is_empty_crit", (Boolean)additionalProps.get("is_empty_crit"));
                }
                jobInputJson.put("LOGIN_NAME", (String) additionalProps.get("LOGIN_NAME"));
                jobInputJson.put("LOGGEDIN_USER_NAME", (String) additionalProps.get("LOGGEDIN_USER_NAME"));
                if(additionalProps.containsKey("operation")) {
                    jobInputJson.put("operation", (String) additionalProps.get("operation"));
                }
                // Estimates the payload size by adding string lengths. For example, an entity of
                // 3000 characters plus a diff of 500 gives 3500 and stays inline for a script. A
                // webhook with 800 characters of old data reaches 4300 and goes to a file.
                int jsonLenth = entityJSONObject.toString().length() + diffJSONObject.toString().length();
                if ("custom_function".equalsIgnoreCase(exeType)) {
                    jsonLenth += oldDataObjectJSON.toString().length();
                    jobInputJson.put("custom_function_id", (Long) additionalProps.get("custom_function_id"));
                }
                if ("webhook".equalsIgnoreCase(exeType)) {
                    jsonLenth += oldDataObjectJSON.toString().length();
                    jobInputJson.put("webhook_id", (Long) additionalProps.get("webhook_id"));
                }

                // Large payloads are written to a file instead of being stored in the job input
                if (jsonLenth > 4000) {
                    logger.log(Level.FINE, "Going to create json file for entityId: {0}", entityId);
                    // The file receives the entity, diff and old JSON together with the
                    // properties, and the job carries only the file path.
                    String jsonFilePath = JSONUtil.getInstance().createJSONFile(entityId + "", entityJSONObject, diffJSONObject, oldDataObjectJSON, additionalProps);
                    jobInputJson.put("COMPLETE_JSON_FILE_PATH", jsonFilePath);
                } else {
                    // On the inline path, old data is added only for custom functions and
                    // webhooks.
                    jobInputJson.put("data", entityJSONObject);
                    jobInputJson.put("diff", diffJSONObject);
                    if ("custom_function".equalsIgnoreCase(exeType) || "webhook".equalsIgnoreCase(exeType)) {
                        jobInputJson.put("old_data", oldDataObjectJSON);
                    }
                }

                // Queued as a one-time EXTERNAL_ACTION_JOB; the job carries the invoke class and
                // ids it needs to run the action later.
                JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);

            }
        } else {
            // Inline path: the executor data bundles the properties, entity JSON and diff, and its
            // last argument is null.
            ExecutorData executorData = new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, null);
            try {
                handlePreInvokeAction(entityId, executorData);
                // The action class is resolved from the class name chosen above.
                ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
                returnJSON = actionInfClass.execute(executorData);
                // A null result skips the return hook, and null is then returned to the caller.
                if (returnJSON != null) {
                    handleReturnOperation(entityId, returnJSON, executorData);
                }
            } catch (Exception e) {
                // Any exception, including one from either hook, is turned into a failure result
                // that is passed back through handleReturnOperation. An exception thrown inside
                // that second call propagates to the caller.
                e.printStackTrace();
                returnJSON.put("result", "failure");
                returnJSON.put("message", e.getMessage());
                handleReturnOperation(entityId, returnJSON, executorData);
            }
        }
        return returnJSON;

    }
}
