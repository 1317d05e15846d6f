package com.calvodex.servicedesk.jobs.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;

/** Support groups with their technicians, notification settings, roles and group chat. */
class SupportGroupJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject failure(JSONObject result)
	{
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	private static JSONObject addGroup(String name, String more) throws Exception
	{
		String group = "{\"support_group\":{\"name\":\"" + name + "\",\"site\":{\"id\":\"1\"},\"technicians\":[{\"name\":\"administrator\"},{\"id\":\"2\"}]" + more + "}}";
		return new JSONObject(TestServer.post("/api/v3/support_groups", "administrator", input(group)).body());
	}

	private static String names(JSONArray users)
	{
		StringBuilder names = new StringBuilder();
		for(int i = 0; i < users.length(); i++)
		{
			JSONObject user = users.getJSONObject(i);
			names.append(user.has("member") ? user.getJSONObject("member").getString("name") : user.getString("name")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	void aGroupsTechniciansReadBackAndAreMailedOfARequestNewInIt() throws Exception
	{
		MailServer.get();
		String id = addGroup("Network 38", ",\"request_add_notify\":{\"escalation_users\":[{\"name\":\"administrator\"},{\"id\":\"2\"}]}").getJSONObject("support_group").getString("id");
		JSONObject group = new JSONObject(TestServer.get("/api/v3/support_groups/" + id, "administrator").body()).getJSONObject("support_group");
		assertEquals("technician administrator", names(group.getJSONArray("technicians")), group.toString());
		assertEquals("administrator technician", names(group.getJSONObject("request_add_notify").getJSONArray("escalation_users")), group.toString());

		TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Switch down 38\",\"requester\":{\"id\":3},\"group\":{\"id\":" + id + "}}}"));
		MailServer.awaitMail("added to your group: Switch down 38", "technician@localhost");
		MailServer.awaitMail("added to your group: Switch down 38", "administrator@localhost");

		// the technician dropped from the group leaves its mailing lists and is not mailed of its next request
		String admin = DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL), "USER_ID").toString();
		TestServer.put("/api/v3/support_groups/" + id, "administrator", input("{\"support_group\":{\"technicians\":[{\"id\":\"" + admin + "\"}]}}"));
		TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Switch down again 38\",\"requester\":{\"name\":\"guest\"},\"group\":{\"id\":" + id + "}}}"));
		MimeMessage mail = MailServer.awaitMail("added to your group: Switch down again 38", "administrator@localhost");
		assertEquals("[administrator@localhost]", java.util.Arrays.toString(mail.getAllRecipients()));
	}

	@Test
	void theValidatorRefusesAGroupWithoutTechniciansOrWithASenderNameWithoutItsAddress() throws Exception
	{
		JSONObject none = new JSONObject(TestServer.post("/api/v3/support_groups", "administrator", input("{\"support_group\":{\"name\":\"Empty 38\",\"site\":{\"id\":\"1\"}}}")).body());
		assertEquals(4012, failure(none).getInt("status_code"), none.toString());
		assertEquals("technicians", failure(none).getString("field"));
		JSONObject sender = addGroup("Sender 38", ",\"sender_name\":\"Desk\"");
		assertEquals("sender_email_id", failure(sender).getString("field"), sender.toString());
	}

	@Test
	void editingTheTechniciansKeepsTheGroupChatsMembersInStep() throws Exception
	{
		String id = addGroup("Chat group 38", "").getJSONObject("support_group").getString("id");
		String chat = new JSONObject(TestServer.post("/api/v3/chats", "technician", input("{\"chat\":{\"group\":{\"id\":\"" + id + "\"}}}")).body()).getJSONObject("chat").getString("id");
		TestServer.put("/api/v3/support_groups/" + id, "administrator", input("{\"support_group\":{\"technicians\":[{\"id\":\"2\"},{\"id\":\"5\"}]}}"));
		JSONObject read = new JSONObject(TestServer.get("/api/v3/chats/" + chat, "technician").body());
		assertEquals("technician adtech", names(read.getJSONObject("chat").getJSONArray("members")), read.toString());
	}

	@Test
	void groupRolesAreAddedAndListedApartFromOtherRoles() throws Exception
	{
		JSONObject role = new JSONObject(TestServer.post("/api/v3/group_roles", "administrator", input("{\"group_role\":{\"name\":\"Lead 38\",\"display_name\":\"Group lead\"}}")).body());
		assertEquals("Group lead", role.getJSONObject("group_role").getString("display_name"), role.toString());
		TestServer.post("/api/v3/org_roles", "administrator", input("{\"org_role\":{\"name\":\"Head 38\",\"associated_entity\":\"DEPT\"}}"));
		String roles = TestServer.get("/api/v3/group_roles", "administrator").body();
		assertTrue(roles.contains("Lead 38") && !roles.contains("Head 38"), roles);
	}

	@Test
	void aDeletedGroupTakesItsConfigurationItemWithIt() throws Exception
	{
		String id = addGroup("Retired 38", "").getJSONObject("support_group").getString("id");
		Object ci = DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), Long.valueOf(id), QueryConstants.EQUAL), "CIID");
		Criteria ofGroup = new Criteria(Column.getColumn("CI", "CIID"), ci, QueryConstants.EQUAL);
		assertEquals("Retired 38", DBUtilities.getInstance().getResultObject("CI", ofGroup, "CINAME"));
		assertTrue(TestServer.delete("/api/v3/support_groups/" + id, "administrator").body().contains("\"success\""));
		assertNull(DBUtilities.getInstance().getResultObject("CI", ofGroup, "CINAME"));
	}
}
