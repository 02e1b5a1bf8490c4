/*
 * Jumps from a selected model element to the entries of its web project's RTX.log that mention it.
 * The action is enabled when the configuration supports the log view and the selection is a single
 * parameter flow, floating event, plugin component or top-level page outside a mobile project. run
 * rechecks that selection and locates the log file under the project's log directory. It then
 * opens the log view on that file and searches the model column for the element's final id.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WRLogTableViewer;
import com.cyderex.ide.ui.views.WRLogView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public final class SearchInLogAction extends LazySelectionAction {

    /**
     * Name of the file looked up in the log directory, also shown in the warning when that file is
     * missing.
     */
    private final String logFileName;

    /**
     * <p>Constructor for SearchInLogAction.</p>
     *
     * @param part a {@link org.eclipse.ui.IWorkbenchPart} object.
     */
    public SearchInLogAction(IWorkbenchPart part) {
        super(part);
        setText("Search in Log");
        logFileName = "RTX.log";
    }


    /**
     * Returns the only selected model element when its type qualifies. It returns null for empty,
     * multiple or unsupported selections, and for elements whose project has the mobile nature.
     */
    private IMFElement getAvailableSelectedElement() {
        List<IMFElement> elements = SelectionHelper.getModelElements(getSelection(), true);
        if (elements != null && elements.size() == 1) {
            IMFElement element = elements.get(0);
            IFile modelFile = element != null ? MFPlugin.getDefault().getFile(element.getRootElement()) : null;
            IProject project = modelFile != null ? modelFile.getProject() : null;
            if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
                return null;                
            }

            if (element instanceof IParameterFlow || element instanceof IFloatingEvent || element instanceof IPluginComponent)
                return element;
            if (element instanceof IPage && ((IPage) element).isTopLevel())
                return element;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean calculateEnabled() {
        // Any exception while checking is logged and disables the action instead of propagating.
        try {
            if(!ConfigurationOptionsHelper.supportLogView())
                return false;
            if (getAvailableSelectedElement() != null)
                return true;
            return false;
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        try {
            // _run executes on the calling thread while the busy cursor is shown. Anything it
            // throws, including the wrapped PartInitException, reaches the catch below and is
            // logged.
            BusyIndicator.showWhile(null, new Runnable() {
                
                @Override
                public void run() {
                    _run();
                }
            });
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
    }
    
    private void _run() {
        IMFElement element = getAvailableSelectedElement();
        if (element == null)
            return;
        File logFile = getLogFile(element);
        // A missing log directory and a path that is not an existing regular file both lead to the
        // same warning.
        if (logFile == null || !logFile.isFile()) {
            MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", "Not available " + logFileName + " file");
            return;
        }
        WRLogView logView = null;
        try {
            logView = (WRLogView) Workbenches.getActivePage().showView(WRLogView.VIEW_ID);
        } catch (PartInitException e) {           
            throw new RuntimeException(e);
        }
        // If the view already shows this file, it stays loaded and only its filters are reset.
        // Otherwise the view is emptied first, the filters are reset with no file loaded, and the
        // new file is loaded afterwards.
        boolean fileChanging = !logFile.equals(logView.getOpenedFile());
        if (fileChanging) {
            logView.loadLogFile(null);
        }
        logView.disableSyncLogFile();
        WRLogTableViewer logTableViewer = logView.activeLogTableViewer();
        logTableViewer.resetFilters();
        if (fileChanging) {
            logView.loadLogFile(logFile);
        }
        
        // matches the element id in brackets, followed by '.' or ']'
        String text = "\\[" + element.getFinalId() + "[.\\]]";
        // The text is used as a pattern. For final id sv1 it reads \[sv1[.\]], which matches
        // "[sv1]" or "[sv1.x" but not "[sv10]".
        logTableViewer.find(text, Collections.singleton(WRLogTableViewer.LogColumn.MODEL), true);
        logTableViewer.repaint();
      
    }

    private File getLogFile(IMFElement element) {
        // Casts the root element to IWebProject and takes the log directory from that project's
        // web info folders. It returns null when the folders are unavailable or the directory is
        // blank; the caller checks that the file exists.
        IWebProject webProject = (IWebProject) element.getRootElement();
        WRLogView.WebInfoFolders webInfoFolders = WRLogView.getWebInfoFolders(webProject, MFPlugin.getDefault().getFile(webProject).getProject());
        if (webInfoFolders == null)
            return null;
        String logDir = webInfoFolders.getLogDir();
        if (StringUtils.isBlank(logDir))
            return null;
        return new File(logDir, logFileName);
    }
}
