/*
 * Action labelled "Make shared..." that runs the promote-elements refactoring wizard on the
 * selected model elements. It can be built with a preselected module project and a source project.
 * The source project replaces the container the base class would compute, and configureWizard
 * passes both projects to the wizard. A wizard is offered only for promotable element types in
 * projects with the web model or module nature.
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
import com.cyderex.ide.ui.wizards.EnterpriseProjectWizardsHelper;
import com.cyderex.ide.ui.wizards.PromoteEnterpriseElementsWizard;

import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPart;

public final class PromoteToEnterpriseProjectAction
		extends AbstractEnterpriseProjectRefactoringAction {

	private final IProject fPreselectedModuleProject;

	private final IProject fSelectedProject;

	/**
	 * This form sets no preselected projects. Label, description and image are set only here; the
	 * three-argument constructor does not set them.
	 */
	public PromoteToEnterpriseProjectAction(final IWorkbenchPart part) {
		this(part, null, null);
		setText("Make shared...");
		setDescription(getText());
		setImageDescriptor(WebMLImages.PROMOTE_TO_ENTERPRISE_PROJECT.getDescriptor());
	}

	public PromoteToEnterpriseProjectAction(final IWorkbenchPart part, final IProject preselectedModuleProject,
			final IProject selectedProject) {
		super(part);
		this.fPreselectedModuleProject = preselectedModuleProject;
		this.fSelectedProject = selectedProject;
	}

	@Override
	protected IProject computeProjectContainer(final Set<IMFElement> selectedElements) {
		// Example: an action built with a selected project always uses that project, whatever the
		// selection; otherwise the base class decides.
		if (this.fSelectedProject != null) {
			return this.fSelectedProject;
		} else {
			return super.computeProjectContainer(selectedElements);
		}
	}

	@Override
	protected boolean testSelectedElementsTypes(final Set<Class<? extends IMFElement>> selectedElementsTypes) {
		// A selection that mixes a module view with a module package, content module, action or
		// hybrid module definition is rejected outright; any other selection goes to the base
		// check.
		if (selectedElementsTypes.size() > 1 && selectedElementsTypes.contains(IModuleView.class)) {
			for (final Class<? extends IMFElement> type : selectedElementsTypes) {
				if (type == IModulePackage.class || type == IContentModuleDefinition.class
						|| type == IActionDefinition.class || type == IHybridModuleDefinition.class) {
					return false;
				}
			}
		}
		return super.testSelectedElementsTypes(selectedElementsTypes);
	}

	@Override
	protected Class<? extends AbstractEnterpriseProjectRefactoringWizard> computeWizardClass(
			@Nonnull final IMFElement element, final IProject project) {
		// Returns null, offering no wizard, unless the project has at least one of the two natures
		// and the element's public type can be promoted.
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
				&& !ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
			return null;
		}
		if (EnterpriseProjectWizardsHelper.canBePromoted(element.getPublicType())) {
			return PromoteEnterpriseElementsWizard.class;
		}
		return null;
	}

	@Override
	protected void configureWizard(final AbstractEnterpriseProjectRefactoringWizard wizard) {
		// The casts rely on computeWizardClass, whose only wizard class is
		// PromoteEnterpriseElementsWizard.
		if (this.fPreselectedModuleProject != null) {
			((PromoteEnterpriseElementsWizard) wizard)
					.setPreselectedModuleProject(this.fPreselectedModuleProject);
		}
		if (this.fSelectedProject != null) {
			((PromoteEnterpriseElementsWizard) wizard)
					.setPreselectedSourceProject(this.fSelectedProject);
		}
	}

}
