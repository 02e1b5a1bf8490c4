/*
 * Wraps a Comment element in the model. It reports IComment as its public type and adds no
 * behaviour beyond WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IComment;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Comment extends WebMLElement implements IComment {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("Comment");
	private static final Class<IComment> PUBLIC_TYPE = IComment.class;

	public Comment(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IComment> getPublicType() {
		return PUBLIC_TYPE;
	}
}
