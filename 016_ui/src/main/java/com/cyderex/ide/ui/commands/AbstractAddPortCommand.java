/*
 * Creates a port on the single module selected in the editor. executeCreation takes the module
 * from the selection and builds a port with the module's first free id, an optional default name,
 * a computed position and the first unused port definition of the matching direction. It inserts
 * the port at once, records the delete as the undo step, and appends the model updater's follow-up
 * operations. canExecute is true only when exactly one module is selected and its definition still
 * has an unused port definition of that direction. Subclasses turn on default naming, which also
 * switches the finish from selection to direct edit.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.IMFCreationCommandHelper;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import javax.annotation.Nonnull;

public abstract class AbstractAddPortCommand<P extends IPort<?>> extends SelectionCommand implements IMFCreationCommandHelper {

	/**
	 * IInputPort.class selects input port definitions; any other type selects output definitions.
	 */
	public final Class<? extends IPort<?>> fPublicType;

	/**
	 * Used for the command label and as the prefix of default port names.
	 */
	protected final String elementLabel;

	/**
	 * Set by executeCreation; undo selects it again.
	 */
	private IModule fModule;

	private IMFElement newElement;

	/**
	 * Filled by executeCreation; undo and redo replay it.
	 */
	private final RedoUndoOperations operations = new RedoUndoOperations();

	public AbstractAddPortCommand(Class<? extends IPort<?>> publicType) {
		super("webml");
		fPublicType = publicType;
		elementLabel = WebMLElementLabelProvider.getGenericText(publicType);
	}

	public final Class<? extends IPort<?>> getPublicType() {
		return fPublicType;
	}

	@Override
	public final void execute() {
		// The null parent is replaced inside executeCreation by the selected module. A null next
		// sibling lets AddChildMFOperation decide the placement.
		this.newElement = executeCreation(null, null, null, this.operations);
		// When nothing was recorded, the session is not ended and the selection is left unchanged.
		if (this.operations == null || this.operations.isEmpty()) {
			return;
		}
		endOperationSession();
		setLabel("Add " + this.elementLabel);

		if (setDefaultName()) {
			directEdit(this.newElement);
		} else {
			select(this.newElement);
		}
	}

	/**
	 * Sets the root only if none is set yet. A null position from the helper leaves the port
	 * unpinned.
	 */
	private final P createElement(IModule module, IMFRootElement rootElement) {
		if (getRootElement() == null) {
			setRootElement(rootElement);
		}
		P newPort = createPort(module);
		BoundaryElementsPositions.BoundaryElementPosition elementPosition = AddBoundaryElementCommandHelper.computeElementPosition(this,
				module);
		if (elementPosition != null) {
			PinElementCommand.setElementPosition(newPort, elementPosition);
		}
		return newPort;
	}

	/**
	 * Creates a new port for the given module, with the first free id and the
	 * first unused port definition.
	 * 
	 * @return the created port
	 */
	public final P createPort(@Nonnull IModule module) {
		Preconditions.checkNotNull(module);
		MFElement newPort = (MFElement) createElement(getPublicType(), getModelId());
		IMFRootElement rootElement = Preconditions.checkNotNull(module.getRootElement());
		// The id is the first free one under the module's parent id. Its index also numbers the
		// default name, so a label L with index 3 gives "L 3".
		IMFIdProvider.FirstFreeId firstFreeId = rootElement.getIdProvider().getFirstFreeId(MFElementHelper.getParentId(module),
				newPort.getPublicType(), null, true);
		String newId = Preconditions.checkNotNull(firstFreeId.idValue);
		newPort.setAttribute("id", newId);
		P result = (P) newPort;
		if (setDefaultName()) {
			newPort.setAttribute("name", new StringBuilder(String.valueOf(this.elementLabel)).append(" ").append(firstFreeId.idIndex)
					.toString().trim());
			// Confirms that the generated name matches what hasDefaultName recognises.
			Preconditions.checkState(hasDefaultName(result));
		}
		fillNewElement(newPort, module);
		return result;
	}

	/**
	 * True only for the generic label, a space, then text Integer.parseInt accepts. For example "L
	 * 3" is true, while "L x" and "L" are false.
	 */
	private static final boolean hasDefaultName(@Nonnull IPort<?> port) {
		String name = port.valueOf("@name");
		String elementLabel = new StringBuilder(
				String.valueOf(WebMLElementLabelProvider.getGenericText((Class) port.getPublicType()))).append(" ").toString();
		if (!name.startsWith(elementLabel)) {
			return false;
		}
		String s = name.substring(elementLabel.length());
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Default false: no name is set, and execute selects the port instead of direct-editing it.
	 */
	protected boolean setDefaultName() {
		return false;
	}

	/**
	 * The parent argument is overwritten by computeParent, so anything other than exactly one
	 * selected element fails the null check. The cast to IModule relies on canExecute having
	 * passed.
	 */
	public final IMFElement executeCreation(IMFElement parent, IMFElement nextSibling, String orderAttrName,
			RedoUndoOperations operations) {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		parent = computeParent();
		Preconditions.checkNotNull(parent);
		this.fModule = (IModule) parent;
		IMFRootElement rootElement = parent.getRootElement();
		setRootElement(rootElement);
		IMFElement newPort = createElement(this.fModule, rootElement);

		// The insertion runs now and becomes the redo step; the deletion is the undo step.
		IMFOperation addOp = new AddChildMFOperation(newPort, this.fModule, nextSibling, rootElement);
		addOp.execute();

		IMFOperation delOp = new DeleteMFOperation(newPort, rootElement);
		operations.addRedoOperation(addOp);
		operations.addUndoOperation(delOp);
		MFUpdater updater = rootElement.getModelUpdater();
		updater.added(newPort, getClass(), debugInfo);
		RedoUndoOperations postOperations = updater.update(false);
		operations.addAll(postOperations);
		return newPort;
	}

	public final IMFElement computeParent() {
		// An empty selection and a multiple selection both give null, which canAddTo rejects.
		if (getSelection() == null || getSelection().size() != 1) {
			return null;
		}
		return getSingleSelectedModel();
	}

	@Override
	public final void undo() {
		if (this.operations != null && !this.operations.isEmpty()) {
			this.operations.executeUndoOperations();
		}
		endOperationSession();
		select(this.fModule);
	}

	@Override
	public final void redo() {
		if (this.operations != null && !this.operations.isEmpty()) {
			this.operations.executeRedoOperations();
		}
		endOperationSession();
		select(this.newElement);
	}

	public final boolean canAddTo(IMFElement targetModel) {
		if (targetModel instanceof IModule) {
			return doCanAddTo((IModule) targetModel);
		}
		return false;
	}

	/**
	 * Rejects a null module and otherwise returns true for any port type.
	 */
	public static boolean evaluateCanAddTo(@Nonnull Class<? extends IPort<?>> publicType, @Nonnull IModule module) {
		Preconditions.checkNotNull(module);
		return true;
	}

	@Override
	public final boolean canExecute() {
		IMFElement parent = computeParent();
		return canAddTo(parent);
	}

	/**
	 * Writes the id of the first unused definition into "definition". When none is left, the
	 * attribute is not set.
	 */
	protected final void fillNewElement(@Nonnull MFElement newPort, @Nonnull IModule module) {
		List<? extends IPortDefinition<?>> usedPortDefs = getUnusedAvailablePortDefinitions(module);
		if (usedPortDefs == null || usedPortDefs.isEmpty()) {
			return;
		}
		String portDefId = ((IPortDefinition) usedPortDefs.iterator().next()).valueOf("@id");
		newPort.setAttribute("definition", portDefId);
	}

	private final boolean doCanAddTo(IModule module) {
		List<? extends IPortDefinition<?>> usedPortDefs = getUnusedAvailablePortDefinitions(module);
		return usedPortDefs != null && !usedPortDefs.isEmpty();
	}

	private List<? extends IPortDefinition<?>> getUnusedAvailablePortDefinitions(IModule module) {
		return getUnusedAvailablePortDefinitions(module, getPublicType() == IInputPort.class);
	}

	/**
	 * Returns null when the module has no definition. Otherwise it returns the module definition's
	 * list for the wanted direction, minus the definitions already used by the module's ports. For
	 * example, definitions A, B and C with one port on B leave A and C, so A is picked.
	 */
	private static List<? extends IPortDefinition<?>> getUnusedAvailablePortDefinitions(@Nonnull IModule module, boolean inputFlag) {
		IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) module.getDefinition();
		if (moduleDefinition == null) {
			return null;
		}
		List<? extends IPortDefinition<?>> availablePortDefinitions;
		if (inputFlag) {
			availablePortDefinitions = moduleDefinition.getInputPortDefinitionList();
		} else {
			availablePortDefinitions = moduleDefinition.getOutputPortDefinitionList();
		}
		if (availablePortDefinitions.isEmpty()) {
			return availablePortDefinitions;
		}
		for (IPort<?> port : module.getPortList()) {
			IPortDefinition<?> portDefinition = (IPortDefinition<?>) port.getDefinition();
			// Ports with no definition, or with a definition of the other direction, do not reduce
			// the list.
			if (portDefinition == null || (!(portDefinition instanceof IInputPortDefinition) || !inputFlag)
					&& (!(portDefinition instanceof IOutputPortDefinition) || inputFlag)) {
				continue;
			}
			availablePortDefinitions.remove(portDefinition);
			// Stops early once every definition is used, since nothing remains to remove.
			if (availablePortDefinitions.isEmpty()) {
				return availablePortDefinitions;
			}
		}
		return availablePortDefinitions;
	}
}
