/*
 * Lists the sub-units of one sub-component type under a plugin component as editable records for a
 * multi-edit dialog, and writes edited records back into new elements. The constructor builds the
 * fixed, ordered list of editable properties. createEditChildInfoList wraps the existing children
 * of that exact type. createNewEditChildInfo makes blank records with freshly allocated ids. Each
 * EditSubUnitInfo holds the id, name, comment and one value per listed property, and fill copies
 * them onto an element. New records created from one helper share generatedIdSet, so ids handed
 * out earlier are fed into each later allocation.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditSubUnitsHelper implements AbstractMultiEditDialog.Helper {
	/**
	 * Grows by one id each time a new record is created, and is handed to the id provider on every
	 * allocation for the lifetime of this helper.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();
	private final ISubPluginType fSubUnitType;
	private final String fSubUnitTag;
	private final IPluginComponent<?> fPluginComponent;
	private final ComponentsProjectType componentsProjectType;
	private final ITopPluginType fCompType;
	private final TypePropertyItem.Info fTypeInfo;
	private final List<EditUnitProperty> editUnitProperties;

	//~ Constructors 

	public EditSubUnitsHelper(IPluginComponent<?> pluginComponent, ISubPluginType<?, ?, ?, ?> subUnitType) {
		fPluginComponent = pluginComponent;
		componentsProjectType = subUnitType.getPluginModel().getType();
		fSubUnitType = subUnitType;
		fSubUnitTag = fSubUnitType.getElementName();
		fCompType = UnitHelper.getTopPluginType(fPluginComponent, componentsProjectType);
		fTypeInfo = TypePropertyItem.getInfo(fPluginComponent.getRootElement(), null);
		List<EditUnitProperty> list = Lists.newArrayList();
		for (IPluginProperty unitProperty : subUnitType.getProperties()) {
			EditUnitProperty editUnitProperty = EditUnitProperty.get(unitProperty);
			if (editUnitProperty == null) {
				// A property with no editor is dropped silently only if it is of ORDERING type.
				// Any other such property logs a trace line and aborts construction with a
				// NullPointerException naming the property and the sub-unit type.
				if(unitProperty.getPropertyType() == IComponentProperty.Type.ORDERING)
					continue;
				MFDebugHelper.printOutTraceLine("PENDING: get for " + unitProperty + MFDebugHelper.MULTI_SPACE);
				throw new NullPointerException("Invalid property " + unitProperty + " for sub component type " + subUnitType);
			}
				
			list.add(editUnitProperty);
			// The delete companion is inserted directly after the FILE or XSD_TYPE property it
			// refers to. setData links it back to that property, and value creation later relies
			// on this adjacency.
			if(IComponentProperty.Type.FILE == unitProperty.getPropertyType()) {
				EditUnitProperty editUnitProperty2 = EditUnitProperty.get(EditUnitProperty.DELETE_FILE_PROPERTY);
				editUnitProperty2.setData("REFERENCED_EDIT_UNIT_PROPERTY", editUnitProperty);
				list.add(Preconditions.checkNotNull(editUnitProperty2));
			}
			if(IComponentProperty.Type.XSD_TYPE == unitProperty.getPropertyType()) {
				EditUnitProperty editUnitProperty2 = EditUnitProperty.get(EditUnitProperty.DELETE_XSD_TYPE_PROPERTY);
				editUnitProperty2.setData("REFERENCED_EDIT_UNIT_PROPERTY", editUnitProperty);
				list.add(Preconditions.checkNotNull(editUnitProperty2));
			}
		}
		// List order matters because EditSubUnitInfo creates each property value from the one
		// before it.
		this.editUnitProperties = Collections.unmodifiableList(list);
	}

	public void inputChanged(List oldInput, List newInput) {
		// nothing to do
	}

	public Object getElement() {
		return fPluginComponent;
	}

	public ITopPluginType getUnitType() {
		return fCompType;
	}

	public ISubPluginType getSubUnitType() {
		return fSubUnitType;
	}

	public TypePropertyItem.Info getTypeInfo() {
		return fTypeInfo;
	}

	public List<EditUnitProperty> getEditUnitProperties() {
		return editUnitProperties;
	}

	//~ Methods 

	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		List<EditSubUnitInfo> list = new ArrayList<EditSubUnitInfo>();
		List<ISubUnit> children = new ArrayList<ISubUnit>();
		for (IMFElement elem : fPluginComponent.selectElements(fSubUnitTag)) {
			// Matching the tag is not enough: the type resolved for each child must be the very
			// same instance as fSubUnitType, so children of other types sharing the tag are left
			// out.
			if (elem instanceof ISubUnit && UnitHelper.getSubComponentType((ISubUnit) elem, componentsProjectType) == fSubUnitType) {
				children.add((ISubUnit) elem);
			}
		}
		// Rows come out in the order of WebMLTreeChildrenComparator.INSTANCE, not in document
		// order.
		Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
		for (ISubUnit child : children) {
			list.add(new EditSubUnitInfo(child, componentsProjectType));
		}
		return list;
	}

	/**
	 * Null data yields no record. Any other data must be a SubUnitCreationData or the cast throws.
	 * The new record takes the type carried in the data, not this helper's fSubUnitType.
	 */
	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
		if (data == null)
			return null;
		SubUnitCreationData subUnitCreationData = (SubUnitCreationData) data;
		return new EditSubUnitInfo(null,subUnitCreationData.subUnitType);
	}

	/**
	 * Data needed to create a new subcomponent of the given type.
	 */
	public static final class SubUnitCreationData {
		public final ISubPluginType subUnitType;

		public SubUnitCreationData(ISubPluginType subUnitType) {
			this.subUnitType = subUnitType;
		}
	}

	//~ Inner Classes //////////////////////////////////////////////////////////

	public final class EditSubUnitInfo implements AbstractEditChildrenCommand.EditMFChildInfo {
		private final String id;
		private String name;
		private String comment;
		private final ISubPluginType subUnitType;
		private final Map<EditUnitProperty, EditUnitProperty.IValue<?>> propertyValues;

		/**
		 * Wraps an existing sub-unit, resolving its type from the element itself with the helper's
		 * project type; a non-null sub-unit is required.
		 */
		private EditSubUnitInfo(ISubUnit subUnit, ComponentsProjectType componentsProjectType) {
			this(subUnit,(ISubPluginType) UnitHelper.getSubComponentType(subUnit, componentsProjectType));
			Assert.isNotNull(subUnit);
		}

		/**
		 * A null subUnit means a new record: it gets a generated id and name, an empty comment,
		 * and property values created without an element.
		 */
		private EditSubUnitInfo(ISubUnit subUnit,ISubPluginType subUnitType) {
			this.subUnitType = subUnitType;
			if (subUnit != null) {
				id = subUnit.valueOf("@id");
				setName(subUnit.valueOf("@name"));
				// The comment is read as the XPath string value of the graphical comment path for
				// the component root. Whitespace-only text such as "  \n" is stored as "".
				String txt = StringUtils.defaultIfEmpty(subUnit.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(fPluginComponent.getRootElement()) + ")"), 
						"");
				txt = (!StringUtils.isWhitespace(txt))? txt : "";
				setComment(txt);
			}
			else {
				IWebProject webProject = fPluginComponent.getWebProject();
				// The id is allocated under the parent component's id with the type's id prefix,
				// and generatedIdSet is passed in. Adding the result right after means the next
				// new record from this helper sees it too. The default name joins the type's name
				// prefix and the returned index, e.g. prefix "Field" with index 3 gives "Field3".
				IMFIdProvider.FirstFreeId firstFreeId = webProject.getIdProvider().getFirstFreeId(fPluginComponent.valueOf("@id"), subUnitType.getIdPrefix(), generatedIdSet,false);
				id = firstFreeId.idValue;
				generatedIdSet.add(id);
				setName(subUnitType.getNamePrefix() + firstFreeId.idIndex);
				setComment("");
			}
			Map<EditUnitProperty, EditUnitProperty.IValue<?>> valuesTemp = Maps.newHashMap();
			EditUnitProperty.IValue<?> lastEditUnitPropertyValue = null;
			// Each value is built from the previous one in list order, so a delete companion
			// receives the value of the FILE or XSD_TYPE property just before it. Null values are
			// rejected. The HashMap then drops this order.
			for(EditUnitProperty editUnitProperty: editUnitProperties ) {
				EditUnitProperty.IValue<?> propertyValue = editUnitProperty.createValue(subUnit, lastEditUnitPropertyValue, EditSubUnitsHelper.this);
				Preconditions.checkNotNull(propertyValue);
				valuesTemp.put(editUnitProperty, propertyValue);
				lastEditUnitPropertyValue = propertyValue;
			}
			this.propertyValues = Collections.unmodifiableMap(valuesTemp);
		}

		public ISubPluginType getSubUnitType() {
			return subUnitType;
		}

		public EditSubUnitsHelper getEditFormHelper() {
			return EditSubUnitsHelper.this;
		}

		public boolean isReserved() {
			return false;
		}

		public String getId() {
			return StringUtils.defaultString(id);
		}

		public int hashCode() {
			return id.hashCode();
		}

		/**
		 * Records are equal when id, name, comment and the set of property values all match; the
		 * sub-unit type is not compared.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof EditSubUnitInfo)) {
				return false;
			}
			EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) obj;
			if (!ObjectUtils.equals(this.getId(), editSubUnitInfo.getId()))
				return false;
			if (!ObjectUtils.equals(this.getName(), editSubUnitInfo.getName()))
				return false;
			if (!ObjectUtils.equals(this.getComment(), editSubUnitInfo.getComment()))
				return false;
			if (!ObjectUtils.equals(this.getPropertyValues(), editSubUnitInfo.getPropertyValues()))
				return false;
			return true;
		}

		public String toString() {
			return getClass().getSimpleName() + "   id='" + this.id + "'   name='" + this.getName() + 
			"'   comment='" + this.getComment() + "'";
		}

		public String getName() {
			return StringUtils.defaultString(name);
		}

		public void setName(String name) {
			this.name = StringUtils.defaultString(name);
		}

		public String getComment() {
			return StringUtils.defaultString(comment);
		}

		public void setComment(String comment) {
			this.comment = StringUtils.defaultString(comment);
		}

		/**
		 * Returns a new HashSet on each call, so callers cannot change the record's map. Order is
		 * unspecified, and equal values collapse into one.
		 */
		public Collection<EditUnitProperty.IValue<?>> getPropertyValues() {
			return Sets.newHashSet(this.propertyValues.values());
		}

		public EditUnitProperty.IValue<?> getValueFor(EditUnitProperty propertyInfo) {
			return propertyInfo != null ? propertyValues.get(propertyInfo) : null;
		}

		/**
		 * newElem must be both an ISubUnit and an MFElement. Empty id or name is not written.
		 * Property values fill in unspecified set order. A non-empty comment is added as a new
		 * graphical comment child after everything else.
		 */
		public void fill(Object newElem) {
			ISubUnit newSubUnit = (ISubUnit) newElem;
			MFElement elem = (MFElement) newSubUnit;
			if (!StringUtils.isEmpty(getId())) {
				elem.setAttribute("id", getId());
			}
			if (!StringUtils.isEmpty(getName())) {
				elem.setAttribute("name", getName());
			}
			for (EditUnitProperty.IValue<?> value : getPropertyValues()) {
				value.fill(elem);
			}
			if (!StringUtils.isEmpty(getComment())) {
				MFElement commentNode = (MFElement)WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem, fPluginComponent.getRootElement()).elementToAdd;
				commentNode.setText(getComment());
				elem.addChild(commentNode, null);
			}
		}


	}
}
