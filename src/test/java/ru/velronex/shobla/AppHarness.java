package ru.velronex.shobla;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import ru.velronex.shobla.device.DeviceGeocoder;
import ru.velronex.shobla.model.User;

/**
 * Base of the app's tests: the app as Robolectric starts it from the manifest, the backend
 * replacement (stubs/server, started by the README's test command) as its server, and the host's
 * part that Robolectric leaves to the test: started services run, the main looper and its clock
 * move on with real time while requests and jobs finish in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppHarness {
	protected static final ObjectMapper JSON = new ObjectMapper();
	protected ShoblaApplication app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void resetBus() throws Exception {
		Field f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
		app = ShoblaApplication.getInstance();
	}

	@After
	public void stopServices() {
		for (ServiceController<? extends Service> s : services.values()) s.destroy();
	}

	/** Runs the main looper, with its clock, and the services the app started, for ms of real time. */
	protected void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			sleep(25);
		} while (System.currentTimeMillis() < end);
	}

	/** Settles until the condition holds; fails after 20 s. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			settle(50);
		}
	}

	@SuppressWarnings("unchecked")
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> s = services.get(name);
			try {
				if (s == null) {
					s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, s);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			s.get().onStartCommand(intent, 0, services.size());
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A call to the backend replacement, as another device would make it; answers the parsed body or null. */
	protected static JsonNode api(String method, String path, String token, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		String url = "http://backend.example/api" + path;
		if (token != null) url += (path.contains("?") ? "&" : "?") + "access_token=" + token;
		if (!method.equals("POST") && !method.equals("PUT") && body.length() > 0) url += "&" + body;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (method.equals("POST") || method.equals("PUT")) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.toString().getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] b = in == null ? new byte[0] : in.readAllBytes();
			return b.length == 0 ? null : JSON.readTree(b);
		}
	}

	/** A new account on the server, signed in there, with its profile filled in. */
	protected static User newServerUser(String name, String gender, String age, String about) throws Exception {
		JsonNode u = api("POST", "/sessions/oauth", null, "provider", "vk", "token", UUID.randomUUID().toString());
		User user = JSON.treeToValue(u, User.class);
		api("PUT", "/users/" + user.id, user.access_token, "user[name]", name, "user[gender]", gender, "user[age]", age,
				"user[about]", about);
		user.name = name;
		user.gender = gender;
		user.age = age;
		user.about = about;
		return user;
	}

	/** A new account that this device has signed in with, past its first profile. */
	protected User signIn(String name) throws Exception {
		User user = newServerUser(name, User.MALE, "30", "about " + name);
		app.setUser(user);
		app.setFirstLaunch(false);
		return user;
	}
}
