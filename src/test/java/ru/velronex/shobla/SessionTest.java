/*
 * Each test signs in or creates server users, changes the session through the app, then checks
 * both app.getCurrentUser and what the database holds.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;
import ru.velronex.shobla.ui.fragments.ProfileFirstEditFragment;

/** The signed-in state the application keeps: setUser, logout, the first-launch flag. */
public class SessionTest extends AuthSteps {

	/**
	 * Row count of the table mapped to c, read through the app database's DAO.
	 */
	private long count(Class<?> c) throws Exception {
		return app.getDb().getDao(c).countOf();
	}

	/**
	 * A profile fetched from /users comes back without a token, and setUser must keep the stored
	 * token rather than blank it. Setting another user replaces the stored one, leaving one row.
	 * setUser(null) returns false and leaves that row as it was.
	 */
	@Test
	public void setUserKeepsTokenOfTokenlessProfileAndStoresOneUser() throws Exception {
		User me = signIn("First");
		User profile = JSON.treeToValue(api("GET", "/users/" + me.id, me.access_token), User.class);
		assertNull(profile.access_token);
		assertTrue(app.setUser(profile));
		assertEquals(me.access_token, User.restore().access_token);
		User other = newServerUser("Second", User.FEMALE, "25", "other");
		assertTrue(app.setUser(other));
		assertFalse(app.setUser(null));
		assertEquals(1, count(User.class));
		User stored = User.restore();
		assertEquals(other.id, stored.id);
		assertEquals(other.access_token, stored.access_token);
		assertEquals(other.id, app.getCurrentUser().id);
	}

	@Test
	public void logoutForgetsUserCompanionsAndPosts() throws Exception {
		signIn("Gone");
		Companion c = new Companion();
		c.id = 5;
		app.getDb().getDao(Companion.class).create(c);
		Post p = new Post();
		p.id = 6;
		app.getDb().getDao(Post.class).create(p);
		// After logout the user row, companions and posts are all gone, and the first-login flag
		// is set again.
		app.logout(false);
		assertFalse(app.isAuthorized());
		assertNull(User.restore());
		assertEquals(0, count(Companion.class) + count(Post.class));
		assertTrue(app.isFirstLogin());
	}

	@Test
	public void firstProfileScreenIsShownOnlyOnce() throws Exception {
		// A fresh provider account from /sessions/oauth counts as a first login. The first launch
		// shows the first profile edit screen and clears the flag, so the next launch goes to the
		// main screen.
		app.setUser(JSON.treeToValue(api("POST", "/sessions/oauth", null, "provider", "vk", "token", UUID.randomUUID().toString()), User.class));
		assertTrue(app.isFirstLogin());
		shown(main(), ProfileFirstEditFragment.class);
		assertFalse(app.isFirstLogin());
		shown(main(), MainScreenContainerFragment.class);
	}
}
