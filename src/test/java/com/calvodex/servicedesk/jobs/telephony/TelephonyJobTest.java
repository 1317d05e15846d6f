package com.calvodex.servicedesk.jobs.telephony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.telephony.TelephonyServer;

/**
 * Job 19: telephony. The licence does not cover telephony, so the telephony screen refuses every
 * action; an outgoing call queued with no telephony server registered is recorded as failed.
 */
class TelephonyJobTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestServer.url("/");
	}

	@Test
	void clickToCallIsRefusedWithoutTelephonyLicence() throws Exception
	{
		String number = "555" + System.nanoTime() % 1000000;
		HttpResponse<String> response = TestServer.get("/TelephonyDef.do?action=makeCall&requesterMobile=" + number, "administrator");
		assertTrue(response.body().contains("Not authorized"), response.body());
		assertEquals(0, calls(number, null));
		response = TestServer.post("/TelephonyDef.do", "administrator", "action=saveIntegration&input_data=%7B%22name%22%3A%22Asterisk%22%7D");
		assertTrue(response.body().contains("Not authorized"), response.body());
	}

	@Test
	void queuedCallWithoutRegisteredServerIsRecordedAsFailed() throws Exception
	{
		String number = "777" + System.nanoTime() % 1000000;
		assertEquals("waiting", TelephonyServer.getInstance().makeCall("201", "201", number, 1L));
		for(int i = 0; i < 100 && calls(number, "failed") == 0; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(1, calls(number, "failed"));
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
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
