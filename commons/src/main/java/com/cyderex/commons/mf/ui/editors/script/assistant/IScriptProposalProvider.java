package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.List;

/**
 * The completions a script editor offers: variables and functions in scope.
 */
public interface IScriptProposalProvider {

	List<VariableProposal> getVariableProposals();

	List<MethodProposal> getFunctionProposals();

	void addVariableProposal(VariableProposal proposal);

	void addFunctionProposal(MethodProposal proposal);
}
