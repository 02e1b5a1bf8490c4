/*
 * Provides the base for the per-project-type details cards. It holds the wizard page and the
 * location provider and enforces a lifecycle: createControl once, getControlPanel afterwards,
 * update when the page's visibility or card changes, and dispose once. Once disposed, every
 * guarded accessor throws. Subclasses supply the panel, refresh, cleanup, validation and the
 * creation operation of type V.
 */
package com.cyderex.ide.components.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.operations.CreateValidationRuleOperation;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Composite;

abstract class ValidationRuleSettingsDetailsPart<V extends CreateValidationRuleOperation> {

	/**
	 * Project and rule name are fetched from the provider on each call rather than stored.
	 */
	public interface ILocationInfoProvider {
		IProject getProject();

		String getValidationRuleName();
	}
	
	private final NewValidationRuleSettingsWizardPage fWizardPage;

	private final ILocationInfoProvider fLocationInfoProvider;

	private boolean disposed ;
	
	private final ComponentsProjectType type ;
	
	ValidationRuleSettingsDetailsPart(NewValidationRuleSettingsWizardPage wizardPage, ILocationInfoProvider locationInfoProvider, ComponentsProjectType type) {
		this.fWizardPage = Preconditions.checkNotNull(wizardPage) ;
		this.fLocationInfoProvider = Preconditions.checkNotNull(locationInfoProvider) ;
		this.type = Preconditions.checkNotNull(type) ;
	}
	
	protected final IProject getProject() {
		checkState();
		return fLocationInfoProvider.getProject() ;
	}
	
	protected final String getValidationRuleName() {
		checkState();
		return fLocationInfoProvider.getValidationRuleName() ;
	}
	
	/**
	 * Unlike the other accessors, this one skips the disposed check and reads the selection
	 * straight from the page's radio buttons.
	 */
	protected final IValidationRule.Type.Value getTypeValue() {
		return fWizardPage.getTypeValue() ;
	}

	protected final void updateWizardValidationStatus() {
		fWizardPage.validate() ;
	}

	public final ComponentsProjectType getComponentsProjectType() {
		checkState();
		return type ;
	}
	
	private void checkState() {
		Preconditions.checkState(!disposed, "Disposed") ;
	}
	
	private Composite fControlPanel ;
	
	/**
	 * Allowed only once. A second call throws, and a subclass that returns null fails the check
	 * below.
	 */
	public final Composite createControl(Composite controlPanelParent) {
		checkState();
		Preconditions.checkState(fControlPanel == null, "Control already created") ;
		fControlPanel = doCreateControlPanel(controlPanelParent) ;
		Preconditions.checkNotNull(fControlPanel) ;
		return fControlPanel ;
	}
	
	public final Composite getControlPanel() {
		checkState();
		Preconditions.checkNotNull(fControlPanel) ;
		return fControlPanel ;
	}
	
	protected abstract Composite doCreateControlPanel(Composite controlPanelParent) ;

	/**
	 * The finally block marks the part disposed even when doDispose throws, so a second dispose
	 * fails the state check.
	 */
	public void dispose() {
		checkState();
		try {
			doDispose() ;
		} finally {
			disposed = true ;
		}
	}

	protected abstract void doDispose() ;

	/**
	 * The subclass refreshes first, so the page's validation sees the updated widgets.
	 */
	public final void update(boolean visible) {
		checkState();
		doUpdate(visible) ;
		updateWizardValidationStatus() ;
	}
	
	protected abstract void doUpdate(boolean visible) ;

	/**
	 * Returns null when there is no problem.
	 */
	abstract Status validate() ;
	
	abstract V buildCreateValidationRuleOperation() ;

}
