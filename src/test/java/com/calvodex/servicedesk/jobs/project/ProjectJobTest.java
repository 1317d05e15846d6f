package com.calvodex.servicedesk.jobs.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Job 10: projects, milestones and the Gantt chart. The Projects module is not licensed, so every
 * way in ends where the code ends under no licence: the v3 API refuses, the old-UI screens show
 * the authorization error and offer no form to add a milestone.
 */
class ProjectJobTest
{
	private static int statusCode(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void projectApiIsRefusedWithoutTheProjectsLicence() throws Exception
	{
		String input = "input_data=" + URLEncoder.encode("{\"project\":{\"title\":\"Office move\"}}", StandardCharsets.UTF_8);
		assertEquals(4002, statusCode(TestServer.post("/api/v3/projects", "administrator", input)));
		assertEquals(4002, statusCode(TestServer.get("/api/v3/projects", "administrator")));
	}

	@Test
	void projectAndGanttScreensShowTheAuthorizationError() throws Exception
	{
		HttpResponse<String> project = TestServer.get("/ProjectAction.do?submitaction=ViewProject&projectid=1", "administrator");
		assertEquals(200, project.statusCode());
		assertTrue(project.body().contains("Not authorized"), project.body());
		HttpResponse<String> gantt = TestServer.get("/GanttAction.do?mode=read", "administrator");
		assertTrue(gantt.body().contains("Not authorized"), gantt.body());
	}

	@Test
	void newMilestoneFallsBackToTheMilestoneList() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/MileStoneAction.do?submitaction=NewMileStone&projectid=1", "administrator");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("MileStoneList"), response.body());
		assertFalse(response.body().contains("AddMileStone"), response.body());
	}
}
