/*
 * Context-menu action that removes the database mapping from selected domain model elements after
 * the user confirms. calculateEnabled refuses selections in web or mobile projects and any
 * selection that touches the system model. run passes each selected edit part's model to
 * processElement, which recursively expands containers into leaf elements. Each leaf's MFUpdater
 * clears or deletes its mapping data, and the resulting undo and redo operations are gathered into
 * one CompositeCommand. That command is executed on the editor's command stack, and the "webml"
 * operation session is then ended.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.CompositeCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.WebMLImages;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Clear Mapping' contextual action.
 * 
 */
public final class ClearMappingAction extends LazySelectionAction {
    /**
     * Public types accepted for a single-element selection; Set.contains matches exactly, so a
     * type must itself be listed here.
     */
    private static final Set<Class<?>> VALID_CLASSES = new HashSet<Class<?>>();
    static {
        VALID_CLASSES.add(IDomainModel.class);
        VALID_CLASSES.add(IDatabase.class);
        VALID_CLASSES.add(IPackage.class);
        VALID_CLASSES.add(IDomainClass.class);
        VALID_CLASSES.add(IGeneralization.class);
        VALID_CLASSES.add(IAssociation.class);
        VALID_CLASSES.add(IAssociationRole.class);
        VALID_CLASSES.add(IAssociationRole1.class);
        VALID_CLASSES.add(IAssociationRole2.class);
        VALID_CLASSES.add(IAttribute.class);
    }

    public ClearMappingAction(final IWorkbenchPart part) {
        super(part);
        setText("Remove Mapping");
        setToolTipText(getText());
        setImageDescriptor(WebMLImages.CLEAR_MAPPING.getDescriptor());
    }

    @Override
    protected final boolean calculateEnabled() {
        final List<IMFElement> elems = SelectionHelper.getModelElements(
                getSelection(), true);
        if (elems == null || elems.isEmpty()) {
            return false;
        }
        // Only the first element's root file decides the project, so a multi-selection is checked
        // against that one project.
        IFile modelFile = MFPlugin.getDefault().getFile(
                elems.iterator().next().getRootElement());
        IProject project = modelFile != null ? modelFile.getProject() : null;
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
            return false;
        }
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            return false;
        }
        // A single element from the system model is enough to disable the action.
        for (IMFElement e : elems) {
            if (DomainModelHelper.isSystemModelPart(e)) {
                return false;
            }
        }
        // With two or more elements no type check is made; any two non-system elements enable the
        // action.
        if (elems.size() > 1) {
            return true;
        }
        return VALID_CLASSES.contains(elems.get(0).getPublicType());
    }

    @Override
    public void run() {
        // Declining the confirmation dialog stops the action before any model change.
        if (!MessageDialog
                .openQuestion(Workbenches.getActiveShell(), "Remove mapping",
                        "The mapping of the selected elements will be removed.\nContinue ?")) {
            return;
        }
        // The work runs synchronously under a busy cursor.
        BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
            public void run() {
                // Retrieve the selected objects
                CompositeCommand compCommand = new CompositeCommand(
                        SelectionHelper.getModelElement(getSelection(), false));
                // Each selected edit part's model is cast to IMFElement, so every selected part
                // must wrap a model element.
                List<EditPart> selection = getSelectedObjects();
                for (Iterator<EditPart> iter = selection.iterator(); iter
                        .hasNext();) {
                    // For each selected object get all the datamodel elements
                    // to
                    // update its mapping
                    processElement((IMFElement) iter.next().getModel(),
                            compCommand, this.getClass());
                }
                // When no element produced operations, nothing is executed and the operation
                // session is not ended.
                if (compCommand.isEmptyCommand()) {
                    return;
                }
                compCommand.setLabel("Clear Mapping");
                compCommand.setEditor((MFGraphEditor) getWorkbenchPart());
                // delegate command execution to the command stack of the
                // editor
                getWorkbenchPart().getAdapter(
                        CommandStack.class).execute(compCommand);
                // The "webml" session is ended only after the command has run.
                MFRegistry.getOperationManager("webml")
                        .endSession();
            }
        });
    }

    /**
     * Recursively collects the mapping changes for one element into compCommand. Containers are
     * expanded and return early, while each leaf element gets its own MFUpdater pass. sourceClass
     * is handed unchanged to every updater call.
     */
    private static void processElement(IMFElement element,
            CompositeCommand compCommand, Class<?> sourceClass) {
        // A domain model expands to its packages, its domain class list and the elements found by
        // the qualified name 'Association'.
        if (element instanceof IDomainModel) {
            List<IMFElement> elems = Lists.newArrayList();
            elems.addAll(((IDomainModel) element).getPackageList());
            elems.addAll(((IDomainModel) element).getDomainClassList());
            elems.addAll(element.getElementsByQualifiedName("Association"));
            for (IMFElement elem : elems) {
                processElement(elem, compCommand, sourceClass);
            }
            return;
        }
        // A package expands to its nested packages and its classes, which are processed
        // recursively in turn.
        if (element instanceof IPackage) {
            List<IMFElement> elems = Lists.newArrayList();
            elems.addAll(((IPackage) element).getPackageList());
            elems.addAll(((IPackage) element).getDomainClassList());
            for (IMFElement elem : elems) {
                processElement(elem, compCommand, sourceClass);
            }
            return;
        }
        // A database expands to the elements under its parent domain model whose db:database
        // equals its id; an id of db1 yields the query *[@db:database = 'db1']. The parent is cast
        // to IDomainModel.
        if (element instanceof IDatabase) {
            String db = element.valueOf("@id");
            IDomainModel datamodel = (IDomainModel) element.getParentElement();
            List<IMFElement> elems = datamodel
                    .selectElements("*[@db:database = '" + db + "']");
            for (IMFElement elem : elems) {
                processElement(elem, compCommand, sourceClass);
            }
            return;
        }
        // Elements belonging to another enterprise project are left untouched.
        if (EnterpriseCore.belongsToOtherProject(element)) {
            return;
        }
        MFUpdater updater = element.getRootElement().getModelUpdater();
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
        // An attribute without a db:table value loses its db:column; one with a table loses its
        // db:schema instead.
        if (element instanceof IAttribute) {
            if (StringUtils.isBlank(element.valueOf("@db:table"))) {
                updater.prepareToSetAttribute(element, "db:column", null,
                        sourceClass, debugInfo);
            } else {
                updater.prepareToSetAttribute(element, "db:schema", null,
                        sourceClass, debugInfo);
            }
        } else if (element instanceof IGeneralization) {
            // Generalizations lose their db:JoinColumn child elements.
            updater.prepareToDelete(
                    element.selectElements("db:JoinColumn"),
                    sourceClass, debugInfo);
        } else {
            // Every other element has its db:database attribute cleared.
            updater.prepareToSetAttribute(element, "db:database", null,
                    sourceClass, debugInfo);
        }
        // Each leaf runs its own update(false), and the returned undo and redo lists are appended
        // so the whole clear becomes one command.
        RedoUndoOperations undoRedoOperations = updater.update(false);
        compCommand.addRedoOperations(undoRedoOperations.getRedoOperations());
        compCommand.addUndoOperations(undoRedoOperations.getUndoOperations());
    }
}
