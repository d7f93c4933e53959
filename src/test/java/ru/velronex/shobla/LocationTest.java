/*
 * Feeds a simulated GPS reading to the shadowed LocationManager while the own profile is open. The
 * profile's city text must then become Kazan, and the server must store the same coordinates for
 * the signed-in user. The two results are awaited separately, each in its own waitUntil.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fasterxml.jackson.databind.JsonNode;


import org.junit.Test;

import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.fragments.ProfileFragment;

/** A fix of the device goes to the server and becomes the city on the own profile. */
public class LocationTest extends AuthSteps {

	@Test
	public void fixGoesToServerAndBecomesCity() throws Exception {
		User me = signIn("Walker");
		ProfileFragment p = openProfile(main());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.79);
		fix.setLongitude(49.12);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitUntil("city shown", () -> text(p, R.id.fragment_profile_city).equals("Kazan"));
		waitUntil("place on the server", () -> {
			try {
				JsonNode s = api("GET", "/users/" + me.id, me.access_token);
				return s.get("latitude").asDouble() == 55.79 && s.get("longitude").asDouble() == 49.12;
			} catch (Exception e) {
				// The condition can't throw checked exceptions, so an API failure is wrapped and
				// rethrown, which ends the wait.
				throw new IllegalStateException(e);
			}
		});
	}
}
