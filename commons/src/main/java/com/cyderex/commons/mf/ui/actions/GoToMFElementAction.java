package com.cyderex.commons.mf.ui.actions;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

/**
 * Jumps from an element (the given one, or the single selected one) to the element it refers to:
 * the subclass computes the target's XPath; the target's model is opened and the target selected
 * in the page that shows it.
 */
public abstract class GoToMFElementAction extends LazySelectionAction {

	private final IMFElement model;

	public GoToMFElementAction(IWorkbenchPart part) {
		this(part, null);
	}

	public GoToMFElementAction(IWorkbenchPart part, IMFElement model) {
		super(part);
		this.model = model;
	}

	/** The XPath of the target in its model, or null when there is none. */
	protected abstract String computeTargetXPath(IMFElement model);

	protected boolean isAvailable(IMFElement model) {
		return true;
	}

	/** The model file holding the target (by default the element's own). */
	protected IFile getTargetProjectFile(IMFElement targetElement) {
		return MFPlugin.getDefault().getFile(targetElement.getRootElement());
	}

	protected boolean notifyAbleToRun(IMFElement model) {
		return true;
	}

	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
	}

	protected void notifyTargetElementOpened(IMFElement model) {
	}

	/** The element of the page to show the target in (by default the one the editor picks). */
	protected IMFElement getGraphEditorElement(IMFElement targetElement) {
		return null;
	}

	/** Whether the page element may show the target. */
	protected boolean checkGraphEditorElement(IMFElement targetElement, IMFElement graphEditorElement) {
		return true;
	}

	protected String doGetGraphEditorPath(IMFElement targetElement, String xPath) {
		IMFElement graphEditorElement = getGraphEditorElement(targetElement);
		return graphEditorElement == null ? null : graphEditorElement.getXPath();
	}

	/** The XPath of the element the page shows the target in (a definition's diagram); null: the page's input stays. */
	protected String doGetGraphEditorInputPath(IMFElement targetElement, IMFElement graphEditorElement) {
		return null;
	}

	/** The XPath of the page's element in the target's model (subclasses rewrite it for the target's project). */
	protected String getGraphEditorPath(IMFElement targetElement, String xPath) {
		return doGetGraphEditorPath(targetElement, xPath);
	}

	/** The XPath of the page's input in the target's model (subclasses rewrite it for the target's project). */
	protected String getGraphEditorInputPath(IMFElement targetElement, IMFElement graphEditorElement) {
		return doGetGraphEditorInputPath(targetElement, graphEditorElement);
	}

	/** The editor to open the target's model in; null: the file's default editor. */
	protected String getEditorId() {
		return null;
	}

	/** The element the action starts from. */
	protected IMFElement getModel() {
		if (model != null) {
			return model;
		}
		List<?> selection = getSelectedObjects();
		if (selection == null || selection.size() != 1) {
			return null;
		}
		Object item = selection.get(0);
		if (item instanceof EditPart) {
			item = ((EditPart) item).getModel();
		}
		return item instanceof IMFElement ? (IMFElement) item : null;
	}

	@Override
	protected boolean calculateEnabled() {
		IMFElement current = getModel();
		return current != null && isAvailable(current);
	}

	@Override
	public void run() {
		IMFElement current = getModel();
		if (current == null || !notifyAbleToRun(current)) {
			return;
		}
		String xpath = computeTargetXPath(current);
		// the target as the model the action starts from holds it (a shared project's element under its used id)
		IMFElement referenced = xpath == null || current.getRootElement() == null ? null : current.getRootElement().selectSingleElement(xpath);
		IFile file = xpath == null ? null : getTargetProjectFile(referenced != null ? referenced : current);
		if (file == null) {
			notifyTargetElementNotFound(current, xpath);
			return;
		}
		try {
			IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart editor = null;
			// the editor open on the file: one the workbench restored at the start and has not shown yet the workbench
			// matches by its title (the model's name), not by its file, and would open the file a second time
			for (IEditorReference reference : workbenchPage.getEditorReferences()) {
				if (editor == null && new FileEditorInput(file).equals(reference.getEditorInput())) {
					editor = reference.getEditor(true);
					workbenchPage.activate(editor);
				}
			}
			if (editor == null) {
				editor = getEditorId() == null ? IDE.openEditor(workbenchPage, file, true)
						: IDE.openEditor(workbenchPage, file, getEditorId(), true);
			}
			if (!(editor instanceof MFMultiEditor)) {
				notifyTargetElementNotFound(current, xpath);
				return;
			}
			MFMultiEditor multiEditor = (MFMultiEditor) editor;
			IMFRootElement root = multiEditor.getInputModel();
			IMFElement target = root == null ? null : root.selectSingleElement(xpath);
			if (target == null) {
				notifyTargetElementNotFound(current, xpath);
				return;
			}
			// the paths of the page and its input, computed from the referenced element, in the opened model's ids
			IMFElement pathsElement = referenced != null ? referenced : target;
			String pagePath = getGraphEditorPath(pathsElement, xpath);
			IMFElement pageElement = pagePath == null ? null : root.selectSingleElement(pagePath);
			MFGraphEditor page = pageElement != null && checkGraphEditorElement(target, pageElement)
					? multiEditor.getEditor(pageElement)
					: null;
			if (page != null) {
				multiEditor.setActiveEditor(page);
				String inputPath = getGraphEditorInputPath(pathsElement, pageElement);
				IMFElement input = inputPath == null ? null : root.selectSingleElement(inputPath);
				if (input != null && input != page.getGraphEditorInputElement()) {
					page.changeInput(input);
				}
			}
			multiEditor.select(target);
			notifyTargetElementOpened(current);
		} catch (PartInitException e) {
			notifyTargetElementNotFound(current, xpath);
		}
	}
}
