/*
 * Defines the store search categories, each pairing an image with the order its items are sorted
 * in: newest installable version, most downloads, most up-votes, or name. Each of the four
 * constants overrides getItemComparator, so the base null return is not reached through them, and
 * toString gives the display label in capitalized words.
 */
package com.cyderex.ide.store.ui.editors;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;

import java.util.Comparator;

enum SearchCategory {
	RECENTLY_UPDATED(CommonImage.REFRESH_TOOL) {
		@Override
		Comparator<IItem> getItemComparator() {
			return LAST_UPDATE_COMPARATOR;
		}
	},
	MOST_POPULAR(CommonImage.USERS) {
		@Override
		Comparator<IItem> getItemComparator() {
			return MOST_POPULAR_COMPARATOR;
		}
	},
	MOST_VOTED(CommonImage.STAR) {
		@Override
		Comparator<IItem> getItemComparator() {
			return VOTE_UP_COUNTS_COMPARATOR;
		}
	},
	INSTALLED(CommonImage.INSTALL_TOOL) {
		@Override
		Comparator<IItem> getItemComparator() {
			return NAME_COMPARATOR;
		}
	};

	/**
	 * Sorts by the last installable version's update time, newest first; an item with no such
	 * version counts as time 0 and sorts last. The long difference becomes -1, 0 or 1: v1 at 2000
	 * and v2 at 1000 give diff -1000, so -1, and item1 comes first.
	 */
	private static final Comparator<IItem> LAST_UPDATE_COMPARATOR = new Comparator<IItem>() {

		public int compare(IItem item1, IItem item2) {
			IVersion v1 = item1.getLastInstallableVersion();
			IVersion v2 = item2.getLastInstallableVersion();
			long diff = (v2 != null ? v2.getUpdateTimestamp().getTime() : 0)
					- (v1 != null ? v1.getUpdateTimestamp().getTime() : 0);
			return diff == 0 ? 0 : diff < 0 ? -1 : 1;
		}
	};
	private static final Comparator<IItem> VOTE_UP_COUNTS_COMPARATOR = new Comparator<IItem>() {

		public int compare(IItem item1, IItem item2) {
			// Descending: an item with 5 up-votes sorts before one with 3, because 3 - 5 is
			// negative.
			return item2.getVoteUpCount() - item1.getVoteUpCount();
		}
	};
	private static final Comparator<IItem> MOST_POPULAR_COMPARATOR = new Comparator<IItem>() {

		public int compare(IItem item1, IItem item2) {
			return item2.getDownloadCount() - item1.getDownloadCount();
		}
	};

	private static final Comparator<IItem> NAME_COMPARATOR = new Comparator<IItem>() {

		public int compare(IItem item1, IItem item2) {
			return item1.getName().compareTo(item2.getName());
		}
	};
	
	private IImageProvider imageProvider;

	private SearchCategory(IImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}

	IImageProvider getImageProvider() {
		return imageProvider;
	}

	Comparator<IItem> getItemComparator() {
		return null;
	}

	@Override
	public String toString() {
		return Enums2.toString(this, WordFormat.CAPITALIZED_WORDS);
	}
	
}
