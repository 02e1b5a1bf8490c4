/*
 * Lets a tree item's children be reordered by dragging them within that item.
 * getMoveChildrenCommand checks that every dragged element has a tree configuration and belongs to
 * the host's element, then finds the sibling under the drop point and hands both to
 * ReorderCommand. ReorderCommand's execute records each moved element's old next sibling before
 * redo moves the elements, and undo puts them back before those recorded siblings. Adding parts
 * from other parents and creating return no command.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.TreeContainerEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;

/**
 * Container policy of a tree item: dragging items within the same parent reorders them (for the
 * types that have a tree configuration); adding from elsewhere and creating are not done here.
 */
public class DefaultTreeContainerEditPolicy extends TreeContainerEditPolicy {

	/**
	 * Keyed by public type; only elements whose type is a key can be reordered (see hasConfig).
	 */
	private final Map<Class<? extends IMFElement>, ? extends IMFTreeNodeConfig<? extends IMFElement>> treeNodeConfigs;

	public DefaultTreeContainerEditPolicy(
			Map<Class<? extends IMFElement>, ? extends IMFTreeNodeConfig<? extends IMFElement>> treeNodeConfigs) {
		this.treeNodeConfigs = treeNodeConfigs;
	}

	protected boolean hasConfig(Object model) {
		return model instanceof IMFElement
				&& treeNodeConfigs.containsKey(((IMFElement) model).getPublicType());
	}

	@Override
	protected Command getAddCommand(ChangeBoundsRequest request) {
		return null;
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	protected Command getMoveChildrenCommand(ChangeBoundsRequest request) {
		Object parentModel = getHost().getModel();
		if (!(parentModel instanceof IMFElement)) {
			return null;
		}
		List<IMFElement> moved = new ArrayList<IMFElement>();
		for (Object part : request.getEditParts()) {
			Object model = ((EditPart) part).getModel();
			// One dragged element without a config, or from another parent, refuses the whole
			// drag, not only that element.
			if (!hasConfig(model) || ((IMFElement) model).getParentElement() != parentModel) {
				return null;
			}
			moved.add((IMFElement) model);
		}
		// The tree item under the drop point gives the sibling to insert before. An index outside
		// the children, or a child that is not an element of this parent, leaves before null, so
		// the elements go to the end.
		int index = findIndexOfTreeItemAt(request.getLocation());
		List<?> children = getHost().getChildren();
		IMFElement before = null;
		if (index >= 0 && index < children.size()) {
			Object model = ((EditPart) children.get(index)).getModel();
			before = model instanceof IMFElement && ((IMFElement) model).getParentElement() == parentModel
					? (IMFElement) model
					: null;
		}
		// Dropping onto one of the dragged elements gives no command. Example: with children A, B,
		// C, dragging A onto C gives before = C, and the result is B, A, C.
		if (moved.isEmpty() || moved.contains(before)) {
			return null;
		}
		return new ReorderCommand((IMFElement) parentModel, moved, before);
	}

	/** Puts elements of one parent before a sibling (at the end when there is none). */
	static final class ReorderCommand extends AbstractMFCommand {

		private final IMFElement parent;
		private final List<IMFElement> elements;
		private final IMFElement before;
		private final List<IMFElement> oldNext = new ArrayList<IMFElement>();

		ReorderCommand(IMFElement parent, List<IMFElement> elements, IMFElement before) {
			super(parent);
			this.parent = parent;
			this.elements = elements;
			this.before = before;
			setLabel("Move");
		}

		@Override
		public void execute() {
			// Cleared so a second execute does not append to the siblings of an earlier run. The
			// next siblings are read from the order before any element moves, one per element, in
			// the same order as elements.
			oldNext.clear();
			for (IMFElement element : elements) {
				List<IMFElement> siblings = parent.getChildren();
				int i = siblings.indexOf(element);
				oldNext.add(i + 1 < siblings.size() ? siblings.get(i + 1) : null);
			}
			redo();
		}

		@Override
		public void redo() {
			// Each element goes directly before before, so the moved elements end up ahead of it
			// in the order of the dragged list.
			for (IMFElement element : elements) {
				delete(element);
				addChild(element, parent, before);
				select(element);
			}
			endOperationSession();
		}

		@Override
		public void undo() {
			// All moved elements are taken out first. They are then restored in rounds: an element
			// is put back only once its old next sibling is no longer pending, so a run of
			// adjacent moved elements is rebuilt from its last one backwards.
			for (int i = elements.size() - 1; i >= 0; i--) {
				delete(elements.get(i));
			}
			List<IMFElement> pending = new ArrayList<IMFElement>(elements);
			while (!pending.isEmpty()) {
				for (int i = elements.size() - 1; i >= 0; i--) {
					IMFElement next = oldNext.get(i);
					// Example: A and B were adjacent and B's old next was C, so B goes back before
					// C, then A before B. A next sibling that is null, or no longer a child of the
					// parent, means the end.
					if (pending.contains(elements.get(i)) && !pending.contains(next)) {
						pending.remove(elements.get(i));
						addChild(elements.get(i), parent, next != null && next.getParentElement() == parent ? next : null);
					}
				}
			}
			endOperationSession();
		}
	}
}
