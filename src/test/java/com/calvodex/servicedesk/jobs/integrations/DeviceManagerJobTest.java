package com.calvodex.servicedesk.jobs.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.standin.uem.EndpointManagerServer;
import com.sun.net.httpserver.HttpServer;

/**
 * The mobile device manager and the endpoint manager's template actions and software installs,
 * against the endpoint manager stand-in (which serves the mobile device management API too) once
 * its settings are saved.
 */
class DeviceManagerJobTest
{
	private EndpointManagerServer uem;

	@BeforeEach
	void connect() throws Exception
	{
		uem = EndpointManagerServer.start(0, "key-34", 110000000);
		uem.addComputer("CORP", "ws-carol", "Windows 11");
		uem.addMenu("mdm_devices", "webclient#/uems/mdm/inventory/devices", "Devices");
		System.setProperty("sdp.mdm.url", "http://localhost:" + uem.getPort());
		String settings = "save=Save&serverName=localhost&serverProtocol=http&serverPort=" + uem.getPort() + "&apiKey=key-34";
		assertTrue(TestServer.post("/DCServerSettings.do", "administrator", settings).body().contains("isServerRunning:'true'"));
		TestServer.get("/DCServerSettings.do?operation=CheckDCBuildCompatability", "administrator");
	}

	@AfterEach
	void disconnect()
	{
		uem.stop();
		System.clearProperty("sdp.mdm.url");
	}

	/** Runs the executor class through a request menu of its own, with the page's data. */
	private static JSONObject execute(String executor, String data) throws Exception
	{
		String menu = "{\"NAME\":\"" + executor + System.nanoTime() + "\",\"DESCRIPTION\":\"\",\"EXECUTOR\":\"com.calvodex.servicedesk.integrations." + executor
				+ "\",\"EXEC_TYPE\":\"class\",\"FOR_TEMPLATES\":1,\"IS_ALL_ROLES\":true,\"HTML_LOAD\":\"\"}";
		String menuId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + URLEncoder.encode(menu, StandardCharsets.UTF_8)).body()).get("MENUID").toString();
		String body = "data=" + URLEncoder.encode(new JSONObject(data).put("MENUID", menuId).toString(), StandardCharsets.UTF_8);
		return new JSONObject(TestServer.post("/servlet/SDPActionExecutorServlet", "administrator", body).body());
	}

	@Test
	void aDeviceCallReachesTheMobileDeviceManager() throws Exception
	{
		assertEquals("{\"dc_connection_status\":true}", execute("MDMIntegration", "{\"mdmAction\":\"checkDCConnection\"}").toString());
		JSONObject lock = execute("MDMIntegration", "{\"mdmAction\":\"lock\",\"mdmAPIType\":1,\"mdmIdentifier\":\"devices/7/actions/lock\",\"mdmAPIParams\":{\"reason\":\"lost\"}}");
		assertEquals(200, lock.getJSONObject("mdmResponseJSON").getInt("statusCode"), lock.toString());
		assertEquals("lost", lock.getJSONObject("mdmResponseJSON").getString("reason"));
		JSONObject status = execute("mdmp.MDMPIntegration", "{\"mdmAction\":\"get\",\"mdmAPIType\":0,\"mdmIdentifier\":\"devices/8\"}");
		assertTrue(status.getBoolean("mdmp_connection_status") && status.getBoolean("mdmp_key_status"), status.toString());
		assertEquals(404, status.getJSONObject("mdmResponseJSON").getInt("statusCode"), "a device the manager does not hold");
	}

	@Test
	void aRemovedEndpointManagerIsNoLongerUsedUntilItIsSavedAgain() throws Exception
	{
		assertTrue(TestServer.post("/DCServerSettings.do", "administrator", "remove=Remove").body().contains("status:'success'"));
		assertEquals("<Result>APIFailure</Result>", TestServer.get("/DCServerSettings.do?operation=CheckConnection", "administrator").body().trim());
		assertEquals("{\"dc_connection_status\":false,\"sdp_status\":\"admin_auth_failed\"}", execute("MDMIntegration", "{\"mdmAction\":\"checkDCConnection\"}").toString());
		assertEquals("The MDM API key is not valid", new JSONObject(TestServer.get("/MDMMenu.do?actionToCall=fetchMDMMenus", "administrator").body())
				.getJSONObject("response_status").getString("messages"));
		String settings = "save=Save&serverName=localhost&serverProtocol=http&serverPort=" + uem.getPort() + "&apiKey=key-34";
		assertTrue(TestServer.post("/DCServerSettings.do", "administrator", settings).body().contains("isServerRunning:'true'"));
		assertEquals("<Result>Success</Result>", TestServer.get("/DCServerSettings.do?operation=CheckConnection", "administrator").body().trim());
		assertEquals("{\"dc_connection_status\":true}", execute("MDMIntegration", "{\"mdmAction\":\"checkDCConnection\"}").toString());
	}

	@Test
	void theMobileDeviceManagerMenusOpenForItsRolesOnly() throws Exception
	{
		JSONObject menus = new JSONObject(TestServer.get("/MDMMenu.do?actionToCall=fetchMDMMenus", "administrator").body());
		assertEquals("success", menus.getJSONObject("response_status").getString("status"), menus.toString());
		assertEquals("{\"displayname\":\"Devices\",\"id\":\"mdm_devices\"}", menus.getJSONArray("items").getJSONObject(0).toString());
		String page = TestServer.get("/MDMPIframePage.do?feature=mdm_devices", "administrator").body();
		assertTrue(page.contains(">http://localhost:" + uem.getPort() + "/webclient?ticket=") && page.contains("IntegrationMode=true#/uems/mdm/inventory/devices<"), page);
		assertTrue(TestServer.get("/MDMPIframePage.do?feature=mdm_devices", "guest").body().contains("Not authorized"));
		int port = uem.getPort();
		uem.stop();
		uem = EndpointManagerServer.start(port, "regenerated-key", 110000000);
		menus = new JSONObject(TestServer.get("/MDMMenu.do?actionToCall=fetchMDMMenus", "administrator").body());
		assertEquals("The MDM API key is not valid", menus.getJSONObject("response_status").getString("messages"));
	}

	private static String taskParam(String requestId, String name) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT d.PARAMVALUE FROM WorkOrderToExternalTasks w JOIN ExternalTaskDetails d ON d.TASKID = w.TASKID WHERE w.WORKORDERID = ? AND d.PARAMNAME = ?"))
		{
			ps.setLong(1, Long.parseLong(requestId));
			ps.setString(2, name);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void aTemplateIsDeployedToTheWorkstationOfARequest() throws Exception
	{
		String templateId = uem.addTemplate("Map drive", "computer", "1", "Maps the team share");
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\"No share\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body();
		String requestId = new JSONObject(request).getJSONObject("request").getString("id");
		JSONObject templates = execute("DCIntegration", "{\"action\":\"gettemplate\",\"requestId\":" + requestId + "}");
		assertEquals("Map drive", templates.getJSONObject("templates").getJSONObject(templateId).getString("Name"), templates.toString());
		assertEquals("http://localhost:" + uem.getPort() + "/webclient#/uems/configuration/templates/", templates.getJSONObject("url").getString("url"));
		String deploy = "{\"action\":\"TemplateAction\",\"userName\":\"\",\"templateid\":\"" + templateId + "\",\"template\":\"Map drive\",\"isclose\":\"false\",\"requestId\":" + requestId;
		assertEquals("success", execute("DCIntegration", deploy + ",\"workstation\":\"ws-carol\"}").getString("sdp_status"));
		JSONObject deployment = uem.getDeployments().get(uem.getDeployments().size() - 1);
		assertEquals(String.valueOf(deployment.get("colln_id")), taskParam(requestId, "Collection ID"));
		assertEquals("Initiated", taskParam(requestId, "Status"));
		assertEquals("CORP", deployment.getJSONArray("targets").getJSONObject(0).getJSONArray("domains").getString(0));
		assertEquals("computernotavailable", execute("DCIntegration", deploy + ",\"workstation\":\"ws-nobody\"}").getString("sdp_status"));
	}

	@Test
	void aSoftwareInstallSendsItsRunAsPasswordInTheBodyNotTheAddress() throws Exception
	{
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\"Install notes\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body();
		String requestId = new JSONObject(request).getJSONObject("request").getString("id");
		// the endpoint manager's address answers the task's creation and keeps what it was sent
		int port = uem.getPort();
		uem.stop();
		List<String> received = new ArrayList<>();
		HttpServer endpoint = HttpServer.create(new InetSocketAddress(port), 0);
		endpoint.createContext("/DCRequestServlet", exchange -> {
			received.add(exchange.getRequestURI().getRawQuery());
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "<Result><Collection collectionId=\"61\" status=\"success\"/></Result>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		endpoint.start();
		// the install role, which the seed gives nobody, granted to the technician as roles are changed
		try(Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			st.executeUpdate("MERGE INTO AaaRole (ROLE_ID, NAME) KEY (ROLE_ID) VALUES (990, 'InstallAndUnInstall')");
			st.executeUpdate("MERGE INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) KEY (ACCOUNT_ID, ROLE_ID) VALUES (2, 990)");
		}
		try
		{
			TestServer.post("/SoftwareInstallation.do", "technician", "save=Save&workOrderID=" + requestId
					+ "&installFor=Computer&workstationNames=ws-carol&OperationType=Install&packageName=Notes&runAs=CORP%5Cdeploy&password=Pass-51");
		}
		finally
		{
			try(Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
			{
				st.executeUpdate("DELETE FROM SDAuthorizedRole WHERE ROLE_ID = 990");
			}
			endpoint.stop(0);
			uem = EndpointManagerServer.start(port, "key-34", 110000000);
		}
		assertEquals("61", taskParam(requestId, "Collection ID"));
		assertTrue(received.get(0).contains("userName=CORP%5Cdeploy") && !received.get(0).contains("Pass-51"), received.toString());
		assertEquals("password=Pass-51&confirmPassword=Pass-51", received.get(1));
	}
}
