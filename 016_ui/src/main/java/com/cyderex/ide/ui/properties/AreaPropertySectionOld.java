/*
 * Shows and edits an area's id, name, default element, landmarks, incoming flow visibility policy,
 * landmark status, default status, protected, secure and localized flags and custom URL name.
 * createControls creates each property item in one grid and keeps it in a field, so it must run
 * before refresh or getCommand. refresh loads the selected model into each item. It also fills the
 * visibility combo from the area's own attribute plus an inherited value, sets which rows are
 * enabled and locks rows in projects that cannot be edited. getCommand turns landmark and default
 * status edits into dedicated commands and leaves every other attribute to the superclass.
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
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultElementReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarksPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("deprecation")
public final class AreaPropertySectionOld extends AbstractWebMLPropertySection
		implements IBulkSection {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private LandmarkStatusPropertyItem landmarkStatusItem;
	private DefaultStatusPropertyItem defaultStatusItem;
	private NewBooleanPropertyItem protectedItem;
	private BooleanInheritingPropertyItem secureItem;
	private BooleanInheritingPropertyItem localizedItem;
	private DefaultElementReferencePropertyItem defaultElementItem;
	private LandmarksPropertyItem landmarksItem;
	private ComboPropertyItem visibilityItem;
	private CustomURLNamePropertyItem customURLNameItem;

	public AreaPropertySectionOld() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// All items share an external editor count of 1.
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		defaultElementItem = new DefaultElementReferencePropertyItem("Default Element", externalEditorsCount);
		defaultElementItem.createControls(gridComposite, this);
		landmarksItem = new LandmarksPropertyItem(externalEditorsCount);
		landmarksItem.createControls(gridComposite, this);
		visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
		visibilityItem.createControls(gridComposite, this);
		// values and label are parallel arrays: entry i of values is stored and entry i of label
		// is shown. The empty first entry lets the policy stay unset.
		String []values = new String[]{"", "hide", "always", "inactive"};
		String []label = new String[]{"", "Hide Incoming Flows", "Show Always Incoming Flows" , "Disable Incoming Flows"};
		visibilityItem.setItems(values, label, "", "", "");
		// The combo is registered for the base class's error icon with the message "Invalid
		// visibility" and an empty second message.
		registerDefaultErrorIcons(visibilityItem, "Invalid visibility", "");
		landmarkStatusItem = new LandmarkStatusPropertyItem(externalEditorsCount);
		landmarkStatusItem.createControls(gridComposite, this);
		defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
		defaultStatusItem.createControls(gridComposite, this);
		protectedItem = new NewBooleanPropertyItem(
				AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
				externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		secureItem = new BooleanInheritingPropertyItem(
				AbstractWebMLElementClipboardHandler.SECURE_PROPERTY,
				externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(gridComposite, this);
		customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
		customURLNameItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		IArea area = (IArea) model;
		idItem.refresh(models, area, commonParent, null);
		nameItem.refresh(models, area, commonParent, null);
		defaultElementItem.refresh(models, area, commonParent, null);
		defaultElementItem.setEnabled(area != null);
		landmarksItem.refresh(models, area, commonParent, null);
		// With no area there is no policy to show, so the combo is blanked and disabled.
		if (area == null){
			visibilityItem.setText("","","");
			visibilityItem.setEnabled(false);
		}
		else{
			// The combo receives the area's own linkVisibilityPolicy attribute together with the
			// inherited policy. defaultIfEmpty turns an empty or null inherited value into "hide",
			// so an area with no ancestor setting still shows "hide" as the inherited value. An
			// inherited value of "always" is passed through unchanged.
			String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(area);
			visibilityItem.setText(area.valueOf("@linkVisibilityPolicy"),StringUtils.defaultIfEmpty(inheritedValue, "hide"),"");
			visibilityItem.setEnabled(true);
		}
		landmarkStatusItem.refresh(models, area, commonParent, null);
		defaultStatusItem.refresh(models, area, commonParent, null);
		protectedItem.refresh(models, area, commonParent, null);
		// The protected row stays enabled even when the area is null. The secure, localized and
		// custom URL name rows below are enabled only for a non-null area.
		protectedItem.setEnabled(true);
		secureItem.refresh(models, area, commonParent, null);
		secureItem.setEnabled(area != null);
		localizedItem.refresh(models, area, commonParent, null);
		localizedItem.setEnabled(area != null);
		customURLNameItem.refresh(models, area, commonParent, null);
		customURLNameItem.setEnabled(area != null);
		// For a read-only project, the name and custom URL name rows are set read-only and the
		// other editable rows are set non-editable. The id row is not changed.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			defaultElementItem.setEditable(false);
			landmarksItem.setEditable(false);
			visibilityItem.setEditable(false);
			landmarkStatusItem.setEditable(false);
			defaultStatusItem.setEditable(false);
			protectedItem.setEditable(false);
			secureItem.setEditable(false);
			localizedItem.setEditable(false);
			customURLNameItem.setReadOnly(true);
		}
	}

	@Override
	public Command getCommand(String attributeName, IMFElement model,
			Object value, boolean isSingleModel) {
		// A null model produces no command.
		if (model == null)
			return null;
		IArea area = (IArea) model;
		// A landmark status change needs a parent landmark elements reference. Without one there
		// is no command. The command is built from the area and viewer alone, so the edited value
		// is not used.
		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
			ILandmarkElementsReference landmarkElementsReference = area
					.getParentLandmarkElementsReference();
			if (landmarkElementsReference == null) {
				return null;
			}
			return new ChangeLandmarkStatusCommand(area, getEditPartViewer());
		} else if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			IDefaultElementReference parentDefaultElementReference = area
					.getParentDefaultElementReference();
			if (parentDefaultElementReference == null) {
				return null;
			}
			// The area becomes the new default only when the value is Boolean.TRUE. False, null or
			// other values pass null to the command.
			return new ChangeDefaultStatusCommand(
					parentDefaultElementReference,
					Boolean.TRUE.equals(value) ? area : null,
					getEditPartViewer());
		}
		// Other attributes fall through to the superclass's three-argument getCommand, and
		// isSingleModel is dropped.
		return super.getCommand(attributeName, model, value);
	}
}
