/*
 * Wraps a root DefaultItem as dialog content. The constructor rejects null or non-root items. copy
 * deep-clones the tree with a null parent, so the clone is again a root and passes that check.
 * isChanged compares trees with deepEquals and treats a null other as changed.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.DefaultItem;

/** Content made of {@link DefaultItem}s; copies are deep clones of the root. */
public class DefaultGenericPropertiesDialogContent<T extends DefaultItem> implements IGenericPropertiesDialogContent<T> {
	private final T root;

	public DefaultGenericPropertiesDialogContent(T root) {
		if (root == null || !root.isRoot()) {
			throw new IllegalArgumentException("A root item is needed");
		}
		this.root = root;
	}

	@Override
	public T getRoot() {
		return root;
	}

	@SuppressWarnings("unchecked")
	@Override
	public IGenericPropertiesDialogContent<T> copy() {
		return new DefaultGenericPropertiesDialogContent<T>((T) root.deepClone(null));
	}

	@Override
	public boolean isChanged(IGenericPropertiesDialogContent<T> other) {
		return other == null || !root.deepEquals(other.getRoot());
	}
}
