package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;

import org.eclipse.ui.IEditorInput;

/**
 * The editor of template files, with the completions (scripts and tags) of the template type of
 * its configuration. Besides those a subclass registers, its configurations are the ones
 * contributed for its editor id to the extension point {@value #CONFIGURATIONS_EXTENSION_POINT}
 * ({@code configuration} elements: {@code editorId}, {@code predicate} (an IPathPredicate) and
 * {@code class} (the configuration)), in their order.
 */
public class TemplateEditor extends AbstractConfiguredEditor<DefaultTemplateEditorConfiguration<?>> {

	public static final String CONFIGURATIONS_EXTENSION_POINT = "com.cyderex.commons.mf.ui.templateEditorConfigurations";

	@Override
	public void init(org.eclipse.ui.IEditorSite site, IEditorInput input) throws org.eclipse.ui.PartInitException {
		registerContributedConfigurations(site.getId());
		super.init(site, input);
	}

	/** Registers the configurations contributed for the editor id. */
	private void registerContributedConfigurations(String editorId) {
		org.eclipse.core.runtime.IExtensionRegistry registry = org.eclipse.core.runtime.Platform.getExtensionRegistry();
		if (registry == null || editorId == null) {
			return;
		}
		for (org.eclipse.core.runtime.IConfigurationElement element : registry
				.getConfigurationElementsFor(CONFIGURATIONS_EXTENSION_POINT)) {
			if (!editorId.equals(element.getAttribute("editorId"))) {
				continue;
			}
			try {
				Object predicate = element.createExecutableExtension("predicate");
				Object configuration = element.createExecutableExtension("class");
				if (predicate instanceof IPathPredicate && configuration instanceof DefaultTemplateEditorConfiguration) {
					registerConfiguration((IPathPredicate) predicate, (DefaultTemplateEditorConfiguration<?>) configuration);
				}
			} catch (org.eclipse.core.runtime.CoreException e) {
				com.cyderex.commons.eclipse.core.runtime.Logs.logError(e,
						com.cyderex.commons.mf.ui.MFUIPlugin.getDefault().getBundle());
			}
		}
	}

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
