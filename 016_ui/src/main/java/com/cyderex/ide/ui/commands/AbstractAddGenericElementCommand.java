/*
 * Base for undoable commands that add one generic model element of a fixed public type under a
 * parent derived from the selected element. Constructor flags decide whether the element gets an
 * id, a default name and a location, and whether it opens in direct edit. Protected hooks let
 * subclasses pick or create the parent, adjust the location, fill the element and add post
 * operations. executeCreation adds the element, records the add with its delete as redo/undo, and
 * appends the model updater's follow-up operations, and execute, undo and redo replay that list
 * and move the selection. canExecute needs a single selection, a non-null parent and a true result
 * from the abstract doCanAddTo.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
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
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import javax.annotation.Nonnull;

abstract class AbstractAddGenericElementCommand<T extends IMFElement> extends
		SelectionCommand implements IMFCreationCommandHelper {

	/**
	 * Generic label of publicType, used in the "Add ..." command label.
	 */
	protected final String publicTypeLabel;

	protected final Class<? extends T> publicType;

	/** 运行时用到：新元素创建取上一次选择的元素 **/
	private IMFElement fSelectedElement;

	/**
	 * Element created by the last execution; redo() reselects it.
	 */
	private IMFElement fNewElement;

	/**
	 * Set once by the constructor: fEnableSetLocation writes gr:x/gr:y, fHasId assigns a first
	 * free id, and fSetDefaultName and fEnableDirectEdit are the defaults of
	 * isEnabledSetDefaultName and isEnableDirectEdit.
	 */
	private final boolean fEnableSetLocation;
	
	private final boolean fHasId;
	
	private final boolean fSetDefaultName;
	
	private final boolean fEnableDirectEdit;
	
	/**
	 * Shared by execute, undo and redo; holds the add/delete pairs and the updater's operations.
	 */
	private final RedoUndoOperations operations;
	
	public AbstractAddGenericElementCommand(Class<? extends T> publicType,
			boolean enableSetLocation, boolean hasId, boolean setDefaultName, boolean enableDirectEdit) {
		super("webml");
		this.operations = new RedoUndoOperations();
		this.publicType = Preconditions.checkNotNull(publicType);
		this.publicTypeLabel = WebMLElementLabelProvider
				.getGenericText(publicType);
		this.fEnableSetLocation = enableSetLocation;
		this.fHasId = hasId;
		this.fSetDefaultName = setDefaultName;
		this.fEnableDirectEdit = enableDirectEdit;
	}

	public final Class<? extends T> getPublicType() {
		return publicType;
	}

	/**
	 * notifyAboutToExecute receives the element from an earlier execution, which is null on the
	 * first run. When nothing was recorded the command logs itself as useless and returns without
	 * labeling or selecting.
	 */
	public final void execute() {
		notifyAboutToExecute(fNewElement);
		fNewElement = executeCreation(null, null, null,
				operations);
		if (operations.isEmpty()) {
			logsUselessCommand();
			return;
		}
		fNewElement = Preconditions.checkNotNull(fNewElement);
		endOperationSession();
		notifyExecuted(fNewElement);
		setLabel("Add " + publicTypeLabel);
		if (isEnableDirectEdit(fNewElement)) {
			directEdit(fNewElement);
		} else {
			selectNewElement(fNewElement);
		}
	}

	protected void notifyAboutToExecute(IMFElement newElement) {
	}

	protected void notifyExecuted(IMFElement newElement) {
	}

	protected void selectNewElement(IMFElement newElement) {
		select(newElement);
	}

	protected void selectOldElement(IMFElement oldSelectedElement) {
		select(oldSelectedElement);
	}

	protected boolean isEnableDirectEdit(IMFElement newElement) {
		return fEnableDirectEdit;
	}

	/**
	 * Replays the deletes and reselects the element that was selected when the command ran; with
	 * nothing recorded it only logs.
	 */
	public final void undo() {
		if (!operations.isEmpty()) {
			operations.executeUndoOperations();
		} else {
			logsUselessCommand();
		}
		endOperationSession();
		selectOldElement(fSelectedElement);
	}

	/**
	 * Replays the adds and reselects the new element; with nothing recorded it only logs.
	 */
	public final void redo() {
		if (!operations.isEmpty()) {
			operations.executeRedoOperations();
		} else {
			logsUselessCommand();
		}
		endOperationSession();
		selectNewElement(fNewElement);
	}

	private void logsUselessCommand() {
		Logs.logError("Useless command " + this,
				WRUIPlugin.getDefault().getBundle());
	}

	private IMFElement computeSelectedElement() {
		if (getSelection() == null || getSelection().size() != 1) {
			return null;
		}
		return getSingleSelectedModel();
	}

	/**
	 * Computes the parent for the current creation from the selected element.
	 */
	protected IMFElement computeParent(IMFElement selectedElement) {
		// Default: the selected element itself is the parent.
		return selectedElement;
	}

	/**
	 * Called during the execution to return the parent of the new element.
	 */
	protected IMFElement getOrCreateParent(IMFElement selectedElement,
			RedoUndoOperations operations) {
		// Creates nothing by default; an override that creates a parent must record its own undo
		// steps in operations.
		return computeParent(selectedElement);
	}

	/**
	 * A null selectedElement is replaced by the single selection, and with none a
	 * NullPointerException results. The root element is set before getOrCreateParent and
	 * createElement, because getFirstFreeId reads it. executePostOperations runs between
	 * updater.added and updater.update(false).
	 */
	public final IMFElement executeCreation(IMFElement selectedElement,
			IMFElement nextSibling, String orderAttrName, RedoUndoOperations operations) {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		if (selectedElement == null) {
			selectedElement = computeSelectedElement();
		}
		fSelectedElement = Preconditions.checkNotNull(selectedElement);
		IMFRootElement rootElement = fSelectedElement.getRootElement();
		rootElement = Preconditions.checkNotNull(rootElement);
		setRootElement(rootElement);
		IMFElement parent = getOrCreateParent(fSelectedElement, operations);
		parent = Preconditions.checkNotNull(parent);
		final T element = createElement(parent);
		IMFOperation op = new AddChildMFOperation(element, parent, nextSibling, rootElement);
		op.execute();
		IMFOperation delOp = new DeleteMFOperation(element, rootElement);
		operations.addRedoOperation(op);
		operations.addUndoOperation(delOp);
		MFUpdater updater = rootElement.getModelUpdater();
		updater.added(element, getClass(), debugInfo);
		executePostOperations(element, parent, operations, updater, debugInfo, rootElement);
		RedoUndoOperations postOperations = updater.update(false);
		operations.addAll(postOperations);
		return element;
	}

	protected void executePostOperations(T element, IMFElement parent,
			RedoUndoOperations operations, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo, IMFRootElement rootElement) {
	}

	/**
	 * Builds the detached element. It gets an id only when fHasId is set, and the default name is
	 * derived from the first free id, which stays null when fHasId is false. When
	 * fEnableSetLocation is set, updateLocation first adjusts the command's point, which is then
	 * written to gr:x/gr:y. fillNewElement runs last.
	 */
	private final T createElement(IMFElement parent) {
		MFElement element = (MFElement) createElement(publicType,
				getModelId());
		element = Preconditions.checkNotNull(element);
		IMFIdProvider.FirstFreeId firstFreeId = null;
		if(fHasId) {
			firstFreeId = getFirstFreeId(parent);
			String newId = firstFreeId.idValue;
			newId = Preconditions.checkNotNull(newId);
			element.setAttribute("id", newId);
		}
		if (isEnabledSetDefaultName(element, parent)) {
			WebMLElementHelper.setDefaultName(element, firstFreeId);
			// The name must be recognized as a default name, otherwise IllegalStateException.
			Preconditions.checkState(WebMLElementHelper.hasDefaultName(
					element, true));
		}
		if (fEnableSetLocation) {
			updateLocation(element, parent);
			setLocation(element,
					"gr:x",
					"gr:y");
		}
		final T result = (T)element;
		fillNewElement(result, parent, fSelectedElement);
		return result;
	}

	/**
	 * Returns the first free id for publicType under the parent's id; requires the root element
	 * set by executeCreation.
	 */
	protected IMFIdProvider.FirstFreeId getFirstFreeId(IMFElement parent) {
		IMFRootElement rootElement = getRootElement();
		rootElement = Preconditions.checkNotNull(rootElement);
		return rootElement.getIdProvider().getFirstFreeId(
				MFElementHelper.getParentId(parent), publicType, null, true);
	}

	protected void updateLocation(MFElement element, IMFElement parent) {
	}

	protected boolean isEnabledSetDefaultName(MFElement element,
			IMFElement parent) {
		return fSetDefaultName;
	}

	protected void fillNewElement(
			@Nonnull T element,
			@Nonnull IMFElement parent,
			@Nonnull IMFElement selectedElement) {

	}

	/**
	 * False without a single selection or when computeParent returns null; otherwise the result of
	 * canAddTo.
	 */
	public final boolean canExecute() {
		IMFElement selectedElement = computeSelectedElement();
		if (selectedElement == null) {
			return false;
		}
		IMFElement parent = computeParent(selectedElement);
		if (parent == null) {
			return false;
		}
		return canAddTo(parent);
	}

	public final boolean canAddTo(IMFElement targetModel) {
		if (targetModel == null) {
			return false;
		}
		return doCanAddTo(targetModel); 
	}

	/**
	 * Subclasses decide which non-null target elements accept the new element.
	 */
	protected abstract boolean doCanAddTo(@Nonnull IMFElement targetModel);
}
