package com.cyderex.commons.mf;

/**
 * A comment about to be added to an element: the owner, where comments go (an XPath relative to
 * the owner), the text and the public type of the comment element.
 */
public final class NewCommentNode {

	public final IMFElement owner;
	public final String xpath;
	public final String text;
	public final Class<? extends IMFElement> publicType;

	public NewCommentNode(IMFElement owner, String xpath, String text, Class<? extends IMFElement> publicType) {
		this.owner = owner;
		this.xpath = xpath;
		this.text = text;
		this.publicType = publicType;
	}

	/** The existing comment of the owner, null if none. */
	public IMFElement getExistingComment() {
		return owner.selectSingleElement(xpath);
	}
}
