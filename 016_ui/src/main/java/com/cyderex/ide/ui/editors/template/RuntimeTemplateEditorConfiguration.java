/*
 * Configures the runtime template editor. It derives a template type from the input's name, builds
 * a proposal provider for a content type, and exposes the generation tag prefixes held by that
 * provider.
 */
package com.cyderex.ide.ui.editors.template;

import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.ui.IEditorInput;

public class RuntimeTemplateEditorConfiguration
        extends
            DefaultTemplateEditorConfiguration<String> {

    public RuntimeTemplateEditorConfiguration() {
    }

    @Override
    public String getTemplateType(IEditorInput input) {
        // defaultString turns a null name into an empty string, so the sub-extension lookup never
        // receives null.
        String inputName = StringUtils.defaultString(input.getName());
        // The type is whatever sub-extension TemplateEditor extracts from the name.
        return TemplateEditor.getFileSubExtension(inputName);
    }

    @Override
    public ITemplateProposalProvider createSpecializedProposalProvider(
            String contentType) {
        // Each call creates a new provider, and that provider loads all of its proposals in its
        // constructor.
        return new RuntimeTemplateProposalProvider(contentType);
    }

    /**
     * Delegates to the provider's static set, so each caller gets the same instance.
     */
    public Set<String> getGenerationTagPrefixes() {
        return RuntimeTemplateProposalProvider.getGenerationTagPrefixes();
    }

}
