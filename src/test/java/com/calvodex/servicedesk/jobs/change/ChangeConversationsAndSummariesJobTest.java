package com.calvodex.servicedesk.jobs.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseSummaryHandler;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Changes: a change's conversations (its notifications), its tasks' owners and the
 * change and release summaries. Users get the change licence refusal; behind it (in-process, as
 * {@link BehindTheLicence} runs it) the notifications are sent and listed, a task's new owner may
 * open the change module and the summaries count their parts.
 */
class ChangeConversationsAndSummariesJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void behindTheLicenceAChangesTwoConversationsAreSentAndListedWithTheirRecipients() throws Exception
	{
		MailServer.get();
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("technician")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Move the print server\"}}");
			id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Move the print server");
			// a notification is authorized by the change's permissions, which begin with the licence check
			cm.call("POST", "/changes/" + id + "/notifications", "{\"notification\":{\"subject\":\"Print server move on Friday\",\"description\":\"Friday night\",\"to\":[{\"email_id\":\"guest@localhost\"}],\"cc\":[{\"email_id\":\"administrator@localhost\"}]}}", true);
			cm.call("POST", "/changes/" + id + "/notifications", "{\"notification\":{\"subject\":\"Print server moved\",\"description\":\"Done\",\"to\":[{\"email_id\":\"guest@localhost\"}]}}", true);
			JSONArray listed = cm.call("GET", "/changes/" + id + "/notifications", null, true).getJSONArray("notifications");
			assertEquals(2, listed.length(), listed.toString());
			JSONObject first = listed.getJSONObject(0);
			assertEquals("Print server move on Friday", first.getString("subject"));
			assertEquals("technician", first.getJSONObject("from").getString("name"), "the list names the sender as from");
			assertEquals("guest@localhost", first.getJSONArray("to").getJSONObject(0).getString("email_id"));
			assertEquals("administrator@localhost", first.getJSONArray("cc").getJSONObject(0).getString("email_id"));
			assertEquals("/api/v3/changes/" + id + "/notifications/" + first.getString("id"), first.getString("content_url"));
		}
		MailServer.awaitMail("Print server move on Friday", "guest@localhost");
		MailServer.awaitMail("Print server moved", "guest@localhost");
		// users get the refusal: the change's permissions begin with the licence check
		assertEquals(4002, statusCode(new JSONObject(TestServer.get("/api/v3/changes/" + id + "/notifications", "administrator").body())));
		assertEquals(4002, statusCode(new JSONObject(TestServer.post("/api/v3/changes/" + id + "/notifications", "administrator", input("{\"notification\":{\"subject\":\"Not sent\",\"to\":[{\"email_id\":\"guest@localhost\"}]}}")).body())));
	}

	@Test
	void behindTheLicenceAReplyCopiedFromAnotherCarriesCopiesOfItsFiles() throws Exception
	{
		MailServer.get();
		String file = new JSONObject(TestServer.upload("POST", "/api/v3/requests", "technician", "quote.txt").body()).getJSONArray("attachments").getJSONObject(0).getString("id");
		try (BehindTheLicence cm = new BehindTheLicence("technician")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Buy cables\"}}");
			String notifications = "/changes/" + cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Buy cables") + "/notifications";
			String to = "\"to\":[{\"email_id\":\"guest@localhost\"}],\"attachments\":[{\"id\":\"" + file + "\"}]";
			String quote = cm.call("POST", notifications, "{\"notification\":{\"subject\":\"Cable quote\",\"description\":\"Attached\"," + to + "}}", true).getJSONObject("notification").getString("id");
			String reply = cm.call("POST", notifications, "{\"notification\":{\"subject\":\"Re: Cable quote\",\"description\":\"Agreed\",\"copied_from\":{\"module\":\"change_notification\",\"id\":\"" + quote + "\"}," + to + "}}", true)
					.getJSONObject("notification").getString("id");
			JSONObject copy = cm.call("GET", notifications + "/" + reply + "/attachments", null, true).getJSONArray("attachments").getJSONObject(0);
			assertEquals("quote.txt", copy.getString("name"), copy.toString());
			assertFalse(file.equals(copy.getString("id")), "the reply holds a copy");
			assertEquals(file, cm.call("GET", notifications + "/" + quote + "/attachments", null, true).getJSONArray("attachments").getJSONObject(0).getString("id"));
		}
	}

	@Test
	void behindTheLicenceTheSystemsNoticeOfALinkedProblemIsNoConversationOfTheChangeAndTheAdministratorsIs() throws Exception
	{
		MailServer.get();
		String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Sessions drop\",\"requester\":{\"name\":\"guest\"}}}")).body()).getJSONObject("request").getString("id");
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			Long technician = TestServer.userId("technician");
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Patch the firewall\",\"change_owner\":{\"id\":\"" + technician + "\"}}}");
			id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Patch the firewall");
			assertEquals(technician, cm.call("GET", "/changes/" + id, null, true).getJSONObject("change").getJSONObject("change_owner").getLong("id"));
			// the owner's role on the change, as its permissions read it
			assertTrue(AccessTheChange.getInstance().getChangeRoleIDsOfUser(technician.toString(), id).contains(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner")));
			String problem = cm.call("POST", "/problems", "{\"problem\":{\"title\":\"Firewall drops sessions\"}}").getJSONObject("problem").getString("id");
			cm.call("POST", "/problems/" + problem + "/changes", "{\"changes\":[{\"change\":{\"id\":\"" + id + "\"}}]}", true);
			JSONArray listed = cm.call("GET", "/changes/" + id + "/notifications", null, true).getJSONArray("notifications");
			assertEquals(1, listed.length(), listed.toString());
			assertEquals("System", listed.getJSONObject(0).getJSONObject("from").getString("name"), "the notice of the linked problem is the system's");
			MailServer.awaitMail("Change " + id + ": 1 problem(s) linked", "technician@localhost");
			assertFalse(cm.call("GET", "/changes/" + id + "/summary", null, true).getJSONObject("summary").getBoolean("has_conversation"));
			cm.call("POST", "/changes/" + id + "/notifications", "{\"notification\":{\"subject\":\"Firewall patch tonight\",\"description\":\"Tonight\",\"to\":[{\"email_id\":\"guest@localhost\"}]}}", true);
			assertTrue(cm.call("GET", "/changes/" + id + "/summary", null, true).getJSONObject("summary").getBoolean("has_conversation"), "the administrator's is");
			// what the change AJAX servlet does after its licence check and the user's permission
			ChangeWorkorderAssociationUtil.getInstance().associateIncidentsToChange(id, new String[] { request }, cm.userId, null);
		}
		MailServer.awaitMail("Change " + id + ": 1 request(s) linked", "technician@localhost");
	}

	@Test
	void behindTheLicenceReassigningAChangeTasksOwnerGivesTheNewOwnerAccessToTheChangeModule() throws Exception
	{
		String tara = new JSONObject(TestServer.post("/api/v3/technicians", "administrator", input("{\"technician\":{\"name\":\"Tara Task\",\"login_name\":\"tara\"}}")).body()).getJSONObject("technician").getString("id");
		String id, task;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Rewire the lab\"}}");
			id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Rewire the lab");
			task = cm.call("POST", "/changes/" + id + "/tasks", "{\"task\":{\"title\":\"Label the cables\",\"stage\":{\"id\":\"1\"},\"owner\":{\"id\":\"" + cm.userId + "\"}}}", true).getJSONObject("task").getString("id");
		}
		// the technician's session keeps whether he may open the change module
		Map<String, Object> attributes = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> "getAttribute".equals(method.getName()) ? attributes.get(args[0]) : "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);
		SecurityUtil.setCurrentRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getSession".equals(method.getName()) ? session : null));
		try {
			try (BehindTheLicence asTara = new BehindTheLicence("tara")) {
				assertFalse(AccessTheChange.getInstance().toAccessChangeModule(), "no role and no change of his");
			}
			try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
				cm.call("PUT", "/changes/" + id + "/tasks/" + task, "{\"task\":{\"owner\":{\"id\":\"" + tara + "\"}}}", true);
			}
			try (BehindTheLicence asTara = new BehindTheLicence("tara")) {
				assertTrue(AccessTheChange.getInstance().toAccessChangeModule(), "the task's new owner");
			}
		} finally {
			SecurityUtil.setCurrentRequest(null);
		}
	}

	@Test
	void behindTheLicenceTheChangeAndReleaseSummariesCountTheirParts() throws Exception
	{
		MailServer.get();
		String release = new JSONObject(TestServer.post("/api/v3/releases", "administrator", input("{\"release\":{\"title\":\"Counted release\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}}")).body()).getJSONObject("release").getString("id");
		String refused = TestServer.get("/api/v3/releases/" + release + "/summary", "administrator").body();
		assertTrue(refused.contains("\"status_code\":7001"), "the summary refuses without the change licence: " + refused);
		try (BehindTheLicence cm = new BehindTheLicence("technician")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Counted change\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Counted change");
			String change = "/changes/" + id;
			cm.call("POST", change + "/tasks", "{\"task\":{\"title\":\"Plan\",\"stage\":{\"id\":\"1\"}}}", true);
			String done = cm.call("POST", change + "/tasks", "{\"task\":{\"title\":\"Announce\",\"stage\":{\"id\":\"1\"}}}", true).getJSONObject("task").getString("id");
			cm.call("PUT", change + "/tasks/" + done, "{\"task\":{\"status\":{\"name\":\"Closed\"}}}", true);
			cm.call("POST", change + "/notifications", "{\"notification\":{\"subject\":\"Counted change planned\",\"description\":\"Planned\",\"to\":[{\"email_id\":\"guest@localhost\"}]}}", true);
			cm.call("POST", change + "/releases", "{\"releases\":[{\"release\":{\"id\":\"" + release + "\"}}]}", true);
			String problem = cm.call("POST", "/problems", "{\"problem\":{\"title\":\"Counted problem\"}}").getJSONObject("problem").getString("id");
			cm.call("POST", change + "/problems", "{\"problems\":[{\"problem\":{\"id\":\"" + problem + "\"}}]}", true);

			JSONObject summary = cm.call("GET", change + "/summary", null, true).getJSONObject("summary");
			assertEquals(2, summary.getJSONObject("tasks").getInt("task_total_count"), summary.toString());
			assertEquals(1, summary.getJSONObject("tasks").getInt("task_completed_count"));
			assertEquals(1, summary.getJSONObject("problems").getInt("all"));
			assertEquals(1, summary.getJSONObject("releases").getInt("all"));
			assertEquals(0, summary.getJSONObject("worklogs").getInt("all"), "a part the change has none of counts 0");
			assertTrue(summary.getBoolean("has_conversation"));
		}
		SDPAPIUtil.invokeAddAPI("release_task", "/releases/" + release + "/tasks", new JSONObject("{\"title\":\"Deploy\",\"stage\":{\"id\":\"1\"}}"), TestServer.userId("administrator"), true, false, true, true, null, false, false);
		// what the release summary counts once its change licence check has answered
		Method counts = ReleaseSummaryHandler.class.getDeclaredMethod("getReleaseSummary", ArrayList.class, List.class);
		counts.setAccessible(true);
		APIContext.setLoggedInUserId(TestServer.userId("administrator"));
		try {
			Entity entity = Entity.getByName("release_summary");
			JSONObject summary = ((JSONObject[]) counts.invoke(entity.getHandlerInstance(), new ArrayList<>(List.of(Long.valueOf(release))), entity.getFields()))[0];
			assertEquals(1, summary.getJSONObject("tasks").getInt("all"), summary.toString());
			assertEquals(1, summary.getJSONObject("changes").getInt("all"));
			assertEquals(0, summary.getJSONObject("approvals").getInt("all"));
		} finally {
			APIContext.clear();
		}
	}
}
