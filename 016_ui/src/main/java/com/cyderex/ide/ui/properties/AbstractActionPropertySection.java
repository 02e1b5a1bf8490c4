/*
 * Adapts the generic module definition reference section to actions: the constructor passes true
 * and the editor count to the superclass, and the final create and refresh hooks forward their
 * arguments unchanged to appendInnerControls and doRefreshInnerControls, which subclasses
 * implement.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IAction;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * The type argument fixes the model handed to the refresh hooks to IAction.
 */
abstract class AbstractActionPropertySection extends GenericModuleDefinitionReferencePropertySection<IAction> {

	AbstractActionPropertySection(final int externalEditorsCount) {
		super(true, externalEditorsCount);
	}

	/**
	 * Being final, this hook cannot be overridden; subclasses add controls only through
	 * appendInnerControls.
	 */
	@Override
	protected final void createInnerControls(final Composite aParent, final int externalEditorsCount) {
		appendInnerControls(aParent, externalEditorsCount);
	}

	abstract void appendInnerControls(final Composite aParent, final int externalEditorsCount);

	@Override
	protected final void refreshInnerControls(final List<IMFElement> models, final IAction model,
			final IMFElement commonParent, final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		doRefreshInnerControls(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
	}

	abstract void doRefreshInnerControls(final List<IMFElement> models, final IAction model,
			final IMFElement commonParent, final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects);
}
