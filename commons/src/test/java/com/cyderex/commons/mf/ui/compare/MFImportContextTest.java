/*
 * Checks how computeNewValue rewrites an attribute value when one id is swapped for another, given
 * separator characters and optional map info.
 */
package com.cyderex.commons.mf.ui.compare;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.operations.ClipboardContext;

import java.util.HashMap;

import org.junit.Test;

public class MFImportContextTest {

	private final MFImportContext context = new MFImportContext(null, null, new UndoManager.CompoundOperation(), null);

	@Test
	public void replacesOnlyWholeIdTokens() {
		// With a space as the only separator, "a1x" is a single token unequal to "a1", so only the
		// first and last tokens become "a2".
		assertEquals("a2 b a1x a2", context.computeNewValue("a1 b a1x a1", "roles", null, new HashMap<String, String>(), "a1",
				"a2", " ".toCharArray()));
		assertEquals("c.x2.y", context.computeNewValue("c.x1.y", "derivationQuery", null, new HashMap<String, String>(), "x1",
				"x2", " .".toCharArray()));
	}

	@Test
	public void keepsStartingAndEndingStringsAroundReplacedIds() {
		// The map info brackets ids with "{" and "}", so "{e1}" becomes "{e2}" and the brackets
		// are kept while "{e3}" stays as it is.
		ClipboardContext.MapInfo info = new ClipboardContext.MapInfo(null, "event", " ", "{", "}");
		assertEquals("{e2} {e3}", context.computeNewValue("{e1} {e3}", "event", info, new HashMap<String, String>(), "e1",
				"e2", " ".toCharArray()));
	}
}
