package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.List;

/**
 * The completions of a template: those of its scripts plus the tags (generation tags, runtime
 * tags and tags of the page language).
 */
public interface ITemplateProposalProvider extends IScriptProposalProvider {

	List<TagProposal> getTagProposals();

	List<TagProposal> getRuntimeTagProposals();
}
