/*
 * Drives mail notifications from start to finish. Each test creates a record through the v3 REST
 * API of TestServer, or queues a job directly. It then polls the shared GreenMail from MailServer
 * until a mail with the expected subject reaches the expected recipient. Subjects and addresses
 * carry System.nanoTime() so that a test matches only its own mail, because every test reads the
 * same pool of received messages. The failure test instead polls the ERRORLOG table for a
 * JOB_SCHEDULER row written since it began, and checks that the received-mail count did not
 * change.
 */
package com.calvodex.servicedesk.jobs.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;

/** A queued notification job runs through its executor and its mail arrives at the mail server. */
class MailOutJobTest
{
	/**
	 * The same GreenMail instance MailServer hands to every caller, so all tests here see one
	 * server and one list of received messages.
	 */
	private static GreenMail mail;

	@BeforeAll
	static void start() throws Exception
	{
		// This runs before the first TestServer call, so the sdp.mail.* properties that
		// MailServer.get sets are already in place and point at GreenMail's ports.
		mail = MailServer.get();
		TestServer.url("/");
		assertTrue(JobScheduler.isJobSchedulerRunning(), "the job queue runs after start-up");
	}

	@Test
	void anAddedRequestMailsTheRequestersAcknowledgementAndTheTechniciansNotice() throws Exception
	{
		// The nanoTime suffix keeps the subject unique. awaitMail matches on subject text among
		// every mail GreenMail has received, including mail from other tests.
		String subject = "Printer offline " + System.nanoTime();
		String id = post("/api/v3/requests", "guest", new JSONObject().put("request", new JSONObject().put("subject", subject)
				.put("requester", new JSONObject().put("name", "guest"))))
				.getJSONObject("request").getString("id");

		// For example, id 42 and subject "Printer offline 123" give "Request received: ##42##
		// Printer offline 123". The recipient filter then picks the requester's copy.
		MimeMessage ack = MailServer.awaitMail("Request received: ##" + id + "## " + subject, "guest@localhost");
		assertTrue(String.valueOf(ack.getContent()).contains("Dear guest"));
		// Administrator and technician get mail with the same subject, so each copy is awaited by
		// recipient. awaitMail only looks messages up and never removes them, so the second wait
		// still finds its own copy.
		MailServer.awaitMail("New request ##" + id + "## " + subject, "administrator@localhost");
		MailServer.awaitMail("New request ##" + id + "## " + subject, "technician@localhost");
	}

	@Test
	void aRequestAssignedAndClosedMailsTheTechnicianAndTheRequester() throws Exception
	{
		String subject = "Screen flickers " + System.nanoTime();
		String id = post("/api/v3/requests", "guest", new JSONObject().put("request", new JSONObject().put("subject", subject)
				.put("requester", new JSONObject().put("name", "guest"))))
				.getJSONObject("request").getString("id");
		// The update goes as the form field input_data and succeeds only when
		// response_status.status is "success". Naming a technician should then mail both that
		// technician and the requester.
		assertEquals("success", new JSONObject(TestServer.put("/api/v3/requests/" + id, "administrator", input(new JSONObject().put("request",
				new JSONObject().put("technician", new JSONObject().put("name", "technician"))))).body()).getJSONObject("response_status").getString("status"));
		MailServer.awaitMail("Request ##" + id + "## assigned to you: " + subject, "technician@localhost");
		MailServer.awaitMail("Your request ##" + id + "## is assigned: " + subject, "guest@localhost");

		// The close is sent with an empty body by the technician just assigned, and its success is
		// read the same way.
		assertEquals("success", new JSONObject(TestServer.put("/api/v3/requests/" + id + "/close", "technician", "").body())
				.getJSONObject("response_status").getString("status"));
		MailServer.awaitMail("Request ##" + id + "## closed: " + subject, "guest@localhost");
	}

	@Test
	void aTaskGivenAnOwnerMailsTheOwnerByItsTemplate() throws Exception
	{
		String title = "Replace toner " + System.nanoTime();
		String id = post("/api/v3/tasks", "administrator", new JSONObject().put("task", new JSONObject().put("title", title)
				.put("owner", new JSONObject().put("name", "technician")))).getJSONObject("task").getString("id");

		MimeMessage received = MailServer.awaitMail("Task " + id + " assigned to you: " + title, "technician@localhost");
		assertTrue(String.valueOf(received.getContent()).contains("has been assigned to you"));
	}

	@Test
	void anAddedAnnouncementIsMailedToItsAddressesThroughTheQueue() throws Exception
	{
		// A fresh address per run is also put in the title. The subject alone then identifies the
		// mail, which is why awaitMail below gets a null recipient.
		String to = "announce-" + System.nanoTime() + "@localhost";
		// from_date is sent as epoch milliseconds in string form, under the key value.
		JSONObject announcement = new JSONObject().put("title", "Office closed " + to).put("description", "Closed on Friday")
				.put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis()))).put("email_ids", new JSONArray().put(to));
		post("/api/v3/announcements", "administrator", new JSONObject().put("announcement", announcement));

		MimeMessage received = MailServer.awaitMail("Office closed " + to, null);
		assertTrue(String.valueOf(received.getContent()).contains("Closed on Friday"));
	}

	@Test
	void failedJobIsLoggedAndSendsNothing() throws Exception
	{
		// The count is taken before the job is queued, so a mail sent by a failing job would show
		// up as a larger count.
		int before = mail.getReceivedMessages().length;
		// This is the lower bound for OCCURREDTIME, in the same epoch milliseconds that
		// awaitErrorLog compares against.
		long since = System.currentTimeMillis();
		// An announcement job without its announcement fails in the executor.
		queueMailJob(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT").put("ENTITY_ID", 2L).put("NOTIFY_FROM", "ANNOUNCEMENT"));

		assertTrue(awaitErrorLog("JOB_SCHEDULER", since), "the failure is written to the system log");
		// This is checked only after the error row appears, so the job has already failed by the
		// time the count is compared.
		assertEquals(before, mail.getReceivedMessages().length);
	}

	private static void queueMailJob(JSONObject input)
	{
		// The job goes straight onto the queue for the MAIL_NOTIFICATION_JOB executor, so the
		// executor gets exactly the given JSON as its JobInput.
		JobQueue.addOneTimeJobToQueue(new JobInput(input), null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
	}

	private static String input(JSONObject json)
	{
		// The JSON is form-encoded as the single input_data field. For example, {"a":1} becomes
		// input_data=%7B%22a%22%3A1%7D.
		return "input_data=" + URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
	}

	private static JSONObject post(String path, String user, JSONObject json) throws Exception
	{
		// The whole response goes into the assertion message, so a failed call shows the server's
		// reply. Callers can then read the created record straight from the result.
		JSONObject result = new JSONObject(TestServer.post(path, user, input(json)).body());
		assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
		return result;
	}

	private static boolean awaitErrorLog(String module, long since) throws Exception
	{
		// Polls up to 100 times, 100 ms apart, which is about ten seconds, before giving up with
		// false.
		for(int i = 0; i < 100; i++)
		{
			// Connection, statement and result set are opened fresh on each try and closed by
			// try-with-resources before the sleep.
			try(Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM \"ERRORLOG\" WHERE \"ERRORMODULE\" = ? AND \"OCCURREDTIME\" >= ?"))
			{
				ps.setString(1, module);
				ps.setLong(2, since);
				try(ResultSet rs = ps.executeQuery())
				{
					// COUNT(*) always yields exactly one row, so the result of next() is not
					// checked.
					rs.next();
					if(rs.getInt(1) > 0)
					{
						return true;
					}
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
