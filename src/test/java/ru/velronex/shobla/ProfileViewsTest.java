/*
 * Checks AgeSelectorView and SexView on their own, outside any screen. Age stays within 18 to 80:
 * null starts at 18, plus and minus stop at the ends, and setAge ignores values outside the range.
 * Sex starts empty and then becomes f or m; the chosen button is disabled, and an empty value
 * doesn't clear an earlier choice.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import ru.velronex.shobla.ui.views.AgeSelectorView;
import ru.velronex.shobla.ui.views.SexView;

/** The profile screens' age stepper and sex picker. */
public class ProfileViewsTest extends AppHarness {

	@Test
	public void ageStaysWithin18And80() {
		AgeSelectorView v = new AgeSelectorView(app);
		v.setAge(null);
		assertEquals("18", v.getAge());
		v.findViewById(R.id.view_age_selector_minus).performClick();
		assertEquals("18", v.getAge());
		v.setAge("80");
		v.findViewById(R.id.view_age_selector_plus).performClick();
		assertEquals("80", v.getAge());
		// Both 81 and 17 are ignored, so the earlier 80 stays, and one minus tap then gives 79.
		v.setAge("81");
		v.setAge("17");
		assertEquals("80", v.getAge());
		v.findViewById(R.id.view_age_selector_minus).performClick();
		assertEquals("79", v.getAge());
	}

	@Test
	public void sexIsOneOfTwoOnceChosen() {
		SexView v = new SexView(app);
		View male = v.findViewById(R.id.view_sexview_male), female = v.findViewById(R.id.view_sexview_female);
		assertEquals("", v.getSex());
		v.setSex("f");
		assertEquals("f", v.getSex());
		assertTrue(!female.isEnabled() && male.isEnabled());
		male.performClick();
		assertEquals("m", v.getSex());
		assertTrue(!male.isEnabled() && female.isEnabled());
		v.setSex("");
		assertEquals("m", v.getSex());
		assertFalse(male.isEnabled());
	}
}
