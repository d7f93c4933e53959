/*
 * Checks the text helpers the screens rely on. DateHelper turns a server timestamp into hours and
 * minutes, and falls back to the current time when the input can't be parsed. TextHelper picks one
 * of three Russian plural forms and treats null, the empty string and the lowercase word null as
 * empty.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import ru.velronex.shobla.utils.DateHelper;
import ru.velronex.shobla.utils.TextHelper;

/** Rules of the texts the screens show: message times, word endings, empty texts. */
public class FormatTest extends AppHarness {

	@Test
	public void serverTimeShowsHoursAndMinutes() {
		assertEquals("00:15", DateHelper.convertServerDateTuHuman("2015-03-01 00:15:00"));
		assertEquals("09:07", DateHelper.convertServerDateTuHuman("2015-03-01 09:07:00"));
		assertEquals("12:30", DateHelper.convertServerDateTuHuman("2015-03-01 12:30:00"));
		// Seconds are dropped rather than rounded, so 18:05:59 shows as 18:05, and hours keep
		// their leading zero.
		assertEquals("18:05", DateHelper.convertServerDateTuHuman("2015-03-01 18:05:59"));
	}

	@Test
	public void unreadableTimeShowsNow() {
		// The current time is read before and after the call, so the check still holds if the
		// minute turns in between.
		String before = DateHelper.convertCurrentTimeToHuman();
		String shown = DateHelper.convertServerDateTuHuman("yesterday");
		assertTrue(shown, Arrays.asList(before, DateHelper.convertCurrentTimeToHuman()).contains(shown));
	}

	@Test
	public void numEndingFollowsRussianPlural() {
		int[] e = {1, 2, 5};
		// For example, 21 and 101 take the first form and 22 the second. 11 to 14, 111 and 112
		// take the third form, like 0 and 5, because the teens rule wins over the last digit.
		int[] numbers = {1, 21, 101, 2, 4, 22, 0, 5, 11, 14, 19, 111, 112, 25};
		int[] expected = {1, 1, 1, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5};
		for (int i = 0; i < numbers.length; i++)
			assertEquals("ending of " + numbers[i], expected[i], TextHelper.getNumEnding(numbers[i], e));
	}

	@Test
	public void emptyTextIncludesNullWord() {
		assertTrue(TextHelper.isEmpty(null));
		assertTrue(TextHelper.isEmpty(""));
		assertTrue(TextHelper.isEmpty("null"));
		assertFalse(TextHelper.isEmpty(" "));
		assertFalse(TextHelper.isEmpty("Null"));
	}
}
