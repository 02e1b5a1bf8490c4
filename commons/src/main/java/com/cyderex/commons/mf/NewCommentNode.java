package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFFactory;

/**
 * A comment about to be added to an element: the owner, where comments go (an XPath relative to
 * the owner), the text and the public type of the comment element.
 */
public final class NewCommentNode {

	public final IMFElement owner;
	public final String xpath;
	public final String text;
	public final Class<? extends IMFElement> publicType;
	/** The new (detached) comment element of the public type, made by the owner's model factory; null if there is none. */
	public final IMFElement elementToAdd;

	public NewCommentNode(IMFElement owner, String xpath, String text, Class<? extends IMFElement> publicType) {
		this.owner = owner;
		this.xpath = xpath;
		this.text = text;
		this.publicType = publicType;
		MFFactory factory = owner != null && publicType != null ? MFRegistry.getModelFactory(owner.getModelId()) : null;
		this.elementToAdd = factory != null ? factory.createElement(publicType) : null;
	}

	/** The existing comment of the owner, null if none. */
	public IMFElement getExistingComment() {
		return owner.selectSingleElement(xpath);
	}
}
