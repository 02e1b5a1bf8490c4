/*
 * Assembles the details area for the selected resource: a white panel holding the configuration
 * part, then the AMD and runtime parts, each wrapped in a collapsible composite. dispose and
 * update are forwarded to the three sub-parts in the same order. doUpdate then expands or
 * collapses the two wrappers from the single selected resource's type and what the runtime part
 * supports, relaying out the form body only when an expansion state changed. Marker navigation
 * goes to the runtime part.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.internal.core.ResourceModelType;

import org.eclipse.core.resources.IMarker;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IGotoMarker;

final class ResourceDetailsPart extends AbstractResourcesPagePart implements IGotoMarker {
    
    private final ResourceConfigurationPart fResourceConfigurationPart;
    
    private ExpandableComposite amdPartPanel;
    private final AMDPart fAMDPart;
    
    private ExpandableComposite runtimePartPanel;
    private final RuntimePart fRuntimePart;
    
    /**
     * The three sub-parts share the same ResourcesPage, which is also the source of the selection
     * read in doUpdate.
     */
    ResourceDetailsPart(ResourcesPage resourcesPage) {
        super(resourcesPage);
        this.fResourceConfigurationPart = new ResourceConfigurationPart(resourcesPage);
        this.fAMDPart = new AMDPart(resourcesPage);
        this.fRuntimePart = new RuntimePart(resourcesPage);
    }
    
    @Override
    Composite createControlPanel(Composite parent, FormToolkit toolkit) {
        
        // panel
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setBackground(ColorConstants.white);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
            .applyTo(panel);
        GridLayoutFactory.fillDefaults().extendedMargins(3, 7, 12, 7).spacing(0, 0)
            .applyTo(panel);
        // properties control
        Control controlPanel = fResourceConfigurationPart.createControl(panel,
            toolkit);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(controlPanel);
        // amd panel
        amdPartPanel = new CompactExpandableComposite(panel);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(amdPartPanel);
        Control amdPartControl = fAMDPart.createControl(amdPartPanel, toolkit);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(amdPartControl);
        amdPartPanel.setClient(amdPartControl);
        // runtime panel
        runtimePartPanel = new CompactExpandableComposite(panel);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(runtimePartPanel);
        Composite runtimePartControl = fRuntimePart.createControl(runtimePartPanel, toolkit);
        ((GridLayout) runtimePartControl.getLayout()).marginTop = 5;
        GridDataFactory.fillDefaults().grab(true, false).applyTo(runtimePartControl);
        runtimePartPanel.setClient(runtimePartControl);
        
        // return
        return panel;
    }

    @Override
    void doDispose() {
        fResourceConfigurationPart.dispose();
        fAMDPart.dispose();
        fRuntimePart.dispose();
    }
    
    @Override
    void doUpdate() {
        // The sub-parts refresh first; panel visibility below is computed afterwards, partly from
        // fRuntimePart's support queries.
        fResourceConfigurationPart.update();
        fAMDPart.update();
        fRuntimePart.update();
        
        ResourceModel resourceModel = fResourcesPage.getSingleSelectedResourceModel();
        boolean layoutAll = false;
        boolean amdPartRequired = resourceModel!=null&&ResourceModelType.JAVA_SCRIPT==resourceModel.getType();
        amdPartRequired = false; // AMD section is never shown
        if (amdPartPanel.isExpanded()!=amdPartRequired) {
            amdPartPanel.setExpanded(amdPartRequired);
            layoutAll = true;
        }
        ResourceModelType resourceModelType = resourceModel!=null?resourceModel.getType():null;
        // Runtime panel shows only for JavaScript or CSS resources, and only if at least one of
        // media query, IE condition or RTX content is supported; e.g. a CSS resource supporting
        // none stays collapsed. No selection gives a null type and a collapsed panel.
        boolean runtimePartRequired = ResourceModelType.JAVA_SCRIPT==resourceModelType
            ||ResourceModelType.CSS_STYLESHEET==resourceModelType;
        if (!RuntimePart.computeSupportMediaQuery(resourceModel)
            &&!fRuntimePart.supportIECondition()
            &&!fRuntimePart.supportRTXContent()) {
            runtimePartRequired = false;
        }
        if (runtimePartPanel.isExpanded()!=runtimePartRequired) {
            runtimePartPanel.setExpanded(runtimePartRequired);
            layoutAll = true;
        }
        if (layoutAll) {
            fResourcesPage.getManagedForm().getForm().getBody().layout(true, true);
        }
    }
    
    /**
     * Passes the names straight to the configuration part, which owns the required-resources
     * display.
     */
    void selectedRequiredResources(String requiredResourceNames) {
        fResourceConfigurationPart.selectedRequiredResources(requiredResourceNames);
    }

    /**
     * Only markers flagged with resourceRuntimeContentProblem are handled (a missing attribute
     * reads as false). The runtime part is expanded before it navigates to the marker.
     */
    public void gotoMarker(IMarker marker) {
        if (marker.getAttribute("resourceRuntimeContentProblem", false)) {
            fRuntimePart.setExpanded(true);
            fRuntimePart.gotoMarker(marker);
        }
    }
}
