package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.velronex.shobla.ui.activities.FragmentManagerActivity;
import ru.velronex.shobla.ui.activities.auth.AuthActivity;

public class StartTest extends AppHarness {

	@Test
	public void storedUserGoesStraightToMainScreen() throws Exception {
		signIn("Stored");
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		settle(200);
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(FragmentManagerActivity.class.getName(), next.getComponent().getClassName());
	}
}
