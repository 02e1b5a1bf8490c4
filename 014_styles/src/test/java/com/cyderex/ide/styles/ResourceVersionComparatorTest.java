/*
 * Checks ResourceVersionComparator.INSTANCE through compare, which reduces each result to its sign
 * so the asserts test order only.
 */
package com.cyderex.ide.styles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The order of resource versions that decides which declared JS/CSS resource of a style wins. */
public class ResourceVersionComparatorTest {

	private static int compare(String v1, String v2) {
		return Integer.signum(ResourceVersionComparator.INSTANCE.compare(v1, v2));
	}

	@Test
	public void segmentsCompareNumericallyAndMissingOnesCountAsZero() {
		// Segments compare as numbers: 100 beats 99, and 2 is below 10, so "1.2" sorts before
		// "1.10".
		assertEquals(1, compare("4.100.2", "4.99"));
		assertEquals(0, compare("3.0", "3"));
		assertEquals(1, compare("1.3beta5", "1.2"));
		assertEquals(-1, compare("1.2", "1.10"));
	}

	@Test
	public void longDigitRunsCompareNumerically() {
		// These digit runs exceed the int range but must still compare by value.
		assertEquals(1, compare("1.0.3000000000", "1.0.2000000000"));
	}

	@Test
	public void emptyVersionsSortFirst() {
		assertEquals(-1, compare(null, "0.1"));
		assertEquals(0, compare("", null));
		assertTrue(compare("1", "") > 0);
	}
}
