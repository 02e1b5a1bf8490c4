/*
 * Lays out id and name rows for events and ports, then has a subclass fill the rest of the same
 * grid. The number of external editors is fixed at construction, checked to be non-negative, and
 * passed to every row and to fillGridComposite. refresh updates the id and name rows and makes the
 * name read-only when the project cannot be edited. Unlike its sibling sections, refresh is not
 * final here, so an overriding subclass needs to call it to keep the id and name rows current.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Base property section for ports and events.
 */
abstract class AbstractEventNPortPropertySection extends
	AbstractWebMLPropertySection implements IBulkSection {

	private IdPropertyItem idItem;

	private NamePropertyItem nameItem;

	/**
	 * Set once in the constructor and read by createControls for both fixed rows and for the
	 * subclass rows.
	 */
	private final int externalEditorsCount;

	/**
	 * Create a new section, with the specified number of external editors.
	 * 
	 * @param externalEditorsCount
	 *            the number of external cell editors.
	 */
	public AbstractEventNPortPropertySection(int externalEditorsCount) {
		this.externalEditorsCount = externalEditorsCount;
		// A negative count throws IllegalArgumentException from the constructor, so no section is
		// created even though the field was already assigned.
		Preconditions.checkArgument(externalEditorsCount >= 0);
	}

	@Override
	public final void createControls(Composite parent,
		TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
			parent);

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// Subclass rows follow id and name; the subclass also receives the property sheet page.
		fillGridComposite(gridComposite, externalEditorsCount,
			aTabbedPropertySheetPage);
	}

	protected abstract void fillGridComposite(Composite gridComposite,
		int externalEditorsCount,
		TabbedPropertySheetPage aTabbedPropertySheetPage);

	protected void refresh(List<IMFElement> models, IMFElement model,
		IMFElement commonParent, boolean isEditableProject,
		IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);

		nameItem.refresh(models, model, commonParent, null);
		// Only switches the name row to read-only; in an editable project its state is left as the
		// item's own refresh set it.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
}
