package com.calvodex.servicedesk.jobs.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.standin.keys.KeyManagerServer;
import com.calvodex.standin.monitoring.MonitoringServer;
import com.calvodex.servicedesk.start.TestServer;

/**
 * The key manager's scan of a request's certificate and the monitoring integration's
 * automations (menus synced by the clean-up schedule, run on a request's monitored assets, their
 * statuses and notes taken from the runs' logs), against their stand-ins.
 */
class KeyManagerAndMonitoringJobTest
{
	private static String addRequest(String subject, String description) throws Exception
	{
		// The JSON is built by concatenation, so subject and description must not contain quotes
		// or backslashes. The new request's id comes back as a string from request.id.
		String request = "{\"request\":{\"subject\":\"" + subject + "\",\"description\":\"" + description + "\",\"requester\":{\"name\":\"guest\"}}}";
		String body = TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode(request, StandardCharsets.UTF_8)).body();
		return new JSONObject(body).getJSONObject("request").getString("id");
	}

	private static JSONObject runMenu(String requestId, long menuId) throws Exception
	{
		// The reply is parsed as JSON and carries a result ("success" or "failed") and a message.
		return new JSONObject(TestServer.post("/servlet/SDAjaxServlet", "administrator", "action=EXECUTE_MENU_ACTION&woid=" + requestId + "&menuid=" + menuId).body());
	}

	@Test
	void theKeyManagerScansTheCertificateThatARequestNames() throws Exception
	{
		KeyManagerServer kmp = KeyManagerServer.start(0, "secret");
		kmp.addCertificate("host1", 2048, "SHA256withRSA", LocalDate.of(2031, 6, 30));
		// The URL uses getPort rather than the 0 passed to start. The property is cleared in
		// finally so that later code cannot reach a stopped server.
		System.setProperty("sdp.kmp.url", "http://localhost:" + kmp.getPort());
		try
		{
			String menu = "{\"NAME\":\"Certificate scan 35\",\"DESCRIPTION\":\"scans the request's certificate\",\"EXECUTOR\":\"com.calvodex.servicedesk.integrations.kmp.KMPIntegration\",\"EXEC_TYPE\":\"class\","
					+ "\"SERVICEID\":5,\"FOR_TEMPLATES\":1,\"IS_ALL_ROLES\":true,\"HTML_LOAD\":\"\"}";
			// Saving the menu returns its id as MENUID, which runMenu needs.
			long menuId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(menu, StandardCharsets.UTF_8)).body()).getLong("MENUID");
			// The description's "Common Name: host1" picks the certificate. The message is built
			// from the stored key size, algorithm and expiry date, while host9, which was never
			// added, gives "failed".
			JSONObject found = runMenu(addRequest("Renew certificate", "Common Name: host1"), menuId);
			assertEquals("success", found.getString("result"), found.toString());
			assertEquals("Certificate host1: key size 2048, algorithm SHA256withRSA, expires on 2031-06-30", found.getString("message"));
			JSONObject missing = runMenu(addRequest("Renew certificate", "Common Name: host9"), menuId);
			assertEquals("failed", missing.getString("result"));
			assertEquals("No certificate with common name host9 found", missing.getString("message"));
		}
		finally
		{
			kmp.stop();
			System.clearProperty("sdp.kmp.url");
		}
	}

	private static long count(String sql, Object... values) throws Exception
	{
		// Each call opens its own connection and binds the values to the placeholders in order
		// from position 1. It reads the first column of the first row, so it serves both for
		// COUNT(*) and for reading a single MENUID.
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int v = 0; v < values.length; v++)
			{
				ps.setObject(v + 1, values[v]);
			}
			try(ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	private static void update(String sql, Object... values) throws Exception
	{
		// This binds the same way as count, then runs an INSERT or UPDATE on its own connection.
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int v = 0; v < values.length; v++)
			{
				ps.setObject(v + 1, values[v]);
			}
			ps.executeUpdate();
		}
	}

	/** Runs the clean-up schedule and gives the query's count once it is the one expected, or after ten seconds. */
	private static long scheduleRun(long expected, String sql, Object... values) throws Exception
	{
		Scheduler.getInstance().executeSchedule("Site24x7CleanUpSchedule");
		// A count is never -1, so at least one poll always runs. The last value read is returned,
		// so after about ten seconds (100 polls × 100 ms) the caller's assertEquals reports the
		// actual count.
		long count = -1;
		for(int i = 0; i < 100 && count != expected; i++)
		{
			Thread.sleep(100);
			count = count(sql, values);
		}
		return count;
	}

	private static JSONObject automation(String requestId, long menuId, String action, JSONArray monitors) throws Exception
	{
		// assetSelectedID holds the chosen monitor ids. fetchAssets is sent with an empty array,
		// and executeMenuAction with the monitor to run on.
		JSONObject data = new JSONObject().put("MENUID", menuId).put("WORKORDERID", requestId).put("action", action).put("assetSelectedID", monitors);
		return new JSONObject(TestServer.post("/servlet/SDPActionExecutorServlet", "administrator", "data=" + URLEncoder.encode(data.toString(), StandardCharsets.UTF_8)).body());
	}

	/** A request of the asset (its name and address, with the id given), as no screen in the code links them. */
	private static String monitoredRequest(long assetId, String name, String ip) throws Exception
	{
		String requestId = addRequest("Web server down", name + " does not answer");
		update("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?)", assetId, name);
		update("INSERT INTO NetworkInfo (NETWORKID, IPADDRESS, WORKSTATIONID) VALUES (?, ?, ?)", assetId, ip, assetId);
		update("INSERT INTO WorkOrderToAsset (WORKORDERID, ASSETID) VALUES (?, ?)", Long.parseLong(requestId), assetId);
		return requestId;
	}

	@Test
	void runsThatTimeOutAreNotedEachWithItsOwnAutomation() throws Exception
	{
		MonitoringServer monitoring = MonitoringServer.start(0, "desk-monitoring", "secret", "desk-refresh");
		long[] automations = {monitoring.addAutomation("Restart web server", 2), monitoring.addAutomation("Clear temp files", 2)};
		long monitor = monitoring.addServerMonitor("app-50", "10.0.50.1");
		System.setProperty("sdp.monitoring.url", "http://localhost:" + monitoring.getPort());
		String requestId = monitoredRequest(50001, "app-50", "10.0.50.1");
		try
		{
			// The IN clause counts only this test's two automations, so menus created by other
			// runs don't change the result.
			assertEquals(2L, scheduleRun(2L, "SELECT COUNT(*) FROM MenuAction WHERE SERVICEID = 6 AND THIRDPARTY_APP_ID IN (?, ?)", automations[0], automations[1]));
			for(long automation : automations)
			{
				long menuId = count("SELECT MENUID FROM MenuAction WHERE THIRDPARTY_APP_ID = ?", automation);
				// "INITIATED" means the run was sent; its log has not been collected yet.
				assertEquals("INITIATED", automation(requestId, menuId, "executeMenuAction", new JSONArray().put(monitor)).getString("reason"));
			}
		}
		finally
		{
			monitoring.stop();
		}
		// the runs' logs never come: a minute later they have timed out
		update("UPDATE MenuActionStatus SET ACTION_START_TIME = ACTION_START_TIME - 120000 WHERE ACTION_STATUS_ID IN (SELECT ACTION_STATUS_ID FROM WorkOrderToMenuActionStatusMapper WHERE WORKORDER_ID = ?)", Long.parseLong(requestId));
		String timedOut = "SELECT COUNT(*) FROM MenuActionStatus s JOIN WorkOrderToMenuActionStatusMapper m ON m.ACTION_STATUS_ID = s.ACTION_STATUS_ID WHERE m.WORKORDER_ID = ? AND s.ACTION_STATUS = '4'";
		// Status '4' is counted here: the next schedule run must mark both runs this way.
		assertEquals(2L, scheduleRun(2L, timedOut, Long.parseLong(requestId)));
		System.clearProperty("sdp.monitoring.url");
		letTheCalendarRenewAgain();
		String notes = TestServer.get("/api/v3/requests/" + requestId + "/notes", "administrator").body();
		// Each timed-out run leaves its own note, "timeout: " followed by its automation's name.
		assertTrue(notes.contains("timeout: Restart web server") && notes.contains("timeout: Clear temp files"), notes);
	}

	@Test
	void aMonitoringAutomationRunsOnARequestsMonitoredAssetAndItsStatusBecomesANote() throws Exception
	{
		MonitoringServer monitoring = MonitoringServer.start(0, "desk-monitoring", "secret", "desk-refresh");
		long restart = monitoring.addAutomation("Restart web server", 2);
		monitoring.addAutomation("Clear temp files", 2);
		long monitor = monitoring.addServerMonitor("web-35", "10.0.35.1");
		System.setProperty("sdp.monitoring.url", "http://localhost:" + monitoring.getPort());
		try
		{
			String menus = "SELECT COUNT(*) FROM MenuAction WHERE SERVICEID = 6";
			// Without values, scheduleRun counts every monitoring menu. Two are expected, one per
			// automation.
			assertEquals(2L, scheduleRun(2L, menus), "a menu per automation");
			JSONArray listed = new JSONObject(TestServer.get("/RequestExternalMenu.do?action=getMenuActionListView", "administrator").body()).getJSONArray("MENUS");
			assertTrue(listed.toString().contains("Restart web server"), listed.toString());
			long menuId = count("SELECT MENUID FROM MenuAction WHERE THIRDPARTY_APP_ID = ?", restart);

			String requestId = monitoredRequest(35001, "web-35", "10.0.35.1");
			// Linking the menu to template 1 makes the HTML executor page render a script that
			// posts to SDPActionExecutorServlet.
			TestServer.post("/RequestExternalMenu.do", "administrator", "action=updateTemplateForMenu&menuId=" + menuId + "&templateId=1&operation=add");
			String page = TestServer.get("/SDPHTMLExecutor.do?menuId=" + menuId + "&requestId=" + requestId, "administrator").body();
			assertTrue(page.contains("<script>") && page.contains("SDPActionExecutorServlet"), page);
			JSONObject assets = automation(requestId, menuId, "fetchAssets", new JSONArray());
			assertEquals(monitor, assets.getJSONArray("assetList").getJSONObject(0).getLong("site24x7MonitorId"), assets.toString());

			JSONObject run = automation(requestId, menuId, "executeMenuAction", new JSONArray().put(monitor));
			assertEquals("INITIATED", run.getString("reason"), run.toString());
			// Status '1' marks a completed run. The schedule collects the run's log, sets this
			// status and adds a note naming the automation.
			String completed = "SELECT COUNT(*) FROM MenuActionStatus s JOIN WorkOrderToMenuActionStatusMapper m ON m.ACTION_STATUS_ID = s.ACTION_STATUS_ID WHERE m.WORKORDER_ID = ? AND s.ACTION_STATUS = '1'";
			assertEquals(1L, scheduleRun(1L, completed, Long.parseLong(requestId)), "the run's status");
			JSONArray notes = new JSONObject(TestServer.get("/api/v3/requests/" + requestId + "/notes", "administrator").body()).getJSONArray("notes");
			assertTrue(notes.toString().contains("Restart web server"), notes.toString());

			int tokens = monitoring.tokensGiven();
			monitoring.expireTokens();
			assets = automation(requestId, menuId, "fetchAssets", new JSONArray());
			assertEquals(1, assets.getJSONArray("assetList").length(), assets.toString());
			assertEquals(tokens + 1, monitoring.tokensGiven(), "an expired token is refreshed once");
		}
		finally
		{
			monitoring.stop();
			System.clearProperty("sdp.monitoring.url");
			// This runs in finally because the schedule ran even if an assertion failed.
			letTheCalendarRenewAgain();
		}
	}

	/** The schedule's runs also renewed the calendar's subscriptions (none): let its next run renew them. */
	private static void letTheCalendarRenewAgain()
	{
		// Removing last_renew_time and saving the configuration back lets the calendar's next run
		// renew again.
		JSONObject calendar = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("msCalendar");
		calendar.remove("last_renew_time");
		IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(calendar, "msCalendar");
	}
}
