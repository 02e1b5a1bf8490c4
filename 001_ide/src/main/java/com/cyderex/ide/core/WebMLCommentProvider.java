/*
 * Tells the MF framework where comments live and how to create them, using the relative XPath
 * "Comment" and the IComment type for both documentation and graphical comments. A comment data
 * type holds the shared instance and asks it for the XPath on each call, and the create methods
 * fill a NewCommentNode with that XPath.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.ide.model.IComment;

public final class WebMLCommentProvider implements IMFCommentProvider {
	/**
	 * Shared instance that WEBML_COMMENT_DATA_TYPE reads each time it is asked for its XPath.
	 */
	public static IMFCommentProvider INSTANCE = new WebMLCommentProvider();
	public static final Item.ItemCommentDataType WEBML_COMMENT_DATA_TYPE = new Item.ItemCommentDataType(
			"WEBML_COMMENT_DATA_TYPE", "", "") {
		public String getCommentXPath(IMFRootElement rootElement) {
			return WebMLCommentProvider.INSTANCE.getDocumentationCommentXPath(rootElement);
		}
	};

	/**
	 * Children are graphical comments exactly when they implement IComment.
	 */
	public boolean isGraphicalCommentElement(IMFElement child) {
		return child instanceof IComment;
	}

	@Override
	public final String getDocumentationCommentXPath(IMFRootElement rootElement) {
		// A null root is only logged; the same "Comment" path is still returned.
		if (rootElement == null) {
			Logs.logError("Root element not found", WRCorePlugin.getDefault()
					.getBundle());
		}

		return "Comment";
	}

	public final String getGraphicalCommentXPath(IMFRootElement rootElement) {
		return getDocumentationCommentXPath(rootElement);
	}

	public NewCommentNode createNewGraphicalComment(IMFElement element) {
		// The root is taken from the element itself.
		return createNewGraphicalComment(element, element.getRootElement());
	}

	public NewCommentNode createNewGraphicalComment(IMFElement element,
			IMFRootElement rootElement) {
		// The node gets the element, the comment path and IComment as its type; the third argument
		// is left null.
		NewCommentNode object = new NewCommentNode(element,
				getGraphicalCommentXPath(rootElement), null, IComment.class);
		return object;
	}

	public NewCommentNode createNewDocumentationComment(IMFElement element) {
		// Documentation comments are created exactly like graphical comments.
		return createNewGraphicalComment(element);
	}
}
