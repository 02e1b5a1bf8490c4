package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;

/**
 * Applies what a dialog edited on the children of an element: the dialog gives one info per child
 * in the wanted order (matched to the children by id); children without info are removed, infos
 * without child are created, the others changed (computeChanges), and the order is written into
 * the order attribute. One undo step.
 */
public abstract class AbstractEditChildrenCommand extends AbstractMFCommand {

	/** What the dialog knows of one child: its id. */
	public interface EditChildInfo {

		String getId();

		/** A row whose key the dialog must not change and that cannot be removed. */
		boolean isReserved();
	}

	/** The info of a child that can be created from it (fill sets the new element's content). */
	public interface EditMFChildInfo extends EditChildInfo {

		void fill(Object newElement);
	}

	/** One change of the model, as operations to run (not yet run). */
	public interface IChangeInfo {

		RedoUndoOperations getOperations(IMFRootElement rootElement, List<IMFElement> newCreatedChildren,
				List<IMFElement> childrenToRemove);
	}

	/** Sets an attribute (undo restores the current value). */
	public static class ChangeAttributeInfo implements IChangeInfo {

		protected final IMFElement element;
		protected final String attributeName;
		protected final String value;

		public ChangeAttributeInfo(IMFElement element, String attributeName, String value) {
			this.element = element;
			this.attributeName = attributeName;
			this.value = value;
		}

		public RedoUndoOperations getOperations(IMFRootElement rootElement, List<IMFElement> newCreatedChildren,
				List<IMFElement> childrenToRemove) {
			String old = element.valueOf("@" + attributeName);
			RedoUndoOperations operations = new RedoUndoOperations();
			operations.addRedoOperation(new SetAttributeMFOperation(element, attributeName, value, rootElement));
			operations.addUndoOperation(
					new SetAttributeMFOperation(element, attributeName, old.length() == 0 ? null : old, rootElement));
			return operations;
		}
	}

	/** Adds a child to a parent (add) or removes it from there. */
	public static class ToggleChildInfo implements IChangeInfo {

		protected final IMFElement child;
		protected final IMFElement parent;
		protected final boolean add;

		public ToggleChildInfo(IMFElement child, IMFElement parent, boolean add) {
			this.child = child;
			this.parent = parent;
			this.add = add;
		}

		public RedoUndoOperations getOperations(IMFRootElement rootElement, List<IMFElement> newCreatedChildren,
				List<IMFElement> childrenToRemove) {
			if (add) {
				return getAddNodeOperations(child, parent, rootElement);
			}
			childrenToRemove.add(child);
			RedoUndoOperations operations = new RedoUndoOperations();
			List<IMFElement> siblings = parent.getChildren();
			int index = siblings.indexOf(child);
			IMFElement next = index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1) : null;
			operations.addRedoOperation(new DeleteMFOperation(child, rootElement));
			operations.addUndoOperation(new AddChildMFOperation(child, parent, next, rootElement));
			return operations;
		}
	}

	/** Adds a new element to the parent (undo deletes it). */
	protected static RedoUndoOperations getAddNodeOperations(IMFElement child, IMFElement parent,
			IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		operations.addRedoOperation(new AddChildMFOperation(child, parent, null, rootElement));
		operations.addUndoOperation(new DeleteMFOperation(child, rootElement));
		return operations;
	}

	private final IMFElement parent;

	private final List<? extends EditChildInfo> infos;

	private final Class<? extends IMFElement> childPublicType;

	private final String childrenXPath;

	private final String orderAttribute;

	private final String orderOwnerXPath;

	private RedoUndoOperations operations;

	public AbstractEditChildrenCommand(IMFElement parent, List<? extends EditChildInfo> infos,
			Class<? extends IMFElement> childPublicType, String childrenXPath, String orderAttribute,
			String orderOwnerXPath) {
		super(parent);
		this.parent = parent;
		this.infos = infos;
		this.childPublicType = childPublicType;
		this.childrenXPath = childrenXPath;
		this.orderAttribute = orderAttribute;
		this.orderOwnerXPath = orderOwnerXPath;
	}

	public IMFElement getParent() {
		return parent;
	}

	/** The changes of an existing child. */
	protected abstract List<? extends IChangeInfo> computeChanges(IMFElement child, EditChildInfo editChildInfo);

	/** The creation of a child for an info without child: a new element of the child type, filled. */
	protected IChangeInfo buildCreateChildInfo(final IMFElement element, final EditMFChildInfo editChildInfo) {
		return new IChangeInfo() {
			public RedoUndoOperations getOperations(IMFRootElement rootElement, List<IMFElement> newCreatedChildren,
					List<IMFElement> childrenToRemove) {
				IMFElement child = MFRegistry.getModelFactory(element.getModelId())
						.createElement(childPublicType);
				editChildInfo.fill(child);
				newCreatedChildren.add(child);
				return getAddNodeOperations(child, element, rootElement);
			}
		};
	}

	protected List<IMFElement> getExistingChildren() {
		return childrenXPath == null ? new ArrayList<IMFElement>() : parent.<IMFElement> selectElements(childrenXPath);
	}

	/** All changes the infos ask for (nothing is applied). */
	protected List<IChangeInfo> computeAllChanges() {
		List<IChangeInfo> changes = new ArrayList<IChangeInfo>();
		List<IMFElement> existing = getExistingChildren();
		List<IMFElement> kept = new ArrayList<IMFElement>();
		StringBuilder order = new StringBuilder();
		for (EditChildInfo info : infos) {
			IMFElement child = null;
			for (IMFElement candidate : existing) {
				if (candidate.valueOf("@id").equals(info.getId())) {
					child = candidate;
					break;
				}
			}
			if (child != null) {
				kept.add(child);
				changes.addAll(computeChanges(child, info));
			} else if (info instanceof EditMFChildInfo) {
				changes.add(buildCreateChildInfo(parent, (EditMFChildInfo) info));
			}
			if (order.length() > 0) {
				order.append(' ');
			}
			order.append(info.getId());
		}
		for (IMFElement child : existing) {
			if (!kept.contains(child)) {
				changes.add(new ToggleChildInfo(child, child.getParentElement(), false));
			}
		}
		if (orderAttribute != null) {
			IMFElement owner = orderOwnerXPath == null || ".".equals(orderOwnerXPath) ? parent
					: parent.selectSingleElement(orderOwnerXPath);
			if (owner != null && !owner.valueOf("@" + orderAttribute).equals(order.toString())) {
				changes.add(new ChangeAttributeInfo(owner, orderAttribute, order.toString()));
			}
		}
		return changes;
	}

	/** Whether the infos change anything. */
	public boolean computeHasChanges() {
		return !computeAllChanges().isEmpty();
	}

	/**
	 * Applies the changes through the model's updater, as a delete does: the update strategies hear
	 * of the attributes changed and the children removed (before) and created (after), then the
	 * post-update strategies they prepared run; undo and redo take back and bring back all of it.
	 */
	@Override
	public void execute() {
		operations = new RedoUndoOperations();
		List<IMFElement> created = new ArrayList<IMFElement>();
		List<IMFElement> removed = new ArrayList<IMFElement>();
		MFUpdater updater = getRootElement().getModelUpdater();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		List<RedoUndoOperations> changesOperations = new ArrayList<RedoUndoOperations>();
		for (IChangeInfo change : computeAllChanges()) {
			changesOperations.add(change.getOperations(getRootElement(), created, removed));
			if (change instanceof ChangeAttributeInfo) {
				ChangeAttributeInfo info = (ChangeAttributeInfo) change;
				updater.prepareToSetAttribute(info.element, info.attributeName, info.value, getClass(), debugInfo);
			}
		}
		updater.prepareToDelete(removed, getClass(), debugInfo);
		for (RedoUndoOperations changeOperations : changesOperations) {
			changeOperations.executeRedoOperations();
			operations.addAll(changeOperations);
		}
		for (IMFElement child : created) {
			updater.added(child, getClass(), debugInfo);
		}
		operations.addAll(updater.update(false));
		select(parent);
		endOperationSession();
	}

	@Override
	public void undo() {
		operations.executeUndoOperations();
		select(parent);
		endOperationSession();
	}

	@Override
	public void redo() {
		operations.executeRedoOperations();
		select(parent);
		endOperationSession();
	}
}
