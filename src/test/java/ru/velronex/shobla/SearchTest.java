/*
 * Drives the search screen end to end against the server. Each test creates server users, opens
 * the search, and checks one of the following: the result list, the premium post carousel, the
 * filter panel, or the remembered last search. Most checks wait with waitUntil for lists and
 * panels to reach the expected state rather than asserting at once. LastSearchRequest links the
 * screen to the store. What the screen applies is saved, so reopening the screen or calling
 * restore gives back the same gender, query and age range.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.LastSearchRequest;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.fragments.AnotherUserProfileFragment;
import ru.velronex.shobla.ui.fragments.SearchFragment;
import ru.velronex.shobla.ui.utils.EmptyListHelper;
import ru.velronex.shobla.ui.views.SearchFilterView;

public class SearchTest extends SearchSteps {

	/**
	 * Three users share the tag in their about text. Only Anna is both female and inside 20–30, so
	 * once the range is set and the filter applied, the list must hold exactly her.
	 */
	@Test
	public void searchWithFilterRefreshAndOpenProfile() throws Exception {
		signIn("Seeker");
		User anna = newServerUser("Anna", User.FEMALE, "25", "likes " + tag);
		newServerUser("Boris", User.MALE, "25", "likes " + tag);
		newServerUser("Vera", User.FEMALE, "50", "likes " + tag);
		View v = openSearch();
		SearchFragment search = find(SearchFragment.class);
		ListView list = (ListView) v.findViewById(android.R.id.list);

		click(v, R.id.fragment_search_field_search);
		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> range = (RangeSeekBar<Integer>) v.findViewById(R.id.view_search_filter_range_seek_bar);
		// Bounds 20 and 30 keep Anna (25) and drop Vera (50). They come back at the end of the
		// test as by_age_min=20 and by_age_max=30.
		range.setSelectedMinValue(20);
		range.setSelectedMaxValue(30);
		click(v, R.id.fragment_search_field_search);
		((EditText) v.findViewById(R.id.fragment_search_field_search)).setText(tag);
		click(v, R.id.fragment_search_apply_filter);
		waitUntil("results", () -> list.getCount() == 1);
		assertEquals(anna.id, ((Companion) list.getItemAtPosition(0)).id);
		// Galina is created after this pause so that only the explicit refresh below can bring her
		// into the list.
		settle(2100); // the loads the screen had planned are done
		User galina = newServerUser("Galina", User.FEMALE, "22", "also " + tag);
		SwipeRefreshLayout pull = (SwipeRefreshLayout) v.findViewById(R.id.pull_to_refresh);
		// The spinner is set by hand before onRefresh, so the wait below can also check that the
		// fragment switches it off once the list reloads.
		pull.setRefreshing(true);
		search.onRefresh();
		waitUntil("refreshed", () -> list.getCount() == 2 && !pull.isRefreshing());
		// Galina comes first after the refresh, which moves Anna to position 1. That is why the
		// click at position 1 opens Anna's profile, whose label reads as name and age, "Anna, 25".
		assertEquals(galina.id, ((Companion) list.getItemAtPosition(0)).id);

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		AnotherUserProfileFragment profile = waitFor(AnotherUserProfileFragment.class);
		waitUntil("profile", () -> text(profile.getView(), R.id.fragment_another_user_profile_name).equals("Anna, 25"));
		// Back on the search screen the same list still holds both rows, so position 0 now opens
		// Galina's profile.
		click(container().getView(), R.id.fragment_main_screen_btn_search);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		waitUntil("the other profile", () -> text(find(AnotherUserProfileFragment.class).getView(),
				R.id.fragment_another_user_profile_name).equals("Galina, 22"));

		// Destroying the main activity and reopening search checks that the applied query and
		// filter were kept. The params go through a TreeMap so the keys print in a fixed sorted
		// order.
		main.pause().stop().destroy();
		View again = openSearch();
		assertEquals(tag, text(again, R.id.fragment_search_field_search));
		assertEquals("{by_age_max=30, by_age_min=20, by_gender=f}", new TreeMap<>(((SearchFilterView) again
				.findViewById(R.id.fragment_search_filter)).getRequestParams()).toString());
	}

	/**
	 * Two posts are created, Lena's then Mila's, and the tag is remembered as the last query
	 * before the screen opens. The pager must load both, move to page 1 on its own and come back
	 * to page 0 without any swipe from the test.
	 */
	@Test
	public void premiumCarouselScrollsByItselfAndOpensAuthor() throws Exception {
		signIn("Reader");
		User lena = newServerUser("Lena", User.FEMALE, "31", "about " + tag);
		User mila = newServerUser("Mila", User.FEMALE, "27", "about " + tag);
		serverPost(lena, "first " + tag);
		serverPost(mila, "second " + tag);
		rememberQuery(tag);
		ViewPager pager = (ViewPager) openSearch().findViewById(R.id.fragment_search_premium_posts_pager);
		waitUntil("posts", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		waitUntil("scrolled on", () -> pager.getCurrentItem() == 1);
		waitUntil("back to the first", () -> pager.getCurrentItem() == 0);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Page 0 holds the later-created post, Mila's. Clicking it must open its author's profile,
		// "Mila, 27".
		View page = pager.findViewWithTag(0);
		assertEquals("second " + tag, text(page, R.id.row_search_item_about));
		page.performClick();
		AnotherUserProfileFragment profile = waitFor(AnotherUserProfileFragment.class);
		waitUntil("author", () -> text(profile.getView(), R.id.fragment_another_user_profile_name).equals("Mila, 27"));
	}

	/**
	 * The default search follows the current user: gender f for this user, and m once the user's
	 * gender is set to female. Ages default to 18–80 and the query to empty.
	 */
	@Test
	public void lastSearchDefaultsFollowTheUserAndResetForgetsTheSearch() throws Exception {
		signIn("Him");
		assertSearch("f", "", 18, 80, LastSearchRequest.restore());
		app.getCurrentUser().gender = User.FEMALE;
		LastSearchRequest r = LastSearchRequest.restore();
		assertSearch("m", "", 18, 80, r);
		r.query = "cats";
		r.age_from = 25;
		r.age_to = 40;
		r.save();
		assertSearch("m", "cats", 25, 40, LastSearchRequest.restore());
		// reset blanks the object in memory, including the gender, and also drops the saved
		// search. A new restore therefore falls back to the defaults for the now-female user
		// instead of "cats", 25–40.
		r.reset();
		assertSearch("", "", 18, 80, r);
		assertSearch("m", "", 18, 80, LastSearchRequest.restore());
	}

	/**
	 * The saved request (men, 25–40, the tag) must already show on the filter and drive the first
	 * load. Only Boris remains: Dima is 45 and Olga is female.
	 */
	@Test
	public void filterSendsTheRememberedSearchAndCancelDropsIt() throws Exception {
		signIn("Filterer");
		User boris = newServerUser("Boris", User.MALE, "30", "with " + tag);
		newServerUser("Dima", User.MALE, "45", "with " + tag);
		newServerUser("Olga", User.FEMALE, "30", "with " + tag);
		LastSearchRequest r = LastSearchRequest.restore();
		r.gender = User.MALE;
		r.age_from = 25;
		r.age_to = 40;
		r.query = tag;
		r.save();
		View v = openSearch();
		SearchFilterView filter = (SearchFilterView) v.findViewById(R.id.fragment_search_filter);
		assertEquals("{by_age_max=40, by_age_min=25, by_gender=m}", new TreeMap<>(filter.getRequestParams()).toString());
		assertEquals("25 - 40", text(v, R.id.view_search_filter_age_range));
		ListView list = (ListView) v.findViewById(android.R.id.list);
		waitUntil("Boris alone", () -> list.getCount() == 1);
		assertEquals(boris.id, ((Companion) list.getItemAtPosition(0)).id);

		// Cancel hides the filter, empties the field and puts the filter back to f and 18–80. The
		// restore after the activity is destroyed shows these same defaults, so cancel also
		// replaced the saved search.
		click(v, R.id.fragment_search_field_search);
		assertEquals(View.VISIBLE, filter.getVisibility());
		click(v, R.id.fragment_search_cancel);
		assertEquals(View.INVISIBLE, filter.getVisibility());
		assertEquals("", text(v, R.id.fragment_search_field_search));
		assertEquals("{by_age_max=80, by_age_min=18, by_gender=f}", new TreeMap<>(filter.getRequestParams()).toString());
		assertEquals("18 - 80", text(v, R.id.view_search_filter_age_range));
		main.pause().stop().destroy();
		assertSearch("f", "", 18, 80, LastSearchRequest.restore());
	}

	/**
	 * An expired token is set before the screen opens. The list area must then switch to its
	 * no-internet panel with a retry button, and the premium area must show its reload button.
	 */
	@Test
	public void failedLoadOffersRetryAndEmptyResultShowsTheFilterEmpty() throws Exception {
		String token = signIn("Unlucky").access_token;
		newServerUser("Nina", User.FEMALE, "33", "at " + tag);
		rememberQuery(tag);
		app.getCurrentUser().access_token = "expired";
		View v = openSearch();
		// The pull-to-refresh layout's parent holds the panels EmptyListHelper switches between,
		// indexed by its VIEW_ constants.
		ViewGroup panels = (ViewGroup) v.findViewById(R.id.pull_to_refresh).getParent();
		waitUntil("retry panel", () -> panels.getChildAt(EmptyListHelper.VIEW_EMPTY_INTERNET).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, panels.getChildAt(EmptyListHelper.VIEW_LIST).getVisibility());
		waitUntil("premium reload", () -> v.findViewById(R.id.fragment_search_premium_reload).getVisibility() == View.VISIBLE);

		// The good token is restored before retry so the reload can succeed. Right after the
		// click, the loader panel must already be visible.
		app.getCurrentUser().access_token = token;
		click(panels.getChildAt(EmptyListHelper.VIEW_EMPTY_INTERNET), android.R.id.button1);
		assertEquals(View.VISIBLE, panels.getChildAt(EmptyListHelper.VIEW_LOADER).getVisibility());
		ListView list = (ListView) v.findViewById(android.R.id.list);
		waitUntil("list", () -> list.getCount() == 1 && panels.getChildAt(EmptyListHelper.VIEW_LIST).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, panels.getChildAt(EmptyListHelper.VIEW_EMPTY_INTERNET).getVisibility());
		click(v, R.id.fragment_search_premium_reload);
		waitUntil("premium again", () -> v.findViewById(R.id.fragment_search_premium_posts_pager).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, v.findViewById(R.id.fragment_search_premium_reload).getVisibility());

		((EditText) v.findViewById(R.id.fragment_search_field_search)).setText(tag + "-nobody");
		click(v, R.id.fragment_search_apply_filter);
		SearchFilterView filter = (SearchFilterView) v.findViewById(R.id.fragment_search_filter);
		waitUntil("nothing found", () -> list.getCount() == 0 && filter.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, filter.findViewById(R.id.view_search_filter_empty).getVisibility());
		assertEquals(View.INVISIBLE, filter.findViewById(R.id.view_search_filter_sex).getVisibility());

		// "Promote" and the paid options it shows lie above the empty filter and take the taps.
		tapOnScreen(v.findViewById(R.id.fragment_search_add_post));
		// Tapping by screen position instead of performClick checks that these views are the ones
		// receiving the touch. A new latest dialog shows the add-post flow started.
		View addPost = v.findViewById(R.id.fragment_payments_btn_premium);
		waitUntil("paid options", addPost::isShown);
		Dialog before = ShadowDialog.getLatestDialog();
		tapOnScreen(addPost);
		waitUntil("adding a post starts", () -> ShadowDialog.getLatestDialog() != before);
	}

	/**
	 * Joins gender, query and age range into one string, e.g. "m|cats|25-40", so a single
	 * assertion reports all four fields when it fails.
	 */
	private static void assertSearch(String gender, String query, int from, int to, LastSearchRequest r) {
		assertEquals(gender + "|" + query + "|" + from + "-" + to, r.gender + "|" + r.query + "|" + r.age_from + "-" + r.age_to);
	}
}
