package com.calvodex.servicedesk.jobs.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.NotesListener;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.release.handler.ReleaseSubmissionHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Releases. A release is added from its template's layouts and default values (with its
 * stages' plans and attachment fields); reading and changing it is refused by the release licence
 * check. Behind that check (called in-process from the code that follows it) a release moves
 * through its stages under their closure rules (with its plans, tasks and downtimes), takes roles
 * and approval levels and keeps its history.
 */
class ReleaseJobTest
{
	/** The releases' notices go to the tests' mail server. */
	@BeforeAll
	static void mailServer()
	{
		MailServer.get();
	}

	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject json(HttpResponse<String> response)
	{
		return new JSONObject(response.body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static JSONObject addRelease(String release) throws Exception
	{
		JSONObject added = json(TestServer.post("/api/v3/releases", "administrator", input("{\"release\":" + release + "}")));
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject("release");
	}

	/**
	 * A call on a release (or its roles) as its handler runs it once the authorization has
	 * answered: the authorization works out the template's properties, the stages whose fields the
	 * input touches and, for a role, the parent release before it asks the licence-checked
	 * permissions, so these are handed on here.
	 */
	private static JSONObject behindLicence(String entity, Long id, String path, EntityOperation operation, JSONObject inputData, String... stages) throws Exception
	{
		Map<String, Object> computed = authorizationValues(entity, Long.valueOf(path.split("/")[2]), operation, stages);
		APIRequest call = operation == EntityOperation.ADD
				? SDPAPIUtil.invokeAddAPI(entity, path, inputData, TestServer.userId("administrator"), true, false, true, true, computed, false, false)
				: SDPAPIUtil.invokeUpdateAPI(entity, id, path, inputData, TestServer.userId("administrator"), true, false, true, true, computed, false, false);
		return call.er.getResultJSON(operation);
	}

	private static Map<String, Object> authorizationValues(String entity, Long releaseId, EntityOperation operation, String... stages) throws Exception
	{
		APIContext.setAPIrequest(APIRequest.getInstance(new InputData(Entity.getByName(entity)), null, true, operation));
		Map<String, Object> computed = new HashMap<>();
		try {
			computed.put("RELEASE_TEMPLATE_PROPERTIES", ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(1L));
		} finally {
			APIContext.removeAPIRequest();
		}
		computed.put("USER_GIVEN_STAGES", new ArrayList<>(Arrays.asList(stages)));
		computed.put("PARENT_RELEASE_JSON", SDPAPIUtil.invokeGetAPI("release", releaseId, "/releases/" + releaseId, TestServer.userId("administrator"), true, false, false, null).er.getData());
		return computed;
	}

	@Test
	void theDefaultTemplateLaysOutTheReleaseFormAndItsDefaults() throws Exception
	{
		JSONObject template = json(TestServer.get("/api/v3/release_templates/1?" + input("{\"include\":[\"all_stages\"]}"), "administrator")).getJSONObject("release_template");
		JSONArray layouts = template.getJSONArray("layouts");
		assertEquals(Arrays.asList("general", "submission", "role"), Arrays.asList(layouts.getJSONObject(0).getString("name"), layouts.getJSONObject(1).getString("name"), layouts.getJSONObject(2).getString("name")));
		assertTrue(layouts.length() > 3, "every stage gets its layout");
		assertEquals("submission", template.getJSONObject("release").getJSONObject("stage").getString("internal_name"));
		assertEquals("requested", template.getJSONObject("release").getJSONObject("status").getString("internal_name"));

		// a template needs its stage and status defaults; given with layouts and a default role it is added
		assertEquals(4012, statusCode(json(TestServer.post("/api/v3/release_templates", "administrator", input("{\"release_template\":{\"name\":\"No defaults\"}}")))));
		String minor = "{\"release_template\":{\"name\":\"Minor\",\"release\":{\"stage\":{\"name\":\"Submission\"},\"status\":{\"id\":\"1\"},\"roles\":[{\"role\":{\"id\":\"3\"},\"user\":{\"id\":\"2\"}}]},"
				+ "\"layouts\":[{\"name\":\"general\",\"sections\":[{\"fields\":[{\"name\":\"stage\",\"mandatory\":true},{\"name\":\"status\",\"mandatory\":true},{\"name\":\"comment\"}]}]},"
				+ "{\"name\":\"submission\",\"stage\":{\"id\":\"1\"},\"sections\":[{\"fields\":[{\"name\":\"title\",\"mandatory\":true,\"position\":{\"col_size\":12}},{\"name\":\"description\",\"position\":{\"col_size\":12}},{\"name\":\"site\"},{\"name\":\"created_time\"},{\"name\":\"completed_time\"}]}]},"
				+ "{\"name\":\"role\",\"sections\":[{\"fields\":[{\"name\":\"roles.1\"},{\"name\":\"roles.2\"},{\"name\":\"roles.3\"}]}]}]}}";
		JSONObject added = json(TestServer.post("/api/v3/release_templates", "administrator", input(minor)));
		assertEquals(2000, statusCode(added), added.toString());
		String templateId = added.getJSONObject("release_template").getString("id");

		JSONObject release = addRelease("{\"title\":\"Mail server patch\",\"template\":{\"id\":\"" + templateId + "\"}}");
		assertEquals("technician", release.getJSONObject("release_engineer").getString("name"), "the template's default engineer");
		JSONObject refused = json(TestServer.post("/api/v3/releases", "administrator", input("{\"release\":{\"title\":\"R\",\"template\":{\"id\":\"" + templateId + "\"},\"priority\":{\"id\":\"1\"}}}")));
		assertEquals(4011, statusCode(refused), "priority is not in the template's layouts");
	}

	@Test
	void aReleaseIsAddedWithItsRolesButTheLicenceRefusesReadingIt() throws Exception
	{
		JSONObject release = addRelease("{\"title\":\"Q1 mail release\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}");
		assertEquals("submission", release.getJSONObject("stage").getString("internal_name"));
		assertEquals("administrator", release.getJSONObject("release_manager").getString("name"));
		assertEquals(4012, statusCode(json(TestServer.post("/api/v3/releases", "administrator", input("{\"release\":{\"description\":\"no title\"}}")))));
		String backwards = "{\"release\":{\"title\":\"R\",\"scheduled_start_time\":{\"value\":\"1800000000000\"},\"scheduled_end_time\":{\"value\":\"1700000000000\"}}}";
		assertEquals(4001, statusCode(json(TestServer.post("/api/v3/releases", "administrator", input(backwards)))), "the submission ends before it starts");

		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/releases", "administrator"))), "the licence check refuses the list");
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/releases/" + release.getString("id"), "administrator"))));
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/releases/" + release.getString("id") + "/get_permissions", "administrator"))));
	}

	@Test
	void behindTheLicenceAReleaseMovesThroughItsStagesUnderTheirClosureRulesAndTakesRoles() throws Exception
	{
		JSONObject rule = json(TestServer.post("/api/v3/release_closure_rules", "administrator", input("{\"release_closure_rule\":{\"stage\":{\"id\":\"2\"},\"column_name\":\"description\",\"display_name\":\"Description\"}}")));
		assertEquals(2000, statusCode(rule), rule.toString());
		Long id = Long.valueOf(addRelease("{\"title\":\"Q2 release\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		String path = "/releases/" + id;

		JSONObject planning = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"stage\":{\"id\":\"2\"},\"status\":{\"id\":\"5\"},\"comment\":\"planning starts\"}}"), "common");
		assertEquals("planning", planning.getJSONObject("release").getJSONObject("stage").getString("internal_name"), planning.toString());
		JSONObject violated = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"6\"}}}"), "common");
		assertEquals(4003, statusCode(violated), "planning completes only with its closure rule's description");
		JSONObject completed = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"6\"},\"description\":\"mail server upgrade\"}}"), "common", "submission");
		assertEquals("completed", completed.getJSONObject("release").getJSONObject("status").getString("internal_name"), completed.toString());
		JSONObject wrongStatus = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"stage\":{\"id\":\"9\"},\"status\":{\"id\":\"6\"}}}"), "common");
		assertEquals(4001, statusCode(wrongStatus), "a status of another stage");

		// the implementation stage completes once its own details are written down
		TestServer.post("/api/v3/release_closure_rules", "administrator", input("{\"release_closure_rule\":{\"stage\":{\"id\":\"3\"},\"column_name\":\"release_stage_data\",\"display_name\":\"Details\"}}"));
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"stage\":{\"id\":\"3\"},\"status\":{\"id\":\"9\"}}}"), "common");
		assertEquals(4003, statusCode(behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"10\"}}}"), "common")));
		JSONArray stageData = SDPAPIUtil.invokeListAPICall("release_stage_data", new JSONObject(), path + "/stage_data", TestServer.userId("administrator"), true, false).er.getResultJSON(EntityOperation.GET).getJSONArray("stage_data");
		assertEquals(3, stageData.length(), "each stage entered records its times");
		Long implementation = Long.valueOf(stageData.getJSONObject(2).getString("id"));
		SDPAPIUtil.invokeUpdateAPI("release_stage_data", implementation, path + "/stage_data/" + implementation, new JSONObject().put("description", "built on the new host"), TestServer.userId("administrator"), true, false, true, true, null, false, false);
		JSONObject implemented = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"10\"}}}"), "common");
		assertEquals("completed", implemented.getJSONObject("release").getJSONObject("status").getString("internal_name"), implemented.toString());

		JSONObject role = behindLicence("release_to_release_role", null, path + "/roles", EntityOperation.ADD, new JSONObject("{\"role\":{\"id\":\"3\"},\"user\":{\"id\":\"2\"}}"), "common");
		assertEquals(2000, statusCode(role), role.toString());
		assertEquals("release_engineer", role.getJSONObject("release_to_release_role").getJSONObject("role").getString("internal_name"), role.toString());
		JSONObject second = behindLicence("release_to_release_role", null, path + "/roles", EntityOperation.ADD, new JSONObject("{\"role\":{\"id\":\"3\"},\"user\":{\"id\":\"" + TestServer.userId("administrator") + "\"}}"), "common");
		assertEquals(4001, statusCode(second), "a prominent role has one user");

		JSONArray history = SDPAPIUtil.invokeConvenienceOperation("release", id, path + "/history", EntityOperation.GET, null, TestServer.userId("administrator"), "history", null, true, false, false, false, null, false).er.getResultJSON(EntityOperation.GET).getJSONArray("history");
		assertEquals("add", history.getJSONObject(history.length() - 1).getJSONObject("operation").getString("name"), history.toString());
		JSONObject level = behindLicence("release_approval_level", null, path + "/approval_levels", EntityOperation.ADD, new JSONObject("{\"name\":\"CAB\",\"rule\":{\"value\":\"anyone_approves\"},\"approvals\":[{\"approver\":{\"id\":\"2\"}}]}"), "common");
		assertEquals(2000, statusCode(level), level.toString());
		JSONObject read = SDPAPIUtil.invokeGetAPI("release_approval_level", Long.valueOf(level.getJSONObject("release_approval_level").getString("id")), path + "/approval_levels/" + level.getJSONObject("release_approval_level").getString("id"), TestServer.userId("administrator"), true, false, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("release_approval_level");
		assertEquals("implementation", read.getJSONObject("stage").getString("internal_name"), "the level belongs to the stage it was added in");
		assertEquals("technician@localhost", read.getJSONArray("approvals").getJSONObject(0).getString("email_id"));
	}

	@Test
	void aReleaseHasItsTemplatesPlansAndBehindTheLicenceAWrittenPlanClosesItsStage() throws Exception
	{
		Long id = Long.valueOf(addRelease("{\"title\":\"Mail archive move\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		String path = "/releases/" + id;
		JSONObject release = SDPAPIUtil.invokeGetAPI("release", id, path, TestServer.userId("administrator"), true, false, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("release");
		for (String plan : new String[] { "roll_out_plan", "impact_details", "back_out_plan", "checklist", "close_details" }) {
			assertEquals(plan, release.getJSONObject(plan).getString("internal_name"), release.toString());
		}
		JSONObject attachmentField = SDPAPIUtil.invokeListAPICall("release_attachment_field", new JSONObject(), path + "/attachment_fields", TestServer.userId("administrator"), true, false).er.getResultJSON(EntityOperation.GET).getJSONArray("attachment_fields").getJSONObject(0);
		assertEquals("implementation", attachmentField.getJSONObject("stage").getString("internal_name"), attachmentField.toString());
		assertEquals(4007, statusCode(json(TestServer.post("/api/v3" + path + "/attachment_fields", "technician", input("{\"attachment_field\":{\"name\":\"Logs\",\"stage\":{\"id\":\"3\"}}}")))), "only the release adds its fields");

		String rule = json(TestServer.post("/api/v3/release_closure_rules", "administrator", input("{\"release_closure_rule\":{\"stage\":{\"id\":\"2\"},\"column_name\":\"roll_out_plan\",\"display_name\":\"Roll-out plan\"}}"))).getJSONObject("release_closure_rule").getString("id");
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"stage\":{\"id\":\"2\"},\"status\":{\"id\":\"5\"}}}"), "common");
		assertEquals(4003, statusCode(behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"6\"}}}"), "common")), "no roll-out plan written yet");
		String plan = path + "/descriptive_fields/" + release.getJSONObject("roll_out_plan").getString("id");
		assertEquals(4002, statusCode(json(TestServer.put("/api/v3" + plan, "administrator", input("{\"release_descriptive_field\":{\"description\":\"Switch over at night\"}}")))));
		SDPAPIUtil.invokeUpdateAPI("release_descriptive_field", Long.valueOf(plan.substring(plan.lastIndexOf('/') + 1)), plan, new JSONObject().put("description", "<div>Switch over at night</div>"), TestServer.userId("administrator"), true, false, true, true, null, false, false);
		release = SDPAPIUtil.invokeGetAPI("release", id, path, TestServer.userId("administrator"), true, false, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("release");
		assertEquals("<div>Switch over at night</div>", release.getJSONObject("roll_out_plan").getString("description"));
		JSONObject completed = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"6\"}}}"), "common");
		assertEquals("completed", completed.getJSONObject("release").getJSONObject("status").getString("internal_name"), completed.toString());
		// the rule holds for this test's release alone
		TestServer.delete("/api/v3/release_closure_rules/" + rule, "administrator");
	}

	@Test
	void behindTheLicenceTheDeploymentClosesOnlyWithItsTasksDoneAndItsDowntimesTaken() throws Exception
	{
		Long id = Long.valueOf(addRelease("{\"title\":\"Mail cut-over\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		String path = "/releases/" + id;
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"stage\":{\"id\":\"2\"},\"status\":{\"id\":\"5\"}}}"), "common");
		JSONObject downtime = behindLicence("release_downtime", null, path + "/downtimes", EntityOperation.ADD, new JSONObject("{\"description\":\"mail down\",\"scheduled_start_time\":{\"value\":\"1800000000000\"},\"scheduled_end_time\":{\"value\":\"1800003600000\"}}"));
		assertEquals("SCHEDULED_ACTUAL", downtime.getJSONObject("release_downtime").getString("time_type"), downtime.toString());
		for (String rule : new String[] { "tasks", "downtimes" }) {
			TestServer.post("/api/v3/release_closure_rules", "administrator", input("{\"release_closure_rule\":{\"stage\":{\"id\":\"6\"},\"column_name\":\"" + rule + "\",\"display_name\":\"" + rule + "\"}}"));
		}
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"stage\":{\"id\":\"6\"},\"status\":{\"id\":\"21\"}}}"), "common");
		JSONObject task = behindLicence("release_task", null, path + "/tasks", EntityOperation.ADD, new JSONObject("{\"title\":\"Switch the MX record\",\"stage\":{\"id\":\"6\"}}"));
		assertEquals("deployment", task.getJSONObject("task").getJSONObject("stage").getString("internal_name"), task.toString());

		JSONObject refused = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"22\"}}}"), "common");
		assertEquals(4003, statusCode(refused));
		assertTrue(refused.toString().contains("tasks") && refused.toString().contains("downtimes"), refused.toString());
		Long taskId = Long.valueOf(task.getJSONObject("task").getString("id"));
		behindLicence("release_task", taskId, path + "/tasks/" + taskId, EntityOperation.UPDATE, new JSONObject("{\"status\":{\"name\":\"Closed\"}}"));
		Long downtimeId = Long.valueOf(downtime.getJSONObject("release_downtime").getString("id"));
		behindLicence("release_downtime", downtimeId, path + "/downtimes/" + downtimeId, EntityOperation.UPDATE, new JSONObject("{\"actual_start_time\":{\"value\":\"1800000000000\"},\"actual_end_time\":{\"value\":\"1800001800000\"}}"));
		JSONObject deployed = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"22\"}}}"), "common");
		assertEquals("completed", deployed.getJSONObject("release").getJSONObject("status").getString("internal_name"), deployed.toString());
	}

	@Test
	void pickupAndCloseMakeTheirOwnUpdatesThatTheLicenceRefusesAndPickupNamesTheEngineerRoleByItsInternalName() throws Exception
	{
		Long id = Long.valueOf(addRelease("{\"title\":\"Picked up\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		// the release manager may close; the close is an update of stage and status, which the licence refuses
		assertEquals(4002, statusCode(json(TestServer.put("/api/v3/releases/" + id + "/close", "administrator", input("{\"status\":\"completed\",\"comment\":\"done\"}")))));
		APIRequest pickup = APIRequest.getInstance(InputData.getInputDataForCustomOperation(new JSONObject(), Entity.getByName("release"), id), null, true, EntityOperation.UPDATE, false, 2L);
		assertEquals(4002, statusCode(ReleaseSubmissionHandler.getInstance().handleconvenienceOperation(pickup, "pickup").er.getResultJSON(EntityOperation.UPDATE)));

		// the update the pickup makes, run as once its authorization has answered
		JSONArray roles = ReleaseUtil.getInstance().getAllRolesOfARelease(id).put(new JSONObject("{\"role\":{\"internal_name\":\"release_engineer\"},\"user\":{\"id\":\"2\"}}"));
		JSONArray update = new JSONArray().put(new JSONObject().put("id", id.toString()).put("roles", roles));
		SDPAPIUtil.invokeBulkUpdateAPI("release", null, update, 2L, true, false, true, false, authorizationValues("release", id, EntityOperation.UPDATE, "common"), false, false);
		JSONObject release = SDPAPIUtil.invokeGetAPI("release", id, "/releases/" + id, TestServer.userId("administrator"), true, false, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("release");
		assertEquals("technician", release.getJSONObject("release_engineer").getString("name"), release.toString());
	}

	/** A release status of the submission stage whose template (with the subject, when one is given) notifies the release manager. */
	private static JSONObject addStatus(String name, String subject) throws Exception
	{
		String template = "{\"content\":\"The release ${title} is " + name + ".\",\"notify_to\":{\"xpaths\":[{\"xpath\":\"release.release_manager\"}]}" + (subject == null ? "}" : ",\"subject\":\"" + subject + "\"}");
		return json(TestServer.post("/api/v3/release_statuses", "administrator", input("{\"release_status\":{\"name\":\"" + name + "\",\"stage\":{\"id\":\"1\"},\"notification_template\":" + template + "}}")));
	}

	@Test
	void aReleaseStatusIsAddedWithItsNotificationTemplateAndDeletedWithIt() throws Exception
	{
		JSONObject added = addStatus("Waiting for CAB", "Release ${id} waits for the CAB").getJSONObject("release_status");
		assertEquals("waiting_for_cab", added.getString("internal_name"), added.toString());
		JSONObject template = added.getJSONObject("notification_template");
		assertEquals("ReleaseStatus_E-Mail_submission_waiting_for_cab", template.getString("type"));
		assertEquals("Release Manager", template.getJSONObject("notify_to").getJSONArray("xpaths").getJSONObject(0).getString("display_name"));
		assertEquals(4012, statusCode(addStatus("Waiting for QA", null)), "a template without subject");
		assertEquals(4008, statusCode(addStatus("Waiting  for CAB", "s")), "the same name in the stage");

		TestServer.delete("/api/v3/release_statuses/" + added.getString("id"), "administrator");
		assertTrue(DataAccess.get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), template.getString("type"), 0)).isEmpty(), "its template goes with it");
	}

	/**
	 * A release workflow as an admin adds it (its licence check passed over): the submission stage
	 * with the given statuses, none with a notice of its own, leaving through Cancelled to the close.
	 */
	private static String addWorkflow(String name, Long... statuses) throws Exception
	{
		JSONArray submission = new JSONArray();
		for (Long status : statuses) {
			submission.put(new JSONObject().put("id", status).put("override_notification", false));
		}
		JSONObject position = new JSONObject("{\"x\":10,\"y\":20}");
		JSONObject workflow = new JSONObject().put("name", name).put("module", new JSONObject().put("name", "release")).put("statements", new JSONArray()
				.put(new JSONObject().put("key", "start").put("type", new JSONObject().put("name", "StartEndNode")).put("is_start_node", true).put("position", position))
				.put(new JSONObject().put("key", "submission").put("type", new JSONObject().put("name", "Stage")).put("stage_id", 1).put("statuses", submission).put("position", position))
				.put(new JSONObject().put("key", "close").put("type", new JSONObject().put("name", "Stage")).put("stage_id", 9).put("statuses", new JSONArray("[{\"id\":34,\"override_notification\":false}]")).put("position", position))
				.put(new JSONObject().put("key", "end").put("type", new JSONObject().put("name", "StartEndNode")).put("position", position)))
				.put("connectors", new JSONArray("[" + connector("start", "output", "submission", "input_Requested") + "," + connector("submission", "output_Cancelled", "close", "input_Cancelled") + "," + connector("close", "output_Cancelled", "end", "input") + "]"));
		APIContext.setURIContext(URIParseResult.parse("/workflows"));
		JSONObject added = SDPAPIUtil.invokeAddAPI("workflow", "/workflows", new JSONObject().put("workflow", workflow), TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD);
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject("workflow").getString("id");
	}

	private static String connector(String from, String fromPort, String to, String toPort)
	{
		return "{\"source\":{\"source_statement\":{\"key\":\"" + from + "\"},\"source_port\":\"" + fromPort + "\"},\"target\":{\"target_statement\":{\"key\":\"" + to + "\"},\"target_port\":\"" + toPort + "\"}}";
	}

	@Test
	void behindTheLicenceAReleaseWorkflowMailsTheTemplateOfTheStatusTheReleaseMovesInto() throws Exception
	{
		String waiting = addStatus("Waiting for build", "Release ${id} waits for its build").getJSONObject("release_status").getString("id");
		// the seeded Approved status's template, given the release manager to notify
		JSONObject approved = json(TestServer.get("/api/v3/release_statuses/2", "administrator")).getJSONObject("release_status").getJSONObject("notification_template");
		approved.put("notify_to", new JSONObject("{\"xpaths\":[{\"xpath\":\"release.release_manager\"}]}"));
		assertEquals(2000, statusCode(json(TestServer.put("/api/v3/release_statuses/2", "administrator", input(new JSONObject().put("release_status", new JSONObject().put("notification_template", approved)).toString())))));
		String workflow = addWorkflow("Build farm flow", 1L, 2L, 4L, Long.valueOf(waiting));

		Long id = Long.valueOf(addRelease("{\"title\":\"Build farm\",\"workflow\":{\"id\":\"" + workflow + "\"},\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		String path = "/releases/" + id;
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"2\"}}}"), "common");
		assertTrue(String.valueOf(MailServer.awaitMail("Release " + id + " is Approved: Build farm", "administrator@localhost").getContent()).contains("now Approved in its Submission stage"));
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"status\":{\"id\":\"" + waiting + "\"}}}"), "common");
		assertTrue(String.valueOf(MailServer.awaitMail("Release " + id + " waits for its build", "administrator@localhost").getContent()).contains("Build farm is Waiting for build"));
	}

	@Test
	void behindTheLicenceAReleaseMailsItsRoleHoldersOfEditsRolesAndApprovals() throws Exception
	{
		Long id = Long.valueOf(addRelease("{\"title\":\"Print spooler\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}},{\"role\":{\"id\":\"3\"},\"user\":{\"id\":\"2\"}}]}").getString("id"));
		assertTrue(String.valueOf(MailServer.awaitMail("Release " + id + ": you are its Release Engineer", "technician@localhost").getContent()).contains("the release " + id + " (Print spooler)"));
		String path = "/releases/" + id;
		JSONObject edited = behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"description\":\"new spooler\"}}"), "common", "submission");
		assertEquals(2000, statusCode(edited), edited.toString());
		assertTrue(String.valueOf(MailServer.awaitMail("Release " + id + " updated: Print spooler", "technician@localhost").getContent()).contains("has been updated"));
		behindLicence("release", id, path, EntityOperation.UPDATE, new JSONObject("{\"release\":{\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}}"), "common");
		assertTrue(String.valueOf(MailServer.awaitMail("Release " + id + ": you are no longer its Release Engineer", "technician@localhost").getContent()).contains("taken from you"));

		JSONObject level = behindLicence("release_approval_level", null, path + "/approval_levels", EntityOperation.ADD, new JSONObject("{\"name\":\"Spooler CAB\",\"rule\":{\"value\":\"anyone_approves\"},\"approvals\":[{\"approver\":{\"id\":\"2\"}}]}"), "common");
		try (BehindTheLicence desk = new BehindTheLicence("administrator")) {
			desk.call("PUT", path + "/approval_levels/" + level.getJSONObject("release_approval_level").getString("id") + "/approvals/send_notification", "{\"approval\":{}}", true);
		}
		assertTrue(String.valueOf(MailServer.awaitMail("Release approval required: Spooler CAB", "technician@localhost").getContent()).contains("waits for your approval at its level Spooler CAB"));
	}

	@Test
	void behindTheLicenceTheApproverApprovesWithoutTheStagePermissions() throws Exception
	{
		String path = "/releases/" + addRelease("{\"title\":\"Firmware rollout\"}").getString("id");
		JSONObject level = behindLicence("release_approval_level", null, path + "/approval_levels", EntityOperation.ADD,
				new JSONObject("{\"name\":\"Firmware CAB\",\"rule\":{\"value\":\"anyone_approves\"},\"approvals\":[{\"approver\":{\"id\":\"2\"}}]}"), "common")
				.getJSONObject("release_approval_level");
		String approvals = path + "/approval_levels/" + level.getString("id") + "/approvals/";
		try (BehindTheLicence desk = new BehindTheLicence("administrator")) {
			desk.call("PUT", approvals + "send_notification", "{\"approval\":{}}", true);
		}
		// the approver's own approve (or reject) is authorized before the stage permissions, which the licence refuses
		try (BehindTheLicence approver = new BehindTheLicence("technician")) {
			JSONObject approved = approver.call("PUT", approvals + level.getJSONArray("approvals").getJSONObject(0).getString("id") + "/approve", "{\"approval\":{}}");
			assertEquals("Approved", approved.getJSONObject("release_approval").getJSONObject("status").getString("name"), approved.toString());
		}
	}

	@Test
	void behindTheLicenceANoteOfAReleaseIsListedKeptInItsHistoryAndMailedToTheUserItMentions() throws Exception
	{
		Long id = Long.valueOf(addRelease("{\"title\":\"Backup rotation\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		String path = "/releases/" + id;
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3" + path + "/notes", "administrator", input("{\"note\":{\"description\":\"Tapes checked\"}}")))), "the release licence refuses it");
		String note;
		try (BehindTheLicence desk = new BehindTheLicence("administrator")) {
			String mention = "<p>Tapes checked, <span class='mention' data-type='user' data-id='2'>@technician</span> rotates them</p>";
			JSONObject refused = desk.call("POST", path + "/notes", new JSONObject().put("note", new JSONObject().put("description", mention)).toString(), true);
			assertEquals(4000, statusCode(refused), "the note's mention check asks the release licence: " + refused);
			note = desk.call("POST", path + "/notes", new JSONObject().put("note", new JSONObject().put("description", "<p>Tapes checked, @technician rotates them</p>").put("stage", new JSONObject().put("id", "1"))).toString(), true).getJSONObject("note").getString("id");
			JSONObject listed = desk.call("GET", path + "/notes", null, true).getJSONArray("notes").getJSONObject(0);
			assertEquals("submission", listed.getJSONObject("stage").getString("internal_name"), listed.toString());
			JSONObject added = desk.call("GET", path + "/history", null, true).getJSONArray("history").getJSONObject(0);
			assertEquals("release_note", added.getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name"), added.toString());
			assertEquals(note, added.getJSONArray("diff").getJSONObject(0).getString("current_value"));
			// what follows the check: the stored note's listener mails the user the check leaves mentioned
			Entity notes = Entity.getByName("release_note");
			EntityEvent stored = new EntityEvent(EventType.ADD, notes, APIRequest.getInstance(new InputData(notes), URIParseResult.parse(path + "/notes").navigationInfo, true, EntityOperation.ADD), null, EntityBeanObject.getNewBeanObject(notes), null);
			stored.new_beanobj.setId(Long.valueOf(note));
			NotesAPIUtil.getNotesTransientObjFromEntityEvent(stored).addMention(TestServer.userId("technician"));
			new NotesListener().afterDBEvent(stored);
		}
		String mail = String.valueOf(MailServer.awaitMail("Release " + id + ": administrator mentioned you", "technician@localhost").getContent());
		assertTrue(mail.contains("(Backup rotation)") && mail.contains("stage Submission") && mail.contains("rotates them"), mail);
	}

	@Test
	void behindTheLicenceAProjectLinkedToAReleaseReadsBackFromBothSidesAndUnlinks() throws Exception
	{
		Long id = Long.valueOf(addRelease("{\"title\":\"Office move\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		Long other = Long.valueOf(addRelease("{\"title\":\"Office move 2\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id"));
		JSONObject project = new JSONObject().put("title", "New office").put("status", new JSONObject().put("name", "Open"));
		String projectId = SDPAPIUtil.invokeAddAPI("project", "/projects", project, TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD).getJSONObject("project").getString("id");
		String link = "{\"projects\":[{\"project\":{\"id\":\"" + projectId + "\"}}]}";
		try (BehindTheLicence desk = new BehindTheLicence("administrator")) {
			assertEquals(2000, statusCode(desk.call("POST", "/releases/" + id + "/projects", link, true)));
			assertEquals(4008, statusCode(desk.call("POST", "/releases/" + other + "/projects", link, true)), "a project goes with one live release");
			assertEquals("New office", desk.call("GET", "/releases/" + id + "/projects", null, true).getJSONArray("projects").getJSONObject(0).getJSONObject("project").getString("title"));
			assertEquals("Office move", desk.call("GET", "/projects/" + projectId + "/releases", null, true).getJSONArray("releases").getJSONObject(0).getJSONObject("release").getString("title"));
			assertEquals(2000, statusCode(desk.call("DELETE", "/projects/" + projectId + "/releases/" + id, null, true)));
			assertEquals(0, desk.call("GET", "/releases/" + id + "/projects", null, true).getJSONArray("projects").length());
		}
	}

	@Test
	void aStageListsItsOwnStatusesAndTheCompletedOnesOfTheCloseStageAreTheClosedReleases() throws Exception
	{
		JSONArray statuses = json(TestServer.get("/api/v3/release_stages/9/statuses", "administrator")).getJSONArray("statuses");
		assertEquals(Arrays.asList("Completed", "Cancelled"), Arrays.asList(statuses.getJSONObject(0).getString("name"), statuses.getJSONObject(1).getString("name")));
		assertEquals(2, statuses.length(), statuses.toString());
		// what the business view of a configuration item leaves out of its releases (its release tab asks the licence)
		assertEquals("[33, 34]", ReleaseUtil.getInstance().getReleaseStatusIds("close", ReleaseConstants.COMPLETED_STATUS_TYPES).toString());
	}


	@Test
	void behindTheLicenceFilesUploadedToAReleaseItsNoteAndAStagesAttachmentFieldAreListedAndKeptInItsHistory() throws Exception
	{
		String path = "/releases/" + addRelease("{\"title\":\"Log shipping\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}").getString("id");
		try (BehindTheLicence desk = new BehindTheLicence("administrator")) {
			String note = path + "/notes/" + desk.call("POST", path + "/notes", "{\"note\":{\"description\":\"Logs shipped\"}}", true).getJSONObject("note").getString("id");
			// the implementation stage's development plan
			String field = path + "/attachment_fields/" + desk.call("GET", path + "/attachment_fields", null, true).getJSONArray("attachment_fields").getJSONObject(0).getString("id");
			String[][] uploads = { { path, "rollout.txt" }, { note, "tapes.txt" }, { field, "build.log" } };
			for (String[] upload : uploads) {
				desk.upload(upload[0], upload[1]);
				assertEquals(upload[1], desk.call("GET", upload[0] + "/attachments", null, true).getJSONArray("attachments").getJSONObject(0).getString("name"));
			}
			JSONObject fieldRead = desk.call("GET", field, null, true).getJSONObject("attachment_field");
			assertTrue(fieldRead.getBoolean("has_attachments"), fieldRead.toString());

			JSONArray history = desk.call("GET", path + "/history", null, true).getJSONArray("history");
			for (int i = 0; i < 3; i++) {
				JSONObject entry = history.getJSONObject(i);
				assertEquals("attachment_add", entry.getJSONObject("operation").getString("name"), history.toString());
				assertEquals(uploads[2 - i][1], entry.getJSONArray("diff").getJSONObject(0).getString("current_value"));
			}
			assertEquals("Plan development", history.getJSONObject(0).getJSONArray("diff").getJSONObject(1).getString("current_value"), "the field's module");
			assertEquals("Notes", history.getJSONObject(1).getJSONArray("diff").getJSONObject(1).getString("current_value"), "the note's module");

			desk.call("DELETE", field + "/attachments/" + fieldRead.getJSONArray("attachments").getJSONObject(0).get("id"), null, true);
			assertFalse(desk.call("GET", field, null, true).getJSONObject("attachment_field").getBoolean("has_attachments"));
		}
	}
}
