package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import org.junit.Test;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.fragments.AnotherUserProfileFragment;
import ru.velronex.shobla.ui.fragments.SearchFragment;

public class SearchTest extends SearchSteps {

	@Test
	public void searchWithFilterRefreshAndOpenProfile() throws Exception {
		signIn("Seeker");
		User anna = newServerUser("Anna", User.FEMALE, "25", "likes " + tag);
		newServerUser("Boris", User.MALE, "25", "likes " + tag);
		newServerUser("Vera", User.FEMALE, "50", "likes " + tag);
		openMain();
		SearchFragment search = waitFor(SearchFragment.class);
		View v = search.getView();
		ListView list = (ListView) v.findViewById(android.R.id.list);

		click(v, R.id.fragment_search_field_search);
		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> range = (RangeSeekBar<Integer>) v.findViewById(R.id.view_search_filter_range_seek_bar);
		range.setSelectedMinValue(20);
		range.setSelectedMaxValue(30);
		click(v, R.id.fragment_search_field_search);
		((EditText) v.findViewById(R.id.fragment_search_field_search)).setText(tag);
		click(v, R.id.fragment_search_apply_filter);
		waitUntil("results", () -> list.getCount() == 1);
		assertEquals(anna.id, ((Companion) list.getItemAtPosition(0)).id);
		long t0 = System.currentTimeMillis();
		User galina = newServerUser("Galina", User.FEMALE, "22", "also " + tag);
		search.onRefresh();
		waitUntil("refreshed", () -> list.getCount() == 2);
		assertEquals(galina.id, ((Companion) list.getItemAtPosition(0)).id);
		System.out.println("refresh " + (System.currentTimeMillis() - t0));

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		AnotherUserProfileFragment profile = waitFor(AnotherUserProfileFragment.class);
		waitUntil("profile", () -> text(profile.getView(), R.id.fragment_another_user_profile_name).equals("Anna, 25"));
		System.out.println("profile " + (System.currentTimeMillis() - t0));

		main.pause().stop().destroy();
		openMain();
		View again = waitFor(SearchFragment.class).getView();
		assertEquals(tag, text(again, R.id.fragment_search_field_search));
		System.out.println("again " + (System.currentTimeMillis() - t0));
	}

	@Test
	public void premiumCarouselScrollsByItselfAndOpensAuthor() throws Exception {
		signIn("Reader");
		User lena = newServerUser("Lena", User.FEMALE, "31", "about " + tag);
		User mila = newServerUser("Mila", User.FEMALE, "27", "about " + tag);
		serverPost(lena, "first " + tag);
		serverPost(mila, "second " + tag);
		rememberQuery(tag);
		openMain();
		long t0 = System.currentTimeMillis();
		ViewPager pager = (ViewPager) waitFor(SearchFragment.class).getView()
				.findViewById(R.id.fragment_search_premium_posts_pager);
		waitUntil("posts", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		System.out.println("posts " + (System.currentTimeMillis() - t0));
		waitUntil("scrolled on", () -> pager.getCurrentItem() == 1);
		System.out.println("scrolled " + (System.currentTimeMillis() - t0));
		waitUntil("back to the first", () -> pager.getCurrentItem() == 0);
		System.out.println("wrapped " + (System.currentTimeMillis() - t0));
		assertEquals(View.VISIBLE, pager.getVisibility());
		View page = pager.findViewWithTag(0);
		assertEquals("second " + tag, text(page, R.id.row_search_item_about));
		page.performClick();
		AnotherUserProfileFragment profile = waitFor(AnotherUserProfileFragment.class);
		waitUntil("author", () -> text(profile.getView(), R.id.fragment_another_user_profile_name).equals("Mila, 27"));
		System.out.println("author " + (System.currentTimeMillis() - t0));
	}
}
