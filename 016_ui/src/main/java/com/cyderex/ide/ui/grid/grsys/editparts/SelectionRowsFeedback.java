/*
 * Holds a normalised row range taken from a SelectionRowsRequest: the smaller of its start and end
 * index becomes startingRowIndex and the larger endingRowIndex, so dragging upward from row 5 to
 * row 2 gives [2 - 5]. Instances compare equal by range, which SelectionRowsEditPolicy uses to
 * skip repeated selection updates.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;

/**
 * Feedback describing a range of selected rows.
 * <p>
 * 
 */

final class SelectionRowsFeedback {

	public SelectionRowsFeedback(SelectionRowsRequest request) {
		super();

		Preconditions.checkNotNull(request);

		final int startIndex = request.getStartingRowIndex();
		final int endIndex = request.getEndingRowIndex();

		startingRowIndex = Math.min(startIndex, endIndex);
		endingRowIndex = Math.max(startIndex, endIndex);
		Preconditions.checkArgument(startingRowIndex <= endingRowIndex);
	}

	final int startingRowIndex;

	final int endingRowIndex;

	/**
	 * Every instance returns the class hash, which stays consistent with equals since equality
	 * depends only on the two indices.
	 */
	@Override
	final public int hashCode() {
		return SelectionRowsFeedback.class.hashCode();
	}

	@Override
	final public boolean equals(Object obj) {
		if (!(obj instanceof SelectionRowsFeedback)) {
			return false;
		}

		final SelectionRowsFeedback feedback = ((SelectionRowsFeedback) obj);

		if (feedback.startingRowIndex != startingRowIndex) {
			return false;
		}

		if (feedback.endingRowIndex != endingRowIndex) {
			return false;
		}

		return true;
	}

	private String asString;

	public final void dispose() {
		// nothing to do
	}

	@Override
	final public String toString() {
		// Built once and cached; the range never changes after construction.
		if (asString == null) {
			asString = computeString();
			if (asString == null) {
				asString = super.toString();
			}
		}
		return asString;
	}

	private String computeString() {
		return new StringBuilder().append(
				SelectionRowsFeedback.class.getSimpleName()).append(" [")
				.append(startingRowIndex).append(" - ").append(endingRowIndex)
				.append("]").toString();
	}

}
