/*
 * Checks how a model name becomes a database name: letter case, names already taken, and the
 * length limit.
 */
package com.cyderex.ide.ui.dbsync;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** The names the synchronization gives to new tables, columns and keys. */
public class DBSyncHelperTest {

	@Test
	public void takenNameGetsASuffixWithinTheLengthLimit() {
		// ORDERS is taken and the limit is 6, so the name is cut to ORDE to leave room for the _2
		// suffix.
		assertEquals("ORDE_2", DBSyncHelper.getValidDBElementName("orders", new HashSet<String>(Collections.singleton("ORDERS")), true, 6));
		assertEquals("T1ITEM", DBSyncHelper.getValidDBElementName("1item", null, true, 30));
	}

	@Test
	public void nameStartingWithAnInvalidCharacterAndADigitGetsTheLetterPrefix() {
		assertEquals("T1ITEM", DBSyncHelper.getValidDBElementName("#1item", null, true, 30));
		// The leading space is dropped and the inner one becomes an underscore; the prefix is
		// lower case because the upper-case flag is false.
		assertEquals("t2nd_price", DBSyncHelper.getValidDBElementName(" 2nd price", null, false, 30));
	}
}
