/*
 * Supports a table that edits the plugin properties of sub-units, where each EditUnitProperty
 * describes one column (its Type, whether it is editable or resizable, and its width) and each
 * IValue holds one cell's value for one sub-unit. The factory get turns a property, or one of the
 * two delete markers, into a column descriptor. createValue builds the type-specific value for a
 * row and loads it from the sub-unit's attribute through readValue, convertValue and modify.
 * Label, image, colour and edit calls then reach that value through EditSubUnitInfo.getValueFor,
 * and fill or computeChanges write it back. A delete column takes the value created just before
 * it, so it must be created after its file or XSD type column.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.properties.items.XSDTypePropertyItem;
import com.cyderex.ide.ui.properties.units.PluginPropertyItemFactory;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.xsd.ui.dialogs.XsdTypeChooser;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Equality and hashing rest on the Type alone, so the data map never affects whether two
 * descriptors match.
 */
public final class EditUnitProperty {
	/**
	 * Enumeration items are indexed from 0 with no empty entry, so index 0 is the first enum item.
	 */
	static final class EnumerationValues extends
			ValuesMaps<IEnumPluginProperty, IEnumItem> {

		public EnumerationValues(IEnumPluginProperty unitProperty,
				IMFRootElement rootElement) {
			super(unitProperty, rootElement);
		}

		@Override
		boolean acceptEmptyValue() {
			return false;
		}

		@Override
		String getLabel(IEnumItem item) {
			return item.getLabel();
		}

		@Override
		String getValue(IEnumItem item) {
			return item.getValue();
		}

		@Override
		String computeEmptyInheritedLabel(IEnumPluginProperty unitProperty) {
			// defaultString turns a missing setting into "", so an empty value is labelled ""
			// rather than null.
			return StringUtils.defaultString(unitProperty
					.get("emptyInheritedLabel"));
		}

		@Override
		String computeDefaultValue(IEnumPluginProperty unitProperty) {
			// When no default is set this is "", and for enums (no empty entry) getIndexByValue
			// then falls back to -1.
			return StringUtils.defaultString(unitProperty.get("defaultValue"));
		}

		@Override
		Iterable<IEnumItem> computeItems(IEnumPluginProperty unitProperty,
				IMFRootElement rootElement) {
			return unitProperty.getItems();
		}

	}


	/**
	 * The empty entry takes index 0, so the providers start at index 1: with providers "a" and
	 * "b", index 2 maps to "b".
	 */
	static final class XSDProviderValues extends
			ValuesMaps<IPluginProperty, IXsdProvider> {

		public XSDProviderValues(IPluginProperty unitProperty,
				IMFRootElement rootElement) {
			super(unitProperty, rootElement);
		}

		@Override
		boolean acceptEmptyValue() {
			return true;
		}

		@Override
		String getLabel(IXsdProvider item) {
			return WebMLElementLabelProvider.INSTANCE.getText(item);
		}

		@Override
		String getValue(IXsdProvider item) {
			// Provider ids must be distinct, or the ValuesMaps constructor rejects the duplicate
			// with an IllegalArgumentException.
			return item.valueOf("@id");
		}

		@Override
		String computeEmptyInheritedLabel(IPluginProperty unitProperty) {
			return StringUtils.defaultString(unitProperty
					.get("emptyInheritedLabel"));
		}

		@Override
		String computeDefaultValue(IPluginProperty unitProperty) {
			return StringUtils.defaultString(unitProperty.get("defaultValue"));
		}

		@Override
		Iterable<IXsdProvider> computeItems(IPluginProperty unitProperty,
				IMFRootElement rootElement) {
			// The cast requires the root element to be a web project; any other root throws
			// ClassCastException here.
			IServiceDataProviders serviceDataProviders = ((IWebProject) rootElement)
					.getServiceDataProviders();
			List<IXsdProvider> xsdProviders;
			if (serviceDataProviders != null) {
				xsdProviders = serviceDataProviders.getXsdProviderList();
			} else {
				// Without service data providers the choices reduce to the single empty entry.
				xsdProviders = Lists.newArrayList();
			}
			return xsdProviders;
		}
	}

	static class FileValue extends AbstractRedirectValue {
		private final IFile modelFile;

		public FileValue(EditUnitProperty editUnitProperty, IFile modelFile) {
			super(editUnitProperty);
			this.modelFile = modelFile;
			Preconditions.checkNotNull(this.modelFile);
			Preconditions.checkState(this.modelFile.isAccessible());
		}

		/**
		 * Drives getForegroundColor, which paints an invalid file path red.
		 */
		@Override
		boolean isValid() {
			String value = getCurrentValue();
			// An unset path counts as valid, so an empty cell is not flagged.
			if (Strings.isNullOrEmpty(value)) {
				return true;
			}
			// The value is resolved under the project's WebContent folder, e.g. "img/a.png" checks
			// WebContent/img/a.png.
			IFile file = modelFile.getProject().getFile(
					"WebContent" + File.separatorChar + value);
			if (file != null && file.exists()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Identifies a column; hashCode uses only content, while equals also compares the label, which
	 * keeps both consistent.
	 */
	public static final class Type {
		public final String label;
		public final Object content;

		public Type(IPluginProperty unitProperty) {
			this(unitProperty.getLabel(), unitProperty);
		}

		public Type(String label, Object content) {
			// A null label, as delete columns pass, becomes "" so equals and label.length() cannot
			// fail on it.
			this.label = Strings.nullToEmpty(label);
			this.content = content;
			Preconditions.checkNotNull(this.content);
		}

		@Override
		public int hashCode() {
			return content.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Type)) {
				return false;
			}
			Type other = (Type) obj;
			return content.equals(other.content) && label.equals(other.label);
		}
	}

	public static final String REFERENCED_EDIT_UNIT_PROPERTY = "REFERENCED_EDIT_UNIT_PROPERTY";
	/**
	 * The delete markers are compared with ==, so only these constant instances select delete
	 * columns.
	 */
	public static final Object DELETE_FILE_PROPERTY = "DELETE_FILE_PROPERTY";
	public static final Object DELETE_XSD_TYPE_PROPERTY = "DELETE_XSD_TYPE_PROPERTY";

	/**
	 * Returns null for unsupported property types and for any content that is neither a plugin
	 * property nor a delete marker.
	 */
	public static EditUnitProperty get(Object content) {
		if (content instanceof IPluginProperty) {
			IPluginProperty unitProperty = (IPluginProperty) content;
			IPluginProperty.IPropertyType propertyType = unitProperty.getPropertyType();
			if (IComponentProperty.Type.STRING == propertyType) {
				return new EditUnitProperty(new Type(unitProperty), true, true,
						42);
			} else if (IComponentProperty.Type.INTEGER == propertyType) {
				return new EditUnitProperty(new Type(unitProperty), true, true,
						42);
			} else if (IComponentProperty.Type.ENUM == propertyType) {
				return new EditUnitProperty(new Type(unitProperty), true, true,
						20);
			} else if (IComponentProperty.Type.FILE == propertyType) {
				return new EditUnitProperty(new Type(unitProperty), true, true,
						30);
			} else if (IComponentProperty.Type.XSD_PROVIDER_PROPERTY == propertyType) {
				return new EditUnitProperty(new Type(unitProperty), true, true,
						30);
			} else if (IComponentProperty.Type.XSD_TYPE == propertyType) {
				return new EditUnitProperty(new Type(unitProperty), true, true,
						60);
			} else if (IComponentProperty.Type.BOOLEAN == propertyType) {
				Type type = new Type(unitProperty);
				// Boolean columns are fixed-size and as wide as their label plus 4, e.g. label
				// "Visible" gives 7 + 4 = 11.
				return new EditUnitProperty(type, true, false,
						type.label.length() + 4);
			}
		}
		if (DELETE_FILE_PROPERTY == content
				|| DELETE_XSD_TYPE_PROPERTY == content) {
			// Delete columns carry no label and a fixed narrow width.
			return new EditUnitProperty(new Type(null, content), true, false,
					4);
		}
		return null;
	}

	final Type type;
	/**
	 * Both flags are fixed per column by get; only boolean and delete columns are not resizable.
	 */
	final boolean isEditable, resizable;
	final int width;

	/**
	 * Value of a delete column, showing a delete icon when the referenced
	 * value is set.
	 */
	private static final class ResetValue<RV extends SingleAttributeValue<String, String>>
			extends AbstractValue<Object, Object> {

		/**
		 * The file or XSD type value of the preceding column; getImage reads it on each call, so
		 * the icon follows its edits.
		 */
		private RV referencedValue;

		public ResetValue(EditUnitProperty editUnitProperty, RV referencedValue) {
			super(editUnitProperty);
			this.referencedValue = referencedValue;
		}

		/**
		 * Writes nothing, so a delete column never adds an attribute to the element.
		 */
		@Override
		public void fill(MFElement elem) {
		}

		@Override
		public Collection<? extends AbstractEditChildrenCommand.IChangeInfo> computeChanges(
				ISubUnit subUnit) {
			// Returns null rather than an empty collection, so callers of computeChanges must
			// handle null.
			return null;
		}

		@Override
		Object readValue(IMFElement sourceElement) {
			return null;
		}

		@Override
		Object convertValue(Object value) {
			return value;
		}

		@Override
		protected boolean equalsValue(AbstractValue<Object, Object> otherValue) {
			return true;
		}

		@Override
		public boolean modify(Object value) {
			// Always rejects edits, which also makes the initial load in createValue a no-op for
			// this column.
			return false;
		}

		@Override
		public Object getValueToModify() {
			return null;
		}

		@Override
		protected String getText() {
			return null;
		}

		@Override
		protected Image getImage() {
			// The delete icon appears only while the referenced value is non-empty.
			if (!Strings.isNullOrEmpty(referencedValue.getCurrentValue())) {
				return PlatformUI.getWorkbench().getSharedImages()
						.getImage("IMG_TOOL_DELETE");
			}
			return null;
		}
	}

	/**
	 * Stores the flag as the strings "true" or "false" and shows it as a checkbox image instead of
	 * text.
	 */
	private static class BooleanValue extends
			SingleAttributeValue<String, Boolean> {
		public BooleanValue(EditUnitProperty editUnitProperty) {
			super(editUnitProperty);
		}

		@Override
		String readValue(IMFElement sourceElement) {
			return readStringValue(sourceElement);
		}

		@Override
		Boolean convertValue(String value) {
			// Only the exact string "true" counts; "TRUE", null or "" all yield false.
			return Boolean.TRUE.toString().equals(value);
		}

		@Override
		public Boolean getValueToModify() {
			return convertValue(getCurrentValue());
		}

		@Override
		public boolean modify(Boolean value) {
			// null becomes "false", so after createValue a missing attribute is held as "false"
			// and computeChanges then reports it as a change.
			setCurrentValue(Boolean.toString(Boolean.TRUE.equals(value)));
			return true;
		}

		@Override
		protected String getText() {
			return null;
		}

		@Override
		protected Image getImage() {
			if (Boolean.TRUE.equals(getValueToModify())) {
				return MFImages.get(MFImages.Key.CHECKBOX_TRUE);
			} else {
				return MFImages.get(MFImages.Key.CHECKBOX_FALSE);
			}
		}
	}

	private static class EnumValue extends
			SingleAttributeValue<String, Integer> {
		/**
		 * Built per row from the property's items, mapping the stored string to a combo index and
		 * back.
		 */
		private final EnumerationValues values;

		public EnumValue(EditUnitProperty editUnitProperty,
				IMFRootElement rootElement) {
			super(editUnitProperty);
			// The cast requires an ENUM property, which doSerateValue's dispatch ensures.
			values = new EnumerationValues((IEnumPluginProperty) unitProperty,
					rootElement);
		}

		@Override
		String readValue(IMFElement sourceElement) {
			return Strings2.defaultIfEmpty(readStringValue(sourceElement),
					values.defaultValue);
		}

		@Override
		Integer convertValue(String value) {
			// Returns -1 when the value is unknown and the default is not among the items.
			return values.getIndexByValue(value);
		}

		@Override
		public final Integer getValueToModify() {
			return convertValue(getCurrentValue());
		}

		@Override
		public boolean modify(Integer value) {
			// An index with no entry, such as -1, yields null, which setCurrentValue stores as
			// unset.
			setCurrentValue(values.getValueByIndex(value));
			return true;
		}

		@Override
		protected String getText() {
			return values.getLabelByValue(getCurrentValue());
		}
	}

	/**
	 * INTEGER properties also use this class, so their text is stored without any numeric check.
	 */
	private static class StringValue extends SingleAttributeValue<String, String> {
		public StringValue(EditUnitProperty editUnitProperty) {
			super(editUnitProperty);
		}

		@Override
		String readValue(IMFElement sourceElement) {
			return readStringValue(sourceElement);
		}

		@Override
		final String convertValue(String value) {
			return value;
		}

		@Override
		public final String getValueToModify() {
			return getCurrentValue();
		}

		@Override
		public boolean modify(String value) {
			setCurrentValue(value);
			return true;
		}

		@Override
		protected String getText() {
			return getCurrentValue();
		}

	}

	static class XSDTypeValue extends AbstractRedirectValue {
		/**
		 * Exposed for the XSD type chooser; it comes from the property item built for this
		 * property.
		 */
		public final XsdTypeChooser.IXsdFilter filter;
		private final String schemaExpr;
		private final EditSubUnitsHelper helper;
		private EditUnitProperty fXSDProviderProperty;

		public XSDTypeValue(EditUnitProperty editUnitProperty,
				EditSubUnitsHelper helper) {
			super(editUnitProperty);
			// The cast relies on the factory returning an XSDTypePropertyItem for XSD_TYPE
			// properties.
			XSDTypePropertyItem propertyItem = (XSDTypePropertyItem) PluginPropertyItemFactory
					.createPropertyItem(unitProperty, 0);
			filter = propertyItem.getFilter();
			// An empty expression becomes null, which disables the provider lookup in
			// getXSDProviderProperty.
			schemaExpr = Strings.emptyToNull(propertyItem.schemaExpr);
			this.helper = Preconditions.checkNotNull(helper);
		}

		@Override
		protected String getText() {
			return XSDTypePropertyItem.computeText(getCurrentValue());
		}

		@Override
		boolean isValid() {
			// Always valid, so XSD type cells are always drawn dark gray.
			return true;
		}

		public EditUnitProperty getXSDProviderProperty() {
			// The lookup is cached once found; while it finds nothing, each call searches again.
			if (fXSDProviderProperty == null && schemaExpr != null) {
				fXSDProviderProperty = retrieveXSDProviderProperty(helper,
						schemaExpr);
			}
			return fXSDProviderProperty;
		}

		private static EditUnitProperty retrieveXSDProviderProperty(
				@Nonnull EditSubUnitsHelper helper, @Nonnull String schemaExpr) {
			Iterator iterator = helper.getEditUnitProperties().iterator();
			while (iterator.hasNext()) {
				EditUnitProperty eup = (EditUnitProperty) iterator.next();
				IPluginProperty prop = eup.getUnitProperty();
				IPluginProperty.IPropertyType propertyType = prop.getPropertyType();
				if (IComponentProperty.Type.XSD_PROVIDER_PROPERTY == propertyType) {
					if (schemaExpr
							.equals('@' + prop.get("attributeName")))
					{
						return eup;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Plain string values whose validity is checked separately; getForegroundColor colours cells
	 * of these subclasses by isValid.
	 */
	private abstract static class AbstractRedirectValue extends
			SingleAttributeValue<String, String> {
		public AbstractRedirectValue(EditUnitProperty editUnitProperty) {
			super(editUnitProperty);
		}

		@Override
		final String readValue(IMFElement sourceElement) {
			return readStringValue(sourceElement);
		}

		@Override
		final String convertValue(String value) {
			return value;
		}

		@Override
		public final String getValueToModify() {
			return getCurrentValue();
		}

		@Override
		public final boolean modify(String value) {
			setCurrentValue(value);
			return true;
		}

		@Override
		protected String getText() {
			return getCurrentValue();
		}

		abstract boolean isValid();
	}

	/**
	 * MT is the type exchanged with the cell editor: a String, a Boolean or a combo index.
	 */
	public interface IValue<MT> {

		EditUnitProperty getEditUnitProperty();

		void fill(MFElement elem);

		Collection<? extends AbstractEditChildrenCommand.IChangeInfo> computeChanges(
				ISubUnit subUnit);

		MT getValueToModify();

		boolean modify(MT value);
	}

	/**
	 * RT is the raw type read from the element and MT the edited type; createValue chains
	 * readValue, convertValue and modify to load a cell.
	 */
	private abstract static class AbstractValue<RT, MT> implements IValue<MT> {
		private final EditUnitProperty fEditUnitProperty;

		public AbstractValue(EditUnitProperty editUnitProperty) {
			fEditUnitProperty = editUnitProperty;
			Preconditions.checkNotNull(fEditUnitProperty);
		}

		abstract RT readValue(IMFElement sourceElement);

		abstract MT convertValue(RT value);

		@Override
		public final EditUnitProperty getEditUnitProperty() {
			return fEditUnitProperty;
		}

		@Override
		public final int hashCode() {
			// Values of the same column share a hash and are told apart only by equalsValue.
			return fEditUnitProperty.hashCode();
		}

		@Override
		public final boolean equals(Object obj) {
			if (obj instanceof AbstractValue) {
				return equalsValue((AbstractValue) obj);
			}
			return false;
		}

		protected abstract boolean equalsValue(AbstractValue<RT, MT> otherValue);

		protected abstract String getText();

		/**
		 * Returns the image. Default implementation do not return an image
		 * 
		 * @return the image.
		 */
		protected Image getImage() {
			return null;
		}
	}

	/**
	 * Keeps value, index and label in step for combo-style editors, so index i, labels[i] and
	 * index2value[i] all describe the same choice.
	 */
	private abstract static class ValuesMaps<P extends IPluginProperty, T> {
		private final String emptyInheritedLabel;
		public final String defaultValue;
		private final Map<String, Integer> value2index;
		private final Map<Integer, String> index2value;
		private final Map<String, String> value2label;
		private final String[] labels;

		public ValuesMaps(P unitProperty, IMFRootElement rootElement) {
			defaultValue = computeDefaultValue(unitProperty);
			emptyInheritedLabel = computeEmptyInheritedLabel(unitProperty);
			Map<String, Integer> value2index = Maps.newHashMap();
			Map<Integer, String> index2value = Maps.newHashMap();
			Map<String, String> value2label = Maps.newHashMap();
			List<String> labels = Lists.newArrayList();
			int index = 0;
			// Entry 0 is the empty choice with "" as both value and label.
			if (acceptEmptyValue()) {
				String label = "";
				String value = "";
				Preconditions.checkArgument(!value2label.containsKey(value));
				value2label.put(value, label);
				Preconditions
						.checkArgument(!index2value.containsKey(index));
				index2value.put(index, value);
				value2index.put(value, index);
				labels.add(label);
				index++;
			}
			Iterable<T> items = computeItems(unitProperty, rootElement);
			if (items != null) {
				for (T item : items) {
					String value = getValue(item);
					String label = getLabel(item);
					// A duplicate value aborts construction with an IllegalArgumentException.
					Preconditions
							.checkArgument(!value2label.containsKey(value));
					value2label.put(value, label);
					Preconditions
							.checkArgument(!index2value.containsKey(index));
					index2value.put(index, value);
					value2index.put(value, index);
					labels.add(label);
					index++;
				}
			}
			this.value2index = Collections.unmodifiableMap(value2index);
			this.index2value = Collections.unmodifiableMap(index2value);
			this.value2label = Collections.unmodifiableMap(value2label);
			// Labels are collected in index order, so this array lines up with the combo indices.
			this.labels = labels.toArray(new String[0]);
		}

		abstract boolean acceptEmptyValue();

		abstract String computeEmptyInheritedLabel(P unitProperty);

		abstract String computeDefaultValue(P unitProperty);

		abstract String getLabel(T item);

		abstract String getValue(T item);

		abstract Iterable<T> computeItems(P unitProperty,
				IMFRootElement rootElement);

		public final String[] getLabels() {
			// Returns the internal array itself, so callers must not change it.
			return labels;
		}

		/**
		 * Unknown values fall back to the default's index: with the empty entry and default "",
		 * value "x" gives 0.
		 */
		public final Integer getIndexByValue(String value) {
			Integer index = value2index.get(value);
			if (index != null) {
				return index;
			}
			if (!value2index.containsKey(defaultValue)) {
				return -1;
			}
			return value2index.get(defaultValue);
		}

		public String getValueByIndex(Integer index) {
			return index2value.get(index);
		}

		public String getLabelByValue(String value) {
			// An unset value shows the inherited label; an unknown value, or an item with an empty
			// label, shows the raw value.
			if (Strings.isNullOrEmpty(value)) {
				return emptyInheritedLabel;
			} else {
				String text = value2label.get(value);
				if (!Strings.isNullOrEmpty(text)) {
					return text;
				}
				return value;
			}
		}
	}

	private abstract static class SingleAttributeValue<RT, MT> extends
			AbstractUnitPropertyValue<RT, MT> {
		/**
		 * Name of the single attribute this cell reads and writes, taken from the property's
		 * settings.
		 */
		final String attributeName;

		public SingleAttributeValue(EditUnitProperty editUnitProperty) {
			super(editUnitProperty);
			attributeName = unitProperty.get("attributeName");
			// A property without an attribute name is rejected with an IllegalArgumentException.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));
		}

		/**
		 * Holds null for an unset value, never "", because setCurrentValue converts "" to null.
		 */
		private String fValue;

		final String readStringValue(IMFElement sourceElement) {
			if (sourceElement == null) {
				return null;
			}
			// The attribute is read with an '@' prefix, the same form computeChanges uses.
			return sourceElement.valueOf('@' + attributeName);
		}

		@Override
		public final void fill(MFElement elem) {
			// An unset value is passed to setAttribute as null.
			if (Strings.isNullOrEmpty(fValue)) {
				elem.setAttribute(attributeName, null);
			} else {
				elem.setAttribute(attributeName, fValue);
			}
		}

		@Override
		public final Collection<? extends AbstractEditChildrenCommand.IChangeInfo> computeChanges(
				ISubUnit subUnit) {
			Collection<AbstractEditChildrenCommand.IChangeInfo> changes = Sets
					.newHashSet();
			String currentValue = getCurrentValue();
			// At most one change is produced: the attribute differs from the cell's current value
			// or it does not.
			if (!subUnit.valueOf('@' + attributeName).equals(currentValue)) {
				changes.add(new AbstractEditChildrenCommand.ChangeAttributeInfo(
						subUnit, attributeName, currentValue));
			}
			return changes;
		}

		final String getCurrentValue() {
			// Never returns null, so callers can compare and test it directly.
			return Strings.nullToEmpty(fValue);
		}

		final void setCurrentValue(String newValue) {
			fValue = Strings.emptyToNull(newValue);
		}

		@Override
		protected final boolean equalsValue(AbstractValue<RT, MT> otherValue) {
			// The cast assumes the other value also holds a single attribute.
			return getCurrentValue().equals(
					((SingleAttributeValue) otherValue).getCurrentValue());
		}
	}

	private abstract static class AbstractUnitPropertyValue<RT, MT> extends
			AbstractValue<RT, MT> {
		protected final IPluginProperty unitProperty;

		public AbstractUnitPropertyValue(EditUnitProperty editUnitProperty) {
			super(editUnitProperty);
			// Delete columns hold a marker string rather than a property, so they cannot use this
			// base; ResetValue extends AbstractValue directly.
			unitProperty = (IPluginProperty) editUnitProperty.type.content;
			Preconditions.checkNotNull(unitProperty);
		}

	}

	/**
	 * Free-form data attached to the column by callers, keyed by string.
	 */
	private final Map<String, Object> dataMap = Maps.newHashMap();

	/**
	 * Private, so get is the only way to obtain a descriptor.
	 */
	private EditUnitProperty(Type type, boolean isEditable, boolean resizable,
			int width) {
		this.type = type;
		Preconditions.checkNotNull(this.type);
		Preconditions.checkNotNull(this.type.content);
		this.isEditable = isEditable;
		this.resizable = resizable;
		this.width = width;
	}

	/**
	 * Returns null for delete columns, whose content is a marker string.
	 */
	final IPluginProperty getUnitProperty() {
		if (type != null && type.content instanceof IPluginProperty) {
			return (IPluginProperty) type.content;
		}
		return null;
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}

	public final Object getData(String key) {
		return dataMap.get(key);
	}

	public final void setData(String key, Object data) {
		Preconditions.checkNotNull(key);
		// A null value removes the key, so getData returning null means the key is absent.
		if (data == null) {
			dataMap.remove(key);
		} else {
			dataMap.put(key, data);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EditUnitProperty)) {
			return false;
		}
		EditUnitProperty editUnitProperty = (EditUnitProperty) obj;
		if (!ObjectUtils.equals(type, editUnitProperty.type)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when there is no row info or no value for this column.
	 */
	Object getValueToModify(EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo) {
		AbstractValue propertyValue = (AbstractValue) (editSubUnitInfo != null ? editSubUnitInfo
				.getValueFor(this) : null);
		if (propertyValue == null) {
			return null;
		}
		return propertyValue.getValueToModify();
	}

	boolean modify(EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo, Object value) {
		AbstractValue propertyValue = (AbstractValue) (editSubUnitInfo != null ? editSubUnitInfo
				.getValueFor(this) : null);
		if (propertyValue == null) {
			return false;
		}
		return propertyValue.modify(value);
	}

	String getColumnText(EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo) {
		AbstractValue propertyValue = (AbstractValue) (editSubUnitInfo != null ? editSubUnitInfo
				.getValueFor(this) : null);
		if (propertyValue == null) {
			return null;
		}
		return propertyValue.getText();
	}

	Image getColumnImage(EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo) {
		AbstractValue propertyValue = (AbstractValue) (editSubUnitInfo != null ? editSubUnitInfo
				.getValueFor(this) : null);
		if (propertyValue == null) {
			return null;
		}
		return propertyValue.getImage();
	}

	/**
	 * Always null, so cells keep the default background.
	 */
	public Color getBackgroundColor(EditSubUnitsHelper.EditSubUnitInfo editUnitInfo) {
		return null;
	}

	public Color getForegroundColor(EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo) {
		AbstractValue propertyValue = (AbstractValue) (editSubUnitInfo != null ? editSubUnitInfo
				.getValueFor(this) : null);
		if (propertyValue == null) {
			return null;
		}
		// Only file and XSD type cells get a colour: red when invalid, dark gray otherwise.
		if (propertyValue instanceof AbstractRedirectValue) {
			AbstractRedirectValue redirectValue = (AbstractRedirectValue) propertyValue;
			if (!redirectValue.isValid()) {
				return SystemColor.RED.get();
			}
			return SystemColor.DARK_GRAY.get();
		}
		return null;
	}

	/**
	 * The initial load round-trips the stored attribute, e.g. enum value "b" at index 1 gives
	 * convertValue 1 and then modify(1) stores "b" again.
	 */
	IValue createValue(ISubUnit subUnit,
			IValue<?> lastEditUnitPropertyValue, EditSubUnitsHelper helper) {
		IValue value = doCreateValue(subUnit, lastEditUnitPropertyValue,
				helper);
		// doCreateValue returns null for unsupported types; null fails instanceof, so null is
		// passed through.
		if (value instanceof AbstractValue) {
			AbstractValue aValue = (AbstractValue) value;
			aValue.modify(aValue.convertValue(aValue.readValue(subUnit)));
		}
		return value;
	}

	private IValue<?> doCreateValue(ISubUnit subUnit,
			IValue<?> lastEditUnitPropertyValue, EditSubUnitsHelper helper) {
		// The helper's element must be an IMFElement; its root element supplies the file and the
		// provider list.
		IMFElement element = (IMFElement) helper.getElement();
		IMFRootElement rootElement = element.getRootElement();
		IPluginProperty.IPropertyType propertyType = getUnitProperty() != null ? getUnitProperty()
				.getPropertyType() : null;
		if (IComponentProperty.Type.STRING == propertyType) {
			return new StringValue(this);
		} else if (IComponentProperty.Type.INTEGER == propertyType) {
			return new StringValue(this);
		} else if (IComponentProperty.Type.ENUM == propertyType) {
			return new EnumValue(this, rootElement);
		} else if (IComponentProperty.Type.FILE == propertyType) {
			// The FileValue constructor throws if no model file is found or the file is not
			// accessible.
			IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
			return new FileValue(this, modelFile);
		} else if (IComponentProperty.Type.XSD_TYPE == propertyType) {
			return new XSDTypeValue(this, helper);
		} else if (IComponentProperty.Type.XSD_PROVIDER_PROPERTY == propertyType) {
			return new XSDProviderValue(this, rootElement);
		} else if (IComponentProperty.Type.BOOLEAN == propertyType) {
			return new BooleanValue(this);
		} else if (DELETE_FILE_PROPERTY == type.content) {
			IPluginProperty lastProperty = (IPluginProperty) lastEditUnitPropertyValue
					.getEditUnitProperty().type.content;
			Preconditions.checkState(lastProperty.getPropertyType() == IComponentProperty.Type.FILE);
			return new ResetValue<>(this, (FileValue) lastEditUnitPropertyValue);
		} else if (DELETE_XSD_TYPE_PROPERTY == type.content) {
			// Same rule for XSD type deletion: the previous cell must be an XSDTypeValue.
			IPluginProperty lastProperty = (IPluginProperty) lastEditUnitPropertyValue.getEditUnitProperty().type.content;
			Preconditions.checkState(lastProperty.getPropertyType() == IComponentProperty.Type.XSD_TYPE);
			return new ResetValue<>(this, (XSDTypeValue) lastEditUnitPropertyValue);
		} else {
			// Unsupported columns are traced and get no value, so the column accessors return null
			// for them.
			MFDebugHelper.printOutTraceLine("PENDING: createValue for "
					+ propertyType + MFDebugHelper.MULTI_SPACE);
			return null;
		}
	}

	/**
	 * Works like EnumValue over the project's XSD providers; choosing index 0, the empty entry,
	 * stores no value.
	 */
	static class XSDProviderValue extends SingleAttributeValue<String, Integer> {
		private final XSDProviderValues values;

		public XSDProviderValue(EditUnitProperty editUnitProperty,
				IMFRootElement rootElement) {
			super(editUnitProperty);
			// Built from the project's XSD providers, with the empty choice at index 0.
			values = new XSDProviderValues(unitProperty, rootElement);
		}

		@Override
		String readValue(IMFElement sourceElement) {
			return Strings2.defaultIfEmpty(readStringValue(sourceElement),
					values.defaultValue);
		}

		@Override
		Integer convertValue(String value) {
			return values.getIndexByValue(value);
		}

		@Override
		public final Integer getValueToModify() {
			return convertValue(getCurrentValue());
		}

		@Override
		public boolean modify(Integer value) {
			setCurrentValue(values.getValueByIndex(value));
			return true;
		}

		@Override
		protected String getText() {
			return values.getLabelByValue(getCurrentValue());
		}
	}
}
