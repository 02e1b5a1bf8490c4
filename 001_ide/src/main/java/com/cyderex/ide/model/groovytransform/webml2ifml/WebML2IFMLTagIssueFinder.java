/*
 * Declares which generation tags under the 'wr' prefix changed for IFML and how each can be
 * corrected. LandmarkLink, Link and PageLinks get a plain rename correction that rebuilds the tag
 * under its new name, keeping attributes and body. PrintTemplate is flagged only when its 'type'
 * attribute is the constant string 'link' or 'unit'. It carries two corrections, each tied by its
 * own predicate to one of those values, that set 'type' to 'event' or 'component'. All issues
 * share one check family, whose generic title also becomes each issue's title.
 */
package com.cyderex.ide.model.groovytransform.webml2ifml;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.ide.model.groovytransform.CheckFamily;
import com.cyderex.ide.model.groovytransform.DefaultCheckFamily;
import com.cyderex.ide.model.groovytransform.TagIssueFinder;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.ast.expr.ConstantExpression;

final class WebML2IFMLTagIssueFinder extends TagIssueFinder {

	/**
	 * Prefix used both to register the issues and to rebuild renamed tags.
	 */
	private static final String PREFIX = "wr";
	
	WebML2IFMLTagIssueFinder() {
		addRenameIssue("LandmarkLink", "LandmarkEvent");
		addRenameIssue("Link", "Event");
		addRenameIssue("PageLinks", "PageEvents");
		// The issue filter limits detection to the two obsolete values, and each correction's
		// predicate picks the value it fixes: a tag with type 'link' matches only the 'event'
		// correction.
		addIssue(
				"PrintTemplate",
				createIssue()
				.filter(new AttributePredicate("type", "link", "unit"))
				.description("The 'type' attribute no longer supports the 'link' and 'unit' values, since they referred to the previous layout link and layout unit elements, which have been replaced by layout events and layout components.")
				.addCorrection(
						structureCorrection(
								new SetAttributeReplacer("type", "event"),
								"If the 'type' attribute value was 'link'.",
								new AttributePredicate("type", "link")))
				.addCorrection(
						structureCorrection(
								new SetAttributeReplacer("type", "component"),
								"If the 'type' attribute value was 'unit'.",
								new AttributePredicate("type", "unit"))));
	}

	private void addRenameIssue(String tagName, String newTagName) {
		addIssue(tagName, createIssue().addCorrection(structureCorrection(new RenameReplacer(newTagName))));
	}
	
	private void addIssue(String tagName, TagIssue.Builder tagIssueBuilder) {
		addTagIssue(PREFIX, tagName, tagIssueBuilder.build());
	}
	
	private TagIssue.Builder createIssue() {
		// CHECK_FAMILY is a static field declared further down; static initialization completes
		// before any instance is constructed, so it is already set here.
		return createIssue(CHECK_FAMILY.getGenericTitle());
	}
	
	private static AssistedCorrection structureCorrection(StructuredTagReplacer replacer) {
		return createAssistedCorrection().refactoring(replacer).build();
	}
	
	private static AssistedCorrection structureCorrection(StructuredTagReplacer replacer, String correctionDescription) {
		return createAssistedCorrection().refactoring(replacer).description(correctionDescription).build();
	}
	
	/**
	 * The particular-case predicate becomes the correction's perfect matcher, tying the correction
	 * to the tags it applies to.
	 */
	private static AssistedCorrection structureCorrection(StructuredTagReplacer replacer, String correctionDescription, TagPredicate particularCase) {
		return createAssistedCorrection().refactoring(replacer).description(correctionDescription).perfectMatcher(particularCase).build();
	}
	
	private static AssistedCorrection textCorrection(TextTagReplacer replacer) {
		return createAssistedCorrection().refactoring(replacer).build();
	}
	
	private static AssistedCorrection textCorrection(TextTagReplacer replacer, String correctionDescription) {
		return createAssistedCorrection().refactoring(replacer).description(correctionDescription).build();
	}

	private static class RenameReplacer implements StructuredTagReplacer {
		
		private final String tagName;
	
		private RenameReplacer(String tagName) {
			this.tagName = tagName;
		}
		
		@Override
		public String getDescription() {
			// For the name 'Event' this produces: Rename to 'wr:Event'.
			return new StringBuilder("Rename to '").append(PREFIX).append(':').append(tagName).append("'.").toString();
		}
		
		@Override
		public Tag constructTag(Tag tag) {
			// Always uses PREFIX, whatever prefix the original tag had; attributes and body are
			// passed on as the getters return them.
			return new Tag(PREFIX, tagName, tag.getAttributes(), tag.getBody());
		}
	}

	private static class SetAttributeReplacer implements StructuredTagReplacer {
		
		private final String name;
		private final String value;
	
		private SetAttributeReplacer(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		@Override
		public String getDescription() {
			return new StringBuilder("Change the value of attribute '").append(name).append("' to '").append(value).append("'.").toString();
		}
		
		@Override
		public Tag constructTag(Tag tag) {
			// Replaces every attribute with the given name at its position and keeps the others in
			// order. Example: (id, type=link) becomes (id, type=event), while (id) becomes (id,
			// type=event) through the append below.
			List<TagAttribute> newAttrs = Lists.newArrayList();
			boolean newAdded = false;
			for (TagAttribute attr : tag.getAttributes()) {
				if (attr.getName().equals(name)) {
					newAttrs.add(new TagAttribute(name, value));
					newAdded = true;
				} else {
					newAttrs.add(attr);
				}
			}
			// Only reached when no attribute with that name existed, so the new attribute goes at
			// the end.
			if (!newAdded) {
				newAttrs.add(new TagAttribute(name, value));
			}
			return new Tag(tag.getPrefix(), tag.getName(), newAttrs, tag.getBody());
		}
	}

	private static class AttributePredicate implements TagPredicate {
		
		private final String name;
		private final Set<String> values;
	
		private AttributePredicate(String name) {
			this.name = name;
			this.values = ImmutableSet.of();
		}
		
		private AttributePredicate(String name, String... values) {
			this.name = name;
			this.values = ImmutableSet.copyOf(values);
		}
		
		@Override
		public boolean apply(Tag tag) {
			// A missing attribute never matches. With an empty value set, any present attribute
			// matches. Otherwise only a ConstantExpression holding a String that is in the set
			// matches, so a non-constant expression returns false whatever it might evaluate to.
			TagAttribute attr = tag.getAttribute(name).orNull();
			if (attr == null) {
				return false;
			}
			if (!values.isEmpty()) {
				if (attr.getValue() instanceof ConstantExpression) {
					ConstantExpression constant = (ConstantExpression)attr.getValue();
					if (!(constant.getValue() instanceof String)) {
						return false;
					}
					return values.contains(constant.getValue());
				} else {
					return false;
				}
			}
			return true;
		}
	
	}
		
	// --- Boilerplate code

	private static final CheckFamily CHECK_FAMILY = new DefaultCheckFamily(
			"Changed Generation Tags (IFML)", 
			"Some generation tags have been changed in order to comply with new IFML modeling concepts."
	);
	
	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		// Only one family is reported, matching getTagIssueCheckFamily, which returns it for every
		// issue.
		return ImmutableSet.of(CHECK_FAMILY);
	}

	@Override
	protected CheckFamily getTagIssueCheckFamily(TagIssue tagIssue) {
		return CHECK_FAMILY;
	}

}
