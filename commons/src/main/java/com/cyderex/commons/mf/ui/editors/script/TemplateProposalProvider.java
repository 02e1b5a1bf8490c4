/*
 * Gathers tag completions for templates on top of the script proposals of the superclass, in three
 * separate lists. The register methods fill those lists and skip null proposals. loadTagProposals
 * reads Tags.xml and adds its Tag elements to the generation list, keeping only those that match
 * this provider's scriptKind. getTagProposals returns the generation tags followed by the DSL
 * tags, while the runtime tags are returned as their own list.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The completions of a template: script proposals plus generation tags, runtime tags and tags
 * of the page language (DSL).
 */
public class TemplateProposalProvider extends ScriptProposalProvider implements ITemplateProposalProvider {

	/**
	 * Filled by loadTagProposals and by registerGenerationTagProposal.
	 */
	private final List<TagProposal> generationTags = new ArrayList<TagProposal>();

	private final List<TagProposal> runtimeTags = new ArrayList<TagProposal>();

	private final List<TagProposal> dslTags = new ArrayList<TagProposal>();

	public TemplateProposalProvider(ScriptKind scriptKind) {
		super(scriptKind);
	}

	public void registerGenerationTagProposal(TagProposal proposal) {
		if (proposal != null) {
			generationTags.add(proposal);
		}
	}

	public void registerRuntimeTagProposal(TagProposal proposal) {
		if (proposal != null) {
			runtimeTags.add(proposal);
		}
	}

	public void addRuntimeTagProposal(TagProposal proposal) {
		// Behaves exactly like registerRuntimeTagProposal, so null is ignored here too.
		registerRuntimeTagProposal(proposal);
	}

	public void registerDslTagProposal(TagProposal proposal) {
		if (proposal != null) {
			dslTags.add(proposal);
		}
	}

	/** The generation tags of the Tag elements of bundleId's folder/Tags.xml, with prefix. */
	@SuppressWarnings("unchecked")
	public void loadTagProposals(String bundleId, String folder, String prefix) {
		Element conf = readProposalConfig(bundleId, folder, "Tags.xml");
		// A missing or unreadable config registers nothing and raises no error.
		if (conf == null) {
			return;
		}
		for (Element tag : (List<Element>) conf.elements("Tag")) {
			// An element with no "kinds" attribute is accepted for every script kind.
			if (TemplateEditorHelper.acceptProposal(scriptKind, tag)) {
				// The tag's "name" attribute becomes the tag name, and prefix is applied through
				// TagProposal's qualified name.
				registerGenerationTagProposal(TemplateEditorHelper.getTagProposal(prefix, tag.attributeValue("name"), tag));
			}
		}
	}

	/** Generation and DSL tags. */
	@Override
	public List<TagProposal> getTagProposals() {
		// Builds a new list on every call, generation tags first and then DSL tags, and does not
		// remove duplicates.
		List<TagProposal> all = new ArrayList<TagProposal>(generationTags);
		all.addAll(dslTags);
		return all;
	}

	@Override
	public List<TagProposal> getRuntimeTagProposals() {
		// Returns the internal list itself, so any change a caller makes to it changes this
		// provider.
		return runtimeTags;
	}
}
