package com.calvodex.servicedesk.jobs.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;

/** Request notices sent by their type's template: CC addresses, share, cancel, a requester's edit, a group's new request. */
class RequestNoticesJobTest
{
	@BeforeAll
	static void start() throws Exception
	{
		MailServer.get();
		TestServer.url("/");
	}

	@Test
	void theAddressesToNotifyGetTheNewResolvedAndClosedNotices() throws Exception
	{
		String subject = "VPN down " + System.nanoTime(), firstCc = "cca" + System.nanoTime() + "@localhost", secondCc = "ccb" + System.nanoTime() + "@localhost";
		String id = add("administrator", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "guest"))
				.put("email_ids_to_notify", new JSONArray().put(firstCc).put(secondCc)));
		assertTrue(body(MailServer.awaitMail("Request ##" + id + "## raised by guest: " + subject, firstCc)).contains("You are kept informed"));
		MailServer.awaitMail("Request ##" + id + "## raised by guest: " + subject, secondCc);
		assertEquals("[\"" + firstCc + "\",\"" + secondCc + "\"]", request(id).getJSONArray("email_ids_to_notify").toString());

		put("/api/v3/requests/" + id, "administrator", new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Resolved"))
				.put("resolution", new JSONObject().put("content", "Tunnel restarted"))));
		assertTrue(body(MailServer.awaitMail("Request ##" + id + "## raised by guest resolved: " + subject, secondCc)).contains("Tunnel restarted"));
		put("/api/v3/requests/" + id + "/close", "administrator", null);
		MailServer.awaitMail("Request ##" + id + "## raised by guest closed: " + subject, firstCc);
	}

	@Test
	void aShareMailsTheTechnicianAndTheUserTheirNoticesWithTheComments() throws Exception
	{
		String subject = "Shared printer " + System.nanoTime();
		String id = add("administrator", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "administrator")));
		JSONObject share = new JSONObject().put("technicians", new JSONArray().put(new JSONObject().put("id", TestServer.userId("technician"))))
				.put("users", new JSONArray().put(new JSONObject().put("id", TestServer.userId("guest"))))
				.put("technician_comments", "look at tray 2").put("user_comments", "for your records");
		put("/api/v2/requests/" + id + "/share", "administrator", new JSONObject().put("share", share));

		assertTrue(body(MailServer.awaitMail("Request ##" + id + "## shared with you: " + subject, "technician@localhost")).contains("look at tray 2"));
		assertTrue(body(MailServer.awaitMail("Request ##" + id + "## shared with you to follow: " + subject, "guest@localhost")).contains("for your records"));
	}

	@Test
	void aCancellationAskedWithdrawnAndDoneMailsTechniciansAndRequester() throws Exception
	{
		String subject = "Old laptop " + System.nanoTime();
		String id = add("administrator", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "guest"))
				.put("technician", new JSONObject().put("name", "technician")));
		put("/api/v3/requests/" + id + "/request_for_cancel", "guest", new JSONObject().put("request", new JSONObject().put("reason_for_cancel", "bought one")));
		assertTrue(body(MailServer.awaitMail("Cancellation asked for your request ##" + id + "##: " + subject, "technician@localhost")).contains("bought one"));
		MailServer.awaitMail("Cancellation of your request ##" + id + "## asked: " + subject, "guest@localhost");
		MailServer.awaitMail("Cancellation asked for request ##" + id + "##: " + subject, "administrator@localhost");

		put("/api/v3/requests/" + id + "/revoke_cancel_requested", "guest", null);
		MailServer.awaitMail("Cancellation withdrawn for your request ##" + id + "##: " + subject, "technician@localhost");
		MailServer.awaitMail("Cancellation of your request ##" + id + "## withdrawn: " + subject, "guest@localhost");
		MailServer.awaitMail("Cancellation withdrawn for request ##" + id + "##: " + subject, "administrator@localhost");

		put("/api/v3/requests/" + id + "/cancel", "technician", null);
		MailServer.awaitMail("Your request ##" + id + "## cancelled: " + subject, "technician@localhost");
		MailServer.awaitMail("Your request ##" + id + "## is cancelled: " + subject, "guest@localhost");
		MailServer.awaitMail("Request ##" + id + "## cancelled: " + subject, "administrator@localhost");
	}

	@Test
	void aGroupsNewRequestTakesItsOwnNoticeAndARequestersEditMailsTheTechnicianAndTheGroup() throws Exception
	{
		String subject = "Badge reader " + System.nanoTime();
		JSONObject notify = new JSONObject().put("escalation_users", new JSONArray().put(new JSONObject().put("name", "technician")));
		String group = new JSONObject(TestServer.post("/api/v3/support_groups", "administrator", input(new JSONObject().put("support_group", new JSONObject()
				.put("name", subject).put("site", new JSONObject().put("id", "1")).put("technicians", new JSONArray().put(new JSONObject().put("name", "technician")))
				.put("request_add_notify", notify).put("request_edit_notify", notify)))).body()).getJSONObject("support_group").getString("id");
		String id = add("administrator", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "guest"))
				.put("technician", new JSONObject().put("name", "technician")).put("group", new JSONObject().put("id", group)));
		assertTrue(body(MailServer.awaitMail("Request ##" + id + "## added to your group: " + subject, "technician@localhost")).contains("has been added to your group"));

		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Technician_RequesterEdit_E-Mail", "EMailNotification", "true");
		try
		{
			put("/api/v3/requests/" + id, "guest", new JSONObject().put("request", new JSONObject().put("description", "The reader beeps twice")));
			MailServer.awaitMail("Request ##" + id + "## edited by its requester: " + subject, "technician@localhost");
			MailServer.awaitMail("Request ##" + id + "## of your group updated: " + subject, "technician@localhost");
		}
		finally
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Technician_RequesterEdit_E-Mail", "EMailNotification", "false");
		}
	}

	@Test
	void aRequestTemplateIsReadByATechnicianAndANoticeWhoseTemplateHasNoSubjectIsStillMailed() throws Exception
	{
		String ack;
		try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
				java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT \"NOTIFICATIONCONTENTID\" FROM \"NOTIFICATIONCONTENT\" WHERE \"NOTIFICATIONTYPE\" = 'RequesterAck_E-Mail'"))
		{
			rs.next();
			ack = rs.getString(1);
		}
		JSONObject read = new JSONObject(TestServer.get("/api/v3/user_notification_templates/" + ack, "technician").body());
		assertEquals("Request received: ##${id}## ${subject}", read.getJSONObject("user_notification_template").getString("subject"), read.toString());

		String subject = "Scanner jams " + System.nanoTime();
		sql("UPDATE \"NOTIFICATIONCONTENT\" SET \"SUBJECT\" = NULL WHERE \"NOTIFICATIONTYPE\" = 'RequesterAck_E-Mail'");
		try
		{
			String id = add("administrator", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "guest")));
			String text = "";
			for (int i = 0; i < 150 && text.isEmpty(); i++)
			{
				for (jakarta.mail.internet.MimeMessage m : MailServer.get().getReceivedMessages())
				{
					if (String.valueOf(m.getContent()).contains("Your request ##" + id + "## (" + subject + ") has been received"))
					{
						text = String.valueOf(m.getContent());
					}
				}
				Thread.sleep(100);
			}
			assertTrue(!text.isEmpty(), "the acknowledgement of request " + id + " is mailed");
		}
		finally
		{
			sql("UPDATE \"NOTIFICATIONCONTENT\" SET \"SUBJECT\" = 'Request received: ##${id}## ${subject}' WHERE \"NOTIFICATIONTYPE\" = 'RequesterAck_E-Mail'");
		}
	}

	/** Runs the SQL (a template's value that no screen writes). */
	private static void sql(String sql) throws Exception
	{
		try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.executeUpdate();
		}
	}

	private static String add(String user, JSONObject request) throws Exception
	{
		JSONObject result = new JSONObject(TestServer.post("/api/v3/requests", user, input(new JSONObject().put("request", request))).body());
		assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
		return result.getJSONObject("request").getString("id");
	}

	private static JSONObject request(String id) throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3/requests/" + id, "administrator").body()).getJSONObject("request");
	}

	private static void put(String path, String user, JSONObject json) throws Exception
	{
		String result = TestServer.put(path, user, json == null ? "" : input(json)).body();
		assertTrue(result.contains("\"status\":\"success\"") || result.contains("\"status_code\":2000"), result);
	}

	private static String input(JSONObject json)
	{
		return "input_data=" + URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
	}

	private static String body(jakarta.mail.internet.MimeMessage mail) throws Exception
	{
		return String.valueOf(mail.getContent());
	}
}
