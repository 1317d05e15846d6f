package com.calvodex.servicedesk.jobs.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

/** The old-UI screens (*.do) behind the dispatcher: setup, surveys, dashboards, projects, request links, CMDB. */
class OldUiScreensJobTest
{
	private static final String AUTH_ERROR = "<title>Not authorized";

	private static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	@Test
	void everyActionIsReachableAndItsPagesOpen() throws Exception
	{
		JSONArray mappings = new JSONArray(Files.readString(Paths.get(TestServer.home("src/main/webapp/WEB-INF/actions.json"))));
		for(int i = 0; i < mappings.length(); i++)
		{
			JSONObject mapping = mappings.getJSONObject(i);
			String path = mapping.getString("path");
			// the list view action answers 404 for a view it does not know, so it is called with one
			String call = path.equals("/ListView.do") ? path + "?viewName=ChangeListView" : path;
			assertNotEquals(404, TestServer.get(call, "administrator").statusCode(), path);
			JSONObject forwards = mapping.optJSONObject("forwards");
			for(Iterator<String> names = forwards == null ? null : forwards.keys(); names != null && names.hasNext();)
			{
				Object forward = forwards.get(names.next());
				String page = forward instanceof JSONObject ? ((JSONObject) forward).getString("path") : forward.toString();
				if(page.endsWith(".jsp"))
				{
					assertEquals(200, TestServer.get(page, "administrator").statusCode(), path + " -> " + page);
				}
			}
		}
	}

	@Test
	void surveyIsAddedListedAndShown() throws Exception
	{
		String survey = "{\"name\":\"Quarterly feedback\",\"group_id\":4,\"status_id\":4,\"pct_user\":50,\"loop_interval\":1,\"start_time\":\"\",\"end_time\":\"\","
				+ "\"criteria\":[],\"description\":\"How are we doing\",\"questions\":[{\"question_text\":\"Were you helped?\",\"type\":\"Radio\",\"options\":[]}]}";
		HttpResponse<String> added = TestServer.post("/SurveyView.do", "administrator", "action=addSurvey&survey=" + enc(survey));
		assertEquals(200, added.statusCode(), added.body());
		long surveyId = new JSONObject(added.body().trim()).getLong("surveyID");
		assertTrue(surveyId > 0);

		JSONArray periodic = new JSONObject(TestServer.get("/SurveyListView.do?action=getSurveyList&type=periodic", "administrator").body()).getJSONArray("surveys");
		assertTrue(periodic.toString().contains("\"name\":\"Quarterly feedback\""), periodic.toString());

		HttpResponse<String> page = TestServer.get("/SurveyView.do?action=viewSurvey&tab=viewWS&surveyID=" + surveyId, "administrator");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("/SurveyView.do viewSurvey") && page.body().contains("Quarterly feedback"));
	}

	@Test
	void theLinkMailedForARequestOpensItsSurvey() throws Exception
	{
		String survey = "{\"name\":\"Ticket feedback\",\"group_id\":1,\"status_id\":1,\"pct_user\":100,\"loop_interval\":0,\"start_time\":\"\",\"end_time\":\"\","
				+ "\"criteria\":[],\"description\":\"after each ticket\",\"questions\":[{\"question_text\":\"Was it solved?\",\"type\":\"Radio\",\"options\":[]}]}";
		TestServer.post("/SurveyView.do", "administrator", "action=addSurvey&survey=" + enc(survey));
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + enc("{\"request\":{\"subject\":\"Survey me\",\"requester\":{\"name\":\"guest\"}}}")).body();
		long requestId = new JSONObject(request).getJSONObject("request").getLong("id");
		assertTrue(TestServer.post("/SurveyView.do", "administrator", "action=sendSurveyForRequest&ticketID=" + requestId + "&requesterID=3").body().contains("\"isSurveySent\":true"));
		String link = SurveyUtil.getInstance().getSurveyUrl(requestId, 3L);
		String page = TestServer.get(link.substring(link.indexOf("/FillSurvey.do")), "guest").body();
		assertTrue(page.contains("Was it solved?"), page);
	}

	@Test
	void surveyRulesRefuseBadCalls() throws Exception
	{
		// adding only by POST
		assertTrue(TestServer.get("/SurveyView.do?action=addSurvey&survey=%7B%7D", "administrator").body().contains(AUTH_ERROR));
		// a survey needs a name
		assertEquals(400, TestServer.post("/SurveyView.do", "administrator", "action=addSurvey&survey=" + enc("{\"group_id\":4}")).statusCode());
		// an unknown survey type
		assertEquals(400, TestServer.get("/SurveyListView.do?action=getSurveyList&type=weekly", "administrator").statusCode());
	}

	@Test
	void dashboardViewIsSavedAndListedForTechniciansOnly() throws Exception
	{
		HttpResponse<String> saved = TestServer.post("/DashBoardView.do", "technician", "action=saveView&input_data=" + enc("{\"name\":\"Team board\",\"description\":\"mine\"}"));
		assertEquals(200, saved.statusCode());
		JSONObject view = new JSONObject(saved.body());
		assertEquals("Team board", view.getString("name"));
		assertTrue(TestServer.get("/DashBoardView.do?action=allViews", "technician").body().contains("\"name\":\"Team board\""));

		assertTrue(TestServer.post("/DashBoardView.do", "guest", "action=saveView&input_data=" + enc("{\"name\":\"x\"}")).body().contains(AUTH_ERROR));
	}

	@Test
	void quickLinksAreEnabledConfiguredAndShown() throws Exception
	{
		// the links are off until enabled
		assertTrue(TestServer.post("/CreatorLinks.do", "administrator", "action=saveEnableStatus&quick_links=" + enc("{\"is_enabled\":false}")).statusCode() == 200);
		assertTrue(TestServer.get("/CreatorLinks.do?action=getLinks", "technician").body().contains("accessdenied"));

		TestServer.post("/CreatorLinks.do", "administrator", "action=saveEnableStatus&quick_links=" + enc("{\"is_enabled\":true}"));
		String links = "{\"display_name\":\"Links\",\"show_to_requesters\":false,\"added_creator_link\":[{\"name\":\"Docs\",\"url\":\"https://docs.example.org\","
				+ "\"description\":\"manuals\",\"show_to_requesters\":true,\"index\":1}]}";
		assertEquals("success", new JSONObject(TestServer.post("/CreatorLinks.do", "administrator", "action=saveConfigDetails&quick_links=" + enc(links)).body()).getString("status"));
		JSONArray shown = new JSONObject(TestServer.get("/CreatorLinks.do?action=getLinks", "technician").body()).getJSONArray("quick_links");
		assertEquals("https://docs.example.org", shown.getJSONObject(0).getString("url"));

		// requesters are refused while the links are not shown to them; only admins configure
		assertTrue(TestServer.get("/CreatorLinks.do?action=getLinks", "guest").body().contains("accessdenied"));
		assertTrue(TestServer.post("/CreatorLinks.do", "technician", "action=saveConfigDetails&quick_links=" + enc(links)).body().contains("accessdenied"));
		// a link must be a web address
		String bad = links.replace("https://docs.example.org", "docs.example.org");
		assertEquals("error", new JSONObject(TestServer.post("/CreatorLinks.do", "administrator", "action=saveConfigDetails&quick_links=" + enc(bad)).body()).getString("status"));
	}

	@Test
	void categoriesAreImportedFromAnUploadedCsvFile() throws Exception
	{
		// the upload folder of the administrator, as the import reads it
		Path folder = Paths.get("Attachments", String.valueOf(TestServer.userId("administrator")), "csv");
		boolean created = !Files.exists(folder.getParent().getParent());
		Files.createDirectories(folder);
		Path file = folder.resolve("categories-" + System.nanoTime() + ".csv");
		Files.writeString(file, "Category,Subcategory,Item\nNetwork,Router,Firmware\nNetwork,Router,Power\nFacilities,,\n");
		try
		{
			String form = "importData=yes&fileName=" + file.getFileName() + "&categoryName=Category&subCategoryName=Subcategory&itemName=Item";
			assertTrue(TestServer.post("/ConfirmCSIImport.do", "technician", form).body().contains(AUTH_ERROR));
			HttpResponse<String> imported = TestServer.post("/ConfirmCSIImport.do", "administrator", form);
			assertTrue(imported.body().contains("/ConfirmCSIImport.do Success"), imported.body());
			assertTrue(imported.body().contains("categories=2") && imported.body().contains("items=2"), imported.body());
			assertTrue(!Files.exists(file), "the imported file is removed");
		}
		finally
		{
			Files.deleteIfExists(file);
			for(Path dir = folder; created && dir != null; dir = dir.getParent())
			{
				Files.deleteIfExists(dir);
			}
		}
		// without data the user is asked for the file; only a POST imports
		assertTrue(TestServer.post("/ConfirmCSIImport.do", "administrator", "fileName=x.csv").body().contains("/ConfirmCSIImport.do GetInputFile"));
		assertTrue(TestServer.get("/ConfirmCSIImport.do?importData=yes", "administrator").body().contains(AUTH_ERROR));
	}

	@Test
	void dashboardScreenShowsNothingWithoutTheDashboardLicence() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/DashBoard.do?viewType=Requests", "administrator");
		assertEquals(200, response.statusCode());
		assertEquals("", response.body().trim());
	}

	@Test
	void projectScreensAreRefusedWithoutTheProjectsLicence() throws Exception
	{
		assertTrue(TestServer.get("/ProjectAction.do", "administrator").body().contains(AUTH_ERROR));
		assertTrue(TestServer.get("/GanttAction.do?mode=read", "administrator").body().contains(AUTH_ERROR));
	}

	@Test
	void businessViewDetailsListTheItemsOfTheConfigurationItem() throws Exception
	{
		assertEquals("Invalid or null viewId", new JSONObject(TestServer.get("/BusinessViewMoreInfo.do?ciId=1", "administrator").body()).getString("ERROR"));
		JSONObject details = new JSONObject(TestServer.get("/BusinessViewMoreInfo.do?ciId=1&viewId=1", "administrator").body());
		for(String kind : new String[] { "requestData", "problemData", "changeData", "releaseData" })
		{
			assertTrue(details.getJSONObject("baseCIData").has(kind) && details.getJSONObject("otherCIData").has(kind), kind);
		}
		// under sites (restricted access) a view asked for without a configuration item is refused
		String siteId = new JSONObject(TestServer.post("/api/v3/sites", "administrator", "input_data=" + enc("{\"site\":{\"name\":\"Annex\"}}")).body()).getJSONObject("site").getString("id");
		try
		{
			HttpResponse<String> view = TestServer.get("/BusinessViewMoreInfo.do?viewId=1", "technician");
			assertTrue(view.body().contains(AUTH_ERROR), view.statusCode() + " " + view.body());
		}
		finally
		{
			TestServer.delete("/api/v3/sites/" + siteId, "administrator");
		}
	}

	@Test
	void theAssociatedPurchaseOrdersOfARequestAreShownByDefault() throws Exception
	{
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data=" + enc("{\"request\":{\"subject\":\"Buy a monitor\",\"requester\":{\"name\":\"guest\"}}}")).body();
		String id = new JSONObject(request).getJSONObject("request").getString("id");
		assertTrue(TestServer.get("/POToWOAssociationList.do?workOrderID=" + id, "administrator").body().contains("/POToWOAssociationList.do view_associated_po"));
	}

	@Test
	void anAddedServiceIsAConfigurationItemWhoseBusinessViewListsItsRequests() throws Exception
	{
		String form = "mode=add&from=SCatalog&ciName=Mail+service&serviceName=Mail+service";
		assertTrue(TestServer.post("/ServiceDef.do", "administrator", form).body().contains("<tr><th>RESULT</th><td>SUCCESS"));
		TestServer.post("/ServiceDef.do", "administrator", form);
		JSONArray services = new JSONObject(TestServer.get("/api/v3/service_categories?input_data=" + enc("{\"list_info\":{\"search_fields\":{\"name\":\"Mail service\"}}}"), "administrator").body()).getJSONArray("service_categories");
		assertEquals(1, services.length(), "no second service of the name");
		JSONObject service = services.getJSONObject(0);
		assertEquals("Mail service", service.getString("name"));
		String request = TestServer.post("/api/v3/requests", "administrator", "input_data="
				+ enc("{\"request\":{\"subject\":\"Mail is down\",\"requester\":{\"name\":\"guest\"},\"service_category\":{\"id\":\"" + service.getString("id") + "\"}}}")).body();
		long ciId;
		long viewId;
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT V.\"CIID\", V.\"VIEWID\" FROM \"SERVICEDEFINITION\" S JOIN \"RELATIONSHIPVIEWDATA\" V ON V.\"CIID\" = S.\"CIID\" WHERE S.\"SERVICEID\" = ?"))
		{
			ps.setLong(1, service.getLong("id"));
			try(ResultSet rs = ps.executeQuery())
			{
				assertTrue(rs.next(), "the service's configuration item is in its business view");
				ciId = rs.getLong(1);
				viewId = rs.getLong(2);
			}
		}
		JSONObject view = new JSONObject(TestServer.get("/BusinessViewMoreInfo.do?viewId=" + viewId + "&ciId=" + ciId, "administrator").body());
		JSONArray requests = view.getJSONObject("baseCIData").getJSONArray("requestData");
		assertEquals(1, requests.length(), view.toString());
		assertTrue(requests.toString().contains("Mail is down") && request.contains("Mail is down"), requests.toString());
	}

	@Test
	void requestLinkScreenRefusesAMissingRequest() throws Exception
	{
		assertTrue(TestServer.get("/RemoveRequestLink.do?parentId=999999", "administrator").body().contains("Not authorized: sdp.admin.invalidparam"));
	}

	@Test
	void dispatcherCallsTheMethodThatTheParameterNames() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/DashBoardView.do?action=allViews", "administrator");
		assertEquals(200, response.statusCode());
		assertTrue(new JSONObject(response.body()).has("views"));
	}

	@Test
	void dispatcherRefusesAnUnknownMethod() throws Exception
	{
		assertEquals(400, TestServer.get("/DashBoardView.do?action=dropAllViews", "administrator").statusCode());
		// no method named and no "unspecified" method
		assertEquals(400, TestServer.get("/SurveyListView.do", "administrator").statusCode());
	}

	@Test
	void dispatcherShowsNoPageWhereTheActionWroteTheResponse() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/SurveyListView.do?action=getTemplateList", "administrator");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().trim().startsWith("["), response.body());
	}

	@Test
	void dispatcherRedirectsWhereTheForwardSaysSo() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/Overview.do", "administrator");
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/servlet/OverviewServlet?action=get"));
	}
}
