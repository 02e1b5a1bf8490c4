/*
 * Property section for a page inside a hybrid module, built from id, name, event order, visibility
 * policy, content page, landmark status, protected, secure, localized, ignore-master-container and
 * custom URL name items, all with an externalEditorsCount of 1. refresh treats the model as an
 * IPage and disables most items when the page is the module's content page. getCommand turns edits
 * into commands for single selections only. It gives dedicated handling to landmark status and to
 * the content page flag, which is stored on the parent module rather than on the page.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.EventOrderPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class HybridModulePagePropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private NewBooleanPropertyItem contentPageItem;

	private LandmarkStatusPropertyItem landmarkStatusItem;

	private NewBooleanPropertyItem protectedItem;

	private NewBooleanPropertyItem secureItem;

	private NewBooleanPropertyItem localizedItem;

	private NewBooleanPropertyItem ignoreMasterContainerItem;

	private EventOrderPropertyItem eventOrder;

	private ComboPropertyItem visibilityItem;
	
	private CustomURLNamePropertyItem customURLNameItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		eventOrder = new EventOrderPropertyItem(externalEditorsCount);
		eventOrder.createControls(gridComposite, this);
		
		visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
		visibilityItem.createControls(gridComposite, this);
		// Values and labels are matched by index, so both arrays must keep the same length and
		// order; for example, index 2 pairs "always" with "Show Always Incoming Flows".
		String[] values = new String[] { "", "hide", "always", "inactive" };
		String[] label = new String[] { "", "Hide Incoming Flows", "Show Always Incoming Flows", "Disable Incoming Flows" };
		visibilityItem.setItems(values, label, "", "", "");
		registerDefaultErrorIcons(visibilityItem, "Invalid visibility", "");

		// The checkbox reflects page.isContentPage() rather than a contentPage attribute on the
		// page, because getCommand writes that attribute on the parent module with this page's id.
		// The cast assumes only pages reach this item.
		contentPageItem = new NewBooleanPropertyItem("contentPage", "Content Page", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model,
					Object data) {
				IPage page = (IPage) model;
				if (page.isContentPage()) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		contentPageItem.createControls(gridComposite, this);
		
		landmarkStatusItem = new LandmarkStatusPropertyItem(externalEditorsCount);
		landmarkStatusItem.createControls(gridComposite, this);

		protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		
		secureItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY, externalEditorsCount);
		secureItem.createControls(gridComposite, this);

		localizedItem = new NewBooleanPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(gridComposite, this);
		
		ignoreMasterContainerItem = new NewBooleanPropertyItem("ignoreMasterContainer", "Ignore Master Container", externalEditorsCount);
		ignoreMasterContainerItem.createControls(gridComposite, this);

		// Custom URL name
		customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
		customURLNameItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		// The cast fails with ClassCastException for any model that is not an IPage.
		IPage page = (IPage) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.setText(page.valueOf("@name"));
		boolean isContentPage = page.isContentPage();
		eventOrder.refresh(models, page, commonParent, null);
		// Event ordering needs at least two ordered events: with one event, or on a content page,
		// the item is disabled.
		eventOrder.setEnabled(
				!isContentPage &&
				WebModelHelper.getOrderedEventList(page, ComponentsProjectType.WEB_OLD).size() > 1);
		String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(model);
		// The page's own attribute is shown alongside the inherited policy, which falls back to
		// "hide" when WebModelHelper returns null or an empty string.
		visibilityItem.setText(model.valueOf("@linkVisibilityPolicy"), StringUtils.defaultIfEmpty(inheritedValue, "hide"), "");
		visibilityItem.setEnabled(!isContentPage);
		contentPageItem.refresh(models, model, commonParent, null);
		// Unlike the other flags, this one stays enabled on a content page so it can be unchecked.
		// It depends only on the parent being a hybrid module definition, which is where the
		// attribute is written.
		contentPageItem.setEnabled(model.getParentElement() instanceof IHybridModuleDefinition);
		landmarkStatusItem.refresh(models, model, commonParent, null);
		secureItem.refresh(models, model, commonParent, null);
		secureItem.setEnabled(!isContentPage);
		protectedItem.refresh(models, model, commonParent, null);
		protectedItem.setEnabled(!isContentPage);
		localizedItem.refresh(models, model, commonParent, null);
		localizedItem.setEnabled(!isContentPage);
		ignoreMasterContainerItem.refresh(models, model, commonParent, null);
		ignoreMasterContainerItem.setEnabled(!isContentPage);
		customURLNameItem.refresh(models, model, commonParent, null);

		// Read-only mode only blocks editing; the enabled states set above still apply.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			contentPageItem.setEditable(false);
			landmarkStatusItem.setEditable(false);
			protectedItem.setEditable(false);
			secureItem.setEditable(false);
			localizedItem.setEditable(false);
			ignoreMasterContainerItem.setEditable(false);
			eventOrder.setEditable(false);
			visibilityItem.setEditable(false);
			customURLNameItem.setEditable(false);
		}
		// Set after the read-only block, this enables the custom URL name only for pages that are
		// not the content page.
		customURLNameItem.setEnabled(model instanceof IPage && !((IPage) model).isContentPage());
	}

	@Override
	public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
		// A null model or a multi-element selection gets no command for any attribute.
		if (model == null || !isSingleModel) {
			return null;
		}

		IPage page = (IPage) model;

		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
			ILandmarkElementsReference landmarkElementsReference = page.getParentLandmarkElementsReference();
			// Without a parent landmark reference there is nothing to change. The command receives
			// only the page and the viewer, not the new value.
			if (landmarkElementsReference == null) {
				return null;
			}
			return new ChangeLandmarkStatusCommand(page, getEditPartViewer());

		} else if ("contentPage".equals(attributeName)) {
			String pageId = page.valueOf("@id");
			// For example, checking a page with id "p1" sets the parent's contentPage to "p1",
			// while unchecking passes null. The value must be a Boolean or the cast throws.
			String contentPageId = ((Boolean) value).booleanValue() ? pageId : null;
			return new SetAttributeCommand(page.getParentElement(), "contentPage", contentPageId, page.getModelId(), getEditPartViewer());
		} else {
			// All other attributes go to the base class's three-argument getCommand on the page.
			return super.getCommand(attributeName, page, value);
		}
	}

}
