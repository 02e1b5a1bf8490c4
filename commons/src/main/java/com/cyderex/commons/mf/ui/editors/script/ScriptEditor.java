package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;

import org.eclipse.ui.IEditorInput;

/**
 * The editor of script files, with the completions of the script kind of its configuration.
 */
public class ScriptEditor extends AbstractConfiguredEditor<DefaultScriptEditorConfiguration> {

	@Override
	protected IScriptProposalProvider createProposalProvider(DefaultScriptEditorConfiguration configuration,
			IEditorInput input) {
		return configuration.createSpecializedProposalProvider(configuration.getScriptKind(input));
	}
}
