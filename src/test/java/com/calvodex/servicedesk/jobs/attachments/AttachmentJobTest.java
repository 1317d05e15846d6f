package com.calvodex.servicedesk.jobs.attachments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Attachments (v3 attachment): files uploaded to a request (with or without its id), its resolution
 * copied to the linked requests with its attachment, a note's and a reply's, a task's and a chat
 * message's; behind the change licence, a change's as the CAB attachment call lists them; an
 * attachment's content_url answering its file.
 */
class AttachmentJobTest
{
	private static final String API = "/api/v3";

	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject call(HttpResponse<String> response)
	{
		return new JSONObject(response.body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	/** A file posted (or put) to the path's upload as a multipart form; the attachment stored. */
	private static JSONObject upload(String method, String path, String user, String fileName) throws Exception
	{
		JSONObject uploaded = call(TestServer.upload(method, API + path, user, fileName));
		assertEquals(2000, statusCode(uploaded), uploaded.toString());
		return uploaded.getJSONArray("attachments").getJSONObject(0);
	}

	private static String add(String path, String user, String key, String json) throws Exception
	{
		JSONObject added = call(TestServer.post(API + path, user, input("{\"" + key + "\":" + json + "}")));
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject(added.has(key) ? key : "note").getString("id");
	}

	private static JSONArray list(String path, String user, String name) throws Exception
	{
		return call(TestServer.get(API + path, user)).getJSONArray(name);
	}

	@Test
	void aFileUploadedToARequestIsListedShownAndDeletedWithItsHistory() throws Exception
	{
		String request = "/requests/" + add("/requests", "technician", "request", "{\"subject\":\"Scanner log\",\"requester\":{\"name\":\"guest\"}}");
		String id = upload("POST", request, "technician", "scan.log").getString("id");
		JSONObject listed = list(request + "/attachments", "technician", "attachments").getJSONObject(0);
		assertEquals("scan.log", listed.getString("name"));
		assertEquals("contents of scan.log".length(), listed.getJSONObject("size").getInt("value"));
		JSONObject read = call(TestServer.get(API + request, "technician")).getJSONObject("request");
		assertEquals(id, read.getJSONArray("attachments").getJSONObject(0).get("id").toString(), read.toString());

		assertEquals(2000, statusCode(call(TestServer.delete(API + request + "/attachments/" + id, "administrator"))));
		assertEquals(0, list(request + "/attachments", "technician", "attachments").length());
		JSONObject deleted = list(request + "/history", "technician", "history").getJSONObject(0);
		assertEquals("ATT_DELETE", deleted.getString("operation"), deleted.toString());
		assertEquals("scan.log", deleted.getJSONArray("diff").getJSONObject(0).getString("current_value"));
	}

	@Test
	void anAttachmentDeletedAtItsOwnAddressLeavesItsRequestWithoutAttachments() throws Exception
	{
		String request = "/requests/" + add("/requests", "technician", "request", "{\"subject\":\"Fan noise\",\"requester\":{\"name\":\"guest\"}}");
		String id = upload("POST", request, "technician", "fan.log").getString("id");
		assertTrue(call(TestServer.get(API + request, "technician")).getJSONObject("request").getBoolean("has_attachments"));
		assertEquals(2000, statusCode(call(TestServer.delete(API + "/attachments/" + id, "administrator"))));
		assertFalse(call(TestServer.get(API + request, "technician")).getJSONObject("request").getBoolean("has_attachments"));
	}

	@Test
	void theContentUrlAnswersTheFileToWhoMaySeeItsRequestAndToTheKeyOfTheApproversRead() throws Exception
	{
		String request = add("/requests", "technician", "request", "{\"subject\":\"Router log\",\"requester\":{\"name\":\"administrator\"}}");
		upload("POST", "/requests/" + request, "technician", "router.txt");
		String url = list("/requests/" + request + "/attachments", "technician", "attachments").getJSONObject(0).getString("content_url");
		HttpResponse<String> file = TestServer.get(url, "technician");
		assertEquals("contents of router.txt", file.body());
		assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"router.txt\""));
		assertEquals("router.txt", call(TestServer.get(url + "?format=json", "technician")).getJSONObject("attachment").getString("name"));
		assertEquals(4002, statusCode(call(TestServer.get(url, "guest"))));

		// the approver's read of the request hands the link out with the request's key, opened without signing in
		JSONObject level = call(TestServer.post(API + "/requests/" + request + "/approval_levels", "administrator",
				input("{\"request_approval_level\":{\"name\":\"Network\",\"approvals\":[{\"approver\":{\"name\":\"technician\"}}]}}"))).getJSONObject("approval_level");
		JSONObject read = call(TestServer.get("/api/v2/requests/" + request + "/request_details?" + input("{\"approvalId\":" + level.getJSONArray("approvals").getJSONObject(0).get("id") + "}"), "technician"));
		String keyed = read.getJSONObject("request_details").getJSONObject("request").getJSONArray("attachments").getJSONObject(0).getString("content_url");
		assertEquals("contents of router.txt", TestServer.get(keyed, null).body());
		assertEquals(4002, statusCode(call(TestServer.get(keyed.replace("key=", "key=x"), null))));
		String expired = InlineImageUtil.getInstance().getImageToken("request", Long.valueOf(request), null, System.currentTimeMillis() - 1);
		assertEquals(4002, statusCode(call(TestServer.get(url + "?key=" + expired, null))));
	}

	@Test
	void aResolutionIsCopiedWithItsAttachmentToTheLinkedRequestsWhoseAttachmentIsNotDeleted() throws Exception
	{
		String parent = add("/requests", "administrator", "request", "{\"subject\":\"Switch down\",\"requester\":{\"name\":\"guest\"}}");
		String linked = add("/requests", "administrator", "request", "{\"subject\":\"No network\",\"requester\":{\"name\":\"guest\"}}");
		TestServer.post(API + "/requests/" + parent + "/link_requests", "administrator", input("{\"link_requests\":[{\"linked_request\":{\"id\":\"" + linked + "\"}}]}"));
		// uploaded before the request names it
		String file = upload("POST", "/requests", "administrator", "switch.txt").getString("id");
		JSONObject resolved = call(TestServer.put(API + "/requests/" + parent, "administrator", input("{\"request\":{\"resolution\":{\"content\":\"Replaced the switch\","
				+ "\"add_to_linked_requests\":true,\"resolution_attachments\":[{\"id\":\"" + file + "\"}]}}}")));
		assertEquals(2000, statusCode(resolved), resolved.toString());

		JSONObject copy = call(TestServer.get(API + "/requests/" + linked, "administrator")).getJSONObject("request").getJSONObject("resolution");
		assertEquals("Replaced the switch", copy.getString("content"), copy.toString());
		JSONObject attachment = copy.getJSONArray("resolution_attachments").getJSONObject(0);
		assertEquals("switch.txt", attachment.getString("name"));
		assertFalse(file.equals(attachment.get("id").toString()), "the linked request holds a copy");
		assertEquals(4007, statusCode(call(TestServer.delete(API + "/requests/" + linked + "/resolution_attachments/" + attachment.get("id"), "administrator"))));
	}

	@Test
	void aNoteListsItsAttachmentAndAReplyMailsIt() throws Exception
	{
		MailServer.get();
		String request = "/requests/" + add("/requests", "technician", "request", "{\"subject\":\"Quote for toner\",\"requester\":{\"name\":\"guest\"}}");
		String log = upload("POST", request + "/notes", "technician", "call.txt").getString("id");
		String note = add(request + "/notes", "technician", "request_note", "{\"description\":\"Called the vendor\",\"attachments\":[{\"id\":\"" + log + "\"}]}");
		assertEquals("call.txt", list(request + "/notes/" + note + "/attachments", "technician", "attachments").getJSONObject(0).getString("name"));

		String quote = upload("POST", request + "/notifications", "technician", "quote.txt").getString("id");
		add(request + "/notifications", "technician", "notification", "{\"subject\":\"Re: toner quote\",\"description\":\"Attached\",\"type\":\"reply\","
				+ "\"to\":[{\"email_id\":\"guest@localhost\"}],\"attachments\":[{\"id\":\"" + quote + "\"}]}");
		MimeMessage mail = MailServer.awaitMail("Re: toner quote", "guest@localhost");
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("quote.txt", parts.getBodyPart(1).getFileName());
		assertEquals("contents of quote.txt", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void aTaskAttachmentIsListedAndInTheTaskHistory() throws Exception
	{
		String task = "/tasks/" + add("/tasks", "technician", "task", "{\"title\":\"Replace the disk\"}");
		upload("PUT", task, "technician", "smart.txt");
		assertEquals("smart.txt", list(task + "/attachments", "technician", "attachments").getJSONObject(0).getString("name"));
		JSONObject added = list(task + "/_history", "technician", "history").getJSONObject(0);
		assertEquals("attachment_add", added.getString("operation"), added.toString());
		assertEquals("smart.txt", added.getJSONArray("diff").getJSONObject(0).getString("current_value"));
	}

	@Test
	void aChatMessageWithAnAttachmentIsReadBackWithItsNameAndSize() throws Exception
	{
		String channel = add("/channels", "technician", "channel", "{\"name\":\"Screenshots\"}");
		String chat = "/chats/" + call(TestServer.get(API + "/channels/" + channel, "technician")).getJSONObject("channel").getJSONObject("chat").get("id");
		String shot = upload("POST", chat, "technician", "screen.txt").getString("id");
		add(chat + "/messages", "technician", "chat_info", "{\"type\":\"attachment\",\"attachments\":[{\"id\":\"" + shot + "\"}]}");
		JSONObject read = list(chat + "/messages", "technician", "messages").getJSONObject(0).getJSONObject("attachment");
		assertEquals("screen.txt", read.getString("name"));
		assertEquals("contents of screen.txt".length(), read.getJSONObject("size").getInt("value"));
		// the link the chat's pushed messages give (ChatUtil)
		assertEquals("screen.txt", call(TestServer.get(API + "/attachment/" + shot + "?format=json", "technician")).getJSONObject("attachment").getString("name"));
	}

	@Test
	void behindTheLicenceAChangesAttachmentIsListedByTheCabAttachmentsCall() throws Exception
	{
		String file = upload("POST", "/requests", "administrator", "rollback.txt").getString("id");
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Upgrade the core switch\",\"attachments\":[{\"id\":\"" + file + "\"}]}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Upgrade the core switch");
			// the call of CmClientUtilServlet's CAB attachments, after its permission check
			JSONObject listed = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject().put("start_index", 1).put("row_count", 100), "/changes/" + id + "/attachments", cm.userId, true, true).er
					.getResultJSON();
			assertEquals("rollback.txt", listed.getJSONArray("attachments").getJSONObject(0).getString("name"), listed.toString());
		}
	}
}
