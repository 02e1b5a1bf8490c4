/*
 * Edits a context parameter. createControls builds the id, name, type, domain class, use-URL and
 * cookie storage provider editors in one grid, and refresh reloads them from the selected element.
 * The @type value drives the class editor, which is enabled only when the type is "class". In
 * projects that cannot be edited, every editor except the id is locked after reloading. refresh
 * uses the fields set in createControls without null checks, so controls must exist first.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.CookieStorageProviderPropertyItem;
import com.cyderex.ide.ui.properties.items.DomainClassPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ContextParameterPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem typeItem;

	private DomainClassPropertyItem domainClassItem;
	private NewBooleanPropertyItem useURLItem;
	private CookieStorageProviderPropertyItem cookieStorageProviderItem;

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item in this grid gets the same external editor count of 3.
		final int externalEditorsCount = 3;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		// The combo is filled from the shared list of context parameter types, and "string" and
		// two empty strings are passed along with it.
		typeItem.setItems(GeneralPropertyHelper.getContextParameterTypes(), "string", "", "");
		registerDefaultErrorIcons(typeItem, "Invalid type", "");
		// Besides the default error icons, an inherited empty type also shows the error overlay
		// with the same "Invalid type" tooltip, so a missing type reads as an error.
		typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY,
				MFImages.get(MFImages.Key.ERROR_OVR));
		typeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY,
				"Invalid type");

		domainClassItem = new DomainClassPropertyItem("class", "Class", true, false, false,
				externalEditorsCount);
		domainClassItem.createControls(gridComposite, this);

		useURLItem = new NewBooleanPropertyItem("useURL", "Use URL", externalEditorsCount);
		useURLItem.createControls(gridComposite, this);

		cookieStorageProviderItem = new CookieStorageProviderPropertyItem("cookieStorageProvider",
				"Cookie Storage Provider", externalEditorsCount);

		cookieStorageProviderItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// The type combo is filled with setText from this one element's @type attribute rather
		// than through refresh.
		final String type = model.valueOf("@type");
		typeItem.setText(type);
		domainClassItem.refresh(models, model, commonParent, null);
		// type.equals needs valueOf to return a non-null string. For example, "class" enables the
		// class editor, while "string" or an empty value disables it.
		domainClassItem.setEnabled(type.equals("class"));
		useURLItem.refresh(models, model, commonParent, null);
		cookieStorageProviderItem.refresh(models, model, commonParent, null);
		// The id item is never locked. The name field uses setReadOnly, while the combo, class,
		// boolean and provider items use setEditable(false).
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			typeItem.setEditable(false);
			domainClassItem.setEditable(false);
			useURLItem.setEditable(false);
			cookieStorageProviderItem.setEditable(false);
		}
	}
}
