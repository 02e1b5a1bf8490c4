/*
 * Shows a combo for one attribute, with allowed values and display labels that subclasses supply
 * through setValues and setLabels. On each refresh the attribute is read from the current model
 * and passed, with those arrays, to the superclass setItems.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;

import java.util.List;

public class EnumPropertyItem
extends ComboPropertyItem {
    public final String attrName;
    /**
     * Passed as the last argument to setItems on every refresh.
     */
    protected final String emptyInheritedLabel;
    private String[] values;
    private String[] labels;

    public EnumPropertyItem(String attrName, String label, String emptyInheritedLabel, int externalEditorsCount) {
        super(attrName, label, externalEditorsCount);
        this.attrName = attrName;
        this.emptyInheritedLabel = emptyInheritedLabel;
        // An invalid value shows the error overlay icon with the tooltip "Invalid value".
        this.registerIconImage(ComboPropertyItem.Status.ERROR, MFImages.ERROR_OVR.get());
        this.registerIconToolTipText(ComboPropertyItem.Status.ERROR, "Invalid value");
        // Start with empty arrays so a refresh before a subclass sets its own arrays never passes
        // null.
        this.setLabels(new String[0]);
        this.setValues(new String[0]);
    }

    protected final String[] getLabels() {
        return this.labels;
    }

    protected final String[] getValues() {
        return this.values;
    }

    protected final void setLabels(String[] labels) {
        this.labels = labels;
    }

    protected final void setValues(String[] values) {
        this.values = values;
    }

    @Override
    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
        // With no model the value is "". The inherited value passed is always empty.
        String value = model != null ? model.valueOf('@' + this.attrName) : "";
        this.setItems(this.values, this.labels, value, "", this.emptyInheritedLabel);
    }
}
