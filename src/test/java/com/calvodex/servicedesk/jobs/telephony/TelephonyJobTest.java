/*
 * Checks that the telephony screen and the v3 call API refuse administrator, then drives the
 * telephony classes in-process and checks what they write to CALL_HISTORY. The missed-call test
 * prepares users by SQL and through the users API, and enables the Telephony integration with
 * request creation on. It then feeds an incoming call and a hang-up to TelephonyListenerImpl and
 * reads the row they leave. The outgoing-call test queues a call on TelephonyServer and polls the
 * history until that call is marked failed, with calls counting outgoing rows by number and,
 * optionally, by status.
 */
package com.calvodex.servicedesk.jobs.telephony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;

/**
 * Telephony. The licence does not cover telephony, so the telephony screen and API refuse
 * every action; behind that check, an outgoing call queued with no telephony server registered is
 * recorded as failed, and an incoming call is matched to its caller and, missed, becomes a request.
 */
class TelephonyJobTest
{
	@BeforeAll
	static void start() throws Exception
	{
		// Touches TestServer once before any test, since some tests below reach RelationalAPI and
		// the telephony singletons without an HTTP call first.
		TestServer.url("/");
	}

	@Test
	void clickToCallIsRefusedWithoutTelephonyLicence() throws Exception
	{
		// The suffix from nanoTime gives a number that differs from run to run, so the
		// outgoing-call count is not mixed with rows left by other runs.
		String number = "555" + System.nanoTime() % 1000000;
		HttpResponse<String> response = TestServer.get("/TelephonyDef.do?action=makeCall&requesterMobile=" + number, "administrator");
		assertTrue(response.body().contains("Not authorized"), response.body());
		// No outgoing call to that number was recorded.
		assertEquals(0, calls(number, null));
		// Saving an integration through the screen is refused as well.
		response = TestServer.post("/TelephonyDef.do", "administrator", "action=saveIntegration&input_data=%7B%22name%22%3A%22Asterisk%22%7D");
		assertTrue(response.body().contains("Not authorized"), response.body());
	}

	@Test
	void theCallApiIsRefusedWithoutTelephonyLicence() throws Exception
	{
		HttpResponse<String> response = TestServer.post("/api/v3/telephonies/make_call", "administrator", "input_data=%7B%22caller%22%3A%22301%22%2C%22callee%22%3A%22201%22%7D");
		// The API refusal is read as 4002 from the first message.
		assertEquals(4002, new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), response.body());
	}

	@Test
	void aMissedCallFromAKnownCallerBecomesItsRequest() throws Exception
	{
		// the technician's phone (SIP user 201) rings at extension 201; the requester calls from 301
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("UPDATE \"SDUSER\" SET \"SIPUSER\" = '201' WHERE \"USERID\" = 2"))
		{
			// User 2's SIPUSER is written directly in the database before both users' extensions
			// are set through the users API.
			ps.executeUpdate();
		}
		TestServer.put("/api/v3/users/2", "administrator", "input_data=%7B%22user%22%3A%7B%22extension%22%3A%22201%22%7D%7D");
		TestServer.put("/api/v3/users/3", "administrator", "input_data=%7B%22user%22%3A%7B%22extension%22%3A%22301%22%7D%7D");
		// Enables the Telephony integration with createRequest on, which is what turns a missed
		// call into a request.
		IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "Telephony").put("isEnabled", true).put("configuration", new JSONObject().put("createRequest", true)), null);
		TelephonyListenerImpl.getInstance().incomingCall("301", "301", "201");
		// The hang-up comes without an answer, so the call is recorded as missed.
		TelephonyListenerImpl.getInstance().callHungUp("301", "201");
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT \"CALLERID\", \"RECEIVERID\", \"STATUS\", \"ENTITY_ID\" FROM \"CALL_HISTORY\" WHERE \"CALLERNUMBER\" = '301' AND \"TYPE\" = 'incoming'");
				ResultSet rs = ps.executeQuery())
		{
			assertTrue(rs.next());
			// The caller and receiver ids are matched from the extensions: user 3 called, user 2
			// received.
			assertEquals(3L, rs.getLong(1), "the caller is the user of extension 301");
			assertEquals(2L, rs.getLong(2));
			assertEquals("missed", rs.getString(3));
			// ENTITY_ID holds the id of the request that the missed call created, which is then
			// read over the API.
			JSONObject request = new JSONObject(TestServer.get("/api/v3/requests/" + rs.getLong(4), "administrator").body()).getJSONObject("request");
			assertEquals("Call received from guest(301)", request.getString("subject"));
			assertEquals("guest", request.getJSONObject("requester").getString("name"));
		}
	}

	@Test
	void queuedCallWithoutRegisteredServerIsRecordedAsFailed() throws Exception
	{
		String number = "777" + System.nanoTime() % 1000000;
		// makeCall answers waiting at once and the call is handled afterwards, so its outcome has
		// to be polled.
		assertEquals("waiting", TelephonyServer.getInstance().makeCall("201", "201", number, TestServer.userId("administrator")));
		// Polls up to 100 times at 100 ms intervals, about 10 seconds in all, stopping as soon as
		// a failed row appears.
		for(int i = 0; i < 100 && calls(number, "failed") == 0; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(1, calls(number, "failed"));
		// No success row was written alongside the failed one.
		assertEquals(0, calls(number, "success"));
	}

	/** Outgoing calls to the number (with the status, when given) in the call history. */
	private static int calls(String number, String status) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT COUNT(*) FROM \"CALL_HISTORY\" WHERE \"RECEIVERNUMBER\" = ? AND \"TYPE\" = 'outgoing' AND (? IS NULL OR \"STATUS\" = ?)"))
		{
			ps.setString(1, number);
			ps.setString(2, status);
			ps.setString(3, status);
			try(ResultSet rs = ps.executeQuery())
			{
				// COUNT(*) always yields exactly one row, so the result of next() is not checked.
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
