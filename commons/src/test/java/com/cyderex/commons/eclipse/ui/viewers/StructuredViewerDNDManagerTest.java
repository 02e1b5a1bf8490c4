package com.cyderex.commons.eclipse.ui.viewers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Where dragged rows of an ordered list (deploy tasks, attribute order) land. */
public class StructuredViewerDNDManagerTest {

	private static final List<String> ROWS = Arrays.asList("a", "b", "c", "d");

	@Test
	public void movesRowsNextToTheTarget() {
		// dragged down: after the target
		assertEquals(Arrays.asList("b", "c", "a", "d"), StructuredViewerDNDManager.reorder(ROWS, Arrays.asList("a"), "c"));
		// dragged up: before the target, a block keeps its order
		assertEquals(Arrays.asList("c", "d", "a", "b"), StructuredViewerDNDManager.reorder(ROWS, Arrays.asList("c", "d"), "a"));
		// dropped on no row: at the end
		assertEquals(Arrays.asList("a", "c", "d", "b"), StructuredViewerDNDManager.reorder(ROWS, Arrays.asList("b"), null));
		// dropped on itself: unchanged
		assertEquals(ROWS, StructuredViewerDNDManager.reorder(ROWS, Arrays.asList("b"), "b"));
	}
}
