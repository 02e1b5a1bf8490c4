/*
 * Builds content-assist proposals for mobile layout templates. It first loads the bundled member,
 * inner, outer and wr tag proposals, then reads each *.directives.xml file directly inside the
 * styles bundle's MobileStyleTemplateEditor folder. From each file, general attributes and
 * attribute directives are gathered into one multimap keyed by tag name, with ANY_TAGS standing
 * for every tag; tag directives are registered at once as runtime tags. Only after all files are
 * read are the collected attributes attached to each HTML tag proposal, which is then registered
 * as a DSL tag.
 */
package com.cyderex.ide.styles.editors;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.Resources;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagAttributeProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Proposal calculator for mobile HTML template
 */
class MobileLayoutProposalProvider extends TemplateProposalProvider {

	/**
	 * Multimap key for attributes offered on every HTML tag rather than on named ones.
	 */
	private static final String ANY_TAGS = "_ANY_";

	public MobileLayoutProposalProvider(IElementLayout.Type type, HtmlProposals htmlProposals) {
		super(ScriptKind.of("layout", type.suffix));

		loadMemberProposals("com.cyderex.ide.styles", "MobileStyleTemplateEditor");
		loadInnerProposals("com.cyderex.ide.styles", "MobileStyleTemplateEditor");
		loadOuterProposals("com.cyderex.ide.styles", "MobileStyleTemplateEditor");
		loadTagProposals("com.cyderex.generator.mobile", "Tags/wr", "wr");

		Multimap<String, TagAttributeProposal> attributeDirectives = ArrayListMultimap.create();

		Bundle stylesBundle = Platform.getBundle("com.cyderex.ide.styles");
		// findEntries returns null rather than an empty enumeration when nothing matches, hence
		// the check; false keeps subfolders out of the search.
		Enumeration<?> en = stylesBundle.findEntries("MobileStyleTemplateEditor", "*.directives.xml", false);
		if (en != null) {
			while (en.hasMoreElements()) {
				processDirectives((URL) en.nextElement(), attributeDirectives);
			}
		}

		// Each HTML tag gets the attributes keyed by its own name first, then the ANY_TAGS ones; a
		// tag with no entry gets an empty collection from the multimap, not null.
		for(TagProposal tagProposal : htmlProposals.getTagProposals()) {
			for(TagAttributeProposal tagAttributeProposal : attributeDirectives.get(tagProposal.getTagName())) {
				tagProposal.addTagAttributeProposal(tagAttributeProposal);
			}
			for(TagAttributeProposal tagAttributeProposal : attributeDirectives.get(ANY_TAGS)) {
				tagProposal.addTagAttributeProposal(tagAttributeProposal);
			}
			registerDslTagProposal(tagProposal);
		}

	}

	@SuppressWarnings("unchecked")
	private void processDirectives(URL url, Multimap<String, TagAttributeProposal> attributeDirectives) {

		try {
			Element directives = Documents.parse(Resources.asByteSource(url), DocumentFactory.getInstance())
					.getRootElement();

			// Per-file map from a directive name to the general attributes that require it, so a
			// tag directive in the same file with that name can offer them. Example: an Attribute
			// with requires "a|b" is stored under "a" and "b", and a TagDirective named "a" then
			// lists it.
			Multimap<String, TagAttributeProposal> tmpAttrDirectives = ArrayListMultimap.create();

			//load generalAttributes
			for (Element attributeDirective : Elements.selectElements(directives, "Attribute")) {
				TagAttributeProposal tagAttributeProposal = getAttributeDirectiveProposal(attributeDirective, tmpAttrDirectives);
				// General attributes go under ANY_TAGS, so every HTML tag proposes them.
				attributeDirectives.put(ANY_TAGS, tagAttributeProposal);
			}

			//Attribute Directives
			for (Element attributeDirective : Elements.selectElements(directives, "AttributeDirective")) {
				// Passing null keeps attribute directives out of tmpAttrDirectives, so tag
				// directives never inherit them.
				TagAttributeProposal tagAttributeProposal = getAttributeDirectiveProposal(attributeDirective, null);
				// A missing or empty TargetTags element targets every tag; otherwise "div|span"
				// stores the same proposal under "div" and under "span".
				String targetTags = Strings2.defaultIfEmpty(attributeDirective.valueOf("TargetTags"), ANY_TAGS);
				for(String tagName : Splitter.on('|').split(targetTags)) {
					attributeDirectives.put(tagName, tagAttributeProposal);
				}
			}

			//Tag Directives
			for (Element tagDirective : Elements.selectElements(directives, "TagDirective")) {
				// Runs after the general Attribute loop, so tmpAttrDirectives is complete for this
				// file when a tag directive looks up its name.
				TagProposal tagProposal = getTagDirectiveProposal(tagDirective, tmpAttrDirectives);
				registerRuntimeTagProposal(tagProposal);
			}

		} catch (Exception e) {
			// A parse or processing failure is logged and the rest of this file is skipped;
			// entries already put into attributeDirectives stay.
			Logs.logError(e, StylesPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Get attribute directive proposal
	 * @param attributeDirective Attribute directive definition
	 * @param directives map collecting the proposal under each of its required directives, in case of generic attribute definition. null can be passed in case of attribute directive definition
	 */
	private TagAttributeProposal getAttributeDirectiveProposal(Element attributeDirective, Multimap<String, TagAttributeProposal> directives) {
		// A missing requires attribute yields an empty string and so an empty list; empty
		// segments, as in "a||b", are dropped.
		List<String> requiredDirectives = Splitter.on('|').omitEmptyStrings().splitToList(attributeDirective.valueOf("@requires"));
		String attrName = attributeDirective.attributeValue("name");
		String attrDescr = attributeDirective.valueOf("Description");
		boolean supportDirectiveValue = "true".equals(attributeDirective.attributeValue("supportDirectiveValue"));
		// Directive attributes are built as not required and with an empty value.
		DirectiveTagAttributeProposal proposal = new DirectiveTagAttributeProposal(attrName,  "", false, attrDescr, requiredDirectives, supportDirectiveValue);
		//set replacement string
		String defaultReplacementString = attributeDirective.valueOf("ReplacementString");
		// A non-blank ReplacementString wins; otherwise an attribute with supportValue="false"
		// inserts just its name, with no value part.
		if (!StringUtils.isBlank(defaultReplacementString)) {
			proposal.setDefaultReplacementString(defaultReplacementString);
		} else if("false".equals(attributeDirective.attributeValue("supportValue"))) {
			proposal.setDefaultReplacementString(attrName);
		}

		// Each required directive name becomes a key for this proposal, so one attribute may be
		// stored several times.
		if (directives != null) {
			for(String requiredDirective : requiredDirectives) {
				directives.put(requiredDirective, proposal);
			}
		}

		return proposal;
	}

	@SuppressWarnings("unchecked")
	private TagProposal getTagDirectiveProposal(Element tagDirective, Multimap<String, TagAttributeProposal> requiredDirectives) {
		String tagName = tagDirective.attributeValue("name");
		// Only the literal "true" marks the tag as having content; any other value or a missing
		// attribute does not.
		boolean body = "true".equals(tagDirective.attributeValue("hasContent"));
		String descr = tagDirective.valueOf("Description");
		Image img = StylesImages.get(StylesImages.Key.ANGURAL_TAG);
		List<TagAttributeProposal> attrProposals = new ArrayList<TagAttributeProposal>();

		for (Element attribute : Elements.selectElements(tagDirective, "Attribute")) {
			String attrName = attribute.attributeValue("name");
			boolean attrRequired = "true".equals(attribute.attributeValue("required"));
			String attrDescr = attribute.valueOf("Description");
			attrProposals.add(new TagAttributeProposal(attrName, "", attrRequired, attrDescr));
		}

		// Appends the general attributes from the same file whose requires list names this tag.
		Collection<TagAttributeProposal> requiredAttrProposals = requiredDirectives.get(tagName);
		if (requiredAttrProposals != null) {
			attrProposals.addAll(requiredAttrProposals);
		}

		TagProposal proposal = new TagProposal("", tagName, body, attrProposals, img, descr);
		//set replacement string
		String defaultReplacementString = tagDirective.valueOf("ReplacementString");
		if(!StringUtils.isBlank(defaultReplacementString)) {
			proposal.setDefaultReplacementString(defaultReplacementString);
		}

		return proposal;
	}

	/**
	 * Attribute proposal that stays hidden until one of its required directives already appears in
	 * the tag being edited.
	 */
	private static class DirectiveTagAttributeProposal extends TagAttributeProposal {

		private final List<String> requiredDirectives;
		private final boolean supportDirectiveValue;

		DirectiveTagAttributeProposal(String label, String value, boolean required, String descr, List<String> requiredDirectives, boolean supportDirectiveValue) {
			super(label, value, required, descr);
			// The image follows the required flag; the provider always passes false, so
			// ANGURAL_ATTR is used there.
			setImage(StylesImages.get(required?StylesImages.Key.ANGURAL_ATTR_REQ:StylesImages.Key.ANGURAL_ATTR));
			this.requiredDirectives = requiredDirectives;
			this.supportDirectiveValue = supportDirectiveValue;
		}

		/**
		 * Returning true keeps this attribute out of the proposals; false lets it be proposed.
		 */
		@Override
		public boolean alreadyDeclared(String partition) {
			//already declared according to the base check
			if(super.alreadyDeclared(partition)) {
				return true;
			}

			//no required directive, can be safely added
			if(requiredDirectives.isEmpty()) {
				return false;
			}

			//if one of the required directive attributes is present, the attribute can be added
			for(String requiredDirective : requiredDirectives) {
				// Plain substring test on the partition text: with requires "x-if", the text "<div
				// x-if >" contains "x-if " and enables the attribute. The "x-if=" form counts only
				// when supportDirectiveValue is set.
				if(partition.contains(requiredDirective + ' ')) {
					return false;
				} else if(supportDirectiveValue) {
					if(partition.contains(requiredDirective + '=')) {
						return false;
					}
				}
			}
			//if none of the required directive attributes is present, the attribute must not be added
			return true;


		}


	}

}
