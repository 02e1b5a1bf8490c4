/*
 * Describes one insertable template tag and builds the text it inserts. getQualifiedName joins
 * prefix and name with a single colon. Unless a replacement string has been set,
 * getReplacementString writes the qualified name and the required attributes with their default
 * values. It then either closes the tag at once or adds a matching end tag, depending on hasBody.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A tag a template may use: prefix:name, whether it has a body, its attributes; the text it
 * inserts is the tag with its required attributes (or a replacement string given for it).
 */
public class TagProposal {

	private final String prefix;

	private final String tagName;

	private final boolean hasBody;

	private final List<TagAttributeProposal> attributeProposals;

	private final Image image;

	private final String description;

	private String defaultReplacementString;

	public TagProposal(String prefix, String tagName, boolean hasBody, List<TagAttributeProposal> attributeProposals,
			Image image, String description) {
		// A null prefix becomes "", so getQualifiedName can call isEmpty safely.
		this.prefix = prefix == null ? "" : prefix;
		this.tagName = tagName;
		this.hasBody = hasBody;
		// Takes a copy, so addTagAttributeProposal never changes the caller's list; null starts an
		// empty list.
		this.attributeProposals = attributeProposals == null ? new ArrayList<TagAttributeProposal>()
				: new ArrayList<TagAttributeProposal>(attributeProposals);
		this.image = image;
		this.description = description;
	}

	public TagProposal(String prefix, String tagName) {
		this(prefix, tagName, false, null, null, null);
	}

	public String getPrefix() {
		return prefix;
	}

	public String getTagName() {
		return tagName;
	}

	/** prefix:name, or name without prefix. */
	public String getQualifiedName() {
		// Prefix "c" or "c:" with name "out" both give "c:out"; an empty prefix gives just "out".
		return prefix.isEmpty() ? tagName : (prefix.endsWith(":") ? prefix : prefix + ":") + tagName;
	}

	public boolean hasBody() {
		return hasBody;
	}

	public Image getImage() {
		return image;
	}

	public String getDescription() {
		return description;
	}

	public List<TagAttributeProposal> getAttributeProposals() {
		// Returns the internal list, so callers can add or remove attributes directly.
		return attributeProposals;
	}

	public void addTagAttributeProposal(TagAttributeProposal proposal) {
		attributeProposals.add(proposal);
	}

	public void setDefaultReplacementString(String replacement) {
		this.defaultReplacementString = replacement;
	}

	/** The text inserted for the tag. */
	public String getReplacementString() {
		if (defaultReplacementString != null) {
			// A replacement string that has been set replaces the whole generated text.
			return defaultReplacementString;
		}
		StringBuilder sb = new StringBuilder("<").append(getQualifiedName());
		for (TagAttributeProposal a : attributeProposals) {
			// Optional attributes are left out; a null default was already turned into "" by
			// TagAttributeProposal.
			if (a.isRequired()) {
				sb.append(' ').append(a.getName()).append("=\"").append(a.getDefaultValue()).append('"');
			}
		}
		// Prefix "c", name "if" and a required attribute "test" with no default give <c:if
		// test=""></c:if> with a body, or <c:if test=""/> without one.
		return hasBody ? sb.append("></").append(getQualifiedName()).append('>').toString() : sb.append("/>").toString();
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}
}
