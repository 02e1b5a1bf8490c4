/*
 * Configures the input side of the adapter template wizard for the base action: which plugin
 * components it applies to, the attribute that names the generated file, the styles offered and
 * their default, the page descriptions and the help ids. It holds no state of its own; each hook
 * computes its answer from its arguments or returns a constant.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

import java.util.Set;

public class InputAdapterTemplateWizardAction extends AbstractAdapterTemplateWizardAction {

    @Override
    protected boolean isAvailable(final IPluginComponent<?> unit) {
        final String tag = unit.getQName().getQualifiedName();
        // Only RequestResponse components whose inputType attribute equals document qualify; any
        // other tag or inputType, including a missing one, makes the action unavailable.
        if ( "RequestResponse".equals(tag) ) {
            final String inputType = unit.valueOf("@inputType");
            if ( "document".equals(inputType) )  {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getTitle() {
        return "Input Adapter Template Wizard";
    }
    
    @Override
    protected String getFileAttributeName() {
        return "inputXSLFile";
    }
    
    @Override
    protected AdapterTemplateStyle[] getAvailableTemplateStyles() {
        // A new array is built on each call, listing INPUT before XML.
        return new AdapterTemplateStyle[]{AdapterTemplateStyle.INPUT, AdapterTemplateStyle.XML};
    }
    
    @Override
    protected final AdapterTemplateStyle getDefaultTemplateStyle() {
        return AdapterTemplateStyle.INPUT;
    }
    
    @Override
    protected String getAdapterTemplateElementsWizardPageDescription() {
        return "Choose the Classes and the Attributes being exported in the application";
    }

    @Override
    protected String getWebContentFileWizardPageDescription() {
        return "Specify the input transformation file to create";
    }
    
    @Override
    protected String[] getPageHelpIds() {
        return new String[] {
                "com.cyderex.ide.ui.ChooseInputWebContentFileWizardPage",
                "com.cyderex.ide.ui.ChooseInputAdapterTemplateElementsWizardPage",
                "com.cyderex.ide.ui.ChooseAdapterStyleWizardPage"
        };
    }
    
    @Override
    protected Set<AdapterTemplateStyle> getAdapterTemplateStyles(final Set<AdapterTemplateStyle> adapterTemplateStyles , final IPluginComponent<?> unit) {
        // Changes and returns the same set: for a RequestResponse unit whose styles already
        // include XML, SOAP_ENVELOPE is added too; a null set or unit is passed back unchanged.
        if ( adapterTemplateStyles != null && unit != null && "RequestResponse".equals(unit.getQName().getQualifiedName()) ) {
            if ( adapterTemplateStyles.contains(AdapterTemplateStyle.XML) ) {
                adapterTemplateStyles.add(AdapterTemplateStyle.SOAP_ENVELOPE);
            }
        }
        return adapterTemplateStyles;
    }
}
