package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;

import java.util.ArrayList;
import java.util.List;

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
	private final String tag;
	private final boolean elementName;
	private final String img;
	private final List<ItemCommentData> comments;
	private final DocSheetKind sheetKind;
	private final IModelDocContext modelDocContext;
	private IModelDocProperty.IdRefType labelIdRefType;

	/**
	 * @param elementToRef the element whose documentation the item links to (null: no link)
	 * @param tag a type text shown beside the label
	 * @param isElementName whether the label is the name of the element
	 * @param img the path of the item's icon
	 * @param sheetKind the kind of the linked sheet (null: the standard one)
	 */
	public Item(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
			List<ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
		this.label = label;
		this.elementToRef = elementToRef;
		this.tag = tag;
		this.elementName = isElementName;
		this.img = img;
		this.comments = comments != null ? new ArrayList<ItemCommentData>(comments) : new ArrayList<ItemCommentData>();
		this.sheetKind = sheetKind;
		this.modelDocContext = modelDocContext;
	}

	public String getTag() {
		return tag;
	}

	public boolean isElementName() {
		return elementName;
	}

	public String getImg() {
		return img;
	}

	public List<ItemCommentData> getComments() {
		return comments;
	}

	public DocSheetKind getSheetKind() {
		return sheetKind;
	}

	public IModelDocContext getModelDocContext() {
		return modelDocContext;
	}

	/** How ids in the label are shown. */
	public void setLabelModelDocIdRefType(IModelDocProperty.IdRefType type) {
		this.labelIdRefType = type;
	}

	public IModelDocProperty.IdRefType getLabelModelDocIdRefType() {
		return labelIdRefType;
	}

	public String getLabel() {
		return label;
	}

	public IMFElement getElementToRef() {
		return elementToRef;
	}
}
