package com.calvodex.servicedesk.jobs.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.WFHandler;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

/**
 * Workflows of the workflow builder through /api/v3/workflows; change and release
 * workflows stay behind their module licences, and behind them a change workflow is built, read,
 * duplicated and invalidated through the program's own internal calls.
 */
class WorkflowBuilderJobTest
{
	private static final String WORKFLOWS = "/api/v3/workflows";

	private static String form(String name, String module)
	{
		JSONObject workflow = new JSONObject().put("name", name).put("module", new JSONObject().put("name", module));
		return "input_data=" + URLEncoder.encode(new JSONObject().put("workflow", workflow).toString(), StandardCharsets.UTF_8);
	}

	@Test
	void workflowIsAddedAndRead() throws Exception
	{
		JSONObject added = new JSONObject(TestServer.post(WORKFLOWS, "administrator", form("Request flow", "request")).body());
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		String id = added.getJSONObject("workflow").getString("id");
		JSONObject read = new JSONObject(TestServer.get(WORKFLOWS + "/" + id, "administrator").body()).getJSONObject("workflow");
		assertEquals("Request flow", read.getString("name"));
		assertEquals("request", read.getJSONObject("module").getString("name"));
		assertEquals(false, read.getBoolean("is_default"));
	}

	@Test
	void changeAndReleaseWorkflowsAreRefusedWithoutTheirLicence() throws Exception
	{
		for (String module : new String[] { "change", "release" }) {
			String body = TestServer.post(WORKFLOWS, "administrator", form(module + " flow", module)).body();
			assertTrue(body.contains("4002"), body);
		}
	}

	@Test
	void refusesTechnicians() throws Exception
	{
		String body = TestServer.post(WORKFLOWS, "technician", form("Tech flow", "request")).body();
		assertTrue(body.contains("4002"), body);
	}

	private static JSONObject statement(String key, String type)
	{
		return new JSONObject().put("key", key).put("type", new JSONObject().put("name", type)).put("position", new JSONObject().put("x", 10).put("y", 20));
	}

	private static JSONObject connector(String from, String fromPort, String to, String toPort)
	{
		return new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", from)).put("source_port", fromPort))
				.put("target", new JSONObject().put("target_statement", new JSONObject().put("key", to)).put("target_port", toPort));
	}

	@Test
	void requestWorkflowGivenStatementsIsRefusedAndStaysReadable() throws Exception
	{
		// only change and release workflows have module rules for their statements
		JSONObject workflow = new JSONObject().put("name", "Request graph").put("module", new JSONObject().put("name", "request"))
				.put("statements", new JSONArray().put(statement("start", "StartEndNode").put("is_start_node", true)).put(statement("end", "StartEndNode")))
				.put("connectors", new JSONArray().put(connector("start", "output", "end", "input")));
		String graph = "input_data=" + URLEncoder.encode(new JSONObject().put("workflow", workflow).toString(), StandardCharsets.UTF_8);
		JSONObject refused = new JSONObject(TestServer.post(WORKFLOWS, "administrator", graph).body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, refused.getInt("status_code"), refused.toString());
		assertEquals("statements", refused.getString("field"));

		String id = new JSONObject(TestServer.post(WORKFLOWS, "administrator", form("Request graph", "request")).body()).getJSONObject("workflow").getString("id");
		workflow.remove("module");
		String edit = "input_data=" + URLEncoder.encode(new JSONObject().put("workflow", workflow.put("name", "Request graph edited")).toString(), StandardCharsets.UTF_8);
		assertTrue(TestServer.put(WORKFLOWS + "/" + id, "administrator", edit).body().contains("\"field\":\"statements\""));
		JSONObject read = new JSONObject(TestServer.get(WORKFLOWS + "/" + id, "administrator").body()).getJSONObject("workflow");
		assertEquals("Request graph", read.getString("name"), read.toString());
		assertEquals(0, read.getJSONArray("statements").length());
	}

	/** A call of the workflow entity as the program's own code makes it (authorization, where the licence is checked, passed over) on a call to /workflows. */
	private static JSONObject internal(EntityOperation operation, Long id, String operationName, JSONObject input) throws Exception
	{
		return internal("workflow", operation, id, operationName, input);
	}

	private static JSONObject internal(String entity, EntityOperation operation, Long id, String operationName, JSONObject input) throws Exception
	{
		APIContext.setURIContext(URIParseResult.parse("/workflows"));
		APIRequest call = SDPAPIUtil.invokeAPICall(entity, id, operation, input, null, operationName, true, TestServer.userId("administrator"), false, null);
		return (call.result != null && call.result.er != null ? call.result.er : call.er).getResultJSON(operation);
	}

	@Test
	void changeWorkflowIsBuiltReadAndDuplicatedBehindTheLicenceCheck() throws Exception
	{
		TestServer.url("/");
		String notify = changeAction("Tell the requester", "Notification", "notification", new JSONObject().put("subject", "Accepted").put("content", "Your change is accepted")
				.put("notify_to", new JSONObject().put("users", new JSONArray().put("2")))).getString("id");
		String raise = changeAction("Raise priority", "FieldUpdate", "field_update", new JSONArray().put(new JSONObject().put("name", "priority").put("value", "3"))).getString("id");
		JSONObject workflow = new JSONObject().put("name", "Standard change").put("module", new JSONObject().put("name", "change"))
				.put("statements", new JSONArray().put(statement("start", "StartEndNode").put("is_start_node", true))
						.put(statement("submission", "Stage").put("stage_id", 1).put("statuses", new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2))))
						.put(statement("notify", "Notification").put("action", new JSONObject().put("id", notify)))
						.put(statement("approve", "Approval").put("approval_rule", new JSONObject().put("id", 1)).put("subject", "Approve the change")
								.put("content", "Decide here: ${approval_link}").put("notify_to", new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", "2")))))
						.put(statement("raise", "FieldUpdate").put("action", new JSONObject().put("id", raise)))
						.put(statement("close", "Stage").put("stage_id", 8).put("statuses", new JSONArray().put(new JSONObject().put("id", 22))))
						.put(statement("end", "StartEndNode")))
				.put("connectors", new JSONArray().put(connector("start", "output", "submission", "input_Requested"))
						.put(connector("submission", "output_Accepted", "notify", "input")).put(connector("notify", "output", "approve", "input"))
						.put(connector("approve", "output_Approved", "raise", "input")).put(connector("approve", "output_Denied", "close", "input_Completed"))
						.put(connector("raise", "output", "close", "input_Completed")).put(connector("close", "output_Completed", "end", "input")));
		JSONObject added = internal(EntityOperation.ADD, null, null, new JSONObject().put("workflow", workflow));
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		long id = added.getJSONObject("workflow").getLong("id");

		JSONObject read = internal(EntityOperation.GET, id, null, null).getJSONObject("workflow");
		assertTrue(read.getBoolean("validated"), read.toString());
		assertEquals(7, read.getJSONArray("statements").length());
		assertEquals(7, read.getJSONArray("connectors").length());
		JSONObject approval = statementOf(read, "approve");
		assertEquals("Approve the change", approval.getString("subject"), approval.toString());
		assertEquals("2", approval.getJSONObject("notify_to").getJSONArray("users").getJSONObject(0).getString("id"));

		// the workflow's operations check the licence themselves (WFHandler.handleOperation); behind it they rest on the module's workflow rules
		assertTrue(internal(EntityOperation.GET, id, "stage_statuses", null).toString().contains("4002"));
		WorkflowUtil change = WorkflowUtil.getInstance("change");
		assertEquals(java.util.Arrays.asList(1L, 8L), change.getStages(WorkflowUtil.getWorkflow(id)));
		assertEquals(1, WorkflowProcessor.getInstance().getStagesWithApprovals(id).length(), "the approval after submission");
		JSONObject copy = change.getInputDataForDuplicateWorkflow(WorkflowUtil.getWorkflow(id), new JSONObject().put("copy_workflow", new JSONObject().put("name", "Standard change copy")));
		JSONObject copied = internal(EntityOperation.ADD, null, null, new JSONObject().put("workflow", copy));
		assertEquals("success", copied.getJSONObject("response_status").getString("status"), copied.toString());
		JSONObject copyRead = internal(EntityOperation.GET, copied.getJSONObject("workflow").getLong("id"), null, null).getJSONObject("workflow");
		assertEquals(7, copyRead.getJSONArray("statements").length(), copyRead.toString());
		assertTrue(copyRead.getBoolean("validated"));

		// invalidating rests on the same check (WFHandler.handleOperation); behind it the workflow is marked invalid
		java.lang.reflect.Method invalidate = WFHandler.class.getDeclaredMethod("invalidateWorkflow", APIRequest.class);
		invalidate.setAccessible(true);
		APIRequest call = APIRequest.getInstance(new InputData(new JSONObject().put("reason", "stage removed"), Entity.getByName("workflow"), id), null, true, EntityOperation.UPDATE);
		invalidate.invoke(Entity.getByName("workflow").getHandlerInstance(), call);
		assertEquals(false, internal(EntityOperation.GET, id, null, null).getJSONObject("workflow").getBoolean("validated"));
	}

	private static JSONObject statementOf(JSONObject workflow, String key)
	{
		JSONArray statements = workflow.getJSONArray("statements");
		for (int i = 0; i < statements.length(); i++) {
			if (key.equals(statements.getJSONObject(i).optString("key"))) {
				return statements.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	void fieldUpdateActionOfRequestsIsKeptWithItsFields() throws Exception
	{
		JSONObject action = new JSONObject().put("name", "Raise priority").put("type", new JSONObject().put("name", "FieldUpdate")).put("module", new JSONObject().put("name", "request"))
				.put("field_update", new JSONArray().put(new JSONObject().put("name", "priority").put("value", "3")));
		String form = "input_data=" + URLEncoder.encode(new JSONObject().put("workflow_action", action).toString(), StandardCharsets.UTF_8);
		JSONObject added = new JSONObject(TestServer.post("/api/v3/workflow_actions", "administrator", form).body());
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		JSONObject read = new JSONObject(TestServer.get("/api/v3/workflow_actions/" + added.getJSONObject("workflow_action").getString("id"), "administrator").body()).getJSONObject("workflow_action");
		assertEquals("priority", read.getJSONArray("field_update").getJSONObject(0).getString("name"), read.toString());

		action.put("name", "Raise unknown").getJSONArray("field_update").getJSONObject(0).put("name", "no_such_field");
		String bad = "input_data=" + URLEncoder.encode(new JSONObject().put("workflow_action", action).toString(), StandardCharsets.UTF_8);
		assertTrue(TestServer.post("/api/v3/workflow_actions", "administrator", bad).body().contains("4001"));
	}
	/** A change workflow action of the type with its payload, added as the program's own code adds it (past the licence check). */
	private static JSONObject changeAction(String name, String type, String payloadKey, Object payload) throws Exception
	{
		JSONObject action = new JSONObject().put("name", name).put("type", new JSONObject().put("name", type)).put("module", new JSONObject().put("name", "change")).put(payloadKey, payload);
		JSONObject added = internal("workflow_action", EntityOperation.ADD, null, null, new JSONObject().put("workflow_action", action));
		assertTrue(added.has("workflow_action"), added.toString());
		return internal("workflow_action", EntityOperation.GET, added.getJSONObject("workflow_action").getLong("id"), null, null).getJSONObject("workflow_action");
	}

	@Test
	void changeActionsOfEachKindKeepTheirPayloadBehindTheLicenceCheck() throws Exception
	{
		TestServer.url("/");
		JSONObject notification = changeAction("Tell the owner", "Notification", "notification", new JSONObject().put("subject", "Change ready").put("content", "Please review")
				.put("notify_to", new JSONObject().put("users", new JSONArray().put("2"))));
		assertEquals("Change ready", notification.getJSONObject("notification").getString("subject"), notification.toString());
		assertTrue(notification.getJSONObject("notification").getString("notification_type").startsWith("WFNotification_change"));
		// an edit of the notification edits its stored content
		internal("workflow_action", EntityOperation.UPDATE, notification.getLong("id"), null, new JSONObject().put("workflow_action", new JSONObject().put("notification", new JSONObject().put("subject", "Change approved"))));
		assertEquals("Change approved", internal("workflow_action", EntityOperation.GET, notification.getLong("id"), null, null).getJSONObject("workflow_action").getJSONObject("notification").getString("subject"));
		JSONObject task = changeAction("Plan rollout", "Task", "task", new JSONObject().put("title", "Write the rollout plan").put("change_stage", new JSONObject().put("id", 2)));
		assertEquals("Plan rollout", task.getJSONObject("task").getString("name"), task.toString());
		assertEquals("Write the rollout plan", task.getJSONObject("task").getString("title"));
		JSONObject webhook = changeAction("Post to chat", "Webhook", "webhook", new JSONObject().put("url", "http://localhost:1/hook").put("method", "POST").put("body_type", "JSON").put("body_content", "{\"a\":1}"));
		assertEquals("POST", webhook.getJSONObject("webhook").getString("method"), webhook.toString());
		assertEquals(false, webhook.getBoolean("is_active"), "an unreachable address leaves the webhook inactive");
		assertEquals("Stop here", changeAction("Stop here", "Abort", "abort", new JSONObject().put("message", "Not allowed")).getString("name"));
		assertEquals("Recompute", changeAction("Recompute", "CustomFunction", "custom_function", new JSONObject().put("script", "return true;")).getJSONObject("custom_function").getString("name"));
		assertEquals("http://localhost:1/calc", changeAction("Call calc", "InvokeURL", "invokeurl", new JSONObject().put("url", "http://localhost:1/calc")).getJSONObject("invokeurl").getString("url"));

		JSONObject twoPayloads = new JSONObject().put("name", "Both").put("type", new JSONObject().put("name", "Abort")).put("module", new JSONObject().put("name", "change"))
				.put("abort", new JSONObject().put("message", "x")).put("webhook", new JSONObject().put("url", "http://localhost:1/x"));
		assertTrue(internal("workflow_action", EntityOperation.ADD, null, null, new JSONObject().put("workflow_action", twoPayloads)).toString().contains("4001"));
	}
}
