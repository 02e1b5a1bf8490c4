package com.cyderex.ide.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

/**
 * Specialized implementation of {@link ScriptProposalProvider} for problems
 * scripts of web development-nature.
 */
final class WebProblemsScriptProposalProviderOld extends ScriptProposalProvider {

	/**
	 * Creates a new proposal provider for problems scripts of web
	 * development-nature.
	 */
	public WebProblemsScriptProposalProviderOld(String scriptKindString) {
		// "warning" is passed as the second ScriptKind.of argument together with the given kind
		// string.
		super(ScriptKind.of(scriptKindString, "warning"));
		// This provider loads the same "ProblemsScriptEditor" member proposals as the current web
		// provider.
		loadMemberProposals("com.cyderex.ide.ui",
				"ProblemsScriptEditor");
	}

}
