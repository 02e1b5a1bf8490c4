/*
 * Provides a workbench action that compares the files behind the selected model elements with a
 * tag or branch in the repository, by handing them to the team provider's own compare-with-tag
 * action. calculateEnabled finds the project from the first selected element's root, creates the
 * CVS or SVN delegate, gives it the existing files of the selection and returns the delegate's
 * enablement. The project and action fields carry that result to run. run calls saveDirtyEditors
 * on the project's Model.wr model and starts the delegate only when that call returns true. An
 * enablement check must therefore have run for the current selection before run can do anything.
 */
package com.cyderex.ide.ui.compare.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditorPartListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

public class WRCompareWithAnotherBranchOrVersionAction extends LazySelectionAction {
    /**
     * Delegate created during the last enablement check; it is null whenever that check failed,
     * which makes run return at once.
     */
    private IActionDelegate action;
    /**
     * Set during the enablement check but not cleared when a later step fails, so run relies on
     * action being null in that case.
     */
    private IProject project;
    
    public WRCompareWithAnotherBranchOrVersionAction(IWorkbenchPart part) {
        super(part);
        setText("Compare with Another Branch or Version");
        setToolTipText(getText());
    }

    @Override
    protected boolean calculateEnabled() {
        boolean result = false;
        try {
            // Both fields are cleared first so that a failure part-way through never leaves a
            // delegate from an earlier selection.
            project = null;
            action = null;
            result = doCalculateEnabled();
            return result;
        } catch (Throwable e) {
            return result;
        } finally {
            if (result == false) {
                action = null;
            }
        }
    }

    /**
     * Each step must succeed in order (elements, root, project, delegate, files), and the first
     * one that fails returns false. Only the first element decides the project and therefore the
     * team provider.
     */
    protected boolean doCalculateEnabled() throws Exception {
        List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);
        if (selectedElements == null || selectedElements.isEmpty()) {
            return false;
        }
        IMFRootElement rootElement = selectedElements.get(0).getRootElement();
        if (rootElement == null) {
            return false;
        }
        project = MFPlugin.getDefault().getFile(rootElement).getProject();
        if (project == null) {
            return false;
        }
        action = createInternalAction(project);
        if (action == null) {
            return false;
        }
        Set<IResource> resources = computeResource(selectedElements, project);
        if (resources.isEmpty()) {
            return false;
        }
        // The delegate receives the collected files as its selection with a null action proxy. Its
        // enablement is read through IHandler, so the loaded class must implement both interfaces
        // or the cast throws and the action is disabled.
        action.selectionChanged(null, new StructuredSelection(new ArrayList<IResource>(resources)));
        return ((IHandler)action).isEnabled();
    }

    protected Set<IResource> computeResource(List<IMFElement> selectedElements, IProject project) {
        // A set drops duplicates when several elements map to the same file. Files that are null
        // or do not exist are skipped, so an empty result disables the action. The project
        // argument is not used.
        Set<IResource> resources = new HashSet<IResource>();
        if (selectedElements != null) {
            for (IMFElement element : selectedElements) {
                IFile file = MFPlugin.getDefault().getFileByMainElement(element, false);
                if (file != null && file.exists()) {
                    resources.add(file);
                }
            }
        }
        return resources;
    }

    public void run() {
        try {
            if (action == null || project == null) {
                return;
            }
            boolean exit = true;
            try {
                // Any failure while loading Model.wr, casting it to IWebProject or saving cancels
                // the compare silently.
                IMFRootElement rootElement = MFPlugin.getDefault().getModel(
                        project.getFile("Model.wr"));
                exit = !WebProjectEditorPartListener.saveDirtyEditors((IWebProject)rootElement, false);
            } catch (Throwable e) {
                exit = true;
            }
            if (exit == false) {
                // Runs with a null action proxy, the same one that selectionChanged received.
                action.run(null);
            }                
        } catch (Throwable e) {
            Logs.logError(e, WRUIPlugin.getDefault().getBundle());
        }
    }

    // Instantiates the team provider's compare action reflectively, depending on the project's repository type
    private static final IActionDelegate createInternalAction(IProject project) throws Exception {
        // CVS is checked first. SVN is tried only when the SVN UI bundle is present, and any other
        // project yields null, which disables the action.
        if (MFPlugin.isCVSProject(project)) {
            // If the CVS UI bundle is not installed, getBundle returns null and the resulting
            // exception is caught by calculateEnabled.
            final Bundle bundle = Platform.getBundle("org.eclipse.team.cvs.ui");
            final Class<?> clazz = bundle.loadClass("org.eclipse.team.internal.ccvs.ui.actions.CompareWithTagAction");
            return  (IActionDelegate)clazz.getConstructor().newInstance();
        } else if (MFPlugin.ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE != null && MFPlugin.isSVNProject(project)) {
            final Bundle bundle = MFPlugin.ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE;
            final Class<?> clazz = bundle.loadClass("org.eclipse.team.svn.ui.action.local.CompareWithTagAction");
            return  (IActionDelegate)clazz.getConstructor().newInstance();
        }
        return null;
    }
}
