package com.calvodex.servicedesk.jobs.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Job 7: changes. The v3 change list, the stage and status administration and the default change
 * template work; a new change passes the template checks but ends at the change licence check of
 * the change listener, and the old-UI screens, the change AJAX servlet, the change SLA servlet and
 * the approval link refuse, because the change module is not licensed.
 */
class ChangeJobTest
{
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

	@Test
	void adminAddsAStageWithItsStatusAndTheChangeListIsServed() throws Exception
	{
		JSONObject stage = json(TestServer.post("/api/v3/change_stages", "administrator", input("{\"change_stage\":{\"name\":\"Verification\",\"display_name\":\"Verification\",\"index\":9}}")));
		assertEquals(2000, statusCode(stage), stage.toString());
		String stageId = stage.getJSONObject("change_stage").getString("id");

		JSONObject status = json(TestServer.post("/api/v3/change_statuses", "administrator", input("{\"change_status\":{\"name\":\"Verifying\",\"stage\":{\"id\":" + stageId + "}}}")));
		assertEquals(2000, statusCode(status), status.toString());
		JSONObject read = json(TestServer.get("/api/v3/change_statuses/" + status.getJSONObject("change_status").getString("id"), "technician"));
		assertEquals("Verification", read.getJSONObject("change_status").getJSONObject("stage").getString("internal_name"));

		JSONObject list = json(TestServer.get("/api/v3/changes", "technician"));
		assertEquals(2000, statusCode(list), list.toString());
		assertTrue(list.has("changes"));
	}

	@Test
	void onlyTheAdminChangesStagesAndTheRequesterSeesNoChanges() throws Exception
	{
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3/change_stages", "technician", input("{\"change_stage\":{\"name\":\"Not allowed\"}}")))));
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/changes", "guest"))));
	}

	@Test
	void unlicensedChangeModuleRefusesTheOldScreensServletsAndApprovalLink() throws Exception
	{
		for (String screen : new String[] { "/Change.do?CHANGEID=1&mode=takeAction&approval_id=1", "/ChangeTemplate.do", "/ChangeConfiguration.do" }) {
			HttpResponse<String> page = TestServer.get(screen, "administrator");
			assertTrue(page.body().contains("Change license error"), screen + ": " + page.body());
		}
		JSONObject ajax = json(TestServer.post("/servlet/CmClientUtilServlet", "administrator", "command=getStatus"));
		assertEquals("failure", ajax.getString("status"));
		assertEquals("Change license error", ajax.getString("msg"));

		JSONObject sla = json(TestServer.get("/servlet/SLAAPIServlet?get=ChangeSLAConfig", "administrator"));
		assertEquals("Failure", sla.getString("status"));
		assertEquals("Change license error", sla.getString("message"));
	}

	@Test
	void theDefaultTemplateGivesTheSubmissionLayoutAndTheStartingStageAndStatus() throws Exception
	{
		JSONObject template = json(TestServer.get("/api/v3/change_templates/1", "technician")).getJSONObject("change_template");
		assertTrue(template.getBoolean("is_default"));
		assertEquals("Submission", template.getJSONObject("change").getJSONObject("stage").getString("internal_name"));
		assertEquals("Requested", template.getJSONObject("change").getJSONObject("status").getString("name"));
		JSONObject submission = template.getJSONArray("layouts").getJSONObject(0);
		assertEquals("Submission", submission.getString("name"));
		JSONObject title = submission.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(0);
		assertEquals("title", title.getString("name"));
		assertTrue(title.getBoolean("mandatory"));
	}

	@Test
	void aNewChangeEndsAtTheChangeLicenceCheckAndIsNotKept() throws Exception
	{
		JSONObject added = json(TestServer.post("/api/v3/changes", "administrator", input("{\"change\":{\"title\":\"Unlicensed change\"}}")));
		assertEquals("failed", added.getJSONObject("response_status").getString("status"));
		assertEquals(4000, statusCode(added), added.toString());
		assertTrue(!TestServer.get("/api/v3/changes", "administrator").body().contains("Unlicensed change"));
	}

	@Test
	void behindTheCheckTheStatusesOfEachStageAreListed() throws Exception
	{
		TestServer.get("/api/v3/changes", "technician");
		// what CmClientUtilServlet's status list shows once its change licence check passes
		java.util.Map<?, ?> requested = (java.util.Map<?, ?>) com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil.getInstance().getAllStageVsStatusDetails().get("1_1");
		assertEquals("Requested", requested.get("currentstatusname"));
		assertEquals("Submission", requested.get("currentstagename"));
	}

	@Test
	void aFieldTheTemplateLeavesOutIsRefused() throws Exception
	{
		JSONObject added = json(TestServer.post("/api/v3/changes", "administrator", input("{\"change\":{\"title\":\"Emergency\",\"emergency\":true}}")));
		assertEquals(4011, statusCode(added), added.toString());
	}
}
