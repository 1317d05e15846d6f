/*
 * Runs an external action and turns its reply into further work. fireAction picks the runner by
 * action type: a webhook HTTP call, a custom function, a loaded ActionInterface class, or
 * otherwise a script process. Each runner yields a JSON result that is stored as the action's
 * result JSON. A "result" of "failed" marks the action failed, and each entry of the "operation"
 * array goes to the dispatcher class registered for its OPERATIONNAME. The executor data is either
 * given to the constructor or built on the first fire, and the return-operation dispatchers share
 * it.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a custom script (a command given the entity's data as a JSON file), a Java class (an
 * ActionInterface), a custom function (by id, with the entity's data) or a webhook, then carries out the operations it hands back ("operation": a list of
 * {OPERATIONNAME, INPUT_DATA}) through the return-operation dispatchers of the action.
 */
public class ExternalActionDispatcher extends AbstractActionDispatcher {

    private static final Logger LOGGER = Logger.getLogger(ExternalActionDispatcher.class.getName());
    /**
     * Bounds both a script process and a webhook request, in seconds.
     */
    private static final long SCRIPT_TIMEOUT_SECONDS = 60;

    protected ExternalActionDetail externalActionDetail;
    /**
     * Null until fireAction builds it, unless it is given to the second constructor.
     */
    protected ExternalActionExecutorData executorData;

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        // The cast fails with a ClassCastException for any detail that is not an
        // ExternalActionDetail.
        this.externalActionDetail = (ExternalActionDetail) actionDetail;
    }

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData) {
        super(workFlowExecutionIO, null);
        this.executorData = executorData;
        // The detail travels in the additional props under EXTERNAL_ACTION_DETAIL; when it is
        // missing or of another class, externalActionDetail stays null and fireAction records a
        // failure.
        Object detail = executorData == null || executorData.getAdditionalProps() == null ? null : executorData.getAdditionalProps().get("EXTERNAL_ACTION_DETAIL"); //No I18N
        this.externalActionDetail = detail instanceof ExternalActionDetail ? (ExternalActionDetail) detail : null;
        this.actionDetail = externalActionDetail;
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        // Recorded as a failure rather than thrown, so the run goes on with its next action.
        if (externalActionDetail == null) {
            addActionFailure("No external action to run"); //No I18N
            return;
        }
        if (executorData == null) {
            // Without a WorkFlowRuleUtil for the module, the data is just the new entity object
            // with an empty map and empty JSONs; otherwise the util builds it from the run and the
            // bindings.
            WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(externalActionDetail.getModule()).orElse(null);
            executorData = util == null ? new ExternalActionExecutorData(new HashMap(), bindings.getNewEntityObject(), new JSONObject(), new JSONObject())
                    : util.getExecutorData(workFlowExecutionIO, bindings, externalActionDetail, new HashMap());
        }
        JSONObject result;
        if (externalActionDetail.getActionType() == WorkFlowConfig.ActionType.WEBHOOK) {
            // For a webhook the command holds the request description as JSON text; invalid JSON
            // throws out of fireAction.
            result = invokeWebhook(new JSONObject(externalActionDetail.command), bindings);
        } else if (externalActionDetail.getActionType() == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
            JSONObject arguments = new JSONObject().put(externalActionDetail.getModule(), executorData.getDataJSON() == null ? new JSONObject() : executorData.getDataJSON());
            // Here the command is the function's id as text, so " 42 " becomes 42; the entity data
            // goes in under the module name as its key.
            result = CustomFunctionUtil.executeScript(Long.valueOf(externalActionDetail.command.trim()), arguments);
        } else if (externalActionDetail.getActionType() == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
            // The command is a fully qualified class name; the class needs a no-argument
            // constructor and must implement ActionInterface.
            ActionInterface plugin = (ActionInterface) Class.forName(externalActionDetail.command).getDeclaredConstructor().newInstance();
            result = plugin.execute(executorData);
        } else {
            result = runScript(externalActionDetail.command, executorData);
        }
        // A null result is stored as an empty JSON, so the result JSON set here is never null.
        actionResult.actionResultJSON = result == null ? new JSONObject() : result;
        // Only an explicit "result" of "failed", in any letter case, marks failure; a missing
        // result key counts as success.
        if (result != null && "failed".equalsIgnoreCase(result.optString("result"))) { //No I18N
            addActionFailure(result.optString("message", "External action failed")); //No I18N
        }
        // Return operations run even when the action has reported a failure.
        handleReturnOperations(bindings, result);
    }

    /**
     * Runs the command with the path of a JSON file holding the entity's data as its last
     * argument, from integration/custom_scripts; its output, when JSON, is the result. A command
     * that is a single name (an executor file of integration/custom_scripts/executor_files, as
     * menus name them) runs through SDPScriptExecutor.
     */
    protected JSONObject runScript(String command, ExternalActionExecutorData data) throws Exception {
        // Scripts run with integration/custom_scripts under the root directory as their working
        // directory; the folder is created just before the process starts if it is missing.
        File scripts = new File(SDDataManager.getInstance().getRootDir(), "integration" + File.separator + "custom_scripts"); //No I18N
        // A command with no space, such as "backup", is passed on as scriptName; a command such as
        // "python run.py" runs as a process below.
        if (!command.trim().contains(" ")) { //No I18N
            data.getAdditionalProps().put("scriptName", command.trim()); //No I18N
            return new SDPScriptExecutor().execute(data);
        }
        File input = File.createTempFile("wf_script_", ".json"); //No I18N
        // Output and errors both go to a file beside the temporary input, so the process never
        // waits on an unread pipe.
        File outputFile = new File(input.getAbsolutePath() + ".out"); //No I18N
        try {
            JSONObject inputJSON = new JSONObject();
            // The script receives {"data": ..., "diff": ...}, each defaulting to an empty object.
            inputJSON.put("data", data.getDataJSON() == null ? new JSONObject() : data.getDataJSON()); //No I18N
            inputJSON.put("diff", data.getDiffJSON() == null ? new JSONObject() : data.getDiffJSON()); //No I18N
            Files.write(input.toPath(), inputJSON.toString().getBytes(StandardCharsets.UTF_8));
            // The command is split on runs of whitespace with no quoting rules: "python my
            // script.py" gives three arguments, and the input path is then added as the last.
            List<String> cmd = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
            cmd.add(input.getAbsolutePath());
            scripts.mkdirs();
            Process process = new ProcessBuilder(cmd).directory(scripts).redirectErrorStream(true).redirectOutput(outputFile).start();
            // A process still running after 60 seconds is killed and the action fails with an
            // exception; the temporary files are still removed.
            if (!process.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new Exception("Script timed out : " + command); //No I18N
            }
            String output = new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8).trim();
            // Output that starts with a brace is parsed as the whole result, and parse errors
            // propagate; any other output becomes the message, with success decided by an exit
            // code of zero.
            if (output.startsWith("{")) {
                return new JSONObject(output);
            }
            return new JSONObject().put("result", process.exitValue() == 0 ? "success" : "failed").put("message", output); //No I18N
        } finally {
            // Runs on success, timeout and error alike, so no input or output file outlives the
            // call.
            Files.deleteIfExists(input.toPath());
            Files.deleteIfExists(outputFile.toPath());
        }
    }

    /**
     * Calls the webhook {url, method, headers, body}; ${field} in url and body become the
     * record's values.
     */
    protected JSONObject invokeWebhook(JSONObject webhook, EntityDOHolder bindings) throws Exception {
        // Variables in the url are filled from the bindings' new entity object; a missing url key
        // throws.
        String url = WorkFlowNotificationActionDispatcher.replaceVariables(webhook.getString("url"), bindings.getNewEntityObject(), bindings.getEntity(), false); //No I18N
        // The method defaults to POST and is upper-cased, so "put" is sent as PUT.
        String method = webhook.optString("method", "POST").toUpperCase(); //No I18N
        String body = webhook.has("body") ? WorkFlowNotificationActionDispatcher.replaceVariables(String.valueOf(webhook.get("body")), bindings.getNewEntityObject(), bindings.getEntity(), false) : ""; //No I18N
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(SCRIPT_TIMEOUT_SECONDS));
        JSONObject headers = webhook.optJSONObject("headers"); //No I18N
        if (headers != null) {
            for (String name : headers.keySet()) {
                request.header(name, headers.getString(name));
            }
        }
        // GET and DELETE are sent without a body even when one is configured.
        request.method(method, "GET".equals(method) || "DELETE".equals(method) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)); //No I18N
        // A new HttpClient is made per call; network errors and interrupts propagate out of
        // fireAction.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only a 2xx status counts as success; the status code and raw body are kept in the result
        // either way.
        boolean ok = response.statusCode() >= 200 && response.statusCode() < 300;
        return new JSONObject().put("result", ok ? "success" : "failed").put("status_code", response.statusCode()).put("message", response.body()); //No I18N
    }

    private void handleReturnOperations(EntityDOHolder bindings, JSONObject result) throws Exception {
        // Only a JSON array under "operation" is read; any other shape means there is nothing to
        // do.
        JSONArray operations = result == null ? null : result.optJSONArray("operation"); //No I18N
        if (operations == null) {
            return;
        }
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.optJSONObject(i);
            // Entries that are not objects are skipped silently.
            if (operation == null) {
                continue;
            }
            String name = operation.optString("OPERATIONNAME"); //No I18N
            // Names must match exactly those registered with addReturnOperationDetail; an unknown
            // name is recorded as a failure, and the remaining operations still run.
            String dispatcherClassName = externalActionDetail.returnOperationDetails.get(name);
            if (dispatcherClassName == null) {
                addActionFailure("Operation not supported : " + name); //No I18N
                continue;
            }
            try {
                Class dispatcherClass = Class.forName(dispatcherClassName);
                ActionDispatcher dispatcher;
                try {
                    // The four-argument constructor also receives the shared executor data; the
                    // three-argument constructor is the fallback when the class lacks it.
                    dispatcher = (ActionDispatcher) dispatcherClass.getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class, ExternalActionExecutorData.class)
                            .newInstance(workFlowExecutionIO.orElse(null), externalActionDetail.getModule(), operation, executorData);
                } catch (NoSuchMethodException e) {
                    dispatcher = (ActionDispatcher) dispatcherClass.getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class)
                            .newInstance(workFlowExecutionIO.orElse(null), externalActionDetail.getModule(), operation);
                }
                dispatcher.fire(bindings);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Return operation " + name + " failed", e); //No I18N
                addActionFailure(e.getMessage());
            }
        }
    }

    /**
     * An external action: a script command or Java class, the context it runs for, and the
     * operations it may hand back with their dispatcher classes.
     */
    public static class ExternalActionDetail extends AbstractActionDetail<ExternalActionDetail> {

        protected String command;
        protected String executedFor;
        /**
         * Maps an OPERATIONNAME that a script may return to the name of the dispatcher class that
         * carries it out; a later entry for the same name replaces the earlier one.
         */
        protected final Map<String, String> returnOperationDetails = new HashMap<>();

        public ExternalActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
            super(module, actionType, actionDispatcherClass);
        }

        public ExternalActionDetail setScriptActionDetail(Long id, String name, String executedFor, String command) {
            this.id = id;
            this.name = name;
            this.executedFor = executedFor;
            this.command = command;
            return this;
        }

        public ExternalActionDetail setJavaClassActionDetail(Long id, String name, String executedFor, String className) {
            // A Java class action keeps its class name in the same command field that a script
            // uses.
            return setScriptActionDetail(id, name, executedFor, className);
        }

        public ExternalActionDetail addReturnOperationDetail(String operationName, String dispatcherClassName) {
            returnOperationDetails.put(operationName, dispatcherClassName);
            return this;
        }

        public String getCommand() {
            return command;
        }

        public String getExecutedFor() {
            return executedFor;
        }

        @Override
        public boolean isPreDBAction() {
            // External actions always need the record written, whatever their type.
            return false;
        }

        @Override
        public ExternalActionDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }
    }
}
