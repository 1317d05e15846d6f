package com.calvodex.servicedesk.jobs.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.standin.calendar.GraphCalendarServer;
import com.calvodex.standin.pam.PasswordManagerServer;
import com.calvodex.standin.uem.EndpointManagerServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.utils.SDPBotUtil;

/**
 * Integrations; the endpoint manager's settings (DCServerSettings.do, against the endpoint
 * manager stand-in) and its task status callback (DcServlet), app integrations (their handlers
 * named in integration/conf), the directory manager's form fields, the password manager and the
 * calendar (against their stand-ins), and the chats started through an integration.
 */
class IntegrationJobTest
{
	private static final String DC = "/api/v3/DcServlet";

	private static void addTask(long taskId, String collectionId) throws Exception
	{
		TestServer.url("/");
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ExternalTaskDetails (TASKID, PARAMNAME, PARAMVALUE) VALUES (?, ?, ?)"))
		{
			String[][] params = {{"Status", "Initiated"}, {"Collection ID", collectionId}, {"Remarks", "queued."}};
			for(String[] param : params)
			{
				ps.setLong(1, taskId);
				ps.setString(2, param[0]);
				ps.setString(3, param[1]);
				ps.executeUpdate();
			}
		}
	}

	private static String param(long taskId, String name) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT PARAMVALUE FROM ExternalTaskDetails WHERE TASKID = ? AND PARAMNAME = ?"))
		{
			ps.setLong(1, taskId);
			ps.setString(2, name);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The endpoint manager posts its XML as text/xml. */
	private static HttpResponse<String> report(long taskId, String xml) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.url(DC + "?taskId=" + taskId)))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static String status(String collectionId, String status, String remark)
	{
		return "<TaskStatus><Collection collectionId=\"" + collectionId + "\" status=\"" + status + "\" remark=\"" + remark + "\"/></TaskStatus>";
	}

	@Test
	void theEndpointManagerReportsATaskStatus() throws Exception
	{
		addTask(770001L, "c-41");
		HttpResponse<String> response = report(770001L, status("c-41", "Executed", " done."));
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<Result>Success</Result>"), response.body());
		assertEquals("Executed", param(770001L, "Status"));
		assertEquals("queued. done.", param(770001L, "Remarks"));
	}

	@Test
	void aStatusForAnotherCollectionIsNotStored() throws Exception
	{
		addTask(770002L, "c-42");
		HttpResponse<String> response = report(770002L, status("c-99", "Executed", " done."));
		assertEquals(200, response.statusCode());
		assertEquals("Initiated", param(770002L, "Status"));
		assertEquals("queued.", param(770002L, "Remarks"));
	}

	@Test
	void aStatusForAnotherCollectionDoesNotCloseTheRequest() throws Exception
	{
		addTask(770003L, "c-43");
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\"Patch ws-43\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body();
		String requestId = new JSONObject(request).getJSONObject("request").getString("id");
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO WorkOrderToExternalTasks (TASKID, WORKORDERID, IS_CLOSE) VALUES (770003, ?, TRUE)"))
		{
			ps.setLong(1, Long.parseLong(requestId));
			ps.executeUpdate();
		}
		assertEquals(200, report(770003L, status("c-98", "Executed", " done.")).statusCode());
		JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + requestId, "administrator").body()).getJSONObject("request");
		assertEquals("Open", read.getJSONObject("status").getString("name"));
	}

	@Test
	void aStatusForAnUnknownTaskIsIgnored() throws Exception
	{
		HttpResponse<String> response = report(770999L, status("c-1", "Executed", ""));
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
	}

	private static String saveSettings(String user, int port, String apiKey) throws Exception
	{
		return TestServer.post("/DCServerSettings.do", user, "save=Save&serverName=localhost&serverProtocol=http&serverPort=" + port + "&apiKey=" + apiKey).body();
	}

	@Test
	void anAdministratorConnectsTheEndpointManager() throws Exception
	{
		EndpointManagerServer uem = EndpointManagerServer.start(0, "key-20", 110000000);
		uem.addComputer("CORP", "ws-alice");
		uem.addComputer("LAB", "build-01");
		try
		{
			assertTrue(saveSettings("administrator", uem.getPort(), "key-20").contains("isServerRunning:'true'"));
			assertEquals("<Result>Success</Result>", TestServer.get("/DCServerSettings.do?operation=CheckConnection", "administrator").body());
			assertTrue(TestServer.get("/DCServerSettings.do?operation=CheckDCBuildCompatability", "administrator").body().contains("\"status\":\"Success\""));
			String workstations = TestServer.get("/DCServerSettings.do?operation=fillWorkStationList&searchString=alice", "administrator").body();
			assertEquals("{\"workstationlist\":{\"1\":{\"WorkstationName\":\"ws-alice.corp\"}}}", workstations.trim());
			String domains = TestServer.get("/DCServerSettings.do?operation=getDomain&protocol=http&server=localhost&port=" + uem.getPort(), "administrator").body();
			assertEquals("[\"CORP\",\"LAB\",\"Local Authentication\"]", new JSONObject(domains).getJSONArray("serverStatus").toString());
		}
		finally
		{
			uem.stop();
		}
	}

	@Test
	void settingsWithAWrongKeyOrNoServerAreNotTaken() throws Exception
	{
		EndpointManagerServer uem = EndpointManagerServer.start(0, "key-20", 110000000);
		int port = uem.getPort();
		try
		{
			assertTrue(saveSettings("administrator", port, "other-key").contains("isAIKeyValid:'false'"));
		}
		finally
		{
			uem.stop();
		}
		assertTrue(saveSettings("administrator", port, "key-20").contains("isServerRunning:'false'"));
	}

	@Test
	void aTechnicianMayNotChangeTheSettings() throws Exception
	{
		assertTrue(saveSettings("technician", 1, "key-20").contains("Not authorized"));
	}

	@Test
	void aMicrosoftSignInWithATokenThatCannotBeValidatedFails() throws Exception
	{
		assertTrue(TestServer.get("/ExternalIntegration.do?state=MSwLogin&id_token=a.b.c", "administrator").body().contains("authFailure"));
		assertTrue(TestServer.get("/ExternalIntegration.do?state=OutLookLogin&id_token=a.b.c", "administrator").body().contains("authFailure"));
		assertTrue(TestServer.get("/ExternalIntegration.do", "administrator").body().contains("Not authorized"), "no token");
	}

	private static long templateRows(long menuId) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM MenuVsTempId WHERE MENUID = ?"))
		{
			ps.setLong(1, menuId);
			try(ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void onlyAnAdministratorConfiguresTheDirectoryManagerTemplatesOfAMenu() throws Exception
	{
		String form = "action=UpdateTemplateConfiguration&inputFormat=%5B%7B%22domainName%22%3A%22corp.local%22%2C%22tempId%22%3A7%7D%5D&menuid=";
		assertTrue(TestServer.post("/servlet/AdmpIntegrationServlet", "administrator", form + "770101").body().contains("\"STATUS\":1"));
		assertEquals(1L, templateRows(770101L));
		assertTrue(TestServer.post("/servlet/AdmpIntegrationServlet", "technician", form + "770102").body().contains("\"STATUS\":0"));
		assertEquals(0L, templateRows(770102L));
	}

	@Test
	void anAppIntegrationAnswersThroughItsHandler() throws Exception
	{
		HttpResponse<String> response = TestServer.post("/AppIntegrations?serviceName=msCalendar&validationToken=tok-20", "administrator", "");
		assertEquals(200, response.statusCode());
		assertEquals("tok-20", response.body());
		assertEquals(400, TestServer.post("/AppIntegrations?serviceName=none", "administrator", "").statusCode());
	}

	/** A technician's chat on a request, started through the integration (service) as its bot does. */
	private static String chatOf(String technician, String serviceId) throws Exception
	{
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\"Chat of " + technician + "\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body();
		String chat = "{\"chat\":{\"service_id\":" + serviceId + ",\"request_chat_association\":{\"request\":{\"id\":" + new JSONObject(request).getJSONObject("request").getString("id") + "}}}}";
		return new JSONObject(TestServer.post("/api/v3/chats", technician, "input_data=" + URLEncoder.encode(chat, StandardCharsets.UTF_8)).body()).getJSONObject("chat").getString("id");
	}

	@Test
	void theOngoingChatsOfAnIntegrationAreEachFoundForTheUserWhoStartedThem() throws Exception
	{
		// two ongoing chats of the service, the program's first look-up of its chats after its start
		String mine = chatOf("technician", "2");
		String other = chatOf("administrator", "2");
		try
		{
			assertEquals(mine, String.valueOf(SDPBotUtil.getInstance().getIntegrationChatID(TestServer.userId("technician"), "msCalendar")));
			assertEquals(other, String.valueOf(SDPBotUtil.getInstance().getIntegrationChatID(TestServer.userId("administrator"), "msCalendar")));
		}
		finally
		{
			TestServer.put("/api/v3/chats/" + mine + "/close", "technician", "");
			TestServer.put("/api/v3/chats/" + other + "/close", "administrator", "");
		}
	}

	@Test
	void anAdministratorPicksTheDirectoryManagerUserFormFields() throws Exception
	{
		Path admp = Paths.get(TestServer.home("integration/resources/admp/conf/Admp.xml"));
		String shipped = Files.readString(admp);
		String form = "action=UpdateUserCreationFields&field_list=" + URLEncoder.encode("[{\"name\":\"Department\",\"value\":\"department\"}]", StandardCharsets.UTF_8);
		try
		{
			assertTrue(TestServer.post("/servlet/AdmpIntegrationServlet", "administrator", form).body().contains("\"STATUS\":1"));
			JSONObject fields = new JSONObject(TestServer.get("/servlet/AdmpIntegrationServlet?action=GetUserCreationFields", "administrator").body());
			JSONArray selected = fields.getJSONArray("selectedFields");
			assertEquals(1, selected.length(), fields.toString());
			assertEquals("department", selected.getJSONObject(0).getString("value"));
			assertEquals(3, fields.getJSONArray("allFields").length());
			assertEquals("{}", TestServer.post("/servlet/AdmpIntegrationServlet", "technician", form).body());
		}
		finally
		{
			Files.writeString(admp, shipped);
		}
	}

	@Test
	void aMenuWhoseEditFailsIsKept() throws Exception
	{
		String menu = "{\"NAME\":\"Kept 20\",\"DESCRIPTION\":\"stays\",\"EXECUTOR\":\"kept_20.txt\",\"EXEC_TYPE\":\"script\",\"FOR_TEMPLATES\":1,\"IS_ALL_ROLES\":true,\"HTML_LOAD\":\"\"}";
		long menuId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(menu, StandardCharsets.UTF_8)).body()).getLong("MENUID");
		// the edit names a template that is there no more
		String edit = new JSONObject(menu).put("MENUID", menuId).put("FOR_TEMPLATES", 4).put("TEMPLATE_LIST", "[999999]").toString();
		TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(edit, StandardCharsets.UTF_8));
		String listed = TestServer.get("/RequestExternalMenu.do?action=getMenuActionListView", "administrator").body();
		assertTrue(listed.contains("Kept 20"), listed);
	}

	@Test
	void aMenuActionRunsItsExecutorFileOnARequest() throws Exception
	{
		Path executors = Paths.get(TestServer.home("integration/custom_scripts/executor_files"));
		Files.createDirectories(executors);
		Path executor = executors.resolve("subject_20.txt");
		Files.writeString(executor, "sh subject_20.sh");
		Path script = executors.resolve("subject_20.sh");
		Files.writeString(script, "python3 -c \"import json,sys; print('ran on ' + json.load(open(sys.argv[1]))['data']['subject'])\" \"$1\"\n");
		try
		{
			String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\"Printer jams\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body();
			String requestId = new JSONObject(request).getJSONObject("request").getString("id");
			String menu = "{\"NAME\":\"Subject 20\",\"DESCRIPTION\":\"prints the subject\",\"EXECUTOR\":\"subject_20.txt\",\"EXEC_TYPE\":\"script\",\"FOR_TEMPLATES\":1,\"IS_ALL_ROLES\":true,\"HTML_LOAD\":\"\"}";
			long menuId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(menu, StandardCharsets.UTF_8)).body()).getLong("MENUID");
			String form = "action=EXECUTE_MENU_ACTION&woid=" + requestId + "&menuid=" + menuId;
			JSONObject result = new JSONObject(TestServer.post("/servlet/SDAjaxServlet", "administrator", form).body());
			assertEquals("success", result.getString("result"), result.toString());
			assertEquals("ran on Printer jams", result.getString("message"));
			assertTrue(!TestServer.post("/servlet/SDAjaxServlet", "guest", form).body().contains("ran on"), "a requester runs no menu");
			String missing = menu.replace("subject_20.txt", "missing_20.txt").replace("Subject 20", "Missing 20");
			long missingId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(missing, StandardCharsets.UTF_8)).body()).getLong("MENUID");
			JSONObject failure = new JSONObject(TestServer.post("/servlet/SDAjaxServlet", "administrator", "action=EXECUTE_MENU_ACTION&woid=" + requestId + "&menuid=" + missingId).body());
			assertEquals("failure", failure.getString("result"));
			assertEquals("Script not found: missing_20.txt", failure.getString("message"));
		}
		finally
		{
			Files.delete(executor);
			Files.delete(script);
		}
	}

	@Test
	void aTechnicianOpensAResourceThroughThePasswordManagerWhoseKeyOnlyAnAdministratorRevokes() throws Exception
	{
		PasswordManagerServer pam = PasswordManagerServer.start(0, "secret");
		String resource = pam.addResource("web-29", "Administrator", "pw-1", "backup", "pw-2");
		System.setProperty("sdp.pam.url", "http://localhost:" + pam.getPort());
		try
		{
			// the settings screen's connection test, through the module bridge (no screen in the code calls it)
			MDHThreadLocal.setUserId(TestServer.userId("administrator"));
			try
			{
				assertEquals("success", new AeSdpBridgeImpl().testPamConnection("PAM360", "http", "localhost", (long) pam.getPort(), "secret"));
				assertEquals("invalid_apikey", new AeSdpBridgeImpl().testPamConnection("PAM360", "http", "localhost", (long) pam.getPort(), "other"));
			}
			finally
			{
				MDHThreadLocal.setUserId(null);
			}
			String accountsPath = "/servlet/SDAjaxServlet?action=GetPam360RdpAccounts&resource_name=web-29";
			JSONObject accounts = new JSONObject(TestServer.get(accountsPath, "technician").body());
			assertEquals("success", accounts.getString("status"), accounts.toString());
			assertEquals(resource, accounts.getString("resource_id"));
			JSONObject backup = accounts.getJSONArray("accounts").getJSONObject(1);
			assertEquals("backup", backup.getString("ACCOUNT NAME"));
			String data = "{\"resource_id\":\"" + resource + "\",\"account_id\":\"" + backup.getString("ACCOUNT ID") + "\",\"reason\":\"Disk%20full\",\"ticket_id\":\"29\"}";
			JSONObject remote = new JSONObject(TestServer.get("/servlet/SDAjaxServlet?action=GetPam360RemoteURL&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8), "technician").body());
			assertEquals("success", remote.getString("status"), remote.toString());
			assertTrue(!remote.getString("remote_otp").isEmpty());
			assertTrue(TestServer.post("/servlet/SDAjaxServlet", "technician", "action=revokePamAPIKey").body().contains("enough permission"));
			assertEquals("success", new JSONObject(TestServer.get(accountsPath, "technician").body()).getString("status"), "the technician left the key");
			JSONObject revoked = new JSONObject(TestServer.post("/servlet/SDAjaxServlet", "administrator", "action=revokePamAPIKey").body());
			assertEquals("Success", revoked.getJSONObject("operation").getJSONObject("result").getString("status"), revoked.toString());
			assertEquals("failed", new JSONObject(TestServer.get(accountsPath, "technician").body()).getString("status"), "the key is revoked");
		}
		finally
		{
			pam.stop();
			System.clearProperty("sdp.pam.url");
		}
	}

	@Test
	void aTechnicianGetsAOneTimeRemoteSessionThroughThePasswordManagerMenu() throws Exception
	{
		PasswordManagerServer pam = PasswordManagerServer.start(0, "secret");
		String resource = pam.addResource("db-29", "Administrator", "pw-1");
		System.setProperty("sdp.pam.url", "http://localhost:" + pam.getPort());
		try
		{
			String menu = "{\"NAME\":\"Remote session 29\",\"DESCRIPTION\":\"\",\"EXECUTOR\":\"com.calvodex.servicedesk.integrations.PmpIntegration\",\"EXEC_TYPE\":\"class\",\"FOR_TEMPLATES\":1,\"IS_ALL_ROLES\":true,\"HTML_LOAD\":\"\"}";
			long menuId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(menu, StandardCharsets.UTF_8)).body()).getLong("MENUID");
			JSONObject accounts = passwordManagerMenu(menuId, new JSONObject().put("action", "getAccountsForResource").put("resource_id", resource));
			String account = accounts.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST").getJSONObject(0).getString("ACCOUNT ID");
			JSONObject otp = passwordManagerMenu(menuId, new JSONObject().put("action", "getOTP").put("resource_id", resource).put("account_id", account).put("ticket_id", "29"));
			assertEquals("success", otp.getString("status"), otp.toString());
			assertTrue(!otp.getString("remote_otp").isEmpty());
		}
		finally
		{
			pam.stop();
			System.clearProperty("sdp.pam.url");
		}
	}

	private static JSONObject passwordManagerMenu(long menuId, JSONObject data) throws Exception
	{
		String body = "data=" + URLEncoder.encode(data.put("MENUID", menuId).toString(), StandardCharsets.UTF_8);
		return new JSONObject(TestServer.post("/servlet/SDPActionExecutorServlet", "technician", body).body());
	}

	private static HttpResponse<String> calendar(String query, String body) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.url("/AppIntegrations?serviceName=msCalendar" + query)))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** The technicians' subscriptions to their calendars' changes, kept by the calendar. */
	private static JSONObject technicianSubscription(GraphCalendarServer graph)
	{
		for(int i = 0; i < graph.subscriptions().length(); i++)
		{
			if(graph.subscriptions().getJSONObject(i).getString("resource").equals("users/technician@localhost/events"))
			{
				return graph.subscriptions().getJSONObject(i);
			}
		}
		return null;
	}

	/** The calendar stand-in, the desk's token from it and the technicians' subscriptions. */
	private static GraphCalendarServer startCalendar() throws Exception
	{
		GraphCalendarServer graph = GraphCalendarServer.start(0, "desk-calendar", "secret");
		String address = "http://localhost:" + graph.getPort();
		System.setProperty("sdp.ms.login.url", address);
		System.setProperty("sdp.graph.endpoint", address);
		assertTrue(calendar("&getAccessToken=1", "{}").body().contains("success"));
		assertTrue(calendar("&createSubscription=1", "{}").body().contains("success"));
		return graph;
	}

	private static void stopCalendar(GraphCalendarServer graph) throws Exception
	{
		try
		{
			assertTrue(calendar("&deleteSubscription=1", "{}").body().contains("success"));
		}
		finally
		{
			graph.stop();
			System.clearProperty("sdp.ms.login.url");
			System.clearProperty("sdp.graph.endpoint");
		}
	}

	@Test
	void theCalendarGivesATokenAndKeepsTheTechniciansSubscriptionsRenewed() throws Exception
	{
		GraphCalendarServer graph = startCalendar();
		try
		{
			JSONObject subscription = technicianSubscription(graph);
			assertTrue(subscription != null, graph.subscriptions().toString());
			String expiry = subscription.getString("expirationDateTime");
			Scheduler.getInstance().executeSchedule("Site24x7CleanUpSchedule");
			for(int i = 0; i < 100 && expiry.equals(technicianSubscription(graph).getString("expirationDateTime")); i++)
			{
				Thread.sleep(100);
			}
			assertTrue(technicianSubscription(graph).getString("expirationDateTime").compareTo(expiry) > 0, "renewed");
		}
		finally
		{
			stopCalendar(graph);
		}
		assertEquals(0, graph.subscriptions().length());
	}

	/** The count the query gives, once it is the one expected or after ten seconds. */
	private static long awaitCount(long expected, String sql, Object... values) throws Exception
	{
		long count = -1;
		for(int i = 0; i < 100 && count != expected; i++)
		{
			Thread.sleep(count < 0 ? 0 : 100);
			try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
			{
				for(int v = 0; v < values.length; v++)
				{
					ps.setObject(v + 1, values[v]);
				}
				try(ResultSet rs = ps.executeQuery())
				{
					rs.next();
					count = rs.getLong(1);
				}
			}
		}
		return count;
	}

	private static String notification(GraphCalendarServer graph, String changeType, String event)
	{
		return new JSONObject().put("value", new JSONArray().put(new JSONObject().put("subscriptionId", technicianSubscription(graph).getString("id")).put("changeType", changeType)
				.put("resource", "Users/technician@localhost/Events/" + event).put("resourceData", new JSONObject().put("id", event)))).toString();
	}

	@Test
	void anOutOfOfficeDayInATechniciansCalendarIsHisLeaveUntilItIsDeleted() throws Exception
	{
		GraphCalendarServer graph = startCalendar();
		try
		{
			String event = graph.addEvent("technician@localhost", new JSONObject().put("subject", "Dentist 29").put("isAllDay", true).put("showAs", "oof")
					.put("start", new JSONObject().put("dateTime", "2031-05-05T00:00:00")).put("end", new JSONObject().put("dateTime", "2031-05-07T00:00:00")));
			assertEquals(202, calendar("", notification(graph, "created", event)).statusCode());
			String days = "SELECT COUNT(*) FROM DateUnAvailability d JOIN TechUnavailability t ON t.LEAVEID = d.LEAVEID WHERE t.TECHNICIANID = 2 AND t.COMMENTS = ?";
			assertEquals(2L, awaitCount(2L, days, "Dentist 29"), "a leave of two days");
			graph.deleteEvent("technician@localhost", event);
			calendar("", notification(graph, "deleted", event));
			assertEquals(0L, awaitCount(0L, "SELECT COUNT(*) FROM TechUnavailability WHERE COMMENTS = ?", "Dentist 29"));
			assertEquals(0L, awaitCount(0L, "SELECT COUNT(*) FROM DateUnAvailability WHERE LEAVEID NOT IN (SELECT LEAVEID FROM TechUnavailability)"), "its days");
		}
		finally
		{
			stopCalendar(graph);
		}
	}

	private static void calendarJob(String action, long leaveId)
	{
		JSONObject job = new JSONObject().put("EXECUTORTYPE", "external_integration").put("service", "mscalendar").put("module", "calendar").put("action", action).put("moduleId", leaveId);
		JobQueue.addOneTimeJobToQueue(new JobInput(job), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
	}

	private static JSONArray awaitEvents(GraphCalendarServer graph, int expected) throws Exception
	{
		for(int i = 0; i < 100 && graph.events("technician@localhost").length() != expected; i++)
		{
			Thread.sleep(100);
		}
		return graph.events("technician@localhost");
	}

	@Test
	void aTechniciansLeaveIsWrittenToHisCalendarByItsJobAndRemovedByItsDeleteJob() throws Exception
	{
		GraphCalendarServer graph = startCalendar();
		long leaveId = 770029L;
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement leave = con.prepareStatement("INSERT INTO TechUnavailability (LEAVEID, TECHNICIANID, LEAVETYPEID, COMMENTS) VALUES (?, 2, 1, 'Training 29')");
				PreparedStatement day = con.prepareStatement("INSERT INTO DateUnAvailability (LEAVEID, LEAVEDATE) VALUES (?, ?)"))
		{
			leave.setLong(1, leaveId);
			leave.executeUpdate();
			for(int d = 2; d <= 3; d++)
			{
				day.setLong(1, leaveId);
				day.setLong(2, LocalDate.of(2031, 6, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
				day.executeUpdate();
			}
		}
		try
		{
			calendarJob("create", leaveId);
			assertEquals(1, awaitEvents(graph, 1).length(), "the leave's event");
			JSONObject event = graph.events("technician@localhost").getJSONObject(0);
			assertEquals("Training 29", event.getString("subject"));
			assertEquals("2031-06-02T00:00:00.0000000", event.getJSONObject("start").getString("dateTime"));
			assertEquals("2031-06-04T00:00:00.0000000", event.getJSONObject("end").getString("dateTime"), "the day after the last");
			calendarJob("delete", leaveId);
			assertEquals(0, awaitEvents(graph, 0).length());
		}
		finally
		{
			stopCalendar(graph);
		}
	}
}
