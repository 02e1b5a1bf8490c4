package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ComputationMode;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IModule;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Ajax inner module properties section.
 * 
 * @param <E>
 *            - type of edit element.
 */
abstract class AjaxGenericModuleDefinitionReferencePropertySection<E extends IGenericModuleDefinitionReference<?>>
		extends AbstractWebMLPropertySection {

	/**
	 * Left external editors.
	 */
	private final int externalEditorsCount;

	/**
	 * Indicator of action or module.
	 */
	private final boolean fIsAction;

	/**
	 * Computation mode item.
	 */
	private ComboPropertyItem computationModeItem;

	/**
	 * Constructor.
	 * 
	 * @param isAction
	 *            - indicate action or module.
	 * @param externalEditorsCount
	 */
	public AjaxGenericModuleDefinitionReferencePropertySection(
			boolean isAction, int externalEditorsCount) {
		fIsAction = isAction;
		this.externalEditorsCount = externalEditorsCount;
	}

	/**
	 * Final so subclasses add controls only through createInnerControls, which runs after the
	 * computation mode combo is created.
	 */
	@Override
	public final void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// create common controls
		computationModeItem = new ComboPropertyItem(
				AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY
						.getAttributeName(),
				AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY
						.getLabel(), externalEditorsCount);
		computationModeItem.createControls(gridComposite, this);
		// The empty value and the "<Auto>" label are passed again to setText in refresh; keep both
		// calls in step.
		computationModeItem.setItems(ComputationMode.VALUES,
				ComputationMode.LABELS, ComputationMode.VALUES[0], "", "<Auto>");
		computationModeItem.setEnabled(true);

		// create special controls
		createInnerControls(gridComposite, externalEditorsCount);
	}

	/**
	 * Create inner controls.
	 * 
	 * @param gridComposite
	 * @param externalEditorsCount
	 */
	protected abstract void createInnerControls(Composite gridComposite,
			int externalEditorsCount);

	/**
	 * Refreshes the computation mode combo, then hands the element, cast to E, to the subclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The constructor flag decides the required model type. A mismatch, or a null model,
		// throws IllegalStateException here rather than failing at the cast.
		if (fIsAction) {
			Preconditions.checkState(model instanceof IAction);
		} else {
			Preconditions.checkState(model instanceof IModule);
		}

		// Unchecked cast. Subclasses pair E with the flag: IAction with true, IModule with false.
		E genericModuleDefinitionReference = (E) model;

		// set common values
		computationModeItem.refresh(models, model, commonParent, null);
		// Reads the computation mode attribute through an '@name' query. The empty value and
		// "<Auto>" match those given to setItems.
		computationModeItem.setText(
				model != null ? model
						.valueOf('@'
								+ AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY
										.getAttributeName()) : "", "", "<Auto>");
		computationModeItem.setEnabled(true);

		// The combo stays enabled; read-only projects only make it non-editable.
		if (!isEditableProject) {
			computationModeItem.setEditable(false);
		}

		// set special values
		refreshInnerControls(models, genericModuleDefinitionReference,
				commonParent, isEditableProject, rootElement, referencedProjects);
	}

	/**
	 * Refresh special content.
	 * 
	 * @param models
	 *            - selected elements.
	 * @param genericModuleDefinitionReference
	 *            - selected action or module.
	 * @param commonParent
	 *            - common parent of selected element
	 * @param isEditableProject
	 * @param rootElement
	 *            - root element
	 * @param referencedProjects
	 */
	protected abstract void refreshInnerControls(List<IMFElement> models,
			E genericModuleDefinitionReference, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects);
}
