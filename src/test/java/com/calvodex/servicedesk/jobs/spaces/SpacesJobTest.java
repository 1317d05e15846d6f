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

	@Test
	void tourSlidesArePublishedByAnAdministratorOnly() throws Exception
	{
		JSONObject tour = new JSONObject(TestServer.post("/api/v3/tour_details", "administrator", input("{\"tour_detail\":{\"module\":\"requests\",\"lang\":\"en_US\"}}")).body());
		assertEquals(2000, statusCode(tour), tour.toString());
		String slides = "/api/v3/tour_details/" + tour.getJSONObject("tour_detail").getString("id") + "/slide_details";
		JSONObject slide = new JSONObject(TestServer.post(slides, "administrator", input("{\"slide_detail\":{\"title\":\"Welcome\",\"order\":1}}")).body());
		assertEquals(2000, statusCode(slide), slide.toString());
		assertEquals(true, slide.getJSONObject("slide_detail").getBoolean("is_draft"));

		TestServer.put(slides.replace("/slide_details", "/publish"), "administrator", input("{}"));
		JSONObject listed = new JSONObject(TestServer.get(slides, "administrator").body());
		assertEquals(false, listed.getJSONArray("slide_details").getJSONObject(0).getBoolean("is_draft"), listed.toString());
		assertEquals(4002, statusCode(new JSONObject(TestServer.post("/api/v3/tour_details", "technician", input("{\"tour_detail\":{\"module\":\"changes\"}}")).body())));
	}
}
