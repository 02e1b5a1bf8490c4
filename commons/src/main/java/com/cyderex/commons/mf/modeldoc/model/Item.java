package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

/**
 * An entry of a documentation container (a label, optionally referring to an element).
 */
public class Item {

	/**
	 * A kind of comment shown in documentation, and where it is read from.
	 */
	public abstract static class ItemCommentDataType {
		public final String id;
		public final String label;
		public final String description;

		protected ItemCommentDataType(String id, String label, String description) {
			this.id = id;
			this.label = label;
			this.description = description;
		}

		/** The XPath (relative to an element) of its comments of this kind. */
		public abstract String getCommentXPath(IMFRootElement rootElement);
	}

	/** A comment of an element. */
	public static final class ItemCommentData {
		public final ItemCommentDataType type;
		public final String text;

		public ItemCommentData(ItemCommentDataType type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	private final String label;
	private final IMFElement elementToRef;

	public Item(String label, IMFElement elementToRef) {
		this.label = label;
		this.elementToRef = elementToRef;
	}

	public String getLabel() {
		return label;
	}

	public IMFElement getElementToRef() {
		return elementToRef;
	}
}
