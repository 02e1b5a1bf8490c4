/*
 * Builds the rows of a property card: a subclass supplies createModelDocPropertyList, and each
 * property it returns exposes its columns as keys, the children it lists and, for a key and a
 * child, a value paired with an id-reference mode. A property makes its columns once, on first
 * use, and finds a column by its id; getValue evaluates the matching column.
 * addModelDocPropertyValue then writes such a value into a Cell, either as plain text or, through
 * the context's getIdRefs, as links. The nested classes cover attributes, booleans, passwords, id
 * lists, constants and an error placeholder.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty.IdRefType;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Makes the properties documented for an element (one row each in a property card) and writes
 * their values into cells. A property has columns; each column evaluates a value for every child
 * that the property lists (by default the element itself).
 */
public abstract class ModelDocPropertyFactory {

	/** The properties of the element documented under the attribute type. */
	public abstract List<IModelDocProperty> createModelDocPropertyList(IMFElement element, ModelDocAttributeType docAttributeType,
			IModelDocContext modelDocContext);

	/** A property whose value is a fixed list of ids. */
	public ConstantIdRefsModelDocProperty createConstantIdRefsModelDocProperty(String refIdValue, String labelText, IdRefType idRefType) {
		// A new property each call; a null idRefType becomes SINGLE_PATH in its constructor.
		return new ConstantIdRefsModelDocProperty(refIdValue, labelText, idRefType);
	}

	/**
	 * Writes a value into a cell: plain text, or the elements its ids refer to (as links, or as
	 * paths of links for FULL_PATH).
	 */
	public void addModelDocPropertyValue(ModelDocPropertyValue value, IdRefType idRefType, Cell cell, IModelDocContext modelDocContext,
			IMFRootElement rootElem, IMFElement element, IMFElement mainModel, String invalidIdRefChar) {
		// A null or empty value string also takes the text path, so getIdRefs is never asked to
		// split an empty value.
		if (idRefType == null || idRefType == IdRefType.NONE || StringUtils.isEmpty(value.value)) {
			cell.addLabel(value.value);
			return;
		}
		// Tokens keep their order; by the getIdRefs contract, an id that resolves to nothing
		// arrives as invalidIdRefChar text with a null element. With two ids where only the first
		// resolves, the cell gets a link div and then that character as a label.
		for (Pair<String, IMFElement> p : modelDocContext.getIdRefs(rootElem, value.value, invalidIdRefChar)) {
			if (p.second == null) {
				cell.addLabel(p.first);
			} else if (idRefType == IdRefType.FULL_PATH) {
				// Each resolved element gets a div of its own, so several references stack as
				// separate items.
				cell.addDiv("item").addPathElements(p.second, true, mainModel, element);
			} else {
				cell.addDiv("item").addElementRef(p.second, false);
			}
		}
	}

	/** A column of a property: its key, its title and how it evaluates a child. */
	public abstract static class Column {
		/**
		 * The key that getKeys reports and that getValue and getIdRefType(String, ...) match; when
		 * two columns share an id, the first one wins.
		 */
		public final String id;
		public final String title;

		public Column(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * May return null; getValue puts EMPTY in its place.
		 */
		public abstract ModelDocPropertyValue evaluate(Object child);

		public IdRefType getIdRefType() {
			return IdRefType.NONE;
		}
	}

	/** The value of an attribute of the child (its default when missing). */
	public static class AttributeColumn extends Column {
		protected final String attributeName;
		protected final IdRefType idRefType;
		protected final String defaultValue;

		public AttributeColumn(String attributeName, String title, IdRefType idRefType, String defaultValue) {
			super(attributeName, title);
			this.attributeName = attributeName;
			// A null type is stored as NONE, so getIdRefType never returns null here.
			this.idRefType = idRefType != null ? idRefType : IdRefType.NONE;
			this.defaultValue = defaultValue;
		}

		@Override
		public ModelDocPropertyValue evaluate(Object child) {
			if (child instanceof IMFElement && !StringUtils.isEmpty(attributeName)) {
				// A plain name gets an "@" prefix, while a name already starting with "@" or
				// holding a "/" is used as a path as it is: "name" becomes "@name", and
				// "Comment/@text" stays unchanged.
				String xpath = attributeName.startsWith("@") || attributeName.indexOf('/') >= 0 ? attributeName : "@" + attributeName;
				// An empty attribute value falls back to defaultValue, and a null default gives
				// "": a missing attribute with default "false" yields "false".
				return new ModelDocPropertyValue(StringUtils.defaultIfEmpty(((IMFElement) child).valueOf(xpath),
						StringUtils.defaultString(defaultValue)));
			}
			// Any child that is not an IMFElement, or an empty attribute name, gives EMPTY.
			return ModelDocPropertyValue.EMPTY;
		}

		@Override
		public IdRefType getIdRefType() {
			return idRefType;
		}
	}

	/** The text of a child element of the child. */
	public static class TextColumn extends Column {
		protected final String textTagName;

		public TextColumn(String textTagName, String title) {
			// The "TEXT[...]" id keeps this column apart from attribute columns: tag "Comment"
			// gets the key "TEXT[Comment]".
			super("TEXT[" + textTagName + "]", title);
			this.textTagName = textTagName;
		}

		@Override
		public ModelDocPropertyValue evaluate(Object child) {
			if (child instanceof IMFElement && !StringUtils.isEmpty(textTagName)) {
				return new ModelDocPropertyValue(((IMFElement) child).valueOf(textTagName).trim());
			}
			return ModelDocPropertyValue.EMPTY;
		}
	}

	/** The base of the properties: a label and columns. */
	public abstract static class AbstractModelDocProperty implements IModelDocProperty {
		private final ModelDocPropertyValue labelValue;
		private String propertyId;
		private IdRefType labelIdRefType = IdRefType.NONE;
		protected IModelDocContext modelDocContext;
		/**
		 * Cache for getColumns, filled on first use.
		 */
		private Column[] columns;

		protected AbstractModelDocProperty(ModelDocPropertyValue label) {
			this.labelValue = label != null ? label : ModelDocPropertyValue.EMPTY;
		}

		protected abstract Column[] getColumns();

		/**
		 * getColumns runs lazily rather than in this constructor, so subclasses may build columns
		 * from fields they set in their own constructors; after the first call the same array is
		 * reused.
		 */
		private Column[] columns() {
			if (columns == null) {
				columns = getColumns();
			}
			return columns;
		}

		@Override
		public String getPropertyId() {
			return propertyId;
		}

		public void setPropertyId(String propertyId) {
			this.propertyId = propertyId;
		}

		@Override
		public void setModelDocContext(IModelDocContext modelDocContext) {
			this.modelDocContext = modelDocContext;
		}

		public void setLabelModelDocIdRefType(IdRefType labelIdRefType) {
			this.labelIdRefType = labelIdRefType;
		}

		@Override
		public Pair<ModelDocPropertyValue, IdRefType> getLabel() {
			// A new pair is built on every call.
			return new Pair<ModelDocPropertyValue, IdRefType>(labelValue, labelIdRefType);
		}

		/** The id reference type of the first column. */
		@Override
		public IdRefType getIdRefType() {
			Column[] c = columns();
			// A property with no columns reports NONE.
			return c.length > 0 ? c[0].getIdRefType() : IdRefType.NONE;
		}

		/** How the value of the column is shown (the column's type by default). */
		public IdRefType getIdRefType(String id, ModelDocPropertyValue value) {
			// value is not consulted here; an unknown id gives NONE.
			for (Column c : columns()) {
				if (c.id.equals(id)) {
					return c.getIdRefType();
				}
			}
			return IdRefType.NONE;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Pair<String, String>[] getKeys() {
			Column[] c = columns();
			// Keys follow column order; a generic array cannot be created directly, hence the raw
			// array and the suppressed warning.
			Pair<String, String>[] keys = new Pair[c.length];
			for (int i = 0; i < c.length; i++) {
				keys[i] = new Pair<String, String>(c[i].id, c[i].title);
			}
			return keys;
		}

		@Override
		public List<Object> getChildren(Object element) {
			return Collections.singletonList(element);
		}

		@Override
		public Pair<ModelDocPropertyValue, IdRefType> getValue(String key, Object child) {
			// An unknown key gives null rather than an EMPTY pair, so callers have to check for
			// it.
			for (Column c : columns()) {
				if (c.id.equals(key)) {
					ModelDocPropertyValue value = c.evaluate(child);
					if (value == null) {
						value = ModelDocPropertyValue.EMPTY;
					}
					// The type comes from getIdRefType(key, value), so a subclass overriding that
					// method changes how each value is shown.
					return new Pair<ModelDocPropertyValue, IdRefType>(value, getIdRefType(key, value));
				}
			}
			return null;
		}

		/** Shown in place of an id that refers to nothing. */
		@Override
		public String getInvalidIdRefChar(Object child) {
			return "?";
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + propertyId + "]";
		}
	}

	/** The value of an attribute. */
	public static class AttributeModelDocProperty extends AbstractModelDocProperty {
		protected final String attributeName;
		protected final String label;
		protected final String defaultValue;
		protected final IdRefType idRefType;

		public AttributeModelDocProperty(String attributeName, String label, String defaultValue, IdRefType idRefType) {
			// The label text also becomes the label value, and the attribute name becomes the
			// property id.
			super(new ModelDocPropertyValue(label));
			this.attributeName = attributeName;
			this.label = label;
			this.defaultValue = defaultValue;
			this.idRefType = idRefType != null ? idRefType : IdRefType.NONE;
			setPropertyId(attributeName);
		}

		@Override
		protected Column[] getColumns() {
			// AttributeColumn uses the attribute name as its id, so the only key is the attribute
			// name, titled "Value".
			return new Column[] { new AttributeColumn(attributeName, "Value", idRefType, defaultValue) };
		}
	}

	/** A boolean attribute, shown as Yes or No. */
	public static class BooleanModelDocProperty extends AttributeModelDocProperty {
		public BooleanModelDocProperty(String attributeName, String label, String defaultValue) {
			this(attributeName, label, defaultValue, IdRefType.NONE);
		}

		public BooleanModelDocProperty(String attributeName, String label, String defaultValue, IdRefType idRefType) {
			// A blank default becomes "false", so a missing attribute reads as false.
			super(attributeName, label, StringUtils.defaultIfEmpty(defaultValue, "false"), idRefType);
		}

		@Override
		protected Column[] getColumns() {
			return new Column[] { new AttributeColumn(attributeName, "Value", idRefType, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object child) {
					String v = super.evaluate(child).value;
					// Only the exact text "true" gives Yes; "TRUE", "1" or an empty value give No,
					// each with its own second value.
					return "true".equals(v) ? new ModelDocPropertyValue("Yes", "BooleanTrue")
							: new ModelDocPropertyValue("No", "BooleanFalse");
				}
			} };
		}
	}

	/** A password: only whether it is set is shown. */
	public static class PasswordModelDocProperty extends AttributeModelDocProperty {
		public PasswordModelDocProperty(String attributeName, String label, String defaultValue) {
			this(attributeName, label, defaultValue, IdRefType.NONE);
		}

		public PasswordModelDocProperty(String attributeName, String label, String defaultValue, IdRefType idRefType) {
			super(attributeName, label, defaultValue, idRefType);
		}

		@Override
		protected Column[] getColumns() {
			// The type is forced to NONE whatever the constructor got, so a password value is
			// never split into links.
			return new Column[] { new AttributeColumn(attributeName, "Value", IdRefType.NONE, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object child) {
					// Any non-empty value, the default included, shows as eight asterisks; with a
					// non-empty default, even a missing attribute does.
					return StringUtils.isEmpty(super.evaluate(child).value) ? ModelDocPropertyValue.EMPTY
							: new ModelDocPropertyValue("********");
				}
			} };
		}
	}

	/** An attribute holding ids of other elements. */
	public static class IdRefsModelDocProperty extends AttributeModelDocProperty {
		public IdRefsModelDocProperty(String attributeName, String label, IdRefType idRefType) {
			// No default, so a missing attribute evaluates to "" and addModelDocPropertyValue
			// writes it as plain text.
			super(attributeName, label, null, idRefType);
		}
	}

	/** A property that could not be documented (e.g. of an unknown type). */
	public static class ErrorModelDocProperty extends AbstractModelDocProperty {
		public ErrorModelDocProperty(String label) {
			super(new ModelDocPropertyValue(label));
			// The id comes from the label, so two error properties with the same label share one
			// id.
			setPropertyId("ERROR[" + label + "]");
		}

		@Override
		protected Column[] getColumns() {
			return new Column[] { new Column("ERROR", "Value") {
				@Override
				public ModelDocPropertyValue evaluate(Object child) {
					// The same value for every child.
					return new ModelDocPropertyValue("Unsupported property", "Error");
				}
			} };
		}
	}

	/** A fixed text. */
	public static class ConstantStringModelDocProperty extends AbstractModelDocProperty {
		private final String value;

		public ConstantStringModelDocProperty(String id, String label, String value) {
			super(new ModelDocPropertyValue(label));
			setPropertyId(id);
			this.value = value;
		}

		@Override
		protected Column[] getColumns() {
			return new Column[] { new Column("VALUE", "Value") {
				@Override
				public ModelDocPropertyValue evaluate(Object child) {
					return new ModelDocPropertyValue(value);
				}
			} };
		}
	}

	/** Fixed ids of other elements. */
	public static class ConstantIdRefsModelDocProperty extends AbstractModelDocProperty {
		private final String refIdValue;
		private final IdRefType idRefType;

		public ConstantIdRefsModelDocProperty(String refIdValue, String labelText, IdRefType idRefType) {
			super(new ModelDocPropertyValue(labelText));
			// The id comes from the label text, like ERROR ids.
			setPropertyId("IDREFS[" + labelText + "]");
			this.refIdValue = refIdValue;
			// Unlike AttributeColumn, a null type here means SINGLE_PATH, so the fixed ids are
			// shown as links by default.
			this.idRefType = idRefType != null ? idRefType : IdRefType.SINGLE_PATH;
		}

		@Override
		protected Column[] getColumns() {
			return new Column[] { new Column("VALUE", "Value") {
				@Override
				public ModelDocPropertyValue evaluate(Object child) {
					return new ModelDocPropertyValue(refIdValue);
				}

				@Override
				public IdRefType getIdRefType() {
					return idRefType;
				}
			} };
		}
	}

	/** A fixed list of elements, one row each, linked by id. */
	public static class ConstantListModelDocProperty extends AbstractModelDocProperty {
		private final List<Object> elements;

		public ConstantListModelDocProperty(String id, String label, List<? extends IMFElement> elements) {
			super(new ModelDocPropertyValue(label));
			setPropertyId(id);
			// Copied when built: later changes to the caller's list are not seen, and the same
			// unmodifiable list is returned for every element.
			this.elements = Collections.unmodifiableList(new ArrayList<Object>(elements));
		}

		@Override
		public List<Object> getChildren(Object element) {
			return elements;
		}

		@Override
		protected Column[] getColumns() {
			// Each listed element's own "id" attribute is evaluated with SINGLE_PATH, so every row
			// becomes a link to that element.
			return new Column[] { new AttributeColumn("id", "Element", IdRefType.SINGLE_PATH, null) };
		}
	}
}
