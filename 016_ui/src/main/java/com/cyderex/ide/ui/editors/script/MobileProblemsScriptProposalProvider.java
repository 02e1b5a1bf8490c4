package com.cyderex.ide.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

/**
 * Specialized implementation of {@link ScriptProposalProvider} for
 * mobile-nature problems scripts.
 */
final class MobileProblemsScriptProposalProvider extends ScriptProposalProvider {

	/**
	 * Creates a new proposal provider for problems scripts of mobile
	 * development-nature.
	 */
	public MobileProblemsScriptProposalProvider(String scriptKindString) {
		// "warning" is passed as the second ScriptKind.of argument together with the given kind
		// string.
		super(ScriptKind.of(scriptKindString, "warning"));
		// Mobile providers load member proposals under their own key, unlike both web providers,
		// which share "ProblemsScriptEditor".
		loadMemberProposals("com.cyderex.ide.ui",
				"MobileProblemsScriptEditor");
	}

}
