/*
 * Builds and refreshes a property-sheet section for a model element's AJAX attributes: computation
 * mode, AJAX for expanded flows, a tooltip group and a drag-and-drop group. createControls must
 * run before refresh, because it creates every item that refresh later uses, each bound to an
 * attribute name and laid out in one shared grid composite. On refresh, each item reloads from the
 * current selection, and three checkbox states then decide whether the items that depend on them
 * are enabled. When the project is not editable, a final pass locks all fifteen editing items.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ComputationMode;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.OutgoingNoTransportLinkPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ViewComponentAJAXPropertySection extends
        AbstractWebMLPropertySection implements IBulkSection {
    
    /**
     * Each item field is null until createControls assigns it, so refresh depends on
     * createControls having run first on this instance.
     */
    private ComboPropertyItem computationModeItem;
    private NewBooleanPropertyItem enableAjaxForExpandedLinks;
    private SeparatorPropertyItem tooltipSep;
    private NewBooleanPropertyItem tooltipEnabledItem;
    private ComboPropertyItem tooltipElementItem;
    private OutgoingNoTransportLinkPropertyItem tooltipEventItem;
    private ComboPropertyItem tooltipEventTypeItem;
    private TextFieldPropertyItem tooltipWidthItem;
    private TextFieldPropertyItem tooltipHeightItem;
    private TextFieldPropertyItem tooltipClassNameItem;
    private NewBooleanPropertyItem tooltipAutoResizingItem;
    private SeparatorPropertyItem dragSep;
    private NewBooleanPropertyItem dragEnabledItem;
    private OutgoingNoTransportLinkPropertyItem dragEventItem;
    private NewBooleanPropertyItem dropEnabledItem;
    private OutgoingNoTransportLinkPropertyItem dropEventItem;
    private TextFieldPropertyItem dropHoverClassItem;

    
    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // One value is passed as the last constructor argument to every non-separator item below,
        // so changing it here changes all of them at once.
        int externalEditorsCount = 2;
        computationModeItem = new ComboPropertyItem(AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY.getAttributeName(), AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY.getLabel(), externalEditorsCount);
        computationModeItem.createControls(gridComposite, this);
        // The trailing "" and "<Auto>" pair is repeated in refresh's setText call, so the two
        // calls must be changed together.
        computationModeItem.setItems(ComputationMode.VALUES, ComputationMode.LABELS, ComputationMode.VALUES[0], "", "<Auto>");
        computationModeItem.setEnabled(true);
        enableAjaxForExpandedLinks = new NewBooleanPropertyItem("ajaxEnableExpandedLinks", "Enable AJAX for expanded flows", externalEditorsCount) {
        	/**
        	 * An empty attribute value is treated as checked.
        	 */
            @Override
        	protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
        		// Only an exact empty string takes this branch, and "@" plus the attribute name
        		// forms the path handed to valueOf; any other value is decided by the inherited
        		// logic.
        		if("".equals(model.valueOf("@" + attrName))) {
        			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
        		}
        		return super.getSingleState(model, data);
        	}
        };
        enableAjaxForExpandedLinks.createControls(gridComposite, this);
        tooltipSep = new SeparatorPropertyItem("Tooltip");
        tooltipSep.createControls(gridComposite, this);
        tooltipEnabledItem = new NewBooleanPropertyItem("ajaxTooltipEnabled", "Enable Tooltip", externalEditorsCount);
        tooltipEnabledItem.createControls(gridComposite, this);
        tooltipElementItem = new ComboPropertyItem("ajaxTooltipElement", "Tooltip Position", externalEditorsCount, true);
        tooltipElementItem.createControls(gridComposite, this);
        registerDefaultErrorIcons(tooltipElementItem, "Invalid value", "");
        
		// fill tooltip positions list
		String[] tooltipElementLabels = new String[] { 
				"On Flow",
				"On Attributes", 
				"Custom" ,
					};
		// Values pair with the labels above by index, so "On Flow" stores "", "On Attributes"
		// stores "row" and "Custom" stores "custom"; reordering one array without the other
		// mislabels stored values.
		String[] tooltipElementValues = new String[] { 
				"", 
				"row",
				"custom",
					};
		// The default "" selects "On Flow", the first label.
		tooltipElementItem.setItems(tooltipElementValues, tooltipElementLabels, "", "", "<Undefined>");
        tooltipElementItem.setEnabled(true);
        
        tooltipEventItem = new OutgoingNoTransportLinkPropertyItem("ajaxTooltipEvent", "Tooltip Event", externalEditorsCount);
        tooltipEventItem.createControls(gridComposite, this);
        tooltipEventTypeItem = new ComboPropertyItem("ajaxTooltipEventType", "Tooltip Event Type", externalEditorsCount, true);
        tooltipEventTypeItem.createControls(gridComposite, this);
        registerDefaultErrorIcons(tooltipEventTypeItem, "Invalid value", "");
        
		String tooltipEventTypeLabels[] = new String[] { "On Mouse Over",
	    		"On Click", "On Double Click" };
		// Index pairing again: "On Mouse Over" stores "", "On Click" stores "click", "On Double
		// Click" stores "doubleClick".
		String tooltipEventTypeValues[] = new String[] { "", "click",
				"doubleClick" };
		// tooltipEventTypeValues[0] is "", so the default shown is "On Mouse Over".
		tooltipEventTypeItem.setItems(tooltipEventTypeValues, tooltipEventTypeLabels, tooltipEventTypeValues[0], "", "<Undefined>");
        tooltipEventTypeItem.setEnabled(true);
        
        tooltipWidthItem = new TextFieldPropertyItem("ajaxTooltipWidth", "Tooltip Width", false, externalEditorsCount);
        tooltipWidthItem.createControls(gridComposite, this);
        tooltipHeightItem = new TextFieldPropertyItem("ajaxTooltipHeight", "Tooltip Height", false, externalEditorsCount);
        tooltipHeightItem.createControls(gridComposite, this);
        tooltipClassNameItem = new TextFieldPropertyItem("ajaxTooltipClassName", "Tooltip Class Name", false, externalEditorsCount);
        tooltipClassNameItem.createControls(gridComposite, this);
        tooltipAutoResizingItem = new NewBooleanPropertyItem("ajaxTooltipAutoResizing", "Tooltip Auto Resizing", externalEditorsCount);
        tooltipAutoResizingItem.createControls(gridComposite, this);
       
        // Drag and drop each get their own enabling checkbox, so refresh gates them independently.
        dragSep = new SeparatorPropertyItem("Drag and Drop");
        dragSep.createControls(gridComposite, this);
        dragEnabledItem = new NewBooleanPropertyItem("ajaxDragEnabled", "Enable Drag", externalEditorsCount);
        dragEnabledItem.createControls(gridComposite, this);
        dragEventItem = new OutgoingNoTransportLinkPropertyItem("ajaxDragEvent", "Drag Event", externalEditorsCount);
        dragEventItem.createControls(gridComposite, this);
       
        dropEnabledItem = new NewBooleanPropertyItem("ajaxDropEnabled", "Enable Drop", externalEditorsCount);
        dropEnabledItem.createControls(gridComposite, this);
        dropEventItem = new OutgoingNoTransportLinkPropertyItem("ajaxDropEvent", "Drop Event", externalEditorsCount);
        dropEventItem.createControls(gridComposite, this);
        dropHoverClassItem = new TextFieldPropertyItem("ajaxDropHoverClass", "Hover Class", false, externalEditorsCount);
        dropHoverClassItem.createControls(gridComposite, this);
    }
    
    /**
     * Order matters here: each checkbox is refreshed before its state is read, so the enablement
     * of its dependent items reflects the current selection rather than the previous one.
     */
    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    	enableAjaxForExpandedLinks.refresh(models, model, commonParent, null);
        enableAjaxForExpandedLinks.setEnabled(true);
    	computationModeItem.refresh(models, model, commonParent, null);
    	// With no single model the combo is given "", and otherwise it is given the element's raw
    	// computation-mode attribute value.
    	computationModeItem.setText((model != null) ? model.valueOf("@" + AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY.getAttributeName()) : "", "", "<Auto>");
        computationModeItem.setEnabled(true);
    	tooltipEnabledItem.refresh(models, model, commonParent, null);
        tooltipEnabledItem.setEnabled(true);
        // The tooltip group is enabled only when the checkbox is both enabled and CHECKED; any
        // other state, such as unchecked, turns off every tooltip item below.
        boolean enabledToolTipGroup = tooltipEnabledItem.isEnabled() && tooltipEnabledItem.getState() == TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
        
        tooltipElementItem.refresh(models, model, commonParent, null);
        tooltipElementItem.setEnabled(enabledToolTipGroup);
        
        tooltipEventItem.refresh(models, model, commonParent, null);
        // Link items additionally need a non-null model, while the other tooltip items follow the
        // checkbox alone.
        tooltipEventItem.setEnabled(enabledToolTipGroup && model != null);
        tooltipEventTypeItem.refresh(models, model, commonParent, null);
        tooltipEventTypeItem.setEnabled(enabledToolTipGroup);
        
        tooltipWidthItem.refresh(models, model, commonParent, null);
        tooltipWidthItem.setEnabled(enabledToolTipGroup);
        tooltipHeightItem.refresh(models, model, commonParent, null);
        tooltipHeightItem.setEnabled(enabledToolTipGroup);
        tooltipClassNameItem.refresh(models, model, commonParent, null);
        tooltipClassNameItem.setEnabled(enabledToolTipGroup);
        tooltipAutoResizingItem.refresh(models, model, commonParent, null);
        tooltipAutoResizingItem.setEnabled(enabledToolTipGroup);
        
        dragEnabledItem.refresh(models, model, commonParent, null);
        dragEnabledItem.setEnabled(true);
        // Same gate as the tooltip group, applied to the drag event only.
        boolean enabledDrag = dragEnabledItem.isEnabled() && dragEnabledItem.getState() == TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
        
        dragEventItem.refresh(models, model, commonParent, null);
        dragEventItem.setEnabled(enabledDrag && model != null);
        dropEnabledItem.refresh(models, model, commonParent, null);
        dropEnabledItem.setEnabled(true);
        // The drop gate controls both the drop event and the hover class, independently of the
        // drag checkbox.
        boolean enabledDrop = dropEnabledItem.isEnabled() && dropEnabledItem.getState() == TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
        dropEventItem.refresh(models, model, commonParent, null);
        // As with the other link items, a null model keeps this disabled even when drop is
        // checked.
        dropEventItem.setEnabled(enabledDrop && model != null);
        
        dropHoverClassItem.refresh(models, model, commonParent, null);
        // Unlike the drop event link, the hover class field has no null-model check.
        dropHoverClassItem.setEnabled(enabledDrop);
       
        // The lock runs after all enabling; text fields are locked through setReadOnly(true), and
        // the other items through setEditable(false).
        if (!isEditableProject) {
        	computationModeItem.setEditable(false);
			enableAjaxForExpandedLinks.setEditable(false);
            tooltipEnabledItem.setEditable(false); 
            tooltipElementItem.setEditable(false); 
            tooltipEventItem.setEditable(false);
            tooltipEventTypeItem.setEditable(false);
            tooltipWidthItem.setReadOnly(true);
            tooltipHeightItem.setReadOnly(true);
            tooltipClassNameItem.setReadOnly(true);
            tooltipAutoResizingItem.setEditable(false);
            dragEnabledItem.setEditable(false); 
            dragEventItem.setEditable(false);
            dropEnabledItem.setEditable(false); 
            dropEventItem.setEditable(false);
            dropHoverClassItem.setReadOnly(true);
        }
    }
    

}
