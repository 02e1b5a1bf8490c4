package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import org.eclipse.ui.IEditorInput;

/**
 * What a script editor offers for the files it is registered for: the script kind of an input
 * and the proposals of a kind.
 */
public class DefaultScriptEditorConfiguration {

	/** The kind of the script of input; none by default. */
	public String getScriptKind(IEditorInput input) {
		return null;
	}

	/** The proposals of scripts of scriptKindString (generic ones for none). */
	public IScriptProposalProvider createSpecializedProposalProvider(String scriptKindString) {
		return new ScriptProposalProvider(scriptKindString == null ? ScriptKind.GENERIC : ScriptKind.of("script", scriptKindString));
	}
}
