package com.calvodex.servicedesk.jobs.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.start.TestServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Mobile push. The administrator saves the push keys, a technician registers a phone, and a
 * notification for that technician is pushed to the push service, which a setting points at this
 * machine (here a listener standing where the service would be).
 */
class MobilePushJobTest
{
	private static HttpServer pushService;
	private static final BlockingQueue<String[]> PUSHES = new ArrayBlockingQueue<>(10);

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.url("/");
		pushService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pushService.createContext("/gcm/send", exchange -> {
			try(InputStream in = exchange.getRequestBody())
			{
				PUSHES.add(new String[] { exchange.getRequestHeaders().getFirst("Authorization"), new String(in.readAllBytes(), StandardCharsets.UTF_8) });
			}
			byte[] answer = "{\"multicast_id\":1,\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"m1\"}]}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		});
		pushService.start();
		System.setProperty("sdp.push.fcm.url", "http://127.0.0.1:" + pushService.getAddress().getPort() + "/gcm/send");
	}

	@AfterAll
	static void stop()
	{
		pushService.stop(0);
	}

	@Test
	void notificationIsPushedToTheRegisteredPhone() throws Exception
	{
		HttpResponse<String> saved = TestServer.post("/servlet/MobilePushNotificationConfigServlet", "administrator",
				"mode=true&fcmserverkey=server-key-1&applebundleid=desk.app");
		assertEquals(200, saved.statusCode());
		assertTrue(saved.body().contains("success") && saved.body().contains("true"), saved.body());
		assertEquals(Base64.getEncoder().encodeToString("server-key-1".getBytes(StandardCharsets.UTF_8)), config("FCM_SERVER_KEY"));
		assertEquals("true", config("APPLE_MODE"));

		String device = "phone-" + System.nanoTime();
		HttpResponse<String> registered = TestServer.post("/api/v2/notifications?OPERATION_NAME=update", "technician", "input_data="
				+ URLEncoder.encode(new JSONObject().put("notification", new JSONObject().put("submodule", "device").put("deviceid", device)
						.put("os", "Android").put("model", "Pixel").put("isproduction", true)).toString(), StandardCharsets.UTF_8));
		assertTrue(registered.body().contains("\"status\":\"success\""), registered.body());
		assertFalse(TestServer.post("/api/v2/notifications?OPERATION_NAME=update", "technician", "input_data=" + URLEncoder.encode(new JSONObject().put("notification",
				new JSONObject().put("submodule", "device").put("os", "Android")).toString(), StandardCharsets.UTF_8)).body().contains("\"status\":\"success\""), "a phone without an id is refused");

		String type = "push-test-" + System.nanoTime();
		enableMobileNotification(type);
		Long technician = userId("technician");
		JSONObject notification = new JSONObject().put("module", "Request").put("moduleid", "42").put("notificationtype", type)
				.put("notificationid", "7").put("description", "Request 42 is assigned to you")
				.put("userdetails", new JSONObject().put("userid", technician).put("isuserloggedin", false));
		MobilePushNotification.getInstance().execute(new ExecutorData(null, notification, null, null));

		String[] push = PUSHES.poll(10, TimeUnit.SECONDS);
		assertTrue(push != null, "the push service was called");
		assertEquals("key=server-key-1", push[0]);
		JSONObject body = new JSONObject(push[1]);
		assertEquals(device, body.getJSONArray("registration_ids").getString(0));
		assertEquals("Request 42 is assigned to you", body.getJSONObject("data").getString("message"));
	}

	@Test
	void aRequestersEditIsPushedToThePhoneOfTheRequestsTechnicianUntilTheRuleIsTurnedOff() throws Exception
	{
		assertEquals(200, TestServer.post("/servlet/MobilePushNotificationConfigServlet", "administrator", "mode=true&fcmserverkey=server-key-2&applebundleid=desk.app").statusCode());
		String device = "phone-" + System.nanoTime();
		TestServer.post("/api/v2/notifications?OPERATION_NAME=update", "technician", "input_data=" + URLEncoder.encode(new JSONObject().put("notification",
				new JSONObject().put("submodule", "device").put("deviceid", device).put("os", "Android").put("isproduction", true)).toString(), StandardCharsets.UTF_8));
		String request = new JSONObject(TestServer.post("/api/v3/requests", "guest", "input_data=" + URLEncoder.encode(new JSONObject().put("request",
				new JSONObject().put("subject", "Headset broken " + device)).toString(), StandardCharsets.UTF_8)).body()).getJSONObject("request").getString("id");
		TestServer.put("/api/v3/requests/" + request, "administrator", edit("technician", new JSONObject().put("name", "technician")));

		TestServer.put("/api/v3/requests/" + request, "guest", edit("subject", "Headset: left side silent " + device));
		String[] push = awaitPush(device, 15);
		assertTrue(push != null, "the technician's phone got a push");
		assertEquals("key=server-key-2", push[0]);
		assertEquals("Request-" + request + " was edited by its requester", new JSONObject(push[1]).getJSONObject("data").getString("message"));

		// The rules form leaves the edit's checkbox out: it is no longer pushed.
		assertTrue(TestServer.post("/servlet/MobileNotificationRulesServlet", "administrator", "MobNotif_req-reply=on").body().contains("MobNotif_req-reply"));
		TestServer.put("/api/v3/requests/" + request, "guest", edit("subject", "Headset: both sides silent " + device));
		assertEquals(null, awaitPush(device, 3));
	}

	private static String edit(String field, Object value)
	{
		return "input_data=" + URLEncoder.encode(new JSONObject().put("request", new JSONObject().put(field, value)).toString(), StandardCharsets.UTF_8);
	}

	/** The push to the device, waiting up to the seconds given; null when none came. */
	private static String[] awaitPush(String device, int seconds) throws Exception
	{
		for(int i = 0; i < seconds; i++)
		{
			String[] push = PUSHES.poll(1, TimeUnit.SECONDS);
			if(push != null && push[1].contains(device))
			{
				return push;
			}
		}
		return null;
	}

	@Test
	void applePushGoesToTheApnsServerSetting() throws Exception
	{
		Path home = Files.createTempDirectory("sdp-push");
		Files.createDirectories(home.resolve("conf"));
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "push",
				"-keyalg", "RSA", "-dname", "CN=desk.app", "-storetype", "PKCS12", "-keystore", home.resolve("conf").resolve("push.p12").toString(),
				"-storepass", "p12-secret", "-keypass", "p12-secret", "-validity", "2").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		String type = "push-test-" + System.nanoTime();
		enableMobileNotification(type);
		String device = Long.toHexString(System.nanoTime()) + "ab12cd34";
		String previousHome = System.getProperty("sdp.home");
		// The certificate is read from the conf folder of the installation's home.
		System.setProperty("sdp.home", home.toString());
		try(ServerSocket apns = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			apns.setSoTimeout(10000);
			System.setProperty("sdp.push.apns.host", "127.0.0.1");
			System.setProperty("sdp.push.apns.port", String.valueOf(apns.getLocalPort()));
			assertEquals(200, TestServer.post("/servlet/MobilePushNotificationConfigServlet", "administrator",
					"mode=true&applep12=push.p12&applekey=p12-secret&applebundleid=desk.app&fcmserverkey=server-key-1").statusCode());
			assertTrue(TestServer.post("/api/v2/notifications?OPERATION_NAME=update", "administrator", "input_data="
					+ URLEncoder.encode(new JSONObject().put("notification", new JSONObject().put("submodule", "device").put("deviceid", device)
							.put("os", "iOS").put("isproduction", true)).toString(), StandardCharsets.UTF_8)).body().contains("\"status\":\"success\""));

			JSONObject notification = new JSONObject().put("module", "Request").put("moduleid", "44").put("notificationtype", type)
					.put("notificationid", "9").put("description", "Request 44 needs your approval")
					.put("userdetails", new JSONObject().put("userid", userId("administrator")).put("isuserloggedin", false));
			MobilePushNotification.getInstance().execute(new ExecutorData(null, notification, null, null));

			try(Socket call = apns.accept())
			{
				assertTrue(call.isConnected(), "the APNs client connected to the configured server");
			}
		}
		finally
		{
			// the administrator's phone is unregistered, so other tests' chats are not offered to him
			TestServer.post("/api/v2/notifications?OPERATION_NAME=delete", "administrator", "input_data="
					+ URLEncoder.encode(new JSONObject().put("notification", new JSONObject().put("submodule", "device").put("deviceid", device)).toString(), StandardCharsets.UTF_8));
			if(previousHome == null)
			{
				System.clearProperty("sdp.home");
			}
			else
			{
				System.setProperty("sdp.home", previousHome);
			}
		}
	}

	@Test
	void disabledNotificationTypeIsNotPushed() throws Exception
	{
		JSONObject notification = new JSONObject().put("module", "Request").put("moduleid", "43").put("notificationtype", "push-never-enabled")
				.put("notificationid", "8").put("description", "not for phones")
				.put("userdetails", new JSONObject().put("userid", userId("technician")).put("isuserloggedin", false));
		MobilePushNotification.getInstance().execute(new ExecutorData(null, notification, null, null));
		assertEquals(null, PUSHES.poll(1, TimeUnit.SECONDS));
	}

	private static void enableMobileNotification(String type) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection())
		{
			long attributeId;
			try(PreparedStatement ps = con.prepareStatement("INSERT INTO \"NOTIFICATIONATTRIBUTES\" (\"NOTIFY_TYPE\") VALUES (?)", new String[] { "NOTIF_ATTR_ID" }))
			{
				ps.setString(1, type);
				ps.executeUpdate();
				try(ResultSet keys = ps.getGeneratedKeys())
				{
					keys.next();
					attributeId = keys.getLong(1);
				}
			}
			try(PreparedStatement ps = con.prepareStatement("INSERT INTO \"MOBILENOTIFICATIONCONFIG\" (\"NOTIF_ATTR_ID\", \"ISENABLED\", \"NOTIFYALWAYS\") VALUES (?, TRUE, TRUE)"))
			{
				ps.setLong(1, attributeId);
				ps.executeUpdate();
			}
		}
	}

	private static String config(String parameter) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT \"PARAMVALUE\" FROM \"GLOBALCONFIG\" WHERE \"CATEGORY\" = 'PUSH_NOTIFICATION' AND \"PARAMETER\" = ?"))
		{
			ps.setString(1, parameter);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static Long userId(String loginName) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT \"USER_ID\" FROM \"AAALOGIN\" WHERE \"NAME\" = ?"))
		{
			ps.setString(1, loginName);
			try(ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
