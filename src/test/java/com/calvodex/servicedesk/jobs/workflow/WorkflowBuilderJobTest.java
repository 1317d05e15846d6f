package com.calvodex.servicedesk.jobs.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Job 16: workflows of the workflow builder through /api/v3/workflows; change and release
 * workflows stay behind their module licences.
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
}
