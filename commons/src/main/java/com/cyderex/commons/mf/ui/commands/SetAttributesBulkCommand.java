/*
 * Applies a list of attribute changes, possibly on several elements, as one command. execute saves
 * each target's current value by index, storing empty as null, and then calls redo. redo applies
 * the changes in list order and selects the command's element. undo walks the list backward,
 * writing the saved values.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.EditPartViewer;

import com.cyderex.commons.mf.IMFElement;

/** Sets several attributes (of one or more elements) as one undoable step; undo restores the former values in reverse order. */
public class SetAttributesBulkCommand extends AbstractMFCommand {

	/** One attribute change: a null value removes the attribute. */
	public static final class ChangeInfo {
		public final IMFElement element;
		public final String attrName;
		public final String value;

		public ChangeInfo(IMFElement element, String attrName, String value) {
			this.element = element;
			this.attrName = attrName;
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ChangeInfo)) {
				return false;
			}
			ChangeInfo o = (ChangeInfo) obj;
			// Elements are compared by identity, which matches the identityHashCode used in
			// hashCode.
			return o.element == element && eq(o.attrName, attrName) && eq(o.value, value);
		}

		@Override
		public int hashCode() {
			// The value is left out of the hash. Equal objects still share a hash, because they
			// have the same element and name.
			return System.identityHashCode(element) * 31 + (attrName == null ? 0 : attrName.hashCode());
		}

		private static boolean eq(Object a, Object b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	private final IMFElement element;
	private final List<ChangeInfo> changes;
	private final List<String> oldValues = new ArrayList<String>();

	public SetAttributesBulkCommand(IMFElement element, Collection<ChangeInfo> changes, EditPartViewer viewer) {
		super(element);
		this.element = element;
		// The list is a copy of the caller's collection, in its iteration order, so later changes
		// to that collection do not reach the command.
		this.changes = new ArrayList<ChangeInfo>(changes);
		setEditPartViewer(viewer);
		setLabel("Set attributes");
	}

	public IMFElement getElement() {
		return element;
	}

	public List<ChangeInfo> getChanges() {
		return changes;
	}

	@Override
	public boolean canExecute() {
		// Only the command's own element is checked, not the elements named in the changes.
		return element != null && !changes.isEmpty();
	}

	@Override
	public void execute() {
		oldValues.clear();
		for (ChangeInfo change : changes) {
			// All old values are read before any change is applied. Two changes to one attribute
			// therefore both save its value from before execute.
			String old = change.element.valueOf("@" + change.attrName);
			oldValues.add(old.length() == 0 ? null : old);
		}
		redo();
	}

	@Override
	public void redo() {
		for (ChangeInfo change : changes) {
			setAttribute(change.element, change.attrName, change.value);
		}
		select(element);
		endOperationSession();
	}

	@Override
	public void undo() {
		for (int i = changes.size() - 1; i >= 0; i--) {
			setAttribute(changes.get(i).element, changes.get(i).attrName, oldValues.get(i));
		}
		select(element);
		endOperationSession();
	}
}
