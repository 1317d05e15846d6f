/*
 * Drives the AD manager integration end to end against a local DirectoryManagerServer: start
 * registers the technician adtech in one domain and publishes the server's URL as a system
 * property, and stop undoes both. Every action goes through run, which lazily saves one
 * AdmpIntegration request menu and posts the form data with its MENUID to the action executor
 * servlet. open and act are thin wrappers over run, and tests call open before acting. Assertions
 * read both the desk's JSON answers and the server's own records of users, groups, templates and
 * folders. The static menuId is shared by all tests in the class.
 */
package com.calvodex.servicedesk.jobs.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.standin.directory.DirectoryManagerServer;

/**
 * The AD manager's actions on a request, run by the technician of the directory domain
 * desk.local (adtech) through the menu executor against the AD manager stand-in: its ticket and
 * its exchange, the user form's fields, users created, listed, reset, unlocked, enabled, disabled,
 * deleted, put in groups and given an expiry, folder permissions, and a refused ticket.
 */
class AdManagerJobTest
{
	/**
	 * Every user, template, group, folder action and request in these tests names this one domain,
	 * so the domain lists and per-domain lookups line up with what start registered.
	 */
	private static final String DOMAIN = "desk.local";
	/**
	 * Zero means no menu saved yet; the first run saves one and every later call, in any test,
	 * reuses it, including the template query that puts it into a URL.
	 */
	private static long menuId;

	/** The stand-in with the technician's account, the desk pointed at it. */
	private static DirectoryManagerServer start(String apiKey) throws Exception
	{
		// Port 0 lets the server take any free port; getPort then gives the real one, which both
		// the URL property and the assertions on admpURL use.
		DirectoryManagerServer admp = DirectoryManagerServer.start(0, apiKey);
		admp.addUser(DOMAIN, "adtech");
		// Published so the desk can reach this instance; stop clears it, so a later test never
		// inherits the address of a stopped server.
		System.setProperty("sdp.admp.url", "http://localhost:" + admp.getPort());
		return admp;
	}

	private static void stop(DirectoryManagerServer admp)
	{
		admp.stop();
		System.clearProperty("sdp.admp.url");
	}

	/** Runs the action of the form's data through the AD manager's menu, as the user. */
	private static JSONObject run(String user, JSONObject data) throws Exception
	{
		// A static long starts at zero, so this saves the menu only once per class run, whichever
		// test calls run first.
		if(menuId == 0)
		{
			// The menu runs AdmpIntegration as a class; its INTERNAL_NAME is also the key the
			// first test writes user-field mappings under in the integration configuration.
			String menu = "{\"NAME\":\"AD user 33\",\"DESCRIPTION\":\"\",\"EXECUTOR\":\"com.calvodex.servicedesk.integrations.AdmpIntegration\",\"EXEC_TYPE\":\"class\","
					+ "\"FOR_TEMPLATES\":1,\"IS_ALL_ROLES\":true,\"HTML_LOAD\":\"\",\"SERVICEID\":7,\"INTERNAL_NAME\":\"admp_create_user\"}";
			// Saved as administrator; the answer's MENUID becomes the id every later action sends.
			menuId = new JSONObject(TestServer.post("/RequestExternalMenu.do", "administrator", "action=saveMenu&menuJSON=" + enc(menu)).body()).getLong("MENUID");
		}
		// put changes the caller's data object, so it keeps the MENUID afterwards; the whole JSON
		// is URL-encoded into the single data form field.
		String body = TestServer.post("/servlet/SDPActionExecutorServlet", user, "data=" + enc(data.put("MENUID", menuId).toString())).body();
		return new JSONObject(body);
	}

	/** The form opens: the domains where the technician may act (a stale ticket is replaced). */
	private static JSONArray open(String admpAction) throws Exception
	{
		return run("adtech", new JSONObject().put("action", "getBulkActionConfigurations").put("admp_action", admpAction)).getJSONArray("domains");
	}

	private static JSONObject act(String action, String user, JSONObject more) throws Exception
	{
		// The round trip through toString copies more, so the caller's object gets no action,
		// domain or users. For example, act("unlockAdUsers", "jlee", {}) sends
		// {"action":"unlockAdUsers","domain":DOMAIN,"users":[{"sAMAccountName":"jlee"}]}.
		JSONObject data = new JSONObject(more.toString()).put("action", action).put("domain", DOMAIN).put("users", new JSONArray().put(new JSONObject().put("sAMAccountName", user)));
		// A created user is answered under user_data and every other action under users; one user
		// is sent, so element 0 is its result.
		return run("adtech", data).getJSONArray(action.equals("createUser") ? "user_data" : "users").getJSONObject(0);
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	void theTechnicianOfADomainGetsATicketThatTheADManagerExchangesAndTheUserFormsFields() throws Exception
	{
		DirectoryManagerServer admp = start("secret");
		// Fetched before the try so finally can empty the admp_create_user mapping this test puts
		// into the same object, keeping it from leaking into other tests.
		JSONObject configuration = IntegrationUtil.getInstance().getIntegrationService("ADManager Plus").getJSONObject("configuration");
		try
		{
			JSONObject config = run("adtech", new JSONObject().put("action", "getConfigInfo"));
			assertEquals(7230, config.getInt("build_number"), config.toString());
			assertEquals("http://localhost:" + admp.getPort(), config.getString("admpURL"));
			// Plays the manager's side: the ticket from getConfigInfo is posted to the exchange
			// servlet with an INTEGRATION_KEY header, and the token it returns must equal the one
			// getAuthToken holds for 5L.
			HttpRequest exchange = HttpRequest.newBuilder(URI.create(TestServer.url("/servlets/ADMPExchangeTicket"))).header("INTEGRATION_KEY", "admp-key")
					.header("AUTH_TICKET", config.getString("auth_ticket")).POST(HttpRequest.BodyPublishers.noBody()).build();
			JSONObject token = new JSONObject(HttpClient.newHttpClient().send(exchange, HttpResponse.BodyHandlers.ofString()).body());
			assertEquals(IntegrationUtil.getInstance().getAuthToken(5L, "ADManager Plus").getString("AuthTicket"), token.getString("authToken"), token.toString());
			// Only adtech has an account in the server's domain, so the plain technician gets a
			// status instead of configuration.
			assertEquals("domain_not_configured", run("technician", new JSONObject().put("action", "getConfigInfo")).getString("sdp_status"));
			// The mapping is written with a request. prefix; the fields the servlet returns drop
			// it, so ${{request.udf_fields.udf_sline_9}} comes back as
			// ${{udf_fields.udf_sline_9}}.
			configuration.put("admp_create_user", new JSONObject().put("department", "${{request.udf_fields.udf_sline_9}}"));
			JSONObject fields = new JSONObject(TestServer.get("/servlet/AdmpIntegrationServlet?action=GetUserCreationFields", "adtech").body());
			assertEquals("[{\"name\":\"department\",\"value\":\"${{udf_fields.udf_sline_9}}\"}]", fields.getJSONArray("mappingFields").toString());
		}
		finally
		{
			configuration.put("admp_create_user", new JSONObject());
			stop(admp);
		}
	}

	@Test
	void theADManagersTemplatesPerDomainTheirFieldsAndTheNamesTheyMake() throws Exception
	{
		DirectoryManagerServer admp = start("secret");
		// Each naming pattern joins attributes written as %name%, so the template derives
		// sAMAccountName and displayName from givenName and sn.
		admp.addTemplate(DOMAIN, "Staff", new JSONObject().put("sAMAccountName", "%givenName%.%sn%").put("displayName", "%sn%, %givenName%"));
		try
		{
			// Traced through the Staff patterns: givenName Jane and sn Doe give Jane.Doe and "Doe,
			// Jane".
			JSONObject names = run("adtech", new JSONObject().put("action", "getNamingFormattedData").put("domain", DOMAIN).put("templateName", "Staff")
					.put("inputFormat", new JSONObject().put("givenName", "Jane").put("sn", "Doe"))).getJSONObject("formattedData");
			assertEquals("Jane.Doe", names.getString("sAMAccountName"), names.toString());
			assertEquals("Doe, Jane", names.getString("displayName"));
			// An unknown template name gives no error status; its message arrives inside
			// formattedData.
			JSONObject unknown = run("adtech", new JSONObject().put("action", "getNamingFormattedData").put("domain", DOMAIN).put("templateName", "Interns")
					.put("inputFormat", new JSONObject().put("givenName", "Jane"))).getJSONObject("formattedData");
			assertEquals("Template Interns not found", unknown.getString("STATUS_MESSAGE"));

			// menuId is set by this point because run was called earlier in this same test, so the
			// URL never carries zero.
			JSONObject templates = new JSONObject(TestServer.get("/servlet/AdmpIntegrationServlet?action=GetTemplateConfiguration&menuid=" + menuId, "adtech").body());
			JSONArray ofDomain = templates.getJSONObject("allModificationTemplates").getJSONArray(DOMAIN);
			// The domain's list holds the template added here next to the server's Default
			// Template, while the menu itself is configured with Default Template.
			assertTrue(ofDomain.toString().contains("\"TEMPLATE_NAME\":\"Staff\"") && ofDomain.toString().contains("Default Template"), templates.toString());
			assertEquals("Default Template", templates.getJSONArray("configuredTemplates").getJSONObject(0).getString("tempDispName"), "the menu's template");
			JSONObject form = new JSONObject(TestServer.get("/servlet/AdmpIntegrationServlet?action=getUserCreationFormFields", "adtech").body());
			JSONArray fields = form.getJSONArray(DOMAIN).getJSONObject(0).getJSONArray("fields");
			// Four fields for the domain, among them sn with no format and sAMAccountName carrying
			// the Staff template's pattern.
			assertEquals(4, fields.length(), form.toString());
			assertTrue(fields.toString().contains("{\"name\":\"sn\"}") && fields.toString().contains("\"format\":\"%givenName%.%sn%\""), fields.toString());
		}
		finally
		{
			stop(admp);
		}
	}

	@Test
	void aCreatedUserIsListedAndTheRequestGetsItsNote() throws Exception
	{
		DirectoryManagerServer admp = start("secret");
		try
		{
			assertEquals(DOMAIN, open("create_user").getJSONObject(0).getString("DOMAIN_NAME"));
			// A real request is needed so the creation can be recorded against it as a note.
			String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + enc("{\"request\":{\"subject\":\"New hire 33\",\"requester\":{\"name\":\"guest\"}}}")).body();
			String requestId = new JSONObject(request).getJSONObject("request").getString("id");
			JSONObject user = new JSONObject().put("sAMAccountName", "jdoe").put("givenName", "Jane").put("department", "Sales");
			// Only this first creation carries reqId in additionalDetails, so only it can write
			// the note the end of the test reads.
			JSONObject created = run("adtech", new JSONObject().put("action", "createUser").put("domain", DOMAIN).put("userDetail", user)
					.put("additionalDetails", new JSONObject().put("reqId", requestId))).getJSONArray("user_data").getJSONObject(0);
			assertEquals("SUCCESS", created.getString("status"), created.toString());
			assertEquals("Sales", admp.user(DOMAIN, "jdoe").getString("department"));
			// Searching "jd" from index 1 matches only jdoe, so the list has one entry and
			// totalCount is 1.
			JSONObject list = run("adtech", new JSONObject().put("action", "getUserList").put("domain", DOMAIN).put("searchText", "jd").put("startIndex", 1));
			assertEquals("jdoe", list.getJSONArray("userList").getJSONObject(0).getString("sAMAccountName"), list.toString());
			assertEquals(1, list.getInt("totalCount"));
			// The same sAMAccountName again fails with SEVERE rather than making a second user.
			assertEquals("SEVERE", run("adtech", new JSONObject().put("action", "createUser").put("domain", DOMAIN).put("userDetail", user)).getJSONArray("user_data")
					.getJSONObject(0).getString("status"), "made once");
			String notes = TestServer.get("/api/v3/requests/" + requestId + "/notes", "administrator").body();
			assertTrue(notes.contains("jdoe") && notes.contains("User created"), notes);
		}
		finally
		{
			stop(admp);
		}
	}

	@Test
	void aResetPasswordReachesTheADManagerEncryptedForItsKey() throws Exception
	{
		DirectoryManagerServer admp = start("secret");
		admp.addUser(DOMAIN, "jroe");
		try
		{
			// Opening the form first matches the order the form is used in; its domain list is not
			// checked here.
			open("reset_password");
			JSONObject reset = act("resetAdUserPassword", "jroe", new JSONObject().put("password", "N3w-Pass").put("mustChangePassword", true));
			assertEquals("SUCCESS", reset.getString("status"), reset.toString());
			// The server's record must hold the plain password and the must-change flag, so the
			// value sent by the desk has to reach it intact.
			assertEquals("N3w-Pass", admp.user(DOMAIN, "jroe").getString("password"));
			assertTrue(admp.user(DOMAIN, "jroe").getBoolean("mustChangePassword"));
			// A user the server does not hold fails with SEVERE.
			assertEquals("SEVERE", act("resetAdUserPassword", "nobody", new JSONObject().put("password", "x").put("mustChangePassword", false)).getString("status"));
		}
		finally
		{
			stop(admp);
		}
	}

	@Test
	void unlockEnableDisableGroupsExpiryAndDeleteChangeTheDirectory() throws Exception
	{
		DirectoryManagerServer admp = start("secret");
		// addUser returns the server's record of the user, so the lock is set directly on it.
		admp.addUser(DOMAIN, "jlee").put("locked", true);
		admp.addGroup(DOMAIN, "Staff");
		try
		{
			open("unlock_user");
			// Each step is checked against the server's record before the next one; delete comes
			// last because afterwards the record is null.
			assertEquals("User unlocked", act("unlockAdUsers", "jlee", new JSONObject()).getString("statusMessage"));
			assertFalse(admp.user(DOMAIN, "jlee").getBoolean("locked"));
			assertEquals("SUCCESS", act("enableAdUsers", "jlee", new JSONObject().put("isEnable", false)).getString("status"));
			assertFalse(admp.user(DOMAIN, "jlee").getBoolean("enabled"));
			act("enableAdUsers", "jlee", new JSONObject().put("isEnable", true));
			assertTrue(admp.user(DOMAIN, "jlee").getBoolean("enabled"));
			// The group is named inside modifyList.groupList under tempId 1; the user's groups
			// then hold exactly Staff.
			JSONObject group = new JSONObject().put("modifyAction", "addAdUsersToGroup").put("tempId", 1)
					.put("modifyList", new JSONObject().put("groupList", new JSONArray().put(new JSONObject().put("groupName", "Staff"))));
			assertEquals("SUCCESS", act("modifyAdUsers", "jlee", group).getString("status"));
			assertEquals("[\"Staff\"]", admp.user(DOMAIN, "jlee").getJSONArray("groups").toString());
			JSONObject expiry = new JSONObject().put("modifyAction", "modifyAccountExpires").put("tempId", 1).put("modifyList", new JSONObject().put("accountExpires", "2031-12-31"));
			assertEquals("SUCCESS", act("modifyAccountExpires", "jlee", expiry).getString("status"));
			assertEquals("2031-12-31", admp.user(DOMAIN, "jlee").getString("accountExpires"));
			assertEquals("SUCCESS", act("deleteAdUsers", "jlee", new JSONObject()).getString("status"));
			assertNull(admp.user(DOMAIN, "jlee"));
		}
		finally
		{
			stop(admp);
		}
	}

	@Test
	void folderPermissionsSetAndRemovedChangeItsAccessList() throws Exception
	{
		DirectoryManagerServer admp = start("secret");
		admp.addUser(DOMAIN, "jkim");
		admp.addFolder("\\\\files\\hr");
		admp.addFolder("\\\\files\\sales");
		try
		{
			open("set_folder_permission");
			// The folder path is sent percent-encoded; of the two folders added, only the sales
			// one matches "sal", so the count is 1.
			JSONObject folders = run("adtech", new JSONObject().put("action", "getFolderList").put("startIndex", 1).put("searchText", "sal").put("folderPath", "%5C%5Cfiles"));
			assertEquals("\\\\files\\sales", folders.getJSONArray("folderList").getJSONObject(0).getString("folderPath"), folders.toString());
			assertEquals(1, folders.getInt("totalCount"));
			// Accounts and rights are maps keyed by index strings: user "1" is jkim, and mask
			// entries "1" and "2" are Read and Write.
			JSONArray permissions = new JSONArray().put(new JSONObject().put("account", new JSONObject().put("user", new JSONObject().put("1", "jkim")))
					.put("accessMask", new JSONObject().put("1", "Read").put("2", "Write")));
			// The folder key is percent-encoded and maps to a display name; data is kept without
			// the set-only fields so it can be sent again unchanged to remove the permissions.
			JSONObject data = new JSONObject().put("domain", DOMAIN).put("folders", new JSONObject().put("%5C%5Cfiles%5Csales", "sales")).put("permissions", permissions);
			// The copy keeps action, actionId, actionValue and revertDuration out of data, which
			// the remove call reuses.
			JSONObject set = run("adtech", new JSONObject(data.toString()).put("action", "setFolderPermissions").put("actionId", 1).put("actionValue", "").put("actionValueId", 0)
					.put("revertDuration", new JSONObject()));
			assertEquals("SUCCESS", set.getJSONArray("result").getJSONObject(0).getString("status"), set.toString());
			// Asks which accounts hold Write on the share; jkim is listed with both rights that
			// were granted.
			JSONObject shown = new JSONObject().put("action", "getGroupsWithPermissions").put("domain", DOMAIN).put("folderPath", "%5C%5Cfiles%5Csales").put("folderType", "share")
					.put("permissions", new JSONArray().put("Write"));
			JSONObject account = run("adtech", shown).getJSONArray("groupList").getJSONObject(0);
			assertEquals("jkim", account.getString("name"));
			assertEquals("[\"Read\",\"Write\"]", account.getJSONArray("permissions").toString());
			// put changes data in place, so the same folders and permissions are sent, this time
			// to remove them; afterwards the same query lists nobody.
			run("adtech", data.put("action", "removeFolderPermissions"));
			assertEquals("[]", run("adtech", shown).getJSONArray("groupList").toString());
		}
		finally
		{
			stop(admp);
		}
	}

	@Test
	void aRefusedTicketAnswersAuthFailed() throws Exception
	{
		// The server starts with a different API key from the other tests, so the ticket it is
		// handed is refused; both opening the form and an unlock then answer auth_failed.
		DirectoryManagerServer admp = start("other-key");
		try
		{
			JSONObject result = run("adtech", new JSONObject().put("action", "getBulkActionConfigurations").put("admp_action", "unlock_user"));
			assertEquals("auth_failed", result.getString("sdp_status"), result.toString());
			JSONObject unlock = new JSONObject().put("action", "unlockAdUsers").put("domain", DOMAIN).put("users", new JSONArray().put(new JSONObject().put("sAMAccountName", "adtech")));
			assertEquals("auth_failed", run("adtech", unlock).getString("sdp_status"));
		}
		finally
		{
			stop(admp);
		}
	}
}
