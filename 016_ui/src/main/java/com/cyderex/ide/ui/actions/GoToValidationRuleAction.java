/*
 * Finds the validation rules behind the selected diagram elements and opens each one in the
 * validation rule editor. The selection is computed the same way for enablement and for running:
 * the first selected edit part fixes the web project, and each element that holds sub-rules is
 * resolved to a validation container in that project. A rule is kept only if it comes from a
 * components project that the web project references and that is not hidden. Rules open in name
 * order. A rule is read from the ValidationRule.xml in its workspace folder, or else from its
 * bundle entry. Rules that fail to open are collected and shown in one error dialog at the end.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.EditorInputs;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.editors.validation.ValidationRuleEditor;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;

public final class GoToValidationRuleAction extends LazySelectionAction {

    /**
     * When true, getSelectedValidationRules returns null, so the action stays disabled and run
     * does nothing.
     */
    private boolean DISABLE = false; 
    
    public GoToValidationRuleAction(IWorkbenchPart part) {
        super(part);
        setText("Go to Validation Rule");
        setDescription(getText());
        setImageDescriptor(WebMLImages.VALIDATION_RULE.getDescriptor());
    }

    @Override
    public void run() {
        // The selection is computed again here rather than reused from calculateEnabled, so it
        // matches the current selection.
        Set<IValidationRule> set = getSelectedValidationRules();
        if (set==null || set.isEmpty()) {
            return;
        }
        List<IValidationRule> validationRules = new ArrayList<>(set);
        // Sorting by name fixes the order in which editors open and in which failures are listed;
        // for example, rules "Zip" and "Age" open Age first, then Zip.
        Collections.sort(validationRules, new Comparator<IValidationRule>() {
            public int compare(IValidationRule o1, IValidationRule o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        List<String> failedNames = new ArrayList<>();
        for (IValidationRule validationRule : validationRules) {
            if (validationRule==null) {
                continue;
            }
            try {
                IEditorInput editorInput = null;
                // A rule with both a workspace folder and a bundle entry opens from the workspace
                // file. If it has neither, editorInput stays null and the rule is skipped without
                // being counted as failed.
                if (validationRule.getWorkspaceFolder()!=null) {
                    editorInput = new FileEditorInput(validationRule.getWorkspaceFolder().getFile("ValidationRule.xml"));
                } else if (validationRule.getBundleEntry()!=null) {
                    // extract validation of externalComponent
                    editorInput = EditorInputs.bundleEntryStorageEditorInput(validationRule.getBundleEntry().append(new Path("ValidationRule.xml")));
                }
                if (editorInput!=null) {
                    try {
                        // Each editor is activated as it opens, so with several rules the last one
                        // opened ends up active.
                        IEditorPart editor = Workbenches.getActivePage().openEditor(editorInput, Editors.getId(ValidationRuleEditor.class), true);
                        // Only editors that implement IGotoMarker can be moved to the rule. A
                        // marker failure is logged under the components UI bundle, but the rule is
                        // not counted as failed because its editor did open.
                        if (editor instanceof IGotoMarker) {
                            try {
                                ((IGotoMarker) editor).gotoMarker(ComponentsCore.getDefault().newGotoMarker(validationRule));
                            } catch (CoreException e) {
                                Logs.logError(e, null, ComponentsUI.getDefault().getBundle());
                            }
                        }
                    } catch (PartInitException e) {
                        // Editor open failures are logged and their names added to failedNames.
                        Logs.logError(e, null, Bundles.getDeclaringBundle(getClass()));
                        failedNames.add(validationRule.getName());
                    }
                }
            } catch (Throwable e) {
                // Any other error, including runtime exceptions raised while building the editor
                // input, is logged with its message under the UI plugin's bundle and counted as
                // failed. One bad rule therefore does not stop the rest of the loop.
                Logs.logError(e, e.getLocalizedMessage(), 
                    WRUIPlugin.getDefault().getBundle());
                failedNames.add(validationRule.getName());
            }
        }
        // Failures are reported together after the loop; for example, failures for "A" and "B"
        // give "Unable to open the validation rule(s) of A, B".
        if (!failedNames.isEmpty()) {
            ExceptionDialog.openException(Workbenches.getActiveShell(), "Open Validation Rule Error", 
                "Unable to open the validation rule(s) of " + StringUtils.join(failedNames, ", "), new MFException());
        }
    }

    @Override
    protected boolean calculateEnabled() {
        // Enabled only when at least one selected element resolves to a rule from an available
        // components project.
        Set<IValidationRule> set = getSelectedValidationRules();
        if (set==null || set.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when disabled, when nothing is selected or when no web project is found;
     * otherwise it returns a set that may be empty, and callers treat that like null. Elements
     * that share one rule add it only once.
     */
    protected final Set<IValidationRule> getSelectedValidationRules() {
        if (DISABLE) {
        	return null;
        }
        List<?> selection = getSelectedObjects();
        if (selection==null || selection.isEmpty()) {
            return null;
        }
        IWebProject webProject = null;
        // Only the first selected object decides the web project, and it must be an EditPart or
        // the cast throws ClassCastException. Later objects are resolved against this same
        // project.
        Object firstModel = ((EditPart) selection.iterator().next()).getModel();
        if (firstModel instanceof IWebMLElement) {
            webProject = ((IWebMLElement) firstModel).getWebProject();
        }
        if (webProject==null) {
            return null;
        }
        // Throws NullPointerException if the model file has no project; VRuleHelper resolves
        // validation containers against this project.
        IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(webProject).getProject());
        // components project referenced by webProject
        List<IComponentsProject> pluginProjects = getAvailabelComponentsProjects(webProject);
        // validation rule of used components of components projects
        Set<IValidationRule> set = new HashSet<>();
        for (Object obj : selection) {
            // Objects that are not EditParts, and models that are not ISubVRulesContainer, are
            // skipped instead of causing a failure.
            if (obj instanceof EditPart) {
                EditPart editPart = (EditPart) obj;
                Object element = editPart.getModel();
                if (element instanceof ISubVRulesContainer) {
                    IValidationContainer validationContainer = VRuleHelper.getValidationContainer(
                        (ISubVRulesContainer) element, project);
                    if (validationContainer!=null) {
                        IValidationRule validationRule = validationContainer.getValidationRule();
                        // Rules from components projects outside the available list, such as
                        // hidden external ones, are dropped.
                        if (pluginProjects.contains(validationRule.getProject())) {
                            set.add(validationRule);
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * Keeps the projects referenced by the web project that match its supported components type,
     * in filter order. External projects, meaning those with no workspace project, are skipped
     * when their names are in the palette handler's hidden external names.
     */
    static List<IComponentsProject> getAvailabelComponentsProjects(IWebProject webProject) {
        List<IComponentsProject> componentsProjects = new ArrayList<>();
        IProject project = MFPlugin.getDefault().getFile(webProject).getProject();
        ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
        IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);
        for (IComponentsProject componentsProject : ComponentsCore.getDefault().filterProjects(referencedProjects!=null ? Arrays.asList(referencedProjects) : null, type)) {
            // Only external projects can be hidden; a workspace project whose name is on that list
            // is still kept.
            if (componentsProject.getWorkspaceProject()==null && AbstractCydeRexViewEditorPaletteHandler.getHiddenExternalNames().contains(componentsProject.getName())) {
                continue;
            }
            componentsProjects.add(componentsProject);
        }
        return componentsProjects;
    }

}
