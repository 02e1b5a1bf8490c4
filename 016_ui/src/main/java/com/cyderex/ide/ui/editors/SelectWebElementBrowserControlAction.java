/*
 * A browser-control action registered under the name "SelectWebElement" and shared as one
 * instance. It takes the parameters project, id and an optional xpath, and finds Model.wr in the
 * named workspace project. On the UI thread it then opens that file in the web project editor,
 * resolves the element through an id() XPath, moves the graph editor to it and raises the
 * workbench window. Each expected failure is returned as a result flagged false with a message,
 * while exceptions on the UI thread are logged and traced.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class SelectWebElementBrowserControlAction extends BrowserControlActionResultHelper.AbstractBrowserControlAction {

	public static final String DEPLOYPATH_FILENAME = ".deployPath";
	
	public static final BrowserControlActionResultHelper.IBrowserControlAction INSTANCE = new SelectWebElementBrowserControlAction();
	
	private SelectWebElementBrowserControlAction() {
		super("SelectWebElement");
	}

	@Override
	public BrowserControlActionResultHelper.IBrowserControlActionResult execute(final Map<String, String> parameters) {
		final String projectName = parameters.get("project");
		final String id = parameters.get("id");
		final String xpath = parameters.get("xpath");
		// A workspace root gives a handle even for a project that does not exist, so that case is
		// caught by the model file accessibility check below.
		final IProject project = Workspaces.getRoot().getProject(projectName);
		if (project == null) {
			return BrowserControlActionResultHelper.getBrowserControlActionResult("No project found by name "+projectName, false);
		}
		final IFile modelFile = project.getFile("Model.wr");
		if (modelFile == null || !modelFile.isAccessible()) {
			return BrowserControlActionResultHelper.getBrowserControlActionResult(project.getName() + "/" + "Model.wr" + " not found", false);
		}
		// For example, id "u1" with xpath "Field[2]" gives id('u1')/Field[2], and with no xpath it
		// gives id('u1').
		final String fullXPath = "id('"+id+"')" + (xpath != null?("" + '/' + xpath) : "");
		// Display.getCurrent is null off the UI thread, so the default display is used instead.
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		// The one-slot array carries the result out of the runnable. syncExec blocks until the
		// runnable has run, so result[0] is set when read; it stays null if jump threw.
		final BrowserControlActionResultHelper.IBrowserControlActionResult[] result = new BrowserControlActionResultHelper.IBrowserControlActionResult[1];
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = jump(modelFile, fullXPath);
				} catch (Throwable exception) {
					MFUIDebug.BROWSER_INTEGRATION.debug(Throwables.getStackTraceAsString(exception));
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				} finally {
					// Traced in finally, so a null result from a thrown exception is traced as
					// well.
					MFUIDebug.BROWSER_INTEGRATION.debug("Jump on %s %s\n%s", modelFile, fullXPath, result[0]);
				}
			}
		});
		return result[0];
	}

	/**
	 * Opens the model file in the web project editor and navigates to the element. Returns a false
	 * result if the editor cannot be opened or if the element or its view is not found, and throws
	 * if the navigation ends in a different editor instance from the one just opened.
	 */
	private static final BrowserControlActionResultHelper.IBrowserControlActionResult jump(final IFile modelFile, final String fullXPath) throws Exception {
		final String editorId = WebProjectEditor.class.getName();
		final MFMultiEditor multiEditor = MFMultiEditor.openMultiEditor(modelFile, editorId);
		if (multiEditor == null) {
			return BrowserControlActionResultHelper.getBrowserControlActionResult("Cannot open " + ((modelFile != null)?modelFile.getLocation():null), false);
		}
		final IMFRootElement rootElement = multiEditor.getInputModel();
		IMFElement element = null;
		// A blank path leaves the element null, and that is reported as not found below.
		if (!StringUtils.isBlank(fullXPath)) {
			 element = rootElement.selectSingleElement(fullXPath);
		}
		// The element must lie inside a CydeRex view. The graph editor shows that view, and its
		// input is the enclosing generic module if there is one, otherwise the view itself.
		final IMFElement cydeRexView = WebModelHelper.getAncestorOrSelfCydeRexView(element);
		if (element == null || cydeRexView == null) {
			return BrowserControlActionResultHelper.getBrowserControlActionResult("Element not found by xpath " + fullXPath, false);
		}
		// we have a graph editor
		final String graphEditorPath = cydeRexView.getXPath();
		final IGenericModuleDefinition<?> ownerGenericModule = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(element);
		// For example, an element inside module M within view V gives graph editor path V and
		// input path M; without a module, both paths are V.
		String graphEditorInputPath = graphEditorPath;
		if (ownerGenericModule != null) {
			graphEditorInputPath = ownerGenericModule.getXPath();
		}
		final String elementXPath = element.getXPath();
		final MFMultiEditor multiEditor2 = MFMultiEditor.gotoOpeningEditor(modelFile, editorId, elementXPath, graphEditorPath, graphEditorInputPath, true);
		// This compares instances, not equality.
		if (multiEditor != multiEditor2) {
			throw new Exception("Wrong editor");
		}
		final Shell shell = Workbenches.getActiveShell();
		// Minimizing, restoring and then forcing activation raises the workbench window and makes
		// it active.
		shell.setMinimized(true);
		shell.setMinimized(false);
		shell.forceActive();
		// On success the result carries "OK", a multi-line trace of the paths used, and true.
		return BrowserControlActionResultHelper.getBrowserControlActionResult(
			"OK",
			"Jump done:" 
			+ "\nmodelFile=" + modelFile
			+ '\n' + "editorId=" + editorId
			+ '\n' + "elementXPath=" + elementXPath
			+ '\n' + "graphEditorPath=" + graphEditorPath
			+ '\n' + "graphEditorInputPath=" + graphEditorInputPath
			+ '\n',
		true);
	}

	
}
