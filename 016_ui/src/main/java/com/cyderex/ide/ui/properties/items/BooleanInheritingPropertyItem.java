/*
 * A boolean property item whose control is enabled only while the item is editable and the
 * selected element's parent is unchecked. Its state counts as checked when the element or any of
 * its ancestors is checked. Before each refresh it recomputes whether the parent is unchecked.
 * After the refresh it re-applies enablement only if that flag changed. setEnabledCtrl stores the
 * requested editability instead of applying it, so updateEnabledCtrl can combine both inputs.
 */
package com.cyderex.ide.ui.properties.items;

import static com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
import static com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;

import java.util.List;

/**
 * Property item of type boolean, reflect the inheritance representation
 * {@link TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink}.
 * 
 */
public class BooleanInheritingPropertyItem extends NewBooleanPropertyItem {

	/**
	 * Last editability requested through setEnabledCtrl, kept so a later change of the parent flag
	 * can be combined with it.
	 */
	private boolean requiredCtrlEditable;
	/**
	 * Parent flag as of the last post-refresh; it starts false like isUncheckedParent, so the
	 * control is first updated only once the parent is found unchecked.
	 */
	private boolean isUncheckedParentOld;

	/**
	 * False whenever no single model is selected.
	 */
	private boolean isUncheckedParent;

	public BooleanInheritingPropertyItem(IClipboardAttributeDescriptor attDescr, int externalEditorsCount) {
		super(attDescr, externalEditorsCount);
	}

	public BooleanInheritingPropertyItem(String name, String label, int externalEditorsCount) {
		super(name, label, externalEditorsCount);
	}

	@Override
	protected void setEnabledCtrl(boolean enabled) {
		requiredCtrlEditable = enabled;
		updateEnabledCtrl();
	}

	/**
	 * Enables the control only if it is editable and the parent is unchecked.
	 */
	private final void updateEnabledCtrl() {
		super.setEnabledCtrl(requiredCtrlEditable && isUncheckedParent);
	}

	@Override
	protected final void handlePreRefresh(
		List<IMFElement> models,
		IMFElement singleModel,
		IMFElement commonRootModel,
		Object data) {
		super.handlePreRefresh(models, singleModel, commonRootModel, data);
		// The recursive getSingleState climbs all ancestors, so any checked ancestor makes this
		// false; a null parent yields UNCHECKED, so a top-level element counts as having an
		// unchecked parent.
		isUncheckedParent =
			(singleModel != null)
				&& (UNCHECKED == getSingleState(singleModel.getParentElement(), null));
	}

	@Override
	protected void handlePostRefresh(
		List<IMFElement> models,
		IMFElement singleModel,
		IMFElement commonRootModel,
		Object data) {
		// An unchanged flag needs no update, since editability changes already go through
		// setEnabledCtrl directly.
		if (isUncheckedParentOld == isUncheckedParent) return;
		updateEnabledCtrl();
		isUncheckedParentOld = isUncheckedParent;
	}

	/**
	 * The state is checked if the element or one of its ancestors is checked.
	 */
	@Override
	protected State getSingleState(IMFElement model, Object data) {
		// A null model ends the recursion once it climbs past the root.
		if (model == null) return UNCHECKED;
		State state = super.getSingleState(model, data);
		if (state == CHECKED) {
			return state;
		}

		IMFElement parentModel = model.getParentElement();
		if (parentModel != null) {
			// One level per call, e.g. element unchecked, parent unchecked, grandparent checked
			// gives CHECKED.
			state = getSingleState(parentModel, data);
			if (state == CHECKED) {
				return state;
			}
		}

		return UNCHECKED;
	}

}
