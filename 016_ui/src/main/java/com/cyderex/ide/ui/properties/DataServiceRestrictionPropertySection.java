/*
 * Edits a data service restriction through a boolean operator combo and a selection expression
 * item. createControls builds both and fills the combo from the operator enum, using the enum's
 * restriction default. refresh casts the selected model to a restriction and reloads both items.
 * It enables the operator combo only while the restriction has no expression, and locks both items
 * on a non-editable project.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.mobile.DataServiceRestrictions;
import com.cyderex.ide.core.operations.DataServiceRestrictionClipboardHandler;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.ui.properties.items.SelectionExpressionPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DataServiceRestrictionPropertySection extends AbstractWebMLPropertySection {

    private ComboPropertyItem defaultPolicyItem;
    private ComboPropertyItem booleanOperatorItem;
    private SelectionExpressionPropertyItem expressionItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // Both items receive the same count.
        int externalEditorsCount = 2;
        
        booleanOperatorItem = new ComboPropertyItem(DataServiceRestrictionClipboardHandler.BOOLEAN_OPERATOR_PROPERTY, externalEditorsCount);
        booleanOperatorItem.createControls(gridComposite, this);
        // The combo's choice list and default are set here at creation time.
        fillItem(booleanOperatorItem, DataServiceRestrictions.BooleanOperator.values(), DataServiceRestrictions.BooleanOperator.getDefaultItemForDataServiceRestriction());
        
        expressionItem = new SelectionExpressionPropertyItem(DataServiceRestrictionClipboardHandler.EXPRESSION_PROPERTY.getAttributeName(), DataServiceRestrictionClipboardHandler.EXPRESSION_PROPERTY.getLabel(), externalEditorsCount);
        expressionItem.setSupportIfNullProperty(false);
        expressionItem.createControls(gridComposite, this);
    }

    /**
     * Values are enum codes and labels are enum labels, kept in the given order. checkState throws
     * IllegalStateException when the default's code is missing, which includes an empty enumItems
     * array.
     */
    static void fillItem(ComboPropertyItem item, DataServiceRestrictions.IEnumItem[] enumItems, DataServiceRestrictions.IEnumItem defaultEnumItem) {
        List<String> values = Lists.newArrayList();
        List<String> labels = Lists.newArrayList();
        for (DataServiceRestrictions.IEnumItem enumItem : enumItems) {
            values.add(enumItem.getCode());
            labels.add(enumItem.getLabel());
        }
        Preconditions.checkState(values.contains(defaultEnumItem.getCode()));
        item.setItems(values.toArray(new String[0]), labels.toArray(new String[0]), defaultEnumItem.getCode(), "", "");
    }    
    
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
            boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
	    // The cast requires a restriction. A null model passes the cast but fails at valueOf.
	    IDataServiceRestriction restriction = (IDataServiceRestriction) model;
	    booleanOperatorItem.refresh(models, restriction, commonParent, null);
	    // Strings.isNullOrEmpty treats a missing and an empty expression alike, so the operator
	    // combo is enabled only when there is no expression.
	    booleanOperatorItem.setEnabled(Strings.isNullOrEmpty(restriction.valueOf("@expression")));
        expressionItem.refresh(models, restriction, commonParent, null);
        if (!isEditableProject) {
            booleanOperatorItem.setEditable(false);
            expressionItem.setEditable(false);
        }
    }

}
