/*
 * Tests the mails sent to a change's role holders when a role is set or cleared, and that mails
 * raised from a request link or a queued job name their own change. Each test starts the
 * MailServer first. It then makes its changes inside a try-with-resources BehindTheLicence and
 * waits for the mails by subject and recipient only after that block has closed. Some tests write
 * database rows directly through setColumn to alter a notification template or switch on SMS, and
 * put the old value back in a finally block. The last two tests run two changes in turn on one
 * thread, so each mail must still name its own change.
 */
package com.calvodex.servicedesk.jobs.change;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.common.filter.AccountFilter;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The notices of a change's role holders (its owner, manager, requester and the
 * roles set under /changes/{id}/roles), behind the change licence in-process, and the change rows
 * a request or a queued job reads being its own.
 */
class ChangeRoleNoticesJobTest
{
	/**
	 * Posts a change whose JSON is the title plus the caller's extra fields, then finds the new id
	 * by looking up the title in ChangeDetails. The extra string must be empty or start with a
	 * comma. For example, ",\"change_owner\":{...}" gives
	 * {"change":{"title":"X","change_owner":{...}}}. Because the lookup goes by title, each test
	 * gives its change its own title.
	 */
	private static String add(BehindTheLicence cm, String title, String change) throws Exception
	{
		cm.call("POST", "/changes", "{\"change\":{\"title\":\"" + title + "\"" + change + "}}");
		return cm.idOf("ChangeDetails", "CHANGEID", "TITLE", title);
	}

	/**
	 * Builds the {"id":"..."} user reference that the change fields take, from the id TestServer
	 * holds for the login.
	 */
	private static String user(String login) throws Exception
	{
		return "{\"id\":\"" + TestServer.userId(login) + "\"}";
	}

	@Test
	void aChangeAddedWithAnOwnerAndAManagerMailsEachHisRoleAndClearingTheManagerMailsHimTheRemoval() throws Exception
	{
		// Called before any call that can send mail, so the notices of this test reach a running
		// mail server.
		MailServer.get();
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			id = add(cm, "Patch the firewalls", ",\"change_owner\":" + user("technician") + ",\"change_manager\":" + user("administrator"));
			// Sending change_manager as null clears the manager; this is what raises the removal
			// mail awaited below.
			cm.call("PUT", "/changes/" + id, "{\"change\":{\"change_manager\":null}}", true);
		}
		MimeMessage owner = MailServer.awaitMail("Change " + id + ": you are its Change Owner - Patch the firewalls", "technician@localhost");
		assertTrue(GreenMailUtil.getBody(owner).contains("The change " + id + " (Patch the firewalls)"), GreenMailUtil.getBody(owner));
		MailServer.awaitMail("Change " + id + ": you are its Change Manager - Patch the firewalls", "administrator@localhost");
		MimeMessage removal = MailServer.awaitMail("Change " + id + ": you are no longer its Change Manager", "administrator@localhost");
		assertTrue(GreenMailUtil.getBody(removal).contains("no longer assigned to the change " + id + " (Patch the firewalls)"), GreenMailUtil.getBody(removal));
	}

	@Test
	void aRoleAddedUnderTheChangesRolesIsMailedAndItsDeletionMailsTheRemoval() throws Exception
	{
		MailServer.get();
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			id = add(cm, "Rewire the lab", "");
			// The role's own id is read from role.id in the answer, because the DELETE below names
			// that id and not the user's.
			String role = cm.call("POST", "/changes/" + id + "/roles", "{\"role\":{\"role\":{\"id\":\"4\"},\"user\":" + user("technician") + "}}")
					.getJSONObject("role").getString("id");
			cm.call("DELETE", "/changes/" + id + "/roles/" + role, null, true);
		}
		MailServer.awaitMail("Change " + id + ": you are its Change Approver - Rewire the lab", "technician@localhost");
		MailServer.awaitMail("Change " + id + ": you are no longer its Change Approver - Rewire the lab", "technician@localhost");
	}

	@Test
	void aChangeMailShowsTheChangeRequestersMailAddressAndPhone() throws Exception
	{
		MailServer.get();
		// a requester of his own: the seeded one sees no changes until he asks for one
		String login = "pat" + System.nanoTime();
		TestServer.post("/api/v3/requesters", "administrator", "input_data=" + URLEncoder.encode("{\"requester\":{\"name\":\"" + login + "\",\"login_name\":\"" + login + "\",\"email_id\":\"" + login + "@localhost\"}}", StandardCharsets.UTF_8));
		String requester = user(login);
		// The phone is set on the user's contact row: the contact id is read from
		// AaaUserContactInfo by user id and then used to set LANDLINE on AaaContactInfo.
		Long contact = (Long) DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), TestServer.userId(login), 0)).getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
		setColumn("AaaContactInfo", "CONTACTINFO_ID", contact, "LANDLINE", "555-0100");
		// The ChangeAssigned template is saved and two placeholders are appended. The finally
		// block restores it before the mail is awaited, so the test relies on the content having
		// been read while the change was added.
		String content = NotificationFactory.getInstance().getContentConfiguration("ChangeAssigned");
		setColumn("NotificationContent", "NOTIFICATIONTYPE", "ChangeAssigned", "CONTENT", content + " Asked by $change_requester.email_id ($change_requester.phone).");
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			id = add(cm, "Move the plotter", ",\"change_requester\":" + requester + ",\"change_owner\":" + user("technician"));
		}
		finally {
			setColumn("NotificationContent", "NOTIFICATIONTYPE", "ChangeAssigned", "CONTENT", content);
		}
		String body = GreenMailUtil.getBody(MailServer.awaitMail("Change " + id + ": you are its Change Owner - Move the plotter", "technician@localhost"));
		// With a login of pat42, for example, the body must hold "Asked by pat42@localhost
		// (555-0100).".
		assertTrue(body.contains("Asked by " + login + "@localhost (555-0100)."), body);
	}

	@Test
	void aUserWithAnSmsAddressGetsTheRoleNoticeBySms() throws Exception
	{
		MailServer.get();
		// A technician is added so that his SDUser row can take an SMS address, using the id from
		// the answer's technician.id.
		JSONObject added = new JSONObject(TestServer.post("/api/v3/technicians", "administrator", "input_data="
				+ URLEncoder.encode("{\"technician\":{\"name\":\"Sam Pager\",\"login_name\":\"sampager\",\"email_id\":\"sam@localhost\",\"job_title\":\"On call\"}}", StandardCharsets.UTF_8)).body());
		setColumn("SDUser", "USERID", Long.valueOf(added.getJSONObject("technician").getString("id")), "SMSMAILID", "sam-sms@localhost");
		// The SMS template is switched on only for this add and switched off in finally, so later
		// tests get no SMS mails.
		setColumn("NotificationContent", "NOTIFICATIONTYPE", "ChangeAssigned_SMS", "ISENABLED", true);
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			id = add(cm, "Replace the pagers", ",\"change_manager\":" + user("sampager"));
		}
		finally {
			setColumn("NotificationContent", "NOTIFICATIONTYPE", "ChangeAssigned_SMS", "ISENABLED", false);
		}
		// The notice must reach the SMS address, not the technician's ordinary mail address.
		MailServer.awaitMail("Change " + id + ": you are its Change Manager", "sam-sms@localhost");
	}

	@Test
	void twoRequestsLinkedInTurnToTwoChangesOnOneThreadMailEachChangesOwner() throws Exception
	{
		MailServer.get();
		String[] owners = { "technician", "administrator" };
		String[] changes = new String[2];
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			for (int i = 0; i < 2; i++) {
				// Change 0 is owned by technician and change 1 by administrator; the loop at the
				// end checks each owner against his own change.
				changes[i] = add(cm, "Linked to a request, owned by " + owners[i], ",\"change_owner\":" + user(owners[i]));
			}
			// one HTTP request after another on this thread, each doing what CmClientUtilServlet's associateIncidents does after its licence check
			for (int i = 0; i < 2; i++) {
				// The request is opened by the requester guest, and its subject names the change
				// it will be linked to.
				String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data="
						+ URLEncoder.encode("{\"request\":{\"subject\":\"Needs change " + changes[i] + "\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body()).getJSONObject("request").getString("id");
				String change = changes[i];
				// The filter gets a proxied request and a null response, and the chain lambda runs
				// the link as cm.userId. Checked exceptions are wrapped in ServletException
				// because that is what the chain's doFilter may throw.
				new AccountFilter().doFilter(request(), null, (req, res) -> {
					try {
						ChangeWorkorderAssociationUtil.getInstance().associateIncidentsToChange(change, new String[] { request }, cm.userId, null);
					}
					catch (Exception e) {
						throw new ServletException(e);
					}
				});
			}
		}
		for (int i = 0; i < 2; i++) {
			// Each owner must get the link mail of his own change, one request each.
			MailServer.awaitMail("Change " + changes[i] + ": 1 request(s) linked", owners[i] + "@localhost");
		}
	}

	@Test
	void twoProjectNoticesOfTwoChangesRunOnOneWorkerEachNameItsChange() throws Exception
	{
		MailServer.get();
		String[] changes = new String[2];
		String project;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			// the project's add starts after its handler's licence-checked authorization
			project = SDPAPIUtil.invokeAddAPI("project", "/projects", new JSONObject().put("title", "Branch rollout").put("owner", new JSONObject().put("id", cm.userId)), cm.userId, true, false, true, true, null, false, false)
					.er.getResultJSON(EntityOperation.ADD).getJSONObject("project").getString("id");
			for (int i = 0; i < 2; i++) {
				changes[i] = add(cm, "Branch rollout step " + i, "");
			}
		}
		// each job as stored by its input alone (its executor reads the change), run one after the other by the scheduler's worker
		Method run = JobScheduler.class.getDeclaredMethod("run", JobInfoObject.class);
		run.setAccessible(true);
		// A single-thread executor runs both jobs on the same worker thread. Calling get on each
		// submit waits for that job before the next starts, and passes any failure back as an
		// ExecutionException.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			for (int i = 0; i < 2; i++) {
				// ENTITY_ID is the change and ASSOC_ENTITY_ID the project. The job holds only this
				// input, so the executor has to read the change itself.
				JSONObject input = new JSONObject().put("ENTITY_NAME", "Change").put("ENTITY_ID", Long.valueOf(changes[i])).put("ASSOC_ENTITY_ID", Long.valueOf(project))
						.put("NOTIFY_FROM", "ProjectChangeAssociationUtil").put("NOTIFY_TYPE", "Notify_Project_onChange_Closed_Cancelled_Rejected")
						.put("EMAIL_ID", "branch-owner@localhost").put("USER_ID", TestServer.userId("administrator"));
				// The job ids come out as -1 and -2, so the two jobs never share an id.
				JobInfoObject job = new JobInfoObject(-1L - i, JobExecutorEnum.CHANGE_NOTIFICATION_JOB.name(), new JobInput(input), null, JobSchedulerStatusEnum.QUEUED);
				worker.submit(() -> run.invoke(JobScheduler.getInstance(), job)).get();
			}
		}
		finally {
			// Shut down in finally so the worker thread ends even when a job fails.
			worker.shutdown();
		}
		for (int i = 0; i < 2; i++) {
			// For change 12 of project 7, for example, the subject awaited for step 0 is "Change
			// 12 of project 7 closed: Branch rollout step 0".
			MailServer.awaitMail("Change " + changes[i] + " of project " + project + " closed: Branch rollout step " + i, "branch-owner@localhost");
		}
	}

	/** An HTTP request as the filter reads it: no path, header, parameter or session. */
	private static HttpServletRequest request()
	{
		// Every method of the proxy returns null. A method with a primitive return type would
		// therefore fail when the null is unboxed, so the request only serves callers that ask for
		// objects.
		return (HttpServletRequest) Proxy.newProxyInstance(ChangeRoleNoticesJobTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (proxy, method, args) -> null);
	}

	private static void setColumn(String table, String keyColumn, Object key, String column, Object value) throws Exception
	{
		// Reads the rows whose keyColumn matches the key and changes only the first row of the
		// table. updateRow marks that row in the DataObject, and DataAccess.update writes it to
		// the database.
		DataObject rows = DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
		Row row = rows.getRow(table);
		row.set(column, value);
		rows.updateRow(row);
		DataAccess.update(rows);
	}
}
