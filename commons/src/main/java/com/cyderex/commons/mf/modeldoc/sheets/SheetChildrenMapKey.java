package com.cyderex.commons.mf.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;

/**
 * The key of a group of children shown on a doc sheet: the qualified name of their tag, a custom
 * group (e.g. incoming links) or the sub-elements of one element. Keys are equal by kind, value
 * and element; the sheet id stamped on a key is not part of its identity.
 */
public class SheetChildrenMapKey implements Comparable<SheetChildrenMapKey> {

	/** A group of its own (not a tag), with its title. */
	public static class CustomKey extends SheetChildrenMapKey {
		public CustomKey(String value) {
			this(value, value);
		}

		public CustomKey(String value, String label) {
			super(value, label, null);
		}
	}

	/** A group shown without a title. */
	public static class HiddenTitleKey extends SheetChildrenMapKey {
		public HiddenTitleKey(String value) {
			super(value, null, null);
		}

		@Override
		public boolean isTitleHidden() {
			return true;
		}
	}

	/** The value: a qualified tag name or the name of the group. */
	public final String value;
	private final String label;
	private final IMFElement element;
	private String modelDocSheetId;

	protected SheetChildrenMapKey(String value, String label, IMFElement element) {
		this.value = value;
		this.label = label;
		this.element = element;
	}

	/** The key of the elements of a tag (e.g. "Field", "db:Database"). */
	public static SheetChildrenMapKey createTagKey(String qualifiedName) {
		return new SheetChildrenMapKey(qualifiedName, null, null);
	}

	/** The key of the children of an element that are listed under it. */
	public static SheetChildrenMapKey createSubElementsKey(IMFElement element, IModelDocContext modelDocContext) {
		return new SheetChildrenMapKey(element.getQName().getQualifiedName() + "@" + modelDocContext.getIdentifier(element),
				modelDocContext.getText(element), element);
	}

	/** The title of the group: the custom title, the tag's local name, null when hidden. */
	public String getLabel() {
		if (isTitleHidden()) {
			return null;
		}
		if (label != null) {
			return label;
		}
		int i = value.indexOf(':');
		return i >= 0 ? value.substring(i + 1) : value;
	}

	public boolean isTitleHidden() {
		return false;
	}

	/** The element whose sub-elements the key groups, null for the other keys. */
	public IMFElement getElement() {
		return element;
	}

	public void setModelDocSheetId(String modelDocSheetId) {
		this.modelDocSheetId = modelDocSheetId;
	}

	public String getModelDocSheetId() {
		return modelDocSheetId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		SheetChildrenMapKey other = (SheetChildrenMapKey) obj;
		return value.equals(other.value) && element == other.element;
	}

	@Override
	public int hashCode() {
		return value.hashCode() * 31 + (element != null ? System.identityHashCode(element) : 0);
	}

	/** Tag keys first, then custom keys, then sub-element keys; within a kind by value. */
	@Override
	public int compareTo(SheetChildrenMapKey o) {
		int r = rank() - o.rank();
		return r != 0 ? r : value.compareTo(o.value);
	}

	private int rank() {
		return element != null ? 3 : this instanceof CustomKey ? 1 : this instanceof HiddenTitleKey ? 2 : 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + value + (modelDocSheetId != null ? ", sheet=" + modelDocSheetId : "") + "]";
	}
}
