/*
 * Holds the component-specific wizard state: a scope that is never null and a form-based flag,
 * plus one sub-context for each project type.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

final class ComponentWizardContext extends PluginElementWizardContext<AbstractComponentSubWizardContext> {

	private ComponentScope fComponentScope;
	private boolean fFormBasedFlag;

	public ComponentWizardContext(@Nonnull ComponentScope componentScope) {
		setComponentScope(componentScope);
	}

	@Override
	AbstractComponentSubWizardContext[] createSubComponentWizardContexts() {
		// One sub-context each for old web, web and mobile projects, in that order, each bound to
		// this context.
		return new AbstractComponentSubWizardContext[] {
				new WebComponentSubWizardContextOld(this), new WebComponentSubWizardContext(this),
				new MobileComponentSubWizardContext(this), };
	}

	public final void setComponentScope(@Nonnull ComponentScope componentScope) {
		fComponentScope = Preconditions.checkNotNull(componentScope);
	}

	@Nonnull
	public final ComponentScope getComponentScope() {
		return fComponentScope;
	}

	@Override
	void handleSetTargetProject(IProject targetProject) {
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getByComponentsProject(targetProject);
		// When the new project's type rejects the current scope, the first supported scope in
		// declaration order replaces it; if no scope is supported, the current one stays.
		if (!fComponentScope.isSupportedBy(componentsProjectType)) {
			for (ComponentScope scope : ComponentScope.values()) {
				if (scope.isSupportedBy(componentsProjectType)) {
					setComponentScope(scope);
					break;
				}
			}
		}
	}

	public final void setFormBased(boolean formBasedFlag) {
		this.fFormBasedFlag = formBasedFlag;
	}

	public final boolean isFormBased() {
		return fFormBasedFlag;
	}

}
