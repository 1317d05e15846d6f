/*
 * Runs task-engine schedules by name and checks their effects in the database, in the REST API and
 * in the mails caught by MailServer. Setup either writes rows straight into tables with update or
 * adds records through the API. Each test then calls Scheduler.executeSchedule. Where the effect
 * is read back from the database or the API, the test polls every 100 ms, at most 100 times (about
 * ten seconds), before its final assertion, so a run that finishes late still passes. Mail effects
 * are awaited through awaitMail. Settings a test changes are restored in finally, because later
 * tests read the same global state.
 */
package com.calvodex.servicedesk.jobs.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMailUtil;

/** Scheduled tasks run by the task engine. */
class ScheduledTaskJobTest
{
	/**
	 * Binds the params in order as positions 1 to n. It returns the first column of the first row,
	 * or null when the query finds no row. The connection and statement are closed by
	 * try-with-resources.
	 */
	private static Object value(String sql, Object... params) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/**
	 * Same binding as value, but for INSERT and UPDATE statements. The count of changed rows is
	 * ignored.
	 */
	private static void update(String sql, Object... params) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void theArchivedApprovalMigrationCopiesSentTimesDropsLevelsAndMarksItselfDone() throws Exception
	{
		TestServer.url("/");
		// All three rows use id 880001. The live approval details hold sent time 1234 and role 7,
		// and the assertions below expect the migration to copy both onto the archived row. They
		// also expect it to delete the approval level.
		update("INSERT INTO ApprovalLevel (ID, LEVEL) VALUES (?, 1)", 880001L);
		update("INSERT INTO ApprovalDetails (APPROVALID, ORG_ROLEID, SENT_TIME) VALUES (?, ?, ?)", 880001L, 7L, 1234L);
		update("INSERT INTO Arc_ApprovalDetails (APPROVALID, APPROVAL_LEVEL_ID) VALUES (?, ?)", 880001L, 880001L);

		Scheduler.getInstance().executeSchedule("ArcApprovalMigration");
		// The migration records completion as IS_COMPLETED in GlobalConfig. The loop ends as soon
		// as that row holds a value, or after 100 tries.
		String done = null;
		for(int i = 0; i < 100 && done == null; i++)
		{
			Thread.sleep(100);
			done = (String) value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ArcApprovalMigration' AND PARAMETER = 'IS_COMPLETED'");
		}
		assertEquals("true", done);
		assertEquals(1234L, ((Number) value("SELECT SENT_TIME FROM Arc_ApprovalDetails WHERE APPROVALID = ?", 880001L)).longValue());
		assertEquals(7L, ((Number) value("SELECT ORG_ROLEID FROM Arc_ApprovalDetails WHERE APPROVALID = ?", 880001L)).longValue());
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM ApprovalLevel WHERE ID = ?", 880001L)).longValue());
	}

	@Test
	void theWorklogMigrationFillsPlainShortDescriptionsAndSuspendsItsSchedule() throws Exception
	{
		TestServer.url("/");
		// The description is HTML. The job is expected to store its text without tags, so
		// "<p>Replaced the <b>toner</b></p>" becomes "Replaced the toner".
		update("INSERT INTO ChargesTable (CHARGEID, DESCRIPTION) VALUES (?, ?)", 880101L, "<p>Replaced the <b>toner</b></p>");
		Scheduler.getInstance().executeSchedule("WorklogShortDescUpdateTemplate");
		// The schedule disables itself once no rows are left to fill. Its enabled flag therefore
		// tells when the run is over, and the short description is read only after that.
		for(int i = 0; i < 100 && Scheduler.getInstance().isScheduleEnabled("WorklogShortDescUpdateTemplate"); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(Scheduler.getInstance().isScheduleEnabled("WorklogShortDescUpdateTemplate"), "suspended once nothing is left");
		assertEquals("Replaced the toner", value("SELECT SHORT_DESCRIPTION FROM ChargesTable WHERE CHARGEID = ?", 880101L));
	}

	private static JSONObject task(String title, long end) throws Exception
	{
		return task("/api/v3/tasks", title, end);
	}

	/**
	 * Start and end are epoch milliseconds sent as strings, and the start is one day (86400000 ms)
	 * before the end. The path chooses between a standalone task and a task under a request.
	 */
	private static JSONObject task(String path, String title, long end) throws Exception
	{
		JSONObject task = new JSONObject().put("title", title).put("owner", new JSONObject().put("name", "technician"))
				.put("scheduled_start_time", new JSONObject().put("value", String.valueOf(end - 86400000L)))
				.put("scheduled_end_time", new JSONObject().put("value", String.valueOf(end)));
		return new JSONObject(TestServer.post(path, "administrator", "input_data="
				+ URLEncoder.encode(new JSONObject().put("task", task).toString(), StandardCharsets.UTF_8)).body()).getJSONObject("task");
	}

	@Test
	void anOpenTaskPastItsEndIsEscalatedAndMailedToItsOwnerWhileAClosedOneIsLeft() throws Exception
	{
		MailServer.get();
		TestServer.url("/");
		// A task that ends in the past is marked overdue when added: these end in an hour.
		long end = System.currentTimeMillis() + 3600000L;
		String open = task("Renew certificate " + end, end).getString("id");
		String closed = task("Order cables " + end, end).getString("id");
		// The second task is closed through the API before any end time is moved, so the
		// escalation run sees it closed.
		TestServer.put("/api/v3/tasks/" + closed, "administrator", "input_data=" + URLEncoder.encode("{\"task\":{\"status\":{\"name\":\"Closed\"}}}", StandardCharsets.UTF_8));
		String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode(new JSONObject().put("request",
				new JSONObject().put("subject", "New laptop " + end).put("requester", new JSONObject().put("name", "guest"))).toString(), StandardCharsets.UTF_8)).body())
				.getJSONObject("request").getString("id");
		String ofRequest = task("/api/v3/requests/" + request + "/tasks", "Image the laptop " + end, end).getString("id");

		// The overdue mail names the task's parent, a variable filled after the task's latest comment is read.
		update("UPDATE NotificationContent SET CONTENT = CONTENT || ? WHERE NOTIFICATIONTYPE = 'TaskOverdue_Owner'", "<br>Parent: $AssociatedTitle");
		// Time passes: they ended two minutes ago (overdue counts whole minutes).
		update("UPDATE TaskDetails SET SCHEDULEDENDTIME = ? WHERE TASKID IN (?, ?, ?)", System.currentTimeMillis() - 120000L, Long.valueOf(open), Long.valueOf(closed), Long.valueOf(ofRequest));
		// Only the two open tasks are expected to be escalated and mailed to their owner; the
		// closed one must keep is_escalated false.
		Scheduler.getInstance().executeSchedule("TaskEscalationSchedule");
		assertTrue(String.valueOf(MailServer.awaitMail("Task " + open + " overdue: Renew certificate " + end, "technician@localhost").getContent()).contains("still open"));
		JSONObject escalated = new JSONObject(TestServer.get("/api/v3/tasks/" + open, "administrator").body()).getJSONObject("task");
		assertTrue(escalated.getBoolean("is_escalated") && escalated.getBoolean("is_overdue"), escalated.toString());
		// The appended $AssociatedTitle line should resolve to the parent request's subject.
		assertTrue(String.valueOf(MailServer.awaitMail("Task " + ofRequest + " overdue: Image the laptop " + end, "technician@localhost").getContent()).contains("Parent: New laptop " + end));
		escalated = new JSONObject(TestServer.get("/api/v3/requests/" + request + "/tasks/" + ofRequest, "administrator").body()).getJSONObject("task");
		assertTrue(escalated.getBoolean("is_escalated") && escalated.getBoolean("is_overdue"), escalated.toString());
		JSONObject left = new JSONObject(TestServer.get("/api/v3/tasks/" + closed, "administrator").body()).getJSONObject("task");
		assertEquals("Closed", left.getJSONObject("status").getString("name"));
		assertFalse(left.getBoolean("is_escalated"), left.toString());
	}

	/**
	 * Review and expiry dates are both set to due. The returned value is the new solution's id.
	 */
	private static String solution(String title, String topic, long due) throws Exception
	{
		JSONObject solution = new JSONObject().put("title", title).put("description", "Use the console").put("topic", new JSONObject().put("name", topic))
				.put("review_date", new JSONObject().put("value", String.valueOf(due))).put("expiry_date", new JSONObject().put("value", String.valueOf(due)));
		String body = TestServer.post("/api/v3/solutions", "administrator", "input_data="
				+ URLEncoder.encode(new JSONObject().put("solution", solution).toString(), StandardCharsets.UTF_8)).body();
		return new JSONObject(body).getJSONObject("solution").getString("id");
	}

	@Test
	void underTheDefaultSettingsASolutionPastItsExpiryExpiresAndOnePastItsReviewIsLeft() throws Exception
	{
		// Adding a solution mails its approvers.
		MailServer.get();
		// A fresh topic per run keeps the new solutions apart from those of other tests.
		String topic = "Accounts " + System.nanoTime();
		TestServer.post("/api/v3/topics", "administrator", "input_data=" + URLEncoder.encode(new JSONObject().put("topic", new JSONObject().put("name", topic)).toString(), StandardCharsets.UTF_8));
		long later = System.currentTimeMillis() + 3600000L;
		String expired = solution("Reset a password " + later, topic, later);
		String reviewed = solution("Unlock an account " + later, topic, later);
		// The dates are moved straight in the table. later − 7200000 ms is about one hour before
		// now. So the first solution is past both its review and its expiry, while the second is
		// past only its review and still expires an hour from now.
		update("UPDATE SolutionInfo SET REVIEW_DATE = ?, EXPIRY_DATE = ? WHERE SOLUTIONID = ?", later - 7200000L, later - 7200000L, Long.valueOf(expired));
		update("UPDATE SolutionInfo SET REVIEW_DATE = ? WHERE SOLUTIONID = ?", later - 7200000L, Long.valueOf(reviewed));
		// The status is read before the run, so the test shows it unchanged without assuming any
		// particular value.
		String before = approvalStatus(reviewed);

		Scheduler.getInstance().executeSchedule("SolutionEscalationSchedule");
		for(int i = 0; i < 100 && !"Expired".equals(approvalStatus(expired)); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("Expired", approvalStatus(expired));
		assertEquals(before, approvalStatus(reviewed));
	}

	/**
	 * Saves the SolutionReviewDateReached solution setting through the ajax servlet as
	 * administrator. The values used here are markExpired and leaveSolution.
	 */
	private static void reviewDateReached(String setting) throws Exception
	{
		TestServer.post("/servlet/SDAjaxServlet", "administrator", "module=solution&action=savesolutionsettings&from=admin&solutionsettings="
				+ URLEncoder.encode(new JSONObject().put("SolutionReviewDateReached", setting).toString(), StandardCharsets.UTF_8));
	}

	@Test
	void whenTheAdminAsksSolutionsPastTheirReviewToExpireTheyAreExpired() throws Exception
	{
		MailServer.get();
		String topic = "Printers " + System.nanoTime();
		TestServer.post("/api/v3/topics", "administrator", "input_data=" + URLEncoder.encode(new JSONObject().put("topic", new JSONObject().put("name", topic)).toString(), StandardCharsets.UTF_8));
		long later = System.currentTimeMillis() + 3600000L;
		String reviewed = solution("Clear a paper jam " + later, topic, later);
		update("UPDATE SolutionInfo SET REVIEW_DATE = ? WHERE SOLUTIONID = ?", later - 7200000L, Long.valueOf(reviewed));
		// In finally the setting goes back to leaveSolution, so the default-settings test still
		// sees solutions past their review left alone.
		reviewDateReached("markExpired");
		try
		{
			Scheduler.getInstance().executeSchedule("SolutionEscalationSchedule");
			for(int i = 0; i < 100 && !"Expired".equals(approvalStatus(reviewed)); i++)
			{
				Thread.sleep(100);
			}
			Thread.sleep(500);
			assertEquals("Expired", approvalStatus(reviewed));
		}
		finally
		{
			reviewDateReached("leaveSolution");
		}
	}

	@Test
	void aSolutionDueForReviewWithinTheNoticeDaysMailsItsOwnerAtTheScheduleRun() throws Exception
	{
		MailServer.get();
		String topic = "Backups " + System.nanoTime();
		TestServer.post("/api/v3/topics", "administrator", "input_data=" + URLEncoder.encode(new JSONObject().put("topic", new JSONObject().put("name", topic)).toString(), StandardCharsets.UTF_8));
		// The review date is two days ahead, which the test expects to fall within the notice
		// period. Clearing the expiry date keeps the expiry handling out of this run.
		long due = System.currentTimeMillis() + 2 * 86400000L;
		String solution = solution("Restore a file " + due, topic, due);
		update("UPDATE SolutionInfo SET REVIEW_DATE = ?, EXPIRY_DATE = NULL WHERE SOLUTIONID = ?", due, Long.valueOf(solution));

		Scheduler.getInstance().executeSchedule("SolutionEscalationSchedule");
		// GreenMailUtil.getBody gives the raw body text of the caught mail.
		String body = GreenMailUtil.getBody(MailServer.awaitMail("Solution " + solution + " due for review: Restore a file " + due, "administrator@localhost"));
		assertTrue(body.contains("reaches its review date soon"), body);
	}

	private static String approvalStatus(String solution) throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3/solutions/" + solution, "administrator").body()).getJSONObject("solution").getJSONObject("approval_status").getString("name");
	}

	/**
	 * Adds a request as administrator, moves it to the trash and returns its id. Neither reply is
	 * checked here.
	 */
	private static String trashedRequest(String subject) throws Exception
	{
		String id = new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode(new JSONObject().put("request",
				new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "administrator"))).toString(), StandardCharsets.UTF_8)).body())
				.getJSONObject("request").getString("id");
		TestServer.put("/api/v3/requests/" + id + "/move_to_trash", "administrator", "");
		return id;
	}

	@Test
	void theCleanupScheduleDeletesRequestsLongerInTheTrashThanItsLimit() throws Exception
	{
		TestServer.url("/");
		String old = trashedRequest("Old fax machine " + System.nanoTime());
		String recent = trashedRequest("Old scanner " + System.nanoTime());
		// The trash keeps requests one day (TRASHED_REQUEST DELETION_TIME_LIMIT): this one went there two days ago.
		update("UPDATE WorkOrderDeleteHistory SET DELETEDDATE = ? WHERE WORKORDERID = ?", System.currentTimeMillis() - 2 * 86400000L, Long.valueOf(old));

		Scheduler.getInstance().executeSchedule("CleanupSchedule");
		// Loops while the old request still exists. The count is compared through toString, so the
		// check does not depend on the Number type the driver returns.
		for(int i = 0; i < 100 && value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", Long.valueOf(old)).toString().equals("1"); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", Long.valueOf(old))).longValue());
		// The recent request went to the trash moments ago. It is within the one-day limit, so it
		// must stay.
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", Long.valueOf(recent))).longValue());
	}

	@Test
	void aPeriodicSurveyIsMailedToTheUsersOfItsUserGroup() throws Exception
	{
		MailServer.get();
		TestServer.url("/");
		// The user group's only criterion matches one email address, so exactly one user should
		// receive the survey.
		JSONObject group = new JSONObject().put("name", "Technicians " + System.nanoTime()).put("criteria", new JSONArray()
				.put(new JSONObject().put("field", "email_id").put("condition", "is").put("values", new JSONArray().put("technician@localhost"))));
		String groupId = new JSONObject(TestServer.post("/api/v3/user_groups", "administrator", "input_data="
				+ URLEncoder.encode(new JSONObject().put("user_group", group).toString(), StandardCharsets.UTF_8)).body()).getJSONObject("user_group").getString("id");
		String name = "Quarterly pulse " + System.nanoTime();
		// pct_user 100 selects every user in the group. A start time one minute in the past makes
		// the survey due at this run.
		JSONObject survey = new JSONObject().put("name", name).put("group_id", 4).put("status_id", 1).put("pct_user", 100).put("loop_interval", 30)
				.put("start_time", String.valueOf(System.currentTimeMillis() - 60000L)).put("criteria", new JSONArray().put(new JSONObject().put("user_group", Long.valueOf(groupId))))
				.put("questions", new JSONArray().put(new JSONObject().put("question_text", "Is the service desk quick?").put("type", "text")));
		assertTrue(TestServer.post("/SurveyView.do?action=addSurvey", "administrator", "survey=" + URLEncoder.encode(survey.toString(), StandardCharsets.UTF_8)).body().contains("surveyID"));

		Scheduler.getInstance().executeSchedule("SurveySchedule");
		MailServer.awaitMail(name, "technician@localhost");
		// After the first mail arrives, the test waits a second so that any duplicate would
		// already be caught before the mails are counted.
		Thread.sleep(1000);
		assertEquals(1, MailServer.mailsFor(name).length, "one survey mail for the group's one user");
		// The history row records how many users the run sent to, and it must say exactly 1.
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM Survey_History h JOIN Survey_Main m ON m.SURVEYID = h.SURVEYID WHERE m.SURVEYNAME = ? AND h.DESCRIPTION = 'sent to 1 users'", name)).longValue());
	}
}
