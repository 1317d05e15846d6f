/*
 * Drives the AJAX servlets behind the request and admin screens with form posts and GET queries as
 * the seeded users, and checks their JSON or plain-text answers. Several tests pair a write with a
 * read, so that a save is checked by what the servlet returns afterwards and not only by its
 * status. Other tests check refusals: duplicate field names, unknown print sections, a missing
 * merge permission and a missing change licence. The TestServer users "administrator",
 * "technician" and "guest" decide which permissions apply to each call.
 */
package com.calvodex.servicedesk.jobs.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** The AJAX servlets of the request and admin screens (HdClientUtil, SDAjax, CmClientUtil, SLA API). */
class AjaxServletJobTest
{
	/**
	 * Form values are URL-encoded as UTF-8, so that spaces and the braces and quotes of the JSON
	 * inputs pass through the form body intact.
	 */
	private static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	@Test
	void technicianAutoAssignSettingsAreSavedAndReadBack() throws Exception
	{
		String input = "{\"ENABLE_TECH_AUTO_ASSIGN\":true,\"AUTO_ASSIGN_MODEL\":\"Load Balancing\",\"APPLY_TAA_WHILE\":\"Created and Edited\","
				+ "\"APPLY_TAA_WHILE_ADD_TO\":\"ALL\",\"ASSIGN_TO_ONLINE_TECHS_ONLY\":true,\"TECHNICIAN_CRITERIA\":\"INCLUDE\",\"RULES_CRITERIA\":\"EXCLUDE\"}";
		// Only the status code of the save is checked here; the stored values are proven by
		// reading them back with getTAASettings.
		HttpResponse<String> saved = TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=updateTAASettings&input_data=" + enc(input));
		assertEquals(200, saved.statusCode());
		JSONObject settings = new JSONObject(TestServer.get("/servlet/HdClientUtilServlet?command=getTAASettings", "administrator").body());
		assertTrue(settings.getBoolean("ENABLE_TECH_AUTO_ASSIGN"));
		assertEquals("Load Balancing", settings.getString("AUTO_ASSIGN_MODEL"));
		assertEquals("Created and Edited", settings.getString("APPLY_TAA_WHILE"));
		assertEquals("INCLUDE", settings.getString("TECHNICIAN_CRITERIA"));
		assertTrue(settings.getBoolean("ASSIGN_TO_ONLINE_TECHS_ONLY"));
	}

	@Test
	void technicianAutoAssignSettingsExcludingNoListedTechniciansAreSaved() throws Exception
	{
		// Same settings as above plus EXCLUDE_FEW_TECHS set without any listed technicians, the
		// case this test covers.
		String input = "{\"ENABLE_TECH_AUTO_ASSIGN\":true,\"AUTO_ASSIGN_MODEL\":\"Load Balancing\",\"APPLY_TAA_WHILE\":\"Created and Edited\","
				+ "\"APPLY_TAA_WHILE_ADD_TO\":\"ALL\",\"ASSIGN_TO_ONLINE_TECHS_ONLY\":true,\"TECHNICIAN_CRITERIA\":\"INCLUDE\",\"RULES_CRITERIA\":\"EXCLUDE\",\"EXCLUDE_FEW_TECHS\":true}";
		String saved = TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=updateTAASettings&input_data=" + enc(input)).body();
		// Here the save's own answer is parsed, and the raw body is the failure message, so an
		// answer that is not JSON shows what came back.
		assertEquals("Load Balancing", new JSONObject(saved).getString("AUTO_ASSIGN_MODEL"), saved);
	}

	@Test
	void requestAdditionalFieldIsAddedOnceAndCounted() throws Exception
	{
		String field = "command=addUdf&Field_module=request&aliasName=" + enc("Asset Tag") + "&type=" + enc("Single Line") + "&dataType=CHAR&description=tag";
		// The field count is taken before the add, so the final check holds whatever fields
		// earlier tests left behind.
		int before = new JSONObject(TestServer.get("/servlet/HdClientUtilServlet?command=getUDFCount&Field_module=request", "administrator").body()).getInt("Total");
		assertEquals("success", new JSONObject(TestServer.post("/servlet/HdClientUtilServlet", "administrator", field).body().trim()).getString("status"));
		// Posting the identical form a second time must be refused with the duplicate-alias
		// message.
		JSONObject again = new JSONObject(TestServer.post("/servlet/HdClientUtilServlet", "administrator", field).body().trim());
		assertEquals("failure", again.getString("status"));
		assertEquals("sdp.admin.udf.aliasname.duplicate.msg", again.getString("message"));
		JSONObject count = new JSONObject(TestServer.get("/servlet/HdClientUtilServlet?command=getUDFCount&Field_module=request", "administrator").body());
		// The count rises by exactly one, so the refused duplicate added nothing.
		assertEquals(before + 1, count.getInt("Total"));
	}

	@Test
	void printPreviewTakesOnlyKnownSections() throws Exception
	{
		assertEquals("true", TestServer.post("/servlet/SDAjaxServlet", "administrator", "module=admin&action=savePrintPreviewSettings&selectedSections=history,notes").body().trim());
		// One unknown section, "passwords", makes the whole save answer false, even though
		// "history" is accepted on its own.
		assertEquals("false", TestServer.post("/servlet/SDAjaxServlet", "administrator", "module=admin&action=savePrintPreviewSettings&selectedSections=history,passwords").body().trim());
	}

	@Test
	void siteAndTechnicianModelsListTheSeededTechnicians() throws Exception
	{
		JSONObject techNames = new JSONObject(TestServer.get("/servlet/HdClientUtilServlet?command=getTechID_NameModel", "administrator").body());
		// The model maps each user id to an array whose index 1 holds the display name; the
		// administrator's id comes from TestServer, and id 2 is the technician.
		assertEquals("Administrator", techNames.getJSONArray(String.valueOf(TestServer.userId("administrator"))).getString(1));
		assertEquals("Technician", techNames.getJSONArray("2").getString(1));
		JSONObject siteGroups = new JSONObject(TestServer.get("/servlet/HdClientUtilServlet?command=getSiteGroupModel", "administrator").body());
		// Only checks that some site group is listed, not which ones.
		assertTrue(siteGroups.length() > 0);
	}

	@Test
	void unknownCommandAnswersNothing() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/servlet/HdClientUtilServlet?command=noSuchCommand", "administrator");
		assertEquals(200, response.statusCode());
		// An unknown command still answers 200, but with an empty body rather than an error
		// message.
		assertEquals("", response.body().trim());
	}

	@Test
	void mySummaryCountsTheUsersPendingRequests() throws Exception
	{
		JSONObject summary = new JSONObject(TestServer.get("/servlet/SDAjaxServlet?action=GetMySummary", "technician").body());
		// The summary belongs to the calling technician, whose id is 2, the same id the name model
		// above shows.
		assertEquals(2, summary.getLong("user_id"));
		assertTrue(summary.getInt("pending_requests") >= 0);
	}

	@Test
	void requestMergeCheckNeedsTheMergePermission() throws Exception
	{
		// woID is repeated to name both requests; the guest lacks merge permission and gets the
		// failure JSON instead of a merge check.
		JSONObject refused = new JSONObject(TestServer.get("/servlet/SDAjaxServlet?action=ValidateWOMerge&woID=1&woID=2", "guest").body());
		assertEquals("failure", refused.getString("status"));
		assertEquals("unauthorised access", refused.getString("message"));
	}

	@Test
	void broadcastMessageTemplatesOfARequestAndLoginImagesAreServed() throws Exception
	{
		// The broadcast is created through the v3 API and then read back through the servlet by
		// its id.
		String broadcast = new JSONObject(TestServer.post("/api/v3/broadcast_messages", "administrator", "input_data=" + enc("{\"broadcast_message\":{\"message\":\"Mail restarts at six\"}}")).body())
				.getJSONObject("broadcast_message").getString("id");
		JSONObject read = new JSONObject(TestServer.get("/servlet/SDAjaxServlet?action=get_broadcast_message&broadcastid=" + broadcast, "administrator").body());
		assertEquals("Mail restarts at six", read.getJSONObject("broadcast_message").getString("message"));

		String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data=" + enc("{\"request\":{\"subject\":\"Which form?\",\"requester\":{\"name\":\"administrator\"}}}")).body())
				.getJSONObject("request").getString("id");
		JSONObject templates = new JSONObject(TestServer.get("/servlet/SDAjaxServlet?action=allowed_templates_for_user&woId=" + request, "administrator").body());
		// For a new request, the first allowed template is "Default Request".
		assertEquals("Default Request", templates.getJSONObject("allowed_values").getJSONArray("template").getJSONObject(0).getString("name"));

		// With no custom login images, the list answers as an empty JSON array.
		assertEquals("[]", TestServer.get("/servlet/SDAjaxServlet?action=getCustomizeLoginPageImageList", "administrator").body().trim());
	}

	@Test
	void changeServletsRefuseWithoutTheChangeLicence() throws Exception
	{
		// The lookup answer is only searched for text, because this servlet's failure is not
		// parsed as JSON here.
		String lookup = TestServer.get("/servlet/SDAjaxServlet?action=getRequestedID&module=change&search=1", "administrator").body();
		assertTrue(lookup.contains("failure") && lookup.contains("Change license error"), lookup);

		JSONObject cm = new JSONObject(TestServer.post("/servlet/CmClientUtilServlet", "administrator", "command=getStatusInfo").body());
		assertEquals("failure", cm.getString("status"));
		assertEquals("Change license error", cm.getString("msg"));

		// Each servlet words the same refusal differently: CmClientUtil uses "failure" with "msg",
		// while SLAAPIServlet uses "Failure" with "message".
		JSONObject sla = new JSONObject(TestServer.get("/servlet/SLAAPIServlet?get=ChangeSLAConfig", "administrator").body());
		assertEquals("Failure", sla.getString("status"));
		assertEquals("Change license error", sla.getString("message"));
	}
}
