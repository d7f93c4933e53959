/*
 * Checks where the launcher leads on start. With a stored user it goes straight to the main
 * screen; without one it stays open with the four sign-in buttons and starts nothing.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.auth.AuthActivity;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;

public class StartTest extends AuthSteps {

	@Test
	public void storedUserGoesStraightToMainScreen() throws Exception {
		User me = signIn("Stored");
		app.onCreate(); // a new start reads the user from the store
		assertEquals(me.access_token, app.getCurrentUser().access_token);
		shown(next(launch()), MainScreenContainerFragment.class);
	}

	@Test
	public void withoutStoredUserLauncherOffersTheFourSignIns() {
		AuthActivity auth = launch();
		// After the short settle no activity has been started, so the launcher does not move on by
		// itself.
		settle(100);
		assertNull(shadowOf(auth).getNextStartedActivity());
		assertTrue(!auth.isFinishing() && auth.findViewById(R.id.activity_auth_btn_vk).isShown()
				&& auth.findViewById(R.id.activity_auth_btn_instagram).isShown()
				&& auth.findViewById(R.id.activity_auth_btn_twitter).isShown()
				&& auth.findViewById(R.id.activity_auth_btn_gplus).isShown());
	}
}
