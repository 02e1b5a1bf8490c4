package com.cyderex.commons.mf;

import java.util.Set;

/**
 * Hands out the ids of new elements of a root element: an id is a prefix followed by the first
 * index that no element of the model (nor any reserved id) uses.
 */
public interface IMFIdProvider {

	/**
	 * A free id: its full value and the index that made it free.
	 */
	final class FirstFreeId {
		public final String idValue;
		public final int idIndex;

		public FirstFreeId(String idValue, int idIndex) {
			this.idValue = idValue;
			this.idIndex = idIndex;
		}

		@Override
		public String toString() {
			return idValue;
		}
	}

	FirstFreeId getFirstFreeId(String parentId, Class<? extends IMFElement> publicType, Set<String> reservedIds, boolean fullId);

	FirstFreeId getFirstFreeId(String parentId, String idPrefix, Set<String> reservedIds, boolean fullId);

	String getIdPrefixFor(Class<? extends IMFElement> publicType);

	void reinit();

	void dispose();
}
