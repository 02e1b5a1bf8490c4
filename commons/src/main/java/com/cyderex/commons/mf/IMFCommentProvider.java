package com.cyderex.commons.mf;

import com.cyderex.commons.mf.modeldoc.model.Item;



/**
 * Where the comments of a model's elements are, and how new ones are made.
 */
public interface IMFCommentProvider {

	/** The description comments (the "description" attribute) in documentation. */
	Item.ItemCommentDataType DESCRIPTION_COMMENT_DATA_TYPE = new Item.ItemCommentDataType("DESCRIPTION_COMMENT_DATA_TYPE",
			"Description", "") {
		@Override
		public String getCommentXPath(IMFRootElement rootElement) {
			return "@description";
		}
	};

	boolean isGraphicalCommentElement(IMFElement child);

	String getDocumentationCommentXPath(IMFRootElement rootElement);

	String getGraphicalCommentXPath(IMFRootElement rootElement);

	NewCommentNode createNewGraphicalComment(IMFElement element);

	NewCommentNode createNewGraphicalComment(IMFElement element, IMFRootElement rootElement);

	NewCommentNode createNewDocumentationComment(IMFElement element);
}
