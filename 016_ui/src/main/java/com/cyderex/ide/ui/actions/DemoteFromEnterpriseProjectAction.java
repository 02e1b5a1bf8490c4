/*
 * Refactoring action labelled as making enterprise elements local to WebModel or Module projects.
 * testSelectedElementsTypes narrows which combinations of selected element types are accepted
 * before deferring to the superclass. computeWizardClass picks the wizard for each element: none
 * for projects with the WebModel nature, DemoteEnterpriseElementsWizard when the element's public
 * type passes EnterpriseProjectWizardsHelper.canBePromoted, and none otherwise.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.wizards.AbstractEnterpriseProjectRefactoringWizard;
import com.cyderex.ide.ui.wizards.DemoteEnterpriseElementsWizard;
import com.cyderex.ide.ui.wizards.EnterpriseProjectWizardsHelper;

import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPart;

public final class DemoteFromEnterpriseProjectAction extends
		AbstractEnterpriseProjectRefactoringAction {

	public DemoteFromEnterpriseProjectAction(IWorkbenchPart part) {
		super(part);
		setText("Make local to WebModel/Module Projects...");
		setDescription(getText());
		setImageDescriptor(WebMLImages.DEMOTE_FROM_ENTERPRISE_PROJECT
				.getDescriptor());
	}

	@Override
	protected boolean testSelectedElementsTypes(
			Set<Class<? extends IMFElement>> selectedElementsTypes) {

		// A mixed selection including module views must not contain module
		// packages, content/hybrid module definitions or action definitions
		if (selectedElementsTypes.size() > 1
				&& selectedElementsTypes.contains(IModuleView.class)) {
			// For example, {IModuleView, IActionDefinition} fails here. {IModuleView} alone never
			// reaches this loop because the set size is 1.
			for (Class<? extends IMFElement> type : selectedElementsTypes) {
				if (type == IModulePackage.class
						|| type == IContentModuleDefinition.class
						|| type == IActionDefinition.class
						|| type == IHybridModuleDefinition.class)
					return false;
			}
		}
		// Selections that pass the module-view rule still have to satisfy the superclass's own
		// type test.
		return super.testSelectedElementsTypes(selectedElementsTypes);
	}

	@Override
	protected Class<? extends AbstractEnterpriseProjectRefactoringWizard> computeWizardClass(
			@Nonnull IMFElement element, IProject project) {

		// Checked first, so an element in a WebModel-nature project gets no wizard whatever its
		// type.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
			return null;
		} else if (EnterpriseProjectWizardsHelper.canBePromoted(element
				.getPublicType())) {
			return DemoteEnterpriseElementsWizard.class;
		}

		return null;
	}
}
