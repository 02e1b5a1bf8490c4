/*
 * Hooks into the editor whose id equals WebProjectEditor's class name and hands graph editor path
 * computation to AbstractWebMLSelectionHandler. Before the editor starts, it checks where the
 * opened file sits and whether the engine has a configuration. preInit(site, input) runs the file
 * check first and then the static preInit(). Either step can stop the editor by throwing a
 * PartInitException.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFMultiEditorContributor;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;

public final class WebProjectMultiEditorContributor extends AbstractMFExecutableExtension implements IMFMultiEditorContributor {

    public WebProjectMultiEditorContributor() {
        super(0);
    }

    @Override
    public boolean contributeTo(String editorId) {
        return WebProjectEditor.class.getName().equals(editorId);
    }

    @Override
    public String computeGraphEditorInputPath(IMFElement element) {
        return AbstractWebMLSelectionHandler.computeGraphEditorInputPath(element);
    }
    
    @Override
    public String computeGraphEditorPath(IMFElement element) {
        return AbstractWebMLSelectionHandler.computeGraphEditorPath(element);
    }
    
    @Override
    public final void preInit(final IEditorSite site, IEditorInput input) throws PartInitException {
        // Inputs that are not file inputs skip the location check and go straight to the engine
        // check.
        final IFileEditorInput fileEditorInput = input instanceof IFileEditorInput? (IFileEditorInput)input : null;
        if (fileEditorInput != null) {
            final IFile file = fileEditorInput.getFile();
            final String fileName = file.getName();
            try {
                // A file named Model.wr, in any letter case, must sit directly in its project. For
                // example, /P/Model.wr passes and /P/src/Model.wr throws; files with other names
                // are not checked.
                if ("Model.wr".equalsIgnoreCase(fileName) && !file.getParent().equals(file.getProject())) {
                    throw new RuntimeException();
                }
            } catch (Throwable e) {
                // Any Throwable raised in the check, not only the deliberate one, shows the error
                // dialog and is turned into a PartInitException.
                MessageDialog.openError(Workbenches.getActiveShell(), "Error", "Not a valid Project: "+fileName+" must be an immediate child of the workspace project");
                PartInitException e2 = new PartInitException(Statuses.getErrorStatus(null, "Not a valid Project", WRUIPlugin.getDefault().getBundle()));
                // The stack trace is emptied so the exception carries only its status.
                e2.setStackTrace(new StackTraceElement[0]);
                throw e2;
            }
        }
        preInit();
    }
    
    public static final void preInit() throws PartInitException {
        // A current configuration means the engine is ready. Otherwise one restart is attempted
        // with the active shell, and only a RestartResult of OK counts as success; anything else
        // ends in the exception below.
        boolean init = Engine.getCurrentConfiguration() != null;
        if (!init) {
            if (Engine.RestartResult.OK == Engine.restart(Workbenches.getActiveShell())) {
                init = true;
            }
        }
        if (!init) {
            PartInitException e = new PartInitException("This copy of CydeRex is not registered");
            e.setStackTrace(new StackTraceElement[0]);
            throw e;
        }
    }
}
