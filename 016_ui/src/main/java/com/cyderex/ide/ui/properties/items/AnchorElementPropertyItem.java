/*
 * Shows, as a labelled text field, an element tied to a parameter flow, with the subclass choosing
 * which element through computeAnchorElement. On each refresh the label becomes the main label
 * plus the element's generic type name, and the text becomes the element's own label.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

abstract class AnchorElementPropertyItem extends TextFieldPropertyItem {

	private final String mainLabel;

	public AnchorElementPropertyItem(String mainLabel, int externalEditorsCount) {
		// The property id is this class name plus the lower-cased main label, so "Source" gives
		// "...AnchorElementPropertyItem.source".
		super(new StringBuilder(AnchorElementPropertyItem.class.getName()).append(".").append(mainLabel.toLowerCase()).toString(), "", true, //$NON-NLS-1$
			externalEditorsCount);
		this.mainLabel = mainLabel;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(mainLabel));
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// Assumes the model is an IParameterFlow; the other refresh arguments are not used.
		final IParameterFlow flow = (IParameterFlow) model;
		final IMFElement element = computeAnchorElement(flow);
		final String text = WebMLElementLabelProvider.INSTANCE.getText(element);

		final String labelSuffix;
		// Plugin components get no suffix; any other element adds a space and its generic type
		// text.
		if(element instanceof IPluginComponent) {
			labelSuffix = "";
		}
		else {
			String genericText = WebMLElementLabelProvider.getGenericText(element.getPublicType());
			if(element instanceof IPortDefinition) {
				// Cuts the text from its last "Definition" onward, so a text like "Port
				// Definition" becomes "Port " (with its trailing space kept); i > 0 leaves a text
				// that starts with "Definition" unchanged.
				int i = genericText.lastIndexOf("Definition");
				if(i > 0) {
					genericText = genericText.substring(0, i);
				}
			}
			labelSuffix = new StringBuilder(" ").append(genericText).toString();
		}
		setLabel(new StringBuilder(String.valueOf(mainLabel)).append(labelSuffix).toString());
		setText(text);
	}

	abstract IMFElement computeAnchorElement(IParameterFlow flow);
}
