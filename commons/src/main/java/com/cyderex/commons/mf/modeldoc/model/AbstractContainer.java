package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A part of a documentation page: an ordered list of contents (labels, icons, items, comments,
 * nested containers) that the generation modes render.
 */
public abstract class AbstractContainer {

	/** A text of a container. */
	public static final class Label {
		public final String text;

		Label(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** An image of a container (a path the context gave). */
	public static final class Icon {
		public final String path;

		Icon(String path) {
			this.path = path;
		}
	}

	/** The comments of an element shown in a container. */
	public static final class Comment {
		public final List<Item.ItemCommentData> comments;

		Comment(List<Item.ItemCommentData> comments) {
			this.comments = Collections.unmodifiableList(new ArrayList<Item.ItemCommentData>(comments));
		}
	}

	/** A named anchor (link target) placed in a container. */
	public static final class Anchor {
		public final String name;

		Anchor(String name) {
			this.name = name;
		}
	}

	public final IModelDocContext modelDocContext;
	private String className;
	private final List<Object> contents = new ArrayList<Object>();
	private int padding = -1;

	protected AbstractContainer(String className, IModelDocContext modelDocContext) {
		this.className = className;
		this.modelDocContext = modelDocContext;
	}

	/** The (CSS) class of the container. */
	public final String getClassName() {
		return className;
	}

	/** Adds a (CSS) class to the container's class. */
	public final void appendClassName(String otherClassName) {
		if (otherClassName != null && otherClassName.length() > 0) {
			className = className == null || className.length() == 0 ? otherClassName : className + " " + otherClassName;
		}
	}

	/** Places a link target; a null name places nothing. */
	public final void placeAnchor(String anchorName) {
		if (anchorName != null) {
			contents.add(new Anchor(anchorName));
		}
	}

	/**
	 * Adds the path of items from the top element down to the element, stopping below the ending
	 * model (null: the whole path).
	 */
	public final void addPathElements(IMFElement element, boolean alwaysEnableHRef, IMFElement... endingModels) {
		if (element != null) {
			Set<IMFElement> ending = new HashSet<IMFElement>();
			if (endingModels != null) {
				for (IMFElement e : endingModels) {
					if (e != null && e != element) {
						ending.add(e);
					}
				}
			}
			addPathElements(element, null, ending, alwaysEnableHRef);
		}
	}

	/** Adds a link to the element's documentation named after the element (with its icon). */
	public final Item addElementRef(IMFElement element, boolean showIcon) {
		return addElementRef(element, showIcon, null);
	}

	/** Adds a link to the element's documentation of that kind of sheet (null: the standard one). */
	public final Item addElementRef(IMFElement element, boolean showIcon, DocSheetKind sheetKind) {
		return addItem(modelDocContext.getText(element), element, null, true, showIcon ? modelDocContext.getImagePath(element) : null,
				null, sheetKind);
	}

	public final List<Object> getContents() {
		return Collections.unmodifiableList(contents);
	}

	public boolean isEmpty() {
		return contents.isEmpty();
	}

	public final void addToContents(Object content) {
		contents.add(content);
	}

	public final void setPadding(int padding) {
		this.padding = padding;
	}

	/** The padding of the container, -1 for the mode's default. */
	public final int getPadding() {
		return padding;
	}

	public final Label addLabel(String text) {
		Label label = new Label(text != null ? text : "");
		contents.add(label);
		return label;
	}

	public final Icon addIcon(String path) {
		Icon icon = new Icon(path);
		if (path != null) {
			contents.add(icon);
		}
		return icon;
	}

	public final void addComment(List<Item.ItemCommentData> comments) {
		if (comments != null && !comments.isEmpty()) {
			contents.add(new Comment(comments));
		}
	}

	public final Div addDiv(String className) {
		return addDiv(className, false);
	}

	/** Adds a nested division (kept even when empty with addAnyway). */
	protected abstract Div addDiv(String className, boolean addAnyway);

	protected abstract Card createCard(String name, String className);

	public final Card addCard(String name, String className) {
		Card card = createCard(name, className);
		contents.add(card);
		return card;
	}

	protected abstract Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
			List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext);

	/**
	 * Adds an entry; it links to the sheet of the element when the element can be referenced.
	 */
	public final Item addItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
			List<Item.ItemCommentData> comments) {
		return addItem(label, elementToRef, tag, isElementName, img, comments, null);
	}

	public final Item addItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
			List<Item.ItemCommentData> comments, DocSheetKind sheetKind) {
		IMFElement ref = elementToRef != null && canHaveReference(elementToRef) ? elementToRef : null;
		Item item = createItem(label, ref, tag, isElementName, img, comments, sheetKind, modelDocContext);
		contents.add(item);
		return item;
	}

	/** Whether items may link to the element's documentation. */
	protected abstract boolean canHaveReference(IMFElement node);

	/**
	 * Adds the path of items from an ancestor down to the element.
	 */
	protected abstract void addPathElements(IMFElement element, Set<IMFElement> containerModels, Set<IMFElement> endingModelSet,
			boolean alwaysEnableHRef);

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + className + "]" + contents;
	}
}
