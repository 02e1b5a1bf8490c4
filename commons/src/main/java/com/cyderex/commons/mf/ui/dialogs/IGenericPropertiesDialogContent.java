package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a {@link GenericPropertiesDialog}: a tree of items whose root is a container (its
 * children are the rows).
 */
public interface IGenericPropertiesDialogContent<T extends IGenericPropertiesDialogContent.IItem> {

	/** A node of the content. */
	interface IItem {
		/** The id of the item, unique among its siblings. */
		String getItemId();

		/** The parent (null for the root). */
		IItem getParent();

		IItem[] getChildren();

		boolean isRoot();

		/** Whether the item may not be changed in the dialog. */
		boolean isUnmodifiable();
	}

	/**
	 * Item with an id and children. Subclasses compare and copy their own data
	 * ({@link #compareLocalInfo}, {@link #cloneLocalInfo}); {@link #deepClone} copies the subtree and
	 * {@link #deepEquals} compares it.
	 */
	abstract class DefaultItem implements IItem {
		private final String itemId;
		private final IItem parent;
		private final List<DefaultItem> children = new ArrayList<DefaultItem>();
		private boolean unmodifiable;

		protected DefaultItem(String itemId, IItem parent) {
			this.itemId = itemId;
			this.parent = parent;
		}

		@Override
		public final String getItemId() {
			return itemId;
		}

		@Override
		public final IItem getParent() {
			return parent;
		}

		@Override
		public final DefaultItem[] getChildren() {
			return children.toArray(new DefaultItem[0]);
		}

		@Override
		public final boolean isRoot() {
			return parent == null;
		}

		@Override
		public boolean isUnmodifiable() {
			return unmodifiable;
		}

		public void setUnmodifiable(boolean unmodifiable) {
			this.unmodifiable = unmodifiable;
		}

		/** Adds the child (whose parent must be this item) and returns it. */
		public DefaultItem addChild(DefaultItem child) {
			if (child.getParent() != this) {
				throw new IllegalArgumentException("The parent of the child is not this item");
			}
			children.add(child);
			return child;
		}

		public boolean removeChild(DefaultItem child) {
			return children.remove(child);
		}

		/** The child with the id (null: none). */
		public DefaultItem getChild(String childItemId) {
			for (DefaultItem child : children) {
				if (child.itemId != null && child.itemId.equals(childItemId)) {
					return child;
				}
			}
			return null;
		}

		/** Whether the own data (not the children) equals the other item's. */
		protected abstract boolean compareLocalInfo(DefaultItem other);

		/** A copy of the own data (not the children) under the new parent (null for a root). */
		protected abstract DefaultItem cloneLocalInfo(IItem newParent);

		/** A copy of the subtree under the new parent. */
		public final DefaultItem deepClone(IItem newParent) {
			DefaultItem copy = cloneLocalInfo(newParent);
			copy.unmodifiable = unmodifiable;
			for (DefaultItem child : children) {
				copy.addChild(child.deepClone(copy));
			}
			return copy;
		}

		/** Whether the subtrees have the same ids and data. */
		public final boolean deepEquals(DefaultItem other) {
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			if (itemId == null ? other.itemId != null : !itemId.equals(other.itemId)) {
				return false;
			}
			if (!compareLocalInfo(other) || children.size() != other.children.size()) {
				return false;
			}
			for (int i = 0; i < children.size(); i++) {
				if (!children.get(i).deepEquals(other.children.get(i))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + itemId + "]";
		}
	}

	T getRoot();

	/** A copy of the content the dialog can change without touching this one. */
	IGenericPropertiesDialogContent<T> copy();

	/** Whether the content differs from the other one. */
	boolean isChanged(IGenericPropertiesDialogContent<T> other);
}
