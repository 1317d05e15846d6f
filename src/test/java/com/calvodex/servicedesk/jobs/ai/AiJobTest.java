package com.calvodex.servicedesk.jobs.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Job 23: AI predictions (AIAjaxServlet) and the chat bot (ZiaBotServlet). */
class AiJobTest
{
	private static final String AI = "/servlet/AIAjaxServlet";
	private static final String BOT = "/servlet/ZiaBotServlet";

	@Test
	void anUntrainedApprovalPredictionAnswersUnknown() throws Exception
	{
		JSONObject approve = new JSONObject(TestServer.get(AI + "?command=getQueryResult&action=approvalprediction&testdata=Yes+I+approve", "administrator").body());
		JSONObject reject = new JSONObject(TestServer.get(AI + "?command=getQueryResult&action=approvalprediction&testdata=No+I+reject", "administrator").body());
		assertEquals("success", approve.getString("status"));
		assertEquals(approve.getString("action"), reject.getString("action"));
	}

	@Test
	void listsTheTrainingDataOfTheApprovalPrediction() throws Exception
	{
		HttpResponse<String> response = TestServer.get(AI + "?command=getData&action=approvalprediction", "administrator");
		assertEquals(200, response.statusCode());
		JSONObject data = new JSONObject(response.body());
		assertEquals("success", data.getString("status"));
		assertTrue(data.has("dataset"), response.body());
		assertTrue(data.getBoolean("not_yet_enabled"), "the prediction has not been enabled yet");
	}

	@Test
	void aDisabledBotAnswersWithItsDisabledMessage() throws Exception
	{
		try
		{
			assertEquals("success", new JSONObject(TestServer.post(AI + "?command=disable_bot", "administrator", "").body()).getString("status"));
			HttpResponse<String> get = TestServer.get(BOT, "administrator");
			assertEquals(400, get.statusCode());
			JSONObject refusal = new JSONObject(get.body());
			assertEquals("failure", refusal.getString("status"));
			HttpResponse<String> post = TestServer.post(BOT, "administrator", "");
			assertEquals(200, post.statusCode());
			assertTrue(post.body().contains(refusal.getString("message")), post.body());
		}
		finally
		{
			assertEquals("success", new JSONObject(TestServer.post(AI + "?command=enable_bot", "administrator", "").body()).getString("status"));
		}
		assertEquals(200, TestServer.get(BOT, "administrator").statusCode(), "enabled again");
	}

	@Test
	void enablingAPredictionOrRestoringItsDataIsRefusedWithoutAValidLicence() throws Exception
	{
		HttpResponse<String> enable = TestServer.post(AI + "?command=updatePrediction&actionname=approvalprediction", "administrator", "");
		assertEquals("failure", new JSONObject(enable.body()).getString("status"), enable.body());
		JSONObject data = new JSONObject(TestServer.get(AI + "?command=getData&action=approvalprediction", "administrator").body());
		assertTrue(data.getBoolean("not_yet_enabled"), "still not enabled");
		HttpResponse<String> restore = TestServer.post(AI + "?command=restoreDefaultData&action=approvalprediction", "administrator", "");
		assertEquals("retiredportal", new JSONObject(restore.body()).getString("status"));
	}

	@Test
	void anUnknownCommandFails() throws Exception
	{
		assertEquals("failure", new JSONObject(TestServer.get(AI + "?command=nothing", "administrator").body()).getString("status"));
		assertEquals("failure", new JSONObject(TestServer.post(AI + "?command=nothing", "administrator", "").body()).getString("status"));
	}
}
