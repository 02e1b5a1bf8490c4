/*
 * Builds the expandable "AMD" details section of the resources page: a combo for the AMD support
 * type and a text field for exported variables, both editing the single selected ResourceModel.
 * User edits go through performSupportType and performVariables. These write to the model only
 * when the part is enabled and a resource is selected, and they notify the page only when the
 * setter reports a change. doUpdate works in the other direction: it pushes model state into the
 * widgets and recomputes the enabled flag.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.styles.internal.core.AMDSupportType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class AMDPart extends AbstractResourceDetailsPart {

    /**
     * Combo items in enum declaration order. TYPE_LABEL_TO_INDEX maps each label back to its
     * position in this array.
     */
    private static final String[] TYPE_LABELS;
    private static final Map<String, Integer> TYPE_LABEL_TO_INDEX;
    
    static {
        Map<String, Integer> map = Maps.newHashMap();
        List<String> labels = Lists.newArrayList();
        for (AMDSupportType a: AMDSupportType.values()) {
            labels.add(a.label);
            // map.size() before the put equals the current position, so the first label maps to 0,
            // the second to 1, and so on.
            map.put(a.label, map.size());
        }
        TYPE_LABELS = labels.toArray(new String[0]);
        TYPE_LABEL_TO_INDEX = Collections.unmodifiableMap(map);
    }

    
    AMDPart(ResourcesPage resourcesPage) {
        // Titled "AMD", can be expanded, and starts collapsed.
        super(resourcesPage, "AMD", true, false);
    }

    private Text variablesText;
    /**
     * Set by doUpdate. Both perform methods check it, so edits are ignored on read-only pages and
     * inherited resources.
     */
    private boolean enabled;
    private CCombo2 typeCombo;
    
    @Override
    void fillContentPanel(Composite parent, FormToolkit toolkit) {

        Composite contentPanel = new Composite(parent, SWT.NONE);
        contentPanel.setFont(contentPanel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(contentPanel);

        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(contentPanel);

        // Support type
        {
            GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).hint(HEADER_WIDTH, SWT.DEFAULT)
                           .applyTo(toolkit.createLabel(contentPanel, "Support"));
            typeCombo = CCombo2.createFormCCombo2(contentPanel, SWT.BORDER, toolkit);
            typeCombo.setEditable(false);
            typeCombo.setItems(TYPE_LABELS);
            // InternalSelectionAdapter also routes default selection here.
            typeCombo.addSelectionListener(new InternalSelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Selection events are ignored while the combo is disabled.
                    if (!typeCombo.isEnabled()) {
                        return;
                    }
                    int index = typeCombo.getSelectionIndex();
                    AMDSupportType uriType;
                    // A negative index means nothing is selected, which is treated as NONE.
                    // Otherwise the label is looked up at that index, which relies on TYPE_LABELS
                    // matching the combo items.
                    if (index >= 0) {
                        uriType = AMDSupportType.getByLabel(TYPE_LABELS[index]);
                    }
                    else {
                        uriType = AMDSupportType.NONE;
                    }
                    // Throws a NullPointerException before the model is touched if the label
                    // lookup produced null.
                    Preconditions.checkNotNull(uriType);
                    performSupportType(uriType);
                }

            });
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(typeCombo);
        }
        // Variables
        {
            GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).hint(HEADER_WIDTH, SWT.DEFAULT)
                           .applyTo(toolkit.createLabel(contentPanel, "Variables"));
            variablesText = toolkit.createText(contentPanel, "");
            variablesText.setFont(JFaceResources.getTextFont());
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(variablesText);
            // Each text change reported through notifyChanging is forwarded to performVariables.
            TextChangeHelper.install(variablesText, new TextChangeHelper.TextChangeAdapter() {

                @Override
                public void notifyChanging(String text) {
                    performVariables(text);
                }

            });
        }
    }

    private void performSupportType(@Nonnull AMDSupportType amdSupportType) {
        if (!enabled) {
            return;
        }
        ResourceModel rModel = fResourcesPage.getSingleSelectedResourceModel();
        if (rModel == null) {
            return;
        }
        // The setter's return value decides whether the page is told about a change; false skips
        // the notification.
        if (!rModel.setAmdSupport(amdSupportType)) {
            return;
        }
        fResourcesPage.notifiyModelChanged();
    }

    private void performVariables(String newVariables) {
        if (!enabled) {
            return;
        }
        ResourceModel rModel = fResourcesPage.getSingleSelectedResourceModel();
        if (rModel == null) {
            return;
        }
        if (!rModel.setAmdExportedVars(newVariables)) {
            return;
        }
        fResourcesPage.notifiyModelChanged();
    }

    @Override
    void doDispose() {
        //nothing to do
    }

    @Override
    void doUpdate() {
        ResourceModel resourceModel = fResourcesPage.getSingleSelectedResourceModel();
        // Editable only when the page is writable and the selection is absent or not inherited.
        // With no selection the flag is true, but the perform methods then stop on the null model.
        enabled = !fResourcesPage.isReadOnly()
                  && (resourceModel == null || !resourceModel.isInherited);
        // With no selected resource, the combo shows NONE.
        AMDSupportType amdSupport = resourceModel!=null ? resourceModel.getAmdSupport(): AMDSupportType.NONE;
        Preconditions.checkNotNull(amdSupport);
        Integer idx = TYPE_LABEL_TO_INDEX.get(amdSupport.label);
        // A support type whose label is not in the table clears the selection and shows NONE's
        // label as text instead.
        if (idx != null) {
            typeCombo.select(idx);
        } else {
            typeCombo.select(-1);
            typeCombo.setText(AMDSupportType.NONE.label);
        }
        typeCombo.setEnabled(enabled);
        if (resourceModel != null) {
            TextChangeHelper.setText(variablesText, resourceModel.getAmdExportedVars());
        }
        else {
            // With no selection, the field is simply cleared.
            variablesText.setText("");
        }
        // Variables can be edited only for MANUAL support. For example, a writable, non-inherited
        // resource set to NONE shows the field disabled.
        variablesText.setEnabled(enabled && AMDSupportType.MANUAL==amdSupport);
    }

}
