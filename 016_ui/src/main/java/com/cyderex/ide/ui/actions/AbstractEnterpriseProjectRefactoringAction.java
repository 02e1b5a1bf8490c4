/*
 * Moves selected model elements of an enterprise sub-project through a refactoring wizard that the
 * subclass chooses for each element. doComputeWizardClass decides enablement and, in run, which
 * wizard to create, and every selected element must map to the same wizard class. run first widens
 * the selection with related associations and may save and close all editors. It then creates and
 * initialises the wizard, and either shows it or finishes it directly.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.wizards.AbstractEnterpriseProjectRefactoringWizard;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

abstract class AbstractEnterpriseProjectRefactoringAction extends LazySelectionAction {

	// always true: keeps this action disabled
	private static final boolean DISABLED = "".equals("");

	public AbstractEnterpriseProjectRefactoringAction(IWorkbenchPart part) {
		super(part);
	}

	protected final boolean calculateEnabled() {
		if (DISABLED) {
			return false;
		}

		// Enabled exactly when one common wizard class is found for the current selection.
		Class<? extends IWorkbenchWizard> fWizardClass = doComputeWizardClass(getSelectedElements());
		if (fWizardClass != null) {
			return true;
		}

		return false;
	}

	private Class<? extends AbstractEnterpriseProjectRefactoringWizard> doComputeWizardClass(Set<IMFElement> selectedElements) {
		// Each check below returns null, so any failed condition disables the action rather than
		// throwing.
		if (!EnterpriseCore.isEnabled()) {
			return null;
		}

		if (selectedElements == null || selectedElements.isEmpty()) {
			return null;
		}

		Class<? extends AbstractEnterpriseProjectRefactoringWizard> wizardClass = null;

		// The emptiness check above keeps computeProjectContainer from failing on an empty set.
		IProject projectContainer = computeProjectContainer(selectedElements);
		// The project must carry at least one of these four natures; if it carries none,
		// wizardClass is still null here.
		if (!ProjectNatures.hasNature(projectContainer, "com.cyderex.ide.EnterpriseNature") && !ProjectNatures.hasNature(projectContainer, "com.cyderex.ide.DataModelNature")
				&& !ProjectNatures.hasNature(projectContainer, "com.cyderex.ide.WebModelNature") && !ProjectNatures.hasNature(projectContainer, "com.cyderex.ide.ModuleNature")) {
			return wizardClass;
		}

		IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(projectContainer);
		// A project the enterprise core does not know, or a shared sub-project, is excluded.
		if (epSubProject == null || epSubProject.isShared()) {
			return null;
		}

		Set<Class<? extends IMFElement>> selectedElementsTypes = Sets.newHashSet();
		for (IMFElement element : selectedElements) {
			if (element == null) {
				return null;
			}

			Class<? extends AbstractEnterpriseProjectRefactoringWizard> wizardClassTmp = computeWizardClass(element, projectContainer);
			if (wizardClassTmp == null) {
				return null;
			}
			// The first element fixes the wizard class, and any later element mapping to a
			// different class (compared by identity) makes the whole selection ineligible.
			// Example: two domain classes mapping to W give W; a third element mapping to V gives
			// null.
			if (wizardClass == null) {
				wizardClass = wizardClassTmp;
			} else if (wizardClassTmp != wizardClass) {
				return null;
			}
		}

		if (!testSelectedElementsTypes(selectedElementsTypes)) {
			return null;
		}

		return wizardClass;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<IMFElement> getSelectedElements() {
		List<IMFElement> elementsToMove = (List) SelectionHelper.getModelElements(getSelection(), true);
		if (elementsToMove == null) {
			return null;
		}
		Set<IMFElement> modelElems = Sets.newHashSet(elementsToMove);
		// Descendants of other selected elements are dropped, so an element selected together with
		// its container counts only through the container.
		SelectionHelper.removeDescendants(modelElems);
		return modelElems;
	}

	protected IProject computeProjectContainer(Set<IMFElement> selectedElements) {
		// The project comes from the first element the iterator returns; an empty set throws
		// NoSuchElementException, so callers must pass a non-empty selection.
		return MFPlugin.getDefault().getFile(selectedElements.iterator().next().getRootElement()).getProject();
	}

	/**
	 * Hook that lets subclasses reject a selection by its element types; the default accepts any.
	 */
	protected boolean testSelectedElementsTypes(Set<Class<? extends IMFElement>> selectedElementsTypes) {
		return true;
	}

	protected abstract Class<? extends AbstractEnterpriseProjectRefactoringWizard> computeWizardClass(@Nonnull IMFElement mfElement, IProject projectContainer);

	@Override
	public final void run() {
		try {
			Set<IMFElement> elementsToMove = getSelectedElements();
			// run expects a non-empty selection; otherwise the IllegalStateException is logged by
			// the catch below.
			if (!(elementsToMove != null && !elementsToMove.isEmpty())) {
				throw new IllegalStateException();
			}
			updateDatamodelElementsToMove(elementsToMove);
			if (elementsToMove == null || elementsToMove.isEmpty()) {
				return;
			}
			// Recomputed on the widened set, so associations added above must also map to the same
			// wizard class.
			Class<? extends IWorkbenchWizard> wizardClass = doComputeWizardClass(elementsToMove);
			if (wizardClass == null) {
				throw new RuntimeException("Missing wizard class for elements:\n" + Joiner.on("\n").join(Collections3.getSorted(elementsToMove, WebMLTreeChildrenComparator.INSTANCE)));
			}

			boolean closeEditorsRequired = EnterpriseUI.closeEditorsRequired();
			if (closeEditorsRequired) {
				// Declining the question aborts before anything is saved or closed.
				if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Save and Close",
						"In order to improve performance, the currently open CydeRex editors need to be closed.\nContinue?")) {
					return;
				}

				// A cancelled save also aborts the whole refactoring.
				if (!PlatformUI.getWorkbench().saveAllEditors(true)) {
					return;
				}
			}

			// The wizard class needs a public no-argument constructor; reflection failures end in
			// the catch below.
			AbstractEnterpriseProjectRefactoringWizard wizard = (AbstractEnterpriseProjectRefactoringWizard) wizardClass.getConstructor().newInstance();
			Preconditions.checkNotNull(wizard);

			configureWizard(wizard);

			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(elementsToMove.toArray()));
			if (closeEditorsRequired) {
				for (IEditorReference ref : Editors.getEditors()) {
					IWorkbenchPage page = ref.getPage();
					IEditorPart editor = ref.getEditor(true);
					// Editors were saved above, so closing them without saving discards nothing.
					page.closeEditor(editor, false);
				}
			}
			// Throws if editors still need closing, which ends run before any dialog appears.
			Preconditions.checkState(!EnterpriseUI.closeEditorsRequired());

			Shell shell = Workbenches.getActiveShell();
			WizardDialog dialog = new MFWizardDialog(shell, wizard);
			dialog.create();
			// A wizard with nothing to ask is finished at once without being shown, and the dialog
			// is closed even if performFinish throws.
			if (wizard.isUseless()) {
				try {
					wizard.performFinish();
				} finally {
					dialog.close();
				}
			} else {
				dialog.getShell().setDefaultButton(null);
				Shell dialogShell = dialog.getShell();
				Point size = new Point(650, 700);
				dialogShell.setSize(size);
				Rectangle parentBounds = shell.getBounds();
				// Centres the fixed 650 by 700 dialog over the active shell; for example, parent x
				// 100 and width 1250 give x = 100 + (1250 - 650) / 2 = 400.
				dialogShell.setLocation(parentBounds.x + (parentBounds.width - size.x) / 2, parentBounds.y + (parentBounds.height - size.y) / 2);
				dialog.open();
			}
		} catch (Throwable exception) {
			// Every failure in run is only logged, with no dialog shown.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Hook called between constructing the wizard and calling init on it.
	 */
	protected void configureWizard(AbstractEnterpriseProjectRefactoringWizard wizard) {
		// no configuration by default
	}

	/**
	 * Widens the selection in place, so associations move together with their ends. The loop
	 * iterates over a copy because the set is changed inside it.
	 */
	private static void updateDatamodelElementsToMove(Set<IMFElement> elementsToMove) {
		Set<IMFElement> entities = Sets.newHashSet();
		for (IMFElement element : Sets.newHashSet(elementsToMove)) {
			// A selected association role is replaced by its owning association, and both of its
			// roles are removed; the role's parent is cast to IAssociation, so every role must sit
			// inside one.
			if (element instanceof IAssociationRole) {
				IAssociation rel = (IAssociation) element.getParentElement();
				elementsToMove.remove(rel.getAssociationRole1());
				elementsToMove.remove(rel.getAssociationRole2());
				if (!elementsToMove.contains(rel)) {
					elementsToMove.add(rel);
				}
			} else if (element instanceof IDomainClass) {
				entities.add(element);
			} else if (element instanceof IDomainClassContainer) {
				// A container adds all of its domain classes to the entities, and the container
				// itself stays selected.
				entities.addAll(((IDomainClassContainer) element).getAllDomainClasses());
			}
		}
		for (IMFElement element : entities) {
			IDomainClass entity = (IDomainClass) element;
			for (IAssociation rel : entity.getIncomingAssociationList()) {
				// An association is added only when both of its ends are among the collected
				// entities. For example, with A and B collected, A→B is added, but A→C is added
				// only if C was also collected.
				if (!elementsToMove.contains(rel) && entities.contains(rel.getSourceDomainClass())) {
					elementsToMove.add(rel);
				}
			}
			for (IAssociation rel : entity.getOutgoingAssociationList()) {
				if (!elementsToMove.contains(rel) && entities.contains(rel.getTargetDomainClass())) {
					elementsToMove.add(rel);
				}
			}
		}
	}
}
