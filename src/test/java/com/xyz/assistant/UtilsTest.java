/*
 * Checks Utils helpers: lenient number parsing with defaults, date formatting and parsing, UTF-8
 * encoding that survives joining with the stored-field separators, and separated item lists held
 * in one string.
 */
package com.xyz.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xyz.app.constant.LesConst;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void numbersParseLenientlyWithDefaults() {
		assertEquals(12, Utils.toIntValue(" 12 "));
		// A decimal string with a zero fraction still parses.
		assertEquals(3, Utils.toIntValue("3.0"));
		assertEquals(0, Utils.toIntValue("abc"));
		assertEquals(7, Utils.toIntValue(null, 7));
		assertEquals(7, Utils.toIntValue("", 7));
		assertEquals(5L, Utils.toLongValue("x", 5L));
	}

	@Test
	public void datesRoundTripAndBadTextGivesNull() {
		// dateAfter adds whole days, so the 12th plus 2 gives the 14th.
		Date d = Utils.deformat("2026-12-12 08:30:00", "yyyy-MM-dd HH:mm:ss");
		assertEquals("2026-12-14", Utils.formatDate(Utils.dateAfter(d, 2), "yyyy-MM-dd"));
		assertNull(Utils.deformat("not a date", "yyyy-MM-dd"));
	}

	@Test
	public void encodeDecodeRoundTripsAndStoredCredentialsSplit() {
		// Splitting on OBJECT_SP must give back exactly the two encoded parts, whatever characters
		// the raw values hold.
		String stored = Utils.encodeUTF8("张三 #1") + LesConst.OBJECT_SP + Utils.encodeUTF8("p&ss=##");
		String[] parts = stored.split(LesConst.OBJECT_SP);
		assertEquals(2, parts.length);
		assertEquals("张三 #1", Utils.decodeUTF8(parts[0]));
		assertEquals("p&ss=##", Utils.decodeUTF8(parts[1]));
		assertEquals("dflt", Utils.decodeUTF8(null, "dflt"));
		assertEquals(4, "1.2||u||desc||7".split(LesConst.VALUE_SP).length);
	}

	@Test
	public void itemListsInAString() {
		String tags = Utils.appendItem("a b", "c", " ");
		assertTrue(Utils.containsItems(tags, "c", " "));
		assertEquals("a c", Utils.removeItem(tags, "b", " "));
		// Items are matched whole: 2 is not an item of 12,3.
		assertFalse(Utils.containsItems("12,3", "2", ","));
	}
}
