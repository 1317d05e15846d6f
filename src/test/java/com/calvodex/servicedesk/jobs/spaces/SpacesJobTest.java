/*
 * Drives spaces, room layouts, tours, widgets, creator dashboards and the older .do pages through
 * TestServer, acting as different users. input form-encodes JSON as input_data and statusCode
 * pulls out the result code; every test uses both. addSpace also asserts success and returns the
 * new id, which lets a space hierarchy be built one level at a time. Tests create their own data
 * on site 1 and never delete it all, so they look for their own names in lists.
 */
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Spaces (v3), tours, widgets, the requester home page, the dashboard and the product overview (*.do, servlet). */
class SpacesJobTest
{
	/**
	 * URLEncoder with UTF-8 turns spaces into + and escapes quotes and braces. The result also
	 * serves as a query string in the widget table read.
	 */
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	/**
	 * When messages is present, its first entry's status_code is used; otherwise the top-level
	 * status_code is used.
	 */
	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void spacesAreAddedInTheirHierarchyAndListed() throws Exception
	{
		// The floor's space_building points at the building just added, and reading the floor back
		// must return that same parent id.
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
		// A space with a site but no name must give 4012.
		JSONObject result = new JSONObject(TestServer.post("/api/v3/spaces", "administrator", input("{\"space\":{\"site\":{\"id\":\"1\"}}}")).body());
		assertEquals(4012, statusCode(result), result.toString());
	}

	/**
	 * Fails the test at the add itself, showing the reply, so later steps never work with a
	 * missing id.
	 */
	private static String addSpace(String json) throws Exception
	{
		JSONObject added = new JSONObject(TestServer.post("/api/v3/spaces", "administrator", input("{\"space\":" + json + "}")).body());
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject("space").getString("id");
	}

	/**
	 * total_capacity is read as a string, so the expected values are written "10", "14" and so on.
	 */
	private static String capacity(String spaceId) throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3/spaces/" + spaceId, "administrator").body()).getJSONObject("space").getString("total_capacity");
	}

	@Test
	void roomsGiveTheirCapacityToTheirParentsAndSpacesAreEditedAndDeleted() throws Exception
	{
		// Two layouts are made so that the room's edit can swap one for the other.
		String boardroom = new JSONObject(TestServer.post("/api/v3/room_layouts", "administrator", input("{\"room_layout\":{\"name\":\"Boardroom\"}}")).body()).getJSONObject("room_layout").getString("id");
		String classroom = new JSONObject(TestServer.post("/api/v3/room_layouts", "administrator", input("{\"room_layout\":{\"name\":\"Classroom\"}}")).body()).getJSONObject("room_layout").getString("id");
		String campus = addSpace("{\"name\":\"Campus\",\"site\":{\"id\":\"1\"},\"common_module\":\"space_campus\"}");
		// The parent references build up as the hierarchy grows: campus first, with the building
		// appended once it exists, so the floor and room carry both.
		String at = "\"site\":{\"id\":\"1\"},\"space_campus\":{\"id\":\"" + campus + "\"}";
		String building = addSpace("{\"name\":\"South Tower\"," + at + ",\"common_module\":\"space_building\"}");
		at += ",\"space_building\":{\"id\":\"" + building + "\"}";
		String floor = addSpace("{\"name\":\"South Tower, floor 1\"," + at + ",\"common_module\":\"space_floor\"}");
		String room = addSpace("{\"name\":\"Room 1.01\"," + at + ",\"space_floor\":{\"id\":\"" + floor + "\"},\"common_module\":\"space_room\",\"total_capacity\":10,"
				+ "\"status\":{\"name\":\"Under Construction\"},\"room_layouts\":[{\"room_layout\":{\"id\":\"" + boardroom + "\"}}]}");
		// The building's total equals the capacity of its only room, 10.
		assertEquals("10", capacity(building));

		// The edit sends only capacity and layouts. The status still reads Under Construction
		// afterwards, so fields left out keep their values.
		JSONObject edited = new JSONObject(TestServer.put("/api/v3/spaces/" + room, "administrator", input("{\"space\":{\"total_capacity\":14,\"room_layouts\":[{\"room_layout\":{\"id\":\"" + classroom + "\"}}]}}")).body());
		assertEquals("Under Construction", edited.getJSONObject("space").getJSONObject("status").getString("name"), edited.toString());
		String layouts = TestServer.get("/api/v3/spaces/" + room + "/room_layouts", "administrator").body();
		assertTrue(layouts.contains("Classroom") && !layouts.contains("Boardroom"), "the edit's layouts replace the room's: " + layouts);
		String history = TestServer.get("/api/v3/spaces/" + room + "/_history", "administrator").body();
		assertTrue(history.contains("room_layouts"), "the room's history tells the layouts removed and added: " + history);
		// The campus shows 14, not 10 plus 14, so the edited capacity replaces the old one all the
		// way up the chain.
		assertEquals("14", capacity(campus));
		JSONObject renamed = new JSONObject(TestServer.put("/api/v3/spaces/" + building, "administrator", input("{\"space\":{\"name\":\"South Tower HQ\"}}")).body());
		assertEquals("South Tower HQ", renamed.getJSONObject("space").getString("name"));
		// Deleting the floor while its room exists gives 4001. Once the room is deleted, the
		// building's total falls back to 0.
		assertEquals(4001, statusCode(new JSONObject(TestServer.delete("/api/v3/spaces/" + floor, "administrator").body())), "its room goes first");
		assertEquals(2000, statusCode(new JSONObject(TestServer.delete("/api/v3/spaces/" + room, "administrator").body())));
		assertEquals("0", capacity(building));
	}

	@Test
	void aRoomInABuildingWithoutACampusGivesItsCapacityToTheBuilding() throws Exception
	{
		String building = addSpace("{\"name\":\"West Annex\",\"site\":{\"id\":\"1\"},\"common_module\":\"space_building\"}");
		String at = "\"site\":{\"id\":\"1\"},\"space_building\":{\"id\":\"" + building + "\"}";
		String floor = addSpace("{\"name\":\"West Annex, floor 1\"," + at + ",\"common_module\":\"space_floor\"}");
		// The room names the building but no campus, and its capacity of 5 must still reach the
		// building.
		addSpace("{\"name\":\"Room W1\"," + at + ",\"space_floor\":{\"id\":\"" + floor + "\"},\"common_module\":\"space_room\",\"total_capacity\":5}");
		assertEquals("5", capacity(building));
	}

	@Test
	void publishedTourSlidesAreReorderedInTheirDraft() throws Exception
	{
		String tour = "/api/v3/tour_details/" + new JSONObject(TestServer.post("/api/v3/tour_details", "administrator", input("{\"tour_detail\":{\"module\":\"changes\",\"lang\":\"en_US\"}}")).body())
				.getJSONObject("tour_detail").getString("id");
		String[] titles = { "Plan", "Approve", "Implement" };
		// Slides are given orders 1 to 3 in title order.
		for (int i = 0; i < titles.length; i++) {
			TestServer.post(tour + "/slide_details", "administrator", input("{\"slide_detail\":{\"title\":\"" + titles[i] + "\",\"order\":" + (i + 1) + "}}"));
		}
		// The tour is published before the slide ids are read, so the reorder applies to a
		// published tour.
		TestServer.put(tour + "/publish", "administrator", input("{}"));
		Map<String, String> ids = new HashMap<>();
		for (Object slide : new JSONObject(TestServer.get(tour + "/slide_details", "administrator").body()).getJSONArray("slide_details")) {
			ids.put(((JSONObject) slide).getString("title"), ((JSONObject) slide).getString("id"));
		}
		// The template takes the id as %s and the new order as %d.
		String order = "{\"id\":\"%s\",\"order\":%d}";
		TestServer.put(tour + "/slide_details/reorder", "administrator", input("{\"slide_details\":[" + String.format(order, ids.get("Implement"), 1) + ","
				+ String.format(order, ids.get("Plan"), 2) + "," + String.format(order, ids.get("Approve"), 3) + "]}"));
		// Only draft slides are kept. A published slide with the same title would otherwise
		// overwrite its draft's order in the map.
		Map<String, String> drafted = new HashMap<>();
		for (Object slide : new JSONObject(TestServer.get(tour + "/slide_details", "administrator").body()).getJSONArray("slide_details")) {
			if (((JSONObject) slide).getBoolean("is_draft")) {
				drafted.put(((JSONObject) slide).getString("title"), ((JSONObject) slide).getString("order"));
			}
		}
		// Map equality ignores entry order but requires exactly these three draft titles.
		assertEquals(Map.of("Implement", "1", "Plan", "2", "Approve", "3"), drafted);
	}

	@Test
	void tourIsDraftedReadByARequesterAndRestoredToItsDefaultSlides() throws Exception
	{
		String tour = "/api/v3/tour_details/" + new JSONObject(TestServer.post("/api/v3/tour_details", "administrator", input("{\"tour_detail\":{\"module\":\"SSP\",\"lang\":\"en_US\"}}")).body())
				.getJSONObject("tour_detail").getString("id");
		TestServer.post(tour + "/slide_details", "administrator", input("{\"slide_detail\":{\"title\":\"Self-service\",\"order\":1}}"));
		TestServer.put(tour + "/publish", "administrator", input("{}"));
		TestServer.put(tour + "/enable", "administrator", input("{}"));
		JSONObject published = new JSONObject(TestServer.get(tour, "administrator").body()).getJSONObject("tour_detail");
		assertEquals("administrator", published.getJSONObject("published_by").getString("name"));

		// make_draft returns the slides directly; the tour's single slide is expected.
		JSONObject drafted = new JSONObject(TestServer.put(tour + "/make_draft", "administrator", input("{}")).body());
		assertEquals(1, drafted.getJSONArray("slide_details").length(), drafted.toString());
		// A requester can still fetch the tour while it is in draft.
		JSONObject requesterTour = new JSONObject(TestServer.get("/api/v3/tour_details/get_tour", "guest").body());
		assertEquals(2000, statusCode(requesterTour), requesterTour.toString());

		TestServer.put(tour + "/restore_default", "administrator", input("{}"));
		// After restore_default, three slides are expected rather than the one that was added.
		assertEquals(3, new JSONObject(TestServer.get(tour + "/slide_details", "administrator").body()).getJSONArray("slide_details").length());
	}

	@Test
	void widgetIsPutOnADashboardAndItsTableDataRead() throws Exception
	{
		// The view id is read with get and toString, which accepts it as either a number or a
		// string.
		String view = new JSONObject(TestServer.post("/DashBoardView.do", "technician", "action=saveView&" + input("{\"name\":\"Desk board\"}")).body()).get("id").toString();
		JSONObject added = new JSONObject(TestServer.post("/api/v3/widgets", "technician",
				input("{\"widget\":{\"name\":\"OpenRequestsByPriority\",\"dashboard_id\":\"" + view + "\",\"module\":\"request\",\"graph_type\":\"1\",\"widget_type\":\"Table\"}}")).body());
		assertEquals(2000, statusCode(added), added.toString());
		String widget = "/api/v3/widgets/" + added.getJSONObject("widget").getString("id");
		// The PUT repeats the dashboard and module, and the reply must still name the same
		// dashboard.
		JSONObject placed = new JSONObject(TestServer.put(widget, "technician", input("{\"widget\":{\"dashboard_id\":\"" + view + "\",\"module\":\"request\",\"graph_type\":\"1\"}}")).body());
		assertEquals(view, placed.getJSONObject("widget").getString("dashboard_id"));

		// The list_info JSON is form-encoded and appended to the query string, asking for five
		// rows.
		JSONObject data = new JSONObject(TestServer.get(widget + "/table_graph_data?module=request&" + input("{\"list_info\":{\"row_count\":5}}"), "technician").body());
		assertEquals(2000, statusCode(data), data.toString());
		assertTrue(data.has("requests"), data.toString());
		// a chart's data needs the licensed Requests module
		assertEquals(4002, statusCode(new JSONObject(TestServer.get(widget + "/widget_data", "technician").body())));
	}

	@Test
	void requesterHomePageIsSavedSelectedAndShown() throws Exception
	{
		JSONObject saved = new JSONObject(TestServer.post("/api/v3/creator_dashboards", "administrator",
				input("{\"creator_dashboard\":{\"name\":\"Welcome\",\"structure\":\"<div>Welcome to the desk</div>\"}}")).body());
		assertEquals(2000, statusCode(saved), saved.toString());
		String page = "/api/v3/creator_dashboards/" + saved.getJSONObject("creator_dashboard").getString("id");
		// The same save attempted as technician must give 4002.
		assertEquals(4002, statusCode(new JSONObject(TestServer.post("/api/v3/creator_dashboards", "technician", input("{\"creator_dashboard\":{\"name\":\"Mine\"}}")).body())));

		// Selecting the page makes it the one guest receives from _requester_home.
		TestServer.put(page + "/_select_page", "administrator", input("{}"));
		JSONObject home = new JSONObject(TestServer.get("/api/v3/creator_dashboards/_requester_home", "guest").body());
		assertEquals("Welcome", home.getJSONObject("creator_dashboard").getString("name"), home.toString());
	}

	@Test
	void theDashboardIsNotShownWithoutItsLicensedModule() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/DashBoard.do", "administrator");
		assertEquals(200, response.statusCode());
		// Access is refused with HTTP 200 and an empty body, not with an error status.
		assertTrue(response.body().isBlank(), response.body());
	}

	/** The overview as a browser opens it: following the redirects, with the session cookie. */
	private static HttpResponse<String> overview(String user) throws Exception
	{
		// Each call gets its own client and CookieManager, so one user's session never carries
		// over to the next. NORMAL follows redirects except from https to http.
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
		// response.uri() is the final address after redirects: administrator stays on Overview.do,
		// while guest ends on AuthError.jsp.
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
		// A newly added slide starts as a draft.
		JSONObject slide = new JSONObject(TestServer.post(slides, "administrator", input("{\"slide_detail\":{\"title\":\"Welcome\",\"order\":1}}")).body());
		assertEquals(2000, statusCode(slide), slide.toString());
		assertEquals(true, slide.getJSONObject("slide_detail").getBoolean("is_draft"));

		// Turns the slides path into the tour's publish path; after publishing, the first listed
		// slide is no longer a draft.
		TestServer.put(slides.replace("/slide_details", "/publish"), "administrator", input("{}"));
		JSONObject listed = new JSONObject(TestServer.get(slides, "administrator").body());
		assertEquals(false, listed.getJSONArray("slide_details").getJSONObject(0).getBoolean("is_draft"), listed.toString());
		// Adding a tour as technician must give 4002.
		assertEquals(4002, statusCode(new JSONObject(TestServer.post("/api/v3/tour_details", "technician", input("{\"tour_detail\":{\"module\":\"changes\"}}")).body())));
	}
}
