/*
 * Checks the mails that pass between a linked change and project. Each test drives the steps
 * through a BehindTheLicence session, and where the real path stops at a licence check it calls
 * the notifying utilities in-process. The helpers add a change owned by the technician and a
 * project owned by the administrator, then link them over the change API. noticesOfTheLink replays
 * the notices a link or unlink sends. Every test calls MailServer.get() first, so mail sent during
 * the steps is captured, and awaits the expected subjects and body fragments only after each
 * session's block has closed.
 */
package com.calvodex.servicedesk.jobs.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;


import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The notices between changes and projects. Behind the change and project licence
 * checks (in-process, from the code that follows them) a change is linked to a project and
 * unlinked, a change made from a project is closed and another trashed, and a project made from
 * a change is closed and deleted; each mails its type's subject and text to the other's owner.
 */
class ProjectChangeNoticesJobTest
{
	/**
	 * Reads the status code from a v3 result. When response_status carries a messages array, the
	 * first message's code is used; otherwise the top-level status_code is used. A result without
	 * response_status makes org.json throw a JSONException.
	 */
	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	/** A change owned by the technician: its add ends at the change licence check, what it wrote stays. */
	private static String change(BehindTheLicence cm, String title) throws Exception
	{
		// The add's response is ignored because the add stops at the licence check. What it wrote
		// is found afterwards by title, which is why callers append System.nanoTime() to keep
		// titles unique.
		cm.call("POST", "/changes", "{\"change\":{\"title\":\"" + title + "\"}}");
		String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", title);
		// The owner is set by a second call so the technician receives the change-side mails
		// asserted later; the PUT's own result is not checked.
		cm.call("PUT", "/changes/" + id, "{\"change\":{\"change_owner\":{\"id\":\"" + TestServer.userId("technician") + "\"}}}", true);
		return id;
	}

	/** A project owned by the administrator, added as the code's own calls add one (no custom trigger, whose licence check refuses). */
	private static String project(String title) throws Exception
	{
		JSONObject project = new JSONObject().put("title", title).put("status", new JSONObject().put("name", "Open")).put("owner", new JSONObject().put("id", TestServer.userId("administrator")));
		// Adds the project in-process as the administrator. Any status other than 2000 fails the
		// test and prints the whole result, and the new id is read from the same result.
		JSONObject added = SDPAPIUtil.invokeAddAPI("project", "/projects", project, TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD);
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject("project").getString("id");
	}

	/** The link is written; its listener ends at the project licence check of its custom trigger. */
	private static void link(BehindTheLicence cm, String change, String project, String initiatedBy) throws Exception
	{
		// initiated_by says which side made the link. The tests pass "change" or "project", and
		// the mails they assert differ with it.
		cm.call("POST", "/changes/" + change + "/projects", "{\"projects\":[{\"project\":{\"id\":\"" + project + "\"},\"initiated_by\":\"" + initiatedBy + "\"}]}", true);
	}

	/**
	 * What ChangeAssociationListener sends once the licence check of its custom trigger has
	 * answered: the link (as read back) mailed to both owners, then with the change's and the
	 * project's records to the project notices. The owners' addresses are given here: the link's
	 * project holds its id and title only, not the owner the listener reads.
	 */
	private static void noticesOfTheLink(JSONObject read, String template, String type) throws Exception
	{
		// Rebuilds the read-back link as an entity bean, so the ids of its change and its project
		// can be taken from nested beans.
		EntityBeanObject link = EntityBeanObject.getNewBeanObject(Entity.getByName("change_project_association"), read);
		Long change = link.getEntityBeanObject("change").getId();
		// First the link's own template is mailed to both owners, at the fixed addresses given
		// here, keyed by the change id.
		ChangeODAPIUtil.getInstance().getContentAndNotify(template, link, change, "project", "technician@localhost,administrator@localhost", null, null, "E-Mail");
		// The nested change and project are then replaced by their full records from in-process
		// GETs. Only after that is the project notice of the given type sent, passed as a
		// one-element list.
		link.put("change", SDPAPIUtil.invokeGetAPI("change", change, null, null, true, true, false, null).er.getData());
		link.put("project", SDPAPIUtil.invokeGetAPI("project", link.getEntityBeanObject("project").getId(), null, null, true, true, false, null).er.getData());
		NotificationUtil.getInstance().sendNotification(link, null, new ArrayList<>(List.of(type)));
	}

	private static void assertMailed(String subject, String to, String text) throws Exception
	{
		// Waits in MailServer.awaitMail for a mail with this subject at this address, then
		// requires the body to contain the text; on failure the body is printed.
		String body = GreenMailUtil.getBody(MailServer.awaitMail(subject, to));
		assertTrue(body.contains(text), body);
	}

	@Test
	void behindTheLicencesAChangeLinkedToAProjectAndUnlinkedMailsBothOwners() throws Exception
	{
		MailServer.get();
		// The nanoTime suffix makes the title unique for each run, so lookups and mail subjects
		// match only this test's records.
		String project = project("Lab refit " + System.nanoTime());
		String change;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			change = change(cm, "Rewire the lab " + System.nanoTime());
			link(cm, change, project, "change");
			// The link is read back once, before the DELETE, so the unlink round still has the
			// link's data to build its notices from.
			JSONObject read = cm.call("GET", "/changes/" + change + "/projects", null, true).getJSONArray("projects").getJSONObject(0);
			noticesOfTheLink(read, "ProjectAssociated", "Notify_Change_to_project_association");
			cm.call("DELETE", "/changes/" + change + "/projects/" + project, null, true);
			noticesOfTheLink(read, "ProjectDetached", "Notify_Change_to_project_dissociation");
		}
		// Each owner hears from both sides. The technician, as change owner, sees the project's
		// title; the administrator sees the change's record fields. The unlink sends the detached
		// text and the unlinked text.
		assertMailed("Change " + change + ": project " + project + " linked", "technician@localhost", "Lab refit");
		assertMailed("Change " + change + ": project " + project + " linked", "administrator@localhost", "CHANGEID=" + change);
		assertMailed("Project " + project + " linked to your change " + change, "technician@localhost", "Rewire the lab");
		assertMailed("Change " + change + ": project " + project + " detached", "administrator@localhost", "was detached from change " + change);
		assertMailed("Project " + project + " unlinked from your change " + change, "technician@localhost", "has been unlinked from the project " + project);
	}

	@Test
	void behindTheLicencesClosingAChangeMadeFromAProjectAndTrashingAnotherMailTheProjectOwner() throws Exception
	{
		MailServer.get();
		// This project is owned by the administrator, so both change notices below are mailed to
		// that address.
		String project = project("Printer fleet " + System.nanoTime());
		String closed, trashed;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			closed = change(cm, "Swap the toner " + System.nanoTime());
			// Both changes are linked with initiated_by "project", which marks them as made from
			// the project whose owner is notified.
			link(cm, closed, project, "project");
			// This update of stage, status and a comment is what produces the "closed" mail
			// asserted after the block.
			cm.call("PUT", "/changes/" + closed, "{\"change\":{\"stage\":{\"id\":\"8\"},\"status\":{\"id\":\"22\"},\"comment\":\"Done\"}}", true);
			trashed = change(cm, "Move the printers " + System.nanoTime());
			link(cm, trashed, project, "project");
			cm.call("PUT", "/changes/" + trashed + "/move_to_trash", null, true);
			// what ChangeTrashDeleteUtil does for the project the change was made from, once its project licence check has answered
			ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(Long.valueOf(trashed), ProjectUtil.getInstance().getProjectDetails(Long.valueOf(project)), "Notify_Project_onChange_Deletion");
		}
		// The subjects carry the change id, the project id and the change's title; the title comes
		// from the change record itself.
		assertMailed("Change " + closed + " of project " + project + " closed: Swap the toner", "administrator@localhost", "is closed, canceled or rejected");
		assertMailed("Change " + trashed + " of project " + project + " moved to trash: Move the printers", "administrator@localhost", "Printer fleet");
	}

	@Test
	void behindTheLicenceClosingAndDeletingAProjectMadeFromAChangeMailTheChangeOwner() throws Exception
	{
		MailServer.get();
		String project = project("Badge system " + System.nanoTime());
		String change;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			change = change(cm, "Replace the badge readers " + System.nanoTime());
			link(cm, change, project, "change");
			// what ProjectUtil does once a project made from a change is closed (its update reads the project's view permission, which the project licence check refuses)
			ProjectForm form = ProjectUtil.getInstance().getProjectDetails(Long.valueOf(project));
			// The project form read from the database gets the change id set on it before
			// notifying. This matches the change named in the subject asserted after the block.
			form.setChangeid(change);
			ProjectChangeAssociationUtil.getInstance().notifyChangeOwner(Long.valueOf(change), form, "Notify_Change_ProjectClosed_Cancelled");
		}
		// The closing mail is awaited before the deletion step runs, so each subject is checked on
		// its own.
		assertMailed("Project " + project + " of your change closed or canceled", "technician@localhost", "The project " + project + ", made from your change");
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			// what ProjectUtil's deletion does for the change the project was made from, once its permission (licence) check has answered
			ProjectChangeAssociationUtil.getInstance().getParentChildChanges(ProjectUtil.getInstance().getProjectDetails(Long.valueOf(project)));
		}
		// The deletion notice from getParentChildChanges reaches the technician as owner of the
		// change that the project was linked from.
		assertMailed("Project " + project + " of your change deleted", "technician@localhost", "has been deleted");
	}
}
