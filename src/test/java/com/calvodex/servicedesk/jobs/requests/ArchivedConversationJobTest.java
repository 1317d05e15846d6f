/*
 * Tests for the archived-request API that write archive rows straight into the database over a
 * RelationalAPI connection, then call the archive endpoints through TestServer as a named user and
 * check the JSON they return. Each test uses its own range of ids, so rows from one test do not
 * match another test's queries. Files a request depends on are created on disk before the calls
 * and removed afterwards.
 */
package com.calvodex.servicedesk.jobs.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.start.TestServer;

/** An archived request's conversations and notes (archived by a part of the program that is not in the code: its rows are written here). */
class ArchivedConversationJobTest
{
	@Test
	void theRequesterReadsHisArchivedRequestsConversationsAndNoOneElses() throws Exception
	{
		TestServer.url("/");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Request 880310 names the administrator as requester, so it is the request the guest
			// must not be able to read.
			st.executeUpdate("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID, STATUSNAME) VALUES (880300, 'Old laptop', 3, 'Closed'), (880310, 'Other laptop', " + TestServer.userId("administrator") + ", 'Closed')");
			st.executeUpdate("INSERT INTO Arc_Notification (NOTIFICATIONID, NOTIFICATIONTITLE, NOTIFICATIONTYPE, SENDERID) VALUES (880301, 'Re: Old laptop', 'REQUEST', 2), (880311, 'Re: Other laptop', 'REQUEST', 2)");
			st.executeUpdate("INSERT INTO Arc_Notify_WorkOrder (NOTIFICATIONID, WORKORDERID) VALUES (880301, 880300), (880311, 880310)");
		}
		// The body of notification 880301 is read from a file in the 880000-884999 folder, the id
		// range that contains it.
		Path body = Path.of(TestServer.home("archive/arcNotification/880000-884999/880301.html"));
		Files.createDirectories(body.getParent());
		Files.writeString(body, "<p>We replaced the battery.</p>");
		try {
			// The full list is passed as the assertion message so that a failure shows what the
			// endpoint returned.
			JSONObject list = new JSONObject(TestServer.get("/api/v3/archive_requests/880300/notifications", "guest").body());
			assertEquals("Re: Old laptop", list.getJSONArray("notifications").getJSONObject(0).getString("title"), list.toString());
			JSONObject one = new JSONObject(TestServer.get("/api/v3/archive_requests/880300/notifications/880301", "guest").body()).getJSONObject("archive_notification");
			assertEquals("<p>We replaced the battery.</p>", one.getString("description"));
			JSONObject other = new JSONObject(TestServer.get("/api/v3/archive_requests/880310/notifications", "guest").body());
			// Asking for another user's archived request gives status_code 4002 inside
			// response_status instead of a notifications list.
			assertEquals(4002, other.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		} finally {
			// The folders are removed innermost first, because Files.delete fails on a directory
			// that still has entries.
			Files.delete(body);
			Files.delete(body.getParent());
			Files.delete(body.getParent().getParent());
			Files.deleteIfExists(body.getParent().getParent().getParent());
		}
	}

	@Test
	void anArchivedRequestsTwoNotesAreListed() throws Exception
	{
		TestServer.url("/");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID, STATUSNAME) VALUES (880400, 'Old printer', 3, 'Closed')");
			st.executeUpdate("INSERT INTO Notes (NOTESID, NOTESTEXT, CREATEDBY, CREATEDTIME) VALUES (880401, 'Ordered toner', 2, 1700000000000), (880402, 'Toner fitted', 2, 1700000100000)");
			// Note 880402 is not public, yet the administrator still sees both notes.
			st.executeUpdate("INSERT INTO Arc_WorkOrder_Notes (NOTESID, WORKORDERID, ISPUBLIC) VALUES (880401, 880400, TRUE), (880402, 880400, FALSE)");
		}
		JSONArray notes = new JSONObject(TestServer.get("/api/v3/archive_requests/880400/notes", "administrator").body()).getJSONArray("notes");
		// Both the ids and the CREATEDTIME values go up from the first note to the second, so the
		// expected order fits either way of sorting.
		assertEquals("Ordered toner|Toner fitted", notes.getJSONObject(0).getString("description") + "|" + notes.getJSONObject(1).getString("description"), notes.toString());
		// Each listed note carries its request, and the subject comes from the archived TITLE.
		assertEquals("Old printer", notes.getJSONObject(1).getJSONObject("request").getString("subject"));
	}

	@Test
	void anArchivedRequestsResolutionAttachmentsAreListed() throws Exception
	{
		// A real upload gives an attachment id that exists, which the archive row below then
		// points to.
		JSONObject file = new JSONObject(TestServer.upload("POST", "/api/v3/requests", "administrator", "invoice.txt").body()).getJSONArray("attachments").getJSONObject(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				PreparedStatement ps = con.prepareStatement("INSERT INTO Arc_WoResolutionAttachment (ATTACHMENTID, WORKORDERID) VALUES (?, 880600)")) {
			st.executeUpdate("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID, STATUSNAME) VALUES (880600, 'Old scanner', 3, 'Closed')");
			// The id comes back as a JSON string and is bound as a long.
			ps.setLong(1, Long.parseLong(file.getString("id")));
			ps.executeUpdate();
		}
		JSONArray listed = new JSONObject(TestServer.get("/api/v3/archive_requests/880600/resolution_attachments", "guest").body()).getJSONArray("resolution_attachments");
		assertEquals("invoice.txt", listed.getJSONObject(0).getString("name"), listed.toString());
	}
}
