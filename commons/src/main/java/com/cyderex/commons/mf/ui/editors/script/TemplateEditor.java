package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;

import org.eclipse.ui.IEditorInput;

/**
 * The editor of template files, with the completions (scripts and tags) of the template type of
 * its configuration.
 */
public class TemplateEditor extends AbstractConfiguredEditor<DefaultTemplateEditorConfiguration<?>> {

	/** The extension before the last one: "page.layout.tpl" gives "layout", "a.tpl" gives "". */
	public static String getFileSubExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int last = fileName.lastIndexOf('.');
		if (last <= 0) {
			return "";
		}
		int before = fileName.lastIndexOf('.', last - 1);
		return before < 0 ? "" : fileName.substring(before + 1, last);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected IScriptProposalProvider createProposalProvider(DefaultTemplateEditorConfiguration<?> configuration,
			IEditorInput input) {
		DefaultTemplateEditorConfiguration raw = configuration;
		return raw.createSpecializedProposalProvider(raw.getTemplateType(input));
	}
}
