/*
 * Builds and refreshes the property sheet section for page elements of the older web project type.
 * createControls must run first: it creates one property item per page attribute on a shared grid.
 * refresh then pushes the selected page, or a multi-selection with its common parent, into every
 * item and decides which items are enabled and which are editable. Enablement depends on the kind
 * of the common parent, while editing is switched off across the board for projects that are not
 * editable. getCommand turns edits of the home, landmark and default status boxes into dedicated
 * model commands and passes every other attribute to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.EventOrderPropertyItem;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.PageURLFragmentPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * Declared as an IBulkSection, so refresh receives the whole selection as models next to a single
 * model. It copes with a null model by leaving the page-dependent items disabled.
 */
public final class PagePropertySectionOld extends AbstractWebMLPropertySection implements IBulkSection {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private HomeStatusPropertyItem homeStatusItem;
	private LandmarkStatusPropertyItem landmarkStatusItem;
	private DefaultStatusPropertyItem defaultStatusItem;
	private NewBooleanPropertyItem protectedItem;
	private BooleanInheritingPropertyItem secureItem;
	private BooleanInheritingPropertyItem localizedItem;
	private NewBooleanPropertyItem ignoreMasterContainerItem;
	private CustomDescriptorPropertyItem customDescriptorItem;
	private EventOrderPropertyItem eventOrder;
	private ComboPropertyItem visibilityItem;
	private CustomURLNamePropertyItem customURLNameItem;
	private PageURLFragmentPropertyItem pageURLFragmentItem;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		eventOrder = new EventOrderPropertyItem(externalEditorsCount);
		eventOrder.createControls(gridComposite, this);
		visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
		visibilityItem.createControls(gridComposite, this);
		// values and label are parallel arrays, so index 1 stores "hide" in the model and shows
		// "Hide Incoming Flows". The empty first entry stands for no own value on the page.
		String[] values = { "", "hide", "always", "inactive" };
		String[] label = { "", "Hide Incoming Flows", "Show Always Incoming Flows", "Disable Incoming Flows" };
		visibilityItem.setItems(values, label, "", "", "");
		registerDefaultErrorIcons(visibilityItem, "Invalid visibility", "");
		homeStatusItem = new HomeStatusPropertyItem(externalEditorsCount);
		homeStatusItem.createControls(gridComposite, this);
		landmarkStatusItem = new LandmarkStatusPropertyItem(externalEditorsCount);
		landmarkStatusItem.createControls(gridComposite, this);
		defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
		defaultStatusItem.createControls(gridComposite, this);
		protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
				externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		secureItem = new BooleanInheritingPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY,
				externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(gridComposite, this);
		ignoreMasterContainerItem = new NewBooleanPropertyItem("ignoreMasterContainer", "Ignore Master Container",
				externalEditorsCount);
		ignoreMasterContainerItem.createControls(gridComposite, this);
		customDescriptorItem = new CustomDescriptorPropertyItem(externalEditorsCount);
		customDescriptorItem.createControls(gridComposite, this);

    customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
    customURLNameItem.createControls(gridComposite, this);
    pageURLFragmentItem = new PageURLFragmentPropertyItem(externalEditorsCount, "URL Fragment", "Choose URL Fragment", "");
    pageURLFragmentItem.createControls(gridComposite, this);
	}

	/**
	 * The model is cast to IPage, so this section works only for page elements. A null model
	 * becomes a null page and is still handed to each item's refresh before enablement is decided.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		IPage page = (IPage) model;
		idItem.refresh(models, page, commonParent, null);
		nameItem.refresh(models, page, commonParent, null);
		eventOrder.refresh(models, page, commonParent, null);
		// Event ordering is offered only for a top-level page whose ordered event list has at
		// least two entries. For example, a list of size 1 leaves the item disabled.
		eventOrder.setEnabled(
				page != null && page.isTopLevel() && WebModelHelper.getOrderedEventList(page, ComponentsProjectType.WEB_OLD).size() > 1);
		homeStatusItem.refresh(models, page, commonParent, null);
		landmarkStatusItem.refresh(models, page, commonParent, null);
		defaultStatusItem.refresh(models, page, commonParent, null);
		secureItem.refresh(models, page, commonParent, null);
		protectedItem.refresh(models, page, commonParent, null);
		localizedItem.refresh(models, page, commonParent, null);
		ignoreMasterContainerItem.refresh(models, page, commonParent, null);
		customDescriptorItem.refresh(models, page, commonParent, null);
		customURLNameItem.refresh(models, page, commonParent, null);
    pageURLFragmentItem.refresh(models, page, commonParent, null);
		// With no single page, the combo is blanked and disabled. Otherwise it shows the page's
		// own @linkVisibilityPolicy next to the inherited value, and an empty inherited value from
		// WebModelHelper is shown as "hide".
		if (page == null) {
			visibilityItem.setText("", "", "");
			visibilityItem.setEnabled(false);
		} else {
			String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(page);
			visibilityItem.setText(page.valueOf("@linkVisibilityPolicy"), StringUtils.defaultIfEmpty(inheritedValue, "hide"), "");
			visibilityItem.setEnabled(true);
		}
		// The instanceof chain is checked in order and the first match wins, so a parent
		// implementing several of these interfaces gets the earlier branch. Area parents and any
		// other non-null parent enable the same items, but hybrid module parents lose the custom
		// descriptor and the custom URL name. Alternatives keep only protected, and panel-like
		// parents and a null parent disable all six items.
		if (commonParent instanceof IArea) {
			secureItem.setEnabled(page != null);
			protectedItem.setEnabled(true);
			localizedItem.setEnabled(page != null);
			ignoreMasterContainerItem.setEnabled(true);
			customDescriptorItem.setEnabled(page != null);
			customURLNameItem.setEnabled(page != null);
		} else if (commonParent instanceof IHybridModuleDefinition) {
			secureItem.setEnabled(page != null);
			protectedItem.setEnabled(true);
			localizedItem.setEnabled(page != null);
			ignoreMasterContainerItem.setEnabled(true);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		} else if (commonParent instanceof IAlternative) {
			secureItem.setEnabled(false);
			// Protected stays off when getAncestorOrSelfGenericModuleDefinition returns a content
			// module definition for the model.
			protectedItem.setEnabled(!(WebModelHelper.getAncestorOrSelfGenericModuleDefinition(
					model) instanceof IContentModuleDefinition));
			localizedItem.setEnabled(false);
			ignoreMasterContainerItem.setEnabled(false);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		} else if (commonParent instanceof IGenericPanelLike) {
			secureItem.setEnabled(false);
			protectedItem.setEnabled(false);
			localizedItem.setEnabled(false);
			ignoreMasterContainerItem.setEnabled(false);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		} else if (commonParent != null) {
			secureItem.setEnabled(page != null);
			protectedItem.setEnabled(true);
			localizedItem.setEnabled(page != null);
			ignoreMasterContainerItem.setEnabled(true);
			customDescriptorItem.setEnabled(page != null);
			customURLNameItem.setEnabled(page != null);
		} else {
			secureItem.setEnabled(false);
			protectedItem.setEnabled(false);
			localizedItem.setEnabled(false);
			ignoreMasterContainerItem.setEnabled(false);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		}
		// Only locks items and never unlocks them. Name and custom URL name use setReadOnly, while
		// the other items use setEditable(false).
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			homeStatusItem.setEditable(false);
			landmarkStatusItem.setEditable(false);
			defaultStatusItem.setEditable(false);
			protectedItem.setEditable(false);
			secureItem.setEditable(false);
			localizedItem.setEditable(false);
			ignoreMasterContainerItem.setEditable(false);
			customDescriptorItem.setEditable(false);
			eventOrder.setEditable(false);
			visibilityItem.setEditable(false);
			customURLNameItem.setReadOnly(true);
			pageURLFragmentItem.setEditable(false);
		}
	}

	/**
	 * Returns null when there is no model, or when the page lacks the parent reference needed for
	 * the status being changed, so no command is produced for that edit. Attributes other than the
	 * three status items go to the superclass's three-argument getCommand.
	 */
	public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
		if (model == null) {
			return null;
		}
		IPage page = (IPage) model;
		// The landmark command is built from the page and viewer alone and does not use value. The
		// parent landmark reference is only checked for existence.
		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
			ILandmarkElementsReference landmarkElementsReference = page.getParentLandmarkElementsReference();
			if (landmarkElementsReference == null) {
				return null;
			}
			return new ChangeLandmarkStatusCommand(page, getEditPartViewer());
		}
		if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			IDefaultElementReference parentDefaultElementReference = page.getParentDefaultElementReference();
			if (parentDefaultElementReference == null) {
				return null;
			}
			// A true value passes this page to the command. False, null or any non-Boolean value
			// passes null as the page, so unticking the box yields a command with a null page.
			return new ChangeDefaultStatusCommand(parentDefaultElementReference, Boolean.TRUE.equals(value) ? page : null,
					getEditPartViewer());
		}
		if (homeStatusItem.getAttributeName().equals(attributeName)) {
			IHomeViewElementReference homeViewElementReference = page.getParentHomeViewElementReference();
			if (homeViewElementReference == null) {
				return null;
			}
			// Follows the same rule as the default status: Boolean.TRUE passes the page, and
			// anything else passes null.
			return new ChangeHomeStatusCommand(homeViewElementReference, Boolean.TRUE.equals(value) ? page : null,
					getEditPartViewer());
		}
		return super.getCommand(attributeName, model, value);
	}
}
