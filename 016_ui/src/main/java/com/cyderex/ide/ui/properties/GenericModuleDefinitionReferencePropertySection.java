/*
 * Abstract base for sections that edit a reference to a module or action definition, with id, name
 * and definition items shared by subclasses. The constructor fixes the action flag and the editors
 * count. The final createControls builds the three shared items and then calls createInnerControls
 * so subclasses append to the same grid. The final refresh checks the model type against the flag,
 * refreshes and locks the shared items, and then hands the typed model to refreshInnerControls.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.ui.properties.items.GenericModuleDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public abstract class GenericModuleDefinitionReferencePropertySection<E extends IGenericModuleDefinitionReference<?>>
		extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private GenericModuleDefinitionReferencePropertyItem definitionItem;

	/**
	 * Used for the shared items and passed on to createInnerControls, so subclass controls match
	 * the same count.
	 */
	private final int externalEditorsCount;

	/**
	 * Selects both the definition title and the model type that refresh accepts.
	 */
	private final boolean fIsAction;

	public GenericModuleDefinitionReferencePropertySection(boolean isAction, int externalEditorsCount) {
		this.fIsAction = isAction;
		this.externalEditorsCount = externalEditorsCount;
	}

	/**
	 * Final, so the shared items always precede subclass controls in the grid.
	 */
	public final void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		definitionItem = new GenericModuleDefinitionReferencePropertyItem("definition", getTitle(fIsAction), fIsAction,
				externalEditorsCount);
		definitionItem.createControls(gridComposite, this);
		createInnerControls(gridComposite, externalEditorsCount);
	}

	/**
	 * Derives the action flag from the model's runtime type instead of from a section instance, so
	 * it can be called statically. It returns whatever the definition item's edit-link handler
	 * returns.
	 */
	public static final String chooseDefinition(IGenericModuleDefinitionReference<?> model) {
		boolean isAction = (model instanceof IAction);
		String title = getTitle(isAction);
		return GenericModuleDefinitionReferencePropertyItem.doEditLinkActivated("definition", isAction, title, model);
	}

	/**
	 * Shared by the section and chooseDefinition so both use one title; for example, true gives
	 * Action Definition.
	 */
	static String getTitle(boolean isAction) {
		return isAction ? "Action Definition" : "Module Definition";
	}

	protected abstract void createInnerControls(Composite parent, int externalEditorsCount);

	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Fails with IllegalStateException when the flag and the model disagree, for example a
		// module shown in a section built with isAction true.
		Preconditions.checkState(fIsAction ? model instanceof IAction : model instanceof IModule);
		@SuppressWarnings("unchecked")
		E genericModuleDefinitionReference = (E) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		definitionItem.refresh(models, model, commonParent, null);
		// The id item is never locked; only name and definition change for non-editable projects.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			definitionItem.setEditable(false);
		}
		// Called last, so subclasses see the shared items already refreshed and locked.
		refreshInnerControls(models, genericModuleDefinitionReference, commonParent, isEditableProject, rootElement,
				referencedProjects);
	}

	protected abstract void refreshInnerControls(List<IMFElement> models,
			E genericModuleDefinitionReference, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects);
}
