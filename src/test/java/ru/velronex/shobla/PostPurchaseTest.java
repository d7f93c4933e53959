/*
 * Drives the add-post and paid-option flows from the search page's add-post button. Results are
 * checked on the server and in the app's local Order table. IabHelper.setPaidForTests decides
 * whether a purchase goes through, and the @After hook sets it back to false so each test starts
 * unpaid. The photo tests answer the gallery and crop screens through the SearchSteps helpers and
 * then wait for the server to list the upload.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.velronex.shobla.model.Order;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.fragments.AddPostFragment;
import ru.velronex.shobla.utils.billing.IabHelper;

public class PostPurchaseTest extends SearchSteps {

	@After
	public void unpaid() {
		// The paid flag is static, so without this reset a paid test would make later purchases
		// succeed too.
		IabHelper.setPaidForTests(false);
	}

	@Test
	public void addPostWithOwnPhotoTextAndLocation() throws Exception {
		User me = signIn("Author");
		JsonNode photo = serverPhoto(me, true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and a reading is given before the screen opens. The add-post screen can
		// then show a city for these coordinates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.79);
		l.setLongitude(49.12);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		View search = openSearch();
		click(search, R.id.fragment_search_add_post);
		// Here the premium option opens the add-post screen without a paid purchase, because this
		// user has not posted yet.
		click(search, R.id.fragment_payments_btn_premium);

		View add = waitFor(AddPostFragment.class).getView();
		GridView grid = (GridView) add.findViewById(android.R.id.list);
		// The grid must list exactly the one server photo made above.
		waitUntil("own photos and city", () -> grid.getCount() == 1 && text(add, R.id.fragment_add_post_user_city).equals("Kazan"));
		// Selecting the only grid item picks that photo for the post. Its list value is compared
		// with the post's photo_list below.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		((EditText) add.findViewById(R.id.fragment_add_post_text)).setText("sunny day " + tag);
		click(add, R.id.fragment_add_post_create);
		// The screen counts as finished once it is removed or hidden.
		waitUntil("posted", () -> find(AddPostFragment.class) == null || find(AddPostFragment.class).isHidden());
		// Posts are searched by this test's unique tag, so exactly one result means only this post
		// was created.
		JsonNode posts = api("GET", "/posts?by_about=" + tag, me.access_token);
		assertEquals(1, posts.size());
		assertEquals("sunny day " + tag, posts.get(0).get("body").asText());
		assertEquals(photo.get("list").asText(), posts.get(0).get("photo_list").asText());
		assertEquals(55.79, posts.get(0).get("latitude").asDouble(), 1e-6);
		// After one post, can_send_post answers false. The paid add-post test below checks that a
		// purchase lifts this.
		assertEquals(false, api("GET", "/users/current/can_send_post", me.access_token).get("success").asBoolean());
	}

	/** The add-post screen of a user with one photo, opened from the search. */
	private View openAddPost(User me) throws Exception {
		serverPhoto(me, true);
		View search = openSearch();
		click(search, R.id.fragment_search_add_post);
		click(search, R.id.fragment_payments_btn_premium);
		return waitFor(AddPostFragment.class).getView();
	}

	@Test
	public void newPhotoForAPostIsCroppedWideUploadedAndOffered() throws Exception {
		User me = signIn("Shooter");
		View add = openAddPost(me);
		GridView grid = (GridView) add.findViewById(android.R.id.list);
		waitUntil("own photos", () -> grid.getCount() == 1);
		// The library button opens the gallery, and pickFromGallery answers it with a 400x300
		// JPEG.
		click(add, R.id.fragment_add_post_from_library);
		pickFromGallery(jpeg(File.createTempFile("gallery", ".jpg"), 400, 300));
		// Post photos are cropped wide: the crop request asks for aspect_y 9, and the 160x90
		// result is what gets uploaded.
		assertEquals(9, crop(160, 90).getIntExtra("aspect_y", 0));
		// The upload joins the grid as a second photo. On the server it is not made the current
		// profile photo.
		waitUntil("offered", () -> grid.getCount() == 2);
		JsonNode photos = api("GET", "/photos?by_user_id=" + me.id, me.access_token);
		assertEquals(2, photos.size());
		assertEquals(false, photos.get(1).get("is_current").asBoolean());
	}

	@Test
	public void photoUploadAnsweredAfterLeavingIsKept() throws Exception {
		User me = signIn("Runner");
		click(openAddPost(me), R.id.fragment_add_post_from_library);
		pickFromGallery(jpeg(File.createTempFile("gallery", ".jpg"), 400, 300));
		crop(160, 90);
		// The activity is destroyed right after the crop, before the upload answers. The wait
		// checks that the upload still completes, and settle gives the late answer time to reach
		// the destroyed screen within this test.
		main.pause().stop().destroy();
		waitUntil("uploaded", () -> {
			try {
				return api("GET", "/photos?by_user_id=" + me.id, me.access_token).size() == 2;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		settle(500);
	}

	@Test
	public void unpaidPurchaseShowsTheError() throws Exception {
		User me = signIn("Stingy");
		// Later's about text holds the tag, and so does this user's. A search by the tag therefore
		// lists both, with Later first until a raise.
		User later = newServerUser("Later", User.FEMALE, "29", "near " + tag);
		api("PUT", "/users/" + me.id, me.access_token, "user[about]", "near " + tag);
		View search = openSearch();
		click(search, R.id.fragment_search_add_post);
		// The up option needs a purchase. Left unpaid, it ends in the internet-connection error
		// dialog.
		click(search, R.id.fragment_payments_btn_up);
		waitUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.error_internet_connection)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// After the failed purchase, the order row stays in the local table and the search order
		// is unchanged: Other still finds Later first.
		assertEquals(1, orders());
		assertEquals(later.id, firstFoundBy(newServerUser("Other", User.MALE, "29", "")));
	}

	@Test
	public void paidUpvoteIsVerifiedAndRaisesTheProfile() throws Exception {
		IabHelper.setPaidForTests(true);
		User me = signIn("Raised");
		newServerUser("Later", User.FEMALE, "29", "near " + tag);
		api("PUT", "/users/" + me.id, me.access_token, "user[about]", "near " + tag);
		User other = newServerUser("Other", User.MALE, "29", "");
		View search = openSearch();
		click(search, R.id.fragment_search_add_post);
		click(search, R.id.fragment_payments_btn_up);
		// A verified raise puts this user ahead of Later in Other's search. The local order row is
		// removed once it is done.
		waitUntil("raised", () -> firstFoundBy(other) == me.id);
		waitUntil("order done", () -> orders() == 0);
	}

	@Test
	public void paidAddPostIsVerifiedAndAllowsAnotherPost() throws Exception {
		IabHelper.setPaidForTests(true);
		User me = signIn("Prolific");
		// An existing post means the premium option needs a purchase. Once paid and verified,
		// can_send_post turns true.
		serverPost(me, "first of the day");
		View search = openSearch();
		click(search, R.id.fragment_search_add_post);
		click(search, R.id.fragment_payments_btn_premium);
		waitFor(AddPostFragment.class);
		assertEquals(true, api("GET", "/users/current/can_send_post", me.access_token).get("success").asBoolean());
		waitUntil("order done", () -> orders() == 0);
	}

	/** The id of the first person that user finds by this test's word. */
	private long firstFoundBy(User u) {
		try {
			// Searches by the tag with u's token and returns the id in the first result.
			return api("GET", "/users?by_about=" + tag, u.access_token).get(0).get("id").asLong();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private long orders() {
		try {
			// Counts the rows in the app's local Order table, so zero means every order was
			// finished.
			return app.getDb().getDao(Order.class).countOf();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
