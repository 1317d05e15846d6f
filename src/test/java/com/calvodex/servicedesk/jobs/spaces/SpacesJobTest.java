package com.calvodex.servicedesk.jobs.spaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Job 14: spaces (v3), the dashboard and the product overview (*.do, servlet). */
class SpacesJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void spacesAreAddedInTheirHierarchyAndListed() throws Exception
	{
		JSONObject building = new JSONObject(TestServer.post("/api/v3/spaces", "administrator", input("{\"space\":{\"name\":\"North Tower\",\"site\":{\"id\":\"1\"}}}")).body());
		assertEquals(2000, statusCode(building), building.toString());
		String buildingId = building.getJSONObject("space").getString("id");

		JSONObject floor = new JSONObject(TestServer.post("/api/v3/spaces", "administrator",
				input("{\"space\":{\"name\":\"North Tower, floor 2\",\"site\":{\"id\":\"1\"},\"space_building\":{\"id\":\"" + buildingId + "\"}}}")).body());
		assertEquals(2000, statusCode(floor), floor.toString());
		String floorId = floor.getJSONObject("space").getString("id");

		JSONObject read = new JSONObject(TestServer.get("/api/v3/spaces/" + floorId, "administrator").body()).getJSONObject("space");
		assertEquals(buildingId, read.getJSONObject("space_building").getString("id"));
		String list = TestServer.get("/api/v3/spaces", "administrator").body();
		assertTrue(list.contains("North Tower") && list.contains("North Tower, floor 2"), list);
	}

	@Test
	void aSpaceNeedsAName() throws Exception
	{
		JSONObject result = new JSONObject(TestServer.post("/api/v3/spaces", "administrator", input("{\"space\":{\"site\":{\"id\":\"1\"}}}")).body());
		assertEquals(4012, statusCode(result), result.toString());
	}

	@Test
	void theDashboardIsNotShownWithoutItsLicensedModule() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/DashBoard.do", "administrator");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().isBlank(), response.body());
	}

	/** The overview as a browser opens it: following the redirects, with the session cookie. */
	private static HttpResponse<String> overview(String user) throws Exception
	{
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		return browser.send(HttpRequest.newBuilder(URI.create(TestServer.url("/Overview.do")))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void theProductOverviewIsForTheAdministratorOnly() throws Exception
	{
		HttpResponse<String> admin = overview("administrator");
		assertEquals(200, admin.statusCode());
		assertTrue(admin.uri().getPath().endsWith("/Overview.do") && admin.body().contains("success"), admin.uri() + " " + admin.body());

		HttpResponse<String> guest = overview("guest");
		assertTrue(guest.uri().getPath().endsWith("/AuthError.jsp"), guest.uri().toString());
	}
}
