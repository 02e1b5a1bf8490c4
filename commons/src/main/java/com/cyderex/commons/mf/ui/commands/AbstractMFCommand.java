package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Display;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

/**
 * Base of the model-changing commands. The change helpers (setAttribute, addChild, delete) run
 * their model operation at once; a subclass calls them again, inverted, in undo and redo.
 * select, reveal and directEdit are remembered and applied to the editor's viewer by
 * endOperationSession, which closes each execute, undo and redo.
 */
public abstract class AbstractMFCommand extends Command {

	protected IMFRootElement rootElem;

	private String modelId;

	private MFGraphEditor editor;

	private EditPartViewer editPartViewer;

	private final List<IMFElement> toSelect = new ArrayList<IMFElement>();

	private IMFElement toReveal;

	private IMFElement toDirectEdit;

	private boolean deselectAll;

	public AbstractMFCommand() {
		super();
	}

	public AbstractMFCommand(String modelId) {
		super();
		this.modelId = modelId;
	}

	public AbstractMFCommand(IMFElement element) {
		super();
		if (element != null) {
			setRootElement(element);
			this.modelId = element.getModelId();
		}
	}

	public String getModelId() {
		if (modelId == null && rootElem != null) {
			modelId = rootElem.getModelId();
		}
		return modelId;
	}

	public IMFRootElement getRootElement() {
		return rootElem;
	}

	/** Takes the root of any element of the model; returns it. */
	public IMFRootElement setRootElement(IMFElement element) {
		rootElem = element == null ? null : element.getRootElement();
		return rootElem;
	}

	public void setEditor(MFGraphEditor editor) {
		this.editor = editor;
	}

	public MFGraphEditor getEditor() {
		return editor;
	}

	public void setEditPartViewer(EditPartViewer viewer) {
		this.editPartViewer = viewer;
	}

	/** The viewer the selection goes to: the one given, else the editor's graphical viewer. */
	public EditPartViewer getEditPartViewer() {
		if (editPartViewer != null) {
			return editPartViewer;
		}
		return editor != null ? editor.getMFScrollingGraphicalViewer() : null;
	}

	public MFScrollingGraphicalViewer getMFScrollingGraphicalViewer() {
		EditPartViewer viewer = getEditPartViewer();
		return viewer instanceof MFScrollingGraphicalViewer ? (MFScrollingGraphicalViewer) viewer
				: editor != null ? editor.getMFScrollingGraphicalViewer() : null;
	}

	private IMFRootElement root(IMFElement element) {
		if (rootElem == null && element != null) {
			setRootElement(element);
		}
		return rootElem != null ? rootElem : element.getRootElement();
	}

	protected void setAttribute(IMFElement element, String attrName, String value) {
		new SetAttributeMFOperation(element, attrName, value, root(element)).execute();
	}

	protected void addChild(IMFElement child, IMFElement parent, IMFElement nextSibling) {
		new AddChildMFOperation(child, parent, nextSibling, root(parent)).execute();
	}

	/** Sets the text content of the element (a SetTextMFOperation on the root). */
	protected void setText(IMFElement element, String text) {
		new com.cyderex.commons.mf.operations.SetTextMFOperation(element, text, root(element)).execute();
	}

	protected void delete(IMFElement element) {
		new DeleteMFOperation(element, root(element)).execute();
	}

	protected <T extends IMFElement> T createElement(Class<T> publicType, String modelId) {
		return publicType.cast(MFRegistry.getModelFactory(modelId).createElement(publicType));
	}

	protected IMFElement createGenericElement(Class<? extends IMFElement> publicType, String elemName, String modelId) {
		return MFRegistry.getModelFactory(modelId).createGenericElement(publicType, elemName);
	}

	/** Runs the operations in order. */
	protected void executeOperations(List<com.cyderex.commons.mf.operations.IMFOperation> operations) {
		for (com.cyderex.commons.mf.operations.IMFOperation operation : operations) {
			operation.execute();
		}
	}

	/** Shows the page of the editor in its multi-page editor. */
	protected void activate(MFGraphEditor graphEditor) {
		if (graphEditor != null && graphEditor.getMultiEditor() != null) {
			graphEditor.getMultiEditor().setActiveEditor(graphEditor);
		}
	}

	protected void select(IMFElement element) {
		if (element != null) {
			toSelect.add(element);
		}
	}

	/** Selects all of the elements when the session ends. */
	protected void select(java.util.Collection<? extends IMFElement> elements) {
		if (elements != null) {
			for (IMFElement element : elements) {
				select(element);
			}
		}
	}

	/** Reveals the element when the session ends, selecting and direct-editing it when asked. */
	protected void selectReveal(IMFElement element, boolean select, boolean directEdit) {
		if (select) {
			select(element);
		}
		reveal(element);
		if (directEdit) {
			directEdit(element);
		}
	}

	protected void reveal(IMFElement element) {
		toReveal = element;
	}

	protected void directEdit(IMFElement element) {
		toDirectEdit = element;
	}

	protected void deselectAll() {
		deselectAll = true;
		toSelect.clear();
	}

	/**
	 * Ends the model changes of this step: the model's change event goes out (the editors refresh
	 * from it), then the selection, reveal and direct edit asked for meanwhile are applied to the
	 * viewer (direct edit after the UI has settled).
	 */
	protected void endOperationSession() {
		if (getModelId() != null) {
			MFRegistry.getOperationManager(getModelId()).endSession();
		}
		final EditPartViewer viewer = getEditPartViewer();
		final List<IMFElement> selection = new ArrayList<IMFElement>(toSelect);
		final IMFElement reveal = toReveal;
		final IMFElement edit = toDirectEdit;
		final boolean clear = deselectAll;
		toSelect.clear();
		toReveal = null;
		toDirectEdit = null;
		deselectAll = false;
		if (viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed()) {
			return;
		}
		if (clear) {
			viewer.deselectAll();
		}
		List<EditPart> parts = new ArrayList<EditPart>();
		for (IMFElement element : selection) {
			EditPart part = (EditPart) viewer.getEditPartRegistry().get(element);
			if (part != null && part.isSelectable()) {
				parts.add(part);
			}
		}
		if (!parts.isEmpty()) {
			viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(parts));
			viewer.reveal(parts.get(parts.size() - 1));
		}
		if (reveal != null) {
			EditPart part = (EditPart) viewer.getEditPartRegistry().get(reveal);
			if (part != null) {
				viewer.reveal(part);
			}
		}
		if (edit != null) {
			Display display = viewer.getControl().getDisplay();
			display.asyncExec(new Runnable() {
				public void run() {
					EditPart part = (EditPart) viewer.getEditPartRegistry().get(edit);
					if (part != null && part.isActive()) {
						viewer.select(part);
						part.performRequest(new Request(RequestConstants.REQ_DIRECT_EDIT));
					}
				}
			});
		}
	}
}
