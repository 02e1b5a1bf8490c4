package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes a merge made on a model, so they can be undone and redone. Each operation is
 * recorded after it was applied; that of a removal is made before it, while the element is still in its place.
 */
public final class UndoManager {

	private UndoManager() {
	}

	/** A change already applied. */
	public interface Operation {

		void undo();

		void redo();
	}

	/** Changes undone in reverse order. */
	public static class CompoundOperation implements Operation {

		private final List<Operation> operations = new ArrayList<Operation>();

		public void add(Operation operation) {
			if (operation != null) {
				operations.add(operation);
			}
		}

		public boolean isEmpty() {
			return operations.isEmpty();
		}

		public List<Operation> getOperations() {
			return operations;
		}

		@Override
		public void undo() {
			for (int i = operations.size() - 1; i >= 0; i--) {
				operations.get(i).undo();
			}
		}

		@Override
		public void redo() {
			for (Operation op : operations) {
				op.redo();
			}
		}
	}

	/** Makes the operations of the changes the merge applies. */
	public static final class Factory {

		private Factory() {
		}

		/** The attribute was changed from oldValue to newValue (null: absent). */
		public static Operation getChangeAttributeOperation(final MFElement element, final String attrName,
				final String newValue, final String oldValue) {
			if (newValue == null ? oldValue == null : newValue.equals(oldValue)) {
				return null;
			}
			return new Operation() {
				@Override
				public void undo() {
					element.setAttribute(attrName, oldValue);
				}

				@Override
				public void redo() {
					element.setAttribute(attrName, newValue);
				}
			};
		}

		/** element was added to parent (added), or is about to be removed from it and still in its place. */
		public static Operation getToggleElementOperation(final IMFElement element, final MFElement parent,
				final boolean added) {
			return new Operation() {
				private IMFElement next;

				{
					// the sibling the undo of a removal puts the element back before
					if (!added) {
						next = nextSibling();
					}
				}

				@Override
				public void undo() {
					if (added) {
						remove();
					} else {
						parent.addChild(element, next);
					}
				}

				@Override
				public void redo() {
					if (added) {
						parent.addChild(element, next);
					} else {
						remove();
					}
				}

				private void remove() {
					next = nextSibling();
					parent.removeChild(element);
				}

				private IMFElement nextSibling() {
					List<IMFElement> siblings = parent.selectElements("*");
					int i = siblings.indexOf(element);
					return i >= 0 && i + 1 < siblings.size() ? siblings.get(i + 1) : null;
				}
			};
		}
	}
}
