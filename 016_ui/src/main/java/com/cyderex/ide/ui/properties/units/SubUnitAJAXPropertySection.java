/*
 * Builds and updates a property page with three groups of AJAX settings for a sub-unit model
 * element: events, autocomplete and upload. createControls creates every item once into one shared
 * grid and must run before refresh, because refresh uses the item fields without null checks.
 * refresh reloads each item from the model. It then enables each group from two inputs: what the
 * sub-unit's component type allows, and the group's own "enabled" attribute. Last, it locks or
 * unlocks editing according to whether the project is editable.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.OutgoingNoTransportLinkPropertyItem;
import com.cyderex.ide.ui.properties.items.PagePropertyItem;
import com.cyderex.ide.ui.properties.items.WebMLIdRefByXPathPropertyItem;
import com.cyderex.ide.units.core.ISubComponentType;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;

public final class SubUnitAJAXPropertySection extends AbstractWebMLPropertySection{
	
	/**
	 * Event group items. The first constructor argument of each item matches the attribute that
	 * refresh reads for the group switch, for example ajaxEventEnabled.
	 */
	private SeparatorPropertyItem eventsSep;
	private NewBooleanPropertyItem eventEnabledItem;
	private ComboPropertyItem eventTypeItem;
	private OutgoingNoTransportLinkPropertyItem eventEventItem;
	private NewBooleanPropertyItem eventIndicatorItem;
	
	/**
	 * Autocomplete group items. All except the enabling checkbox are enabled only when the whole
	 * group is enabled.
	 */
	private SeparatorPropertyItem autocompleteSep;
	private NewBooleanPropertyItem autocompleteEnabledItem;
	private ComboPropertyItem autocompleteTypeItem;
	private OutgoingNoTransportLinkPropertyItem autocompleteEventItem;
	private WebMLIdRefByXPathPropertyItem autocompleteDependingItem;
	private NewBooleanPropertyItem autocompleteIndicatorItem;
	private TextFieldPropertyItem autocompleteTokensItem;
	private TextFieldPropertyItem autocompleteMinCharsItem;
	private TextFieldPropertyItem autocompleteUpdateElementItem;
	private TextFieldPropertyItem autocompleteAfterUpdateElementItem;
	
	/**
	 * Upload group items. These follow the same enabling rule as the other two groups.
	 */
	private SeparatorPropertyItem ajaxUploadSep;
	private NewBooleanPropertyItem ajaxUploadEnabledItem;
	private PagePropertyItem ajaxUploadPageItem;
	private TextFieldPropertyItem ajaxUploadPageWidthItem;
	private TextFieldPropertyItem ajaxUploadPageHeightItem;
		
	@Override
	public final void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The superclass controls are set up first, so that getWidgetHelper and the section that
		// each item registers with are ready.
		super.createControls(parent, aTabbedPropertySheetPage);

		// Every item below adds its controls to this single composite, in the order the items are
		// created here.
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		// The same count goes to each item constructor, so all rows of the three groups share one
		// setting.
		int externalEditorsCount = 3;
		
		//Events
		eventsSep = new SeparatorPropertyItem("Events");
		eventsSep.createControls(gridComposite, this);	
		
		eventEnabledItem = new NewBooleanPropertyItem("ajaxEventEnabled", "Enable Event", externalEditorsCount);
		eventEnabledItem.createControls(gridComposite, this);		
		
		// No choices are given here. fillEventTypeItem sets the choices on every refresh.
		eventTypeItem = new ComboPropertyItem("ajaxEventType", "Event Type", externalEditorsCount, true);
		eventTypeItem.createControls(gridComposite, this);
		this.registerDefaultErrorIcons(eventTypeItem, "Invalid value", "");		
		// This starting state is overridden by refresh, which enables the combo only when the
		// events group is enabled.
		eventTypeItem.setEnabled(true);
		
		eventEventItem = new OutgoingNoTransportLinkPropertyItem("ajaxEventEvent", "Event Event", externalEditorsCount);
		eventEventItem.createControls(gridComposite, this);
		
		eventIndicatorItem = new NewBooleanPropertyItem("ajaxEventIndicator", "Event Indicator", externalEditorsCount);
		eventIndicatorItem.createControls(gridComposite, this);
		
		//Autocompletion
		autocompleteSep = new SeparatorPropertyItem("Autocomplete");
		autocompleteSep.createControls(gridComposite, this);		
		
		autocompleteEnabledItem = new NewBooleanPropertyItem("ajaxAutocompleteEnabled", "Enable Autocompletion", externalEditorsCount);
		autocompleteEnabledItem.createControls(gridComposite, this);		
		
		autocompleteTypeItem = new ComboPropertyItem("ajaxAutocompleteType", "Autocompletion Type", externalEditorsCount, true);
		autocompleteTypeItem.createControls(gridComposite, this);
		this.registerDefaultErrorIcons(autocompleteTypeItem, "Invalid value", "");
		// Labels and values are parallel arrays matched by index. "Normal" pairs with the first
		// value and "Selection Field" with "selectionField".
		String[] autocompleteTypeLabels = new String[] {"Normal", "Selection Field"};
		String[] autocompleteTypeValues = new String[] {"", "selectionField"};
		// The default passed is the first value, the one paired with "Normal". Unlike the event
		// type, these choices are set once, at creation.
		autocompleteTypeItem.setItems(autocompleteTypeValues, autocompleteTypeLabels, autocompleteTypeValues[0], "", "<Undefined>");		
		autocompleteTypeItem.setEnabled(true);
		
		autocompleteEventItem = new OutgoingNoTransportLinkPropertyItem("ajaxAutocompleteEvent", "Autocompletion Event", externalEditorsCount);
		autocompleteEventItem.createControls(gridComposite, this);
		
		Image fieldImg =  ValidationImage.COMPANION_PROPERTY.get();
		
		// An anonymous subclass overrides createAction so that the go-to action is a
		// GoToElementByIdRefAction built from this item's attribute name. The same image is used
		// for both image arguments. The XPath is not set here; refresh supplies it for each model.
		autocompleteDependingItem = new WebMLIdRefByXPathPropertyItem("ajaxAutocompleteDepending", "Depends on Field", "Choose Depends on field:", 2, externalEditorsCount ,"Go to depending Field", fieldImg, fieldImg) {
			protected GoToMFElementAction createAction(IWorkbenchPart part,IMFElement element) throws IllegalArgumentException,SecurityException, InstantiationException,IllegalAccessException, InvocationTargetException,NoSuchMethodException {
				return new GoToElementByIdRefAction(part, element, getAttributeName());
			}
			
		};		
		autocompleteDependingItem.createControls(gridComposite, this);
		
		autocompleteIndicatorItem = new NewBooleanPropertyItem("ajaxAutocompleteIndicator", "Autocomplete Indicator", externalEditorsCount);
		autocompleteIndicatorItem.createControls(gridComposite, this);
		
		autocompleteTokensItem = new TextFieldPropertyItem("ajaxAutocompleteTokens","Autocomplete Tokens",false, externalEditorsCount);
		autocompleteTokensItem.createControls(gridComposite, this);
		
		autocompleteMinCharsItem = new TextFieldPropertyItem("ajaxAutocompleteMinChars","Autocomplete Min Chars",false, externalEditorsCount);
		autocompleteMinCharsItem.createControls(gridComposite, this);
		
		autocompleteUpdateElementItem = new TextFieldPropertyItem("ajaxAutocompleteUpdateElement","Autoc. Update Callback",false, externalEditorsCount);
		autocompleteUpdateElementItem.createControls(gridComposite, this);
		
		autocompleteAfterUpdateElementItem = new TextFieldPropertyItem("ajaxAutocompleteAfterUpdateElement","Autoc. After Update Callback",false, externalEditorsCount);
		autocompleteAfterUpdateElementItem.createControls(gridComposite, this);
		
		//AJAX Upload
		ajaxUploadSep = new SeparatorPropertyItem("Upload");
		ajaxUploadSep.createControls(gridComposite, this);		
		
		ajaxUploadEnabledItem = new NewBooleanPropertyItem("ajaxUploadEnabled", "Upload Enabled", externalEditorsCount);
		ajaxUploadEnabledItem.createControls(gridComposite, this);		
		
		// The page image is passed for both image arguments, as the field image is above.
		ajaxUploadPageItem = new PagePropertyItem("ajaxUploadPage", "Upload Page", true, false,false, externalEditorsCount, "Go to Page", WebMLImages.PAGE.get(), WebMLImages.PAGE.get());
		ajaxUploadPageItem.createControls(gridComposite, this);
		
		ajaxUploadPageWidthItem = new TextFieldPropertyItem("ajaxUploadPageWidth","Upload Page Width",false, externalEditorsCount);
		ajaxUploadPageWidthItem.createControls(gridComposite, this);
		
		ajaxUploadPageHeightItem = new TextFieldPropertyItem("ajaxUploadPageHeight","Upload Page Height",false, externalEditorsCount);
		ajaxUploadPageHeightItem.createControls(gridComposite, this);
	}
	
	/**
	 * Works in three passes. It first works out which groups the sub-unit type allows. It then
	 * refreshes each item from the model and sets whether that item is enabled. Finally it sets
	 * whether each item can be edited.
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		
		// checkNotNull throws NullPointerException when the file's project has no supported
		// component type. refresh then stops before any item is touched.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(rootElement).getProject()));
		boolean enableEvents = false;
		boolean enableAutocomplete = false;
		boolean enableUpload = false;
		// For a model that is not an ISubUnit, all three flags stay false, which disables every
		// group together with its enabling checkbox.
		if(model instanceof ISubUnit){
			ISubComponentType subUnitType = UnitHelper.getSubComponentType((ISubUnit) model,componentsProjectType); 
			enableEvents = subUnitType.isEnableAjaxEvents();
			enableAutocomplete = subUnitType.isEnableAjaxAutocomplete();
			enableUpload = subUnitType.isEnableAjaxUpload();
		}		
		
		
		eventEnabledItem.refresh(models, model, commonParent, null);
		// The enabling checkbox depends only on the type. It stays usable even while its group is
		// switched off, so the user can switch the group on.
		eventEnabledItem.setEnabled(enableEvents);
		// The group is enabled only if the attribute text is exactly "true" and the type allows
		// events. For example, if the type allows events but the attribute holds any other value,
		// only the checkbox is enabled.
		boolean enabledEventsGroup = "true".equals(model.valueOf("@ajaxEventEnabled")) && enableEvents;
		
		// The combo's choices are reapplied before the combo itself is refreshed from the model.
		this.fillEventTypeItem(model);
		eventTypeItem.refresh(models, model, commonParent, null);
		eventTypeItem.setEnabled(enabledEventsGroup);
		
		eventEventItem.refresh(models, model, commonParent, null);
		eventEventItem.setEnabled(enabledEventsGroup);
		
		eventIndicatorItem.refresh(models, model, commonParent, null);
		eventIndicatorItem.setEnabled(enabledEventsGroup);
		
		
		autocompleteEnabledItem.refresh(models, model, commonParent, null);
		autocompleteEnabledItem.setEnabled(enableAutocomplete);
		// This uses the same rule as the events group, but with the ajaxAutocompleteEnabled
		// attribute and the type's autocomplete flag.
		boolean enabledAutocompleteGroup = "true".equals(model.valueOf("@ajaxAutocompleteEnabled")) && enableAutocomplete;
		
		autocompleteTypeItem.refresh(models, model, commonParent, null);
		autocompleteTypeItem.setEnabled(enabledAutocompleteGroup);
		
		autocompleteEventItem.refresh(models, model, commonParent, null);
		autocompleteEventItem.setEnabled(enabledAutocompleteGroup);
		
		// The XPath comes from the current model and must be set before this item's refresh.
		// Otherwise the refresh would use the XPath from the previously shown model.
		autocompleteDependingItem.setXPath(SubUnitClipboardHandler.getAjaxAutocompleteDependingXPath(model));
		autocompleteDependingItem.refresh(models, model, commonParent, null);
		autocompleteDependingItem.setEnabled(enabledAutocompleteGroup);
		
		autocompleteIndicatorItem.refresh(models, model, commonParent, null);
		autocompleteIndicatorItem.setEnabled(enabledAutocompleteGroup);
		
		autocompleteTokensItem.refresh(models, model, commonParent, null);
		autocompleteTokensItem.setEnabled(enabledAutocompleteGroup);
		
		autocompleteMinCharsItem.refresh(models, model, commonParent, null);
		autocompleteMinCharsItem.setEnabled(enabledAutocompleteGroup);
		
		autocompleteUpdateElementItem.refresh(models, model, commonParent, null);
		autocompleteUpdateElementItem.setEnabled(enabledAutocompleteGroup);
		
		autocompleteAfterUpdateElementItem.refresh(models, model, commonParent, null);
		autocompleteAfterUpdateElementItem.setEnabled(enabledAutocompleteGroup);
		
		
		ajaxUploadEnabledItem.refresh(models, model, commonParent, null);
		ajaxUploadEnabledItem.setEnabled(enableUpload);
		// This uses the same rule again, with ajaxUploadEnabled and the type's upload flag.
		boolean enabledUploadGroup = "true".equals(model.valueOf("@ajaxUploadEnabled")) && enableUpload;
		
		ajaxUploadPageItem.refresh(models, model, commonParent, null);
		ajaxUploadPageItem.setEnabled(enabledUploadGroup);
		
		ajaxUploadPageWidthItem.refresh(models, model, commonParent, null);
		ajaxUploadPageWidthItem.setEnabled(enabledUploadGroup);
		
		ajaxUploadPageHeightItem.refresh(models, model, commonParent, null);
		ajaxUploadPageHeightItem.setEnabled(enabledUploadGroup);
		
		// Text fields are locked with setReadOnly and all other items with setEditable(false)
		// for read-only projects, and unlocked otherwise.
		eventEnabledItem.setEditable(isEditableProject);
		eventTypeItem.setEditable(isEditableProject);
		eventEventItem.setEditable(isEditableProject);
		eventIndicatorItem.setEditable(isEditableProject);

		autocompleteEnabledItem.setEditable(isEditableProject);
		autocompleteTypeItem.setEditable(isEditableProject);
		autocompleteEventItem.setEditable(isEditableProject);
		autocompleteDependingItem.setEditable(isEditableProject);
		autocompleteIndicatorItem.setEditable(isEditableProject);

		// setReadOnly takes the inverted flag. For example, an editable project passes false,
		// which leaves these text fields writable.
		autocompleteTokensItem.setReadOnly(!isEditableProject);
		autocompleteMinCharsItem.setReadOnly(!isEditableProject);
		autocompleteUpdateElementItem.setReadOnly(!isEditableProject);
		autocompleteAfterUpdateElementItem.setReadOnly(!isEditableProject);

		ajaxUploadEnabledItem.setEditable(isEditableProject);
		ajaxUploadPageItem.setEditable(isEditableProject);
		// The two upload size fields are text fields, so they use setReadOnly. The upload page
		// item, like the other non-text items, uses setEditable.
		ajaxUploadPageWidthItem.setReadOnly(!isEditableProject);
		ajaxUploadPageHeightItem.setReadOnly(!isEditableProject); 	
	}
	
	/**
	 * Sets five event choices, paired by index. "On Change" pairs with the first value, which is
	 * also the default. The other four labels pair with lowercase event names such as "blur".
	 * Because refresh calls this every time, any other choices are replaced.
	 */
	private void fillEventTypeItem(IMFElement model) {
		String[] eventTypeLabels = new String[] {"On Change", "On Blur", "On Focus", "On Keypress", "On KeyUp"};
		String[] eventTypeValues = new String[] {"", "blur", "focus", "keypress", "keyup"};
		eventTypeItem.setItems(eventTypeValues, eventTypeLabels, eventTypeValues[0], "", "<Undefined>");
	}	

}
