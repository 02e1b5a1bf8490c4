/*
 * Preserves the relative order of copied ids that are listed in a space-separated ordering
 * attribute of their source parent when they are pasted elsewhere. fillInfoSet runs over the
 * copied set. For each element it looks up the ordering properties of the parent's type: component
 * and event ordering properties of a plugin type, or, when no plugin type is found, the ordering
 * properties of a validation container. Ids that appear in the same attribute value are grouped,
 * and each group of two or more ids becomes an OrderingInfo in the original attribute order. fix
 * later checks those infos against the paste target and appends the ids to the matching target
 * attribute, queuing redo and undo operations.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

/**
 * Clipboard handler contributor that keeps the relative order of the copied
 * element ids stored in the ordering attributes of their parent.
 */
final class OrderingClipboardHandlerContributor
		implements
			IMFClipboardHandlerContributor {

	private static final boolean ENABLE_SYSOUT_FOR_BUG_FIX_485 = false;

	public static final OrderingClipboardHandlerContributor INSTANCE = new OrderingClipboardHandlerContributor();

	/**
	 * Default constructor
	 */
	private OrderingClipboardHandlerContributor() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void fillInfoSet(
			Set<IMFClipboardHandlerContributor.Info> contributorsInfoSet,
			ClipboardElementSet clipboardElementSet, IProject[] referencedProjects) {
		// The set must carry the same project array as the argument, or both must be null, because
		// Objects.equal compares arrays by reference.
		Preconditions.checkArgument(Objects.equal(
				clipboardElementSet.referencedProjects, referencedProjects));
		Map<_Key, Set<String>> map = new HashMap<_Key, Set<String>>();
		// Every element is cast to WRClipboardElement, so any other subtype fails with a
		// ClassCastException.
		for (ClipboardElement clipElem : clipboardElementSet.elements) {
			WRClipboardElement wrClipElem = (WRClipboardElement) clipElem;
			ComponentsProjectType componentsProjectType = ComponentsProjectType
					.getSupportedType(clipboardElementSet.project);
			// A non-null result means the parent is a plugin type; a null result falls through to
			// the validation-container lookup below.
			IPluginPropertyHolder<?, ?, ?> propHolder = UnitHelper
					.getTypeByName(wrClipElem.pathToUnit, referencedProjects,
							componentsProjectType);
			if (propHolder != null) {
				for (IPluginProperty prop : propHolder
						.getProperties(IComponentProperty.Type.ORDERING)) {
					String xmlAttrName = prop.get("attributeName");
					String xmlAttrValue = wrClipElem.parentAttributesMap
							.get(xmlAttrName);
					// When the parent has no value, or only whitespace, for this attribute, there
					// is nothing to order for this property.
					if (StringUtils.isBlank(xmlAttrValue)) {
						continue;
					}
					// StringUtils.split merges runs of spaces and yields no empty tokens, so "a
					// b" gives [a, b]; contains then needs an exact token, so id "a" does not
					// match "ab".
					String[] values = StringUtils.split(xmlAttrValue, ' ');
					if (ArrayUtils.contains(values, wrClipElem.id)) {
						// The key includes the full attribute value, so elements from parents with
						// different lists for the same property land in separate groups.
						_Key k = new _Key(prop, xmlAttrValue,
								IPluginProperty.class);
						Set<String> ids = map.get(k);
						if (ids == null) {
							ids = new HashSet<String>();
							map.put(k, ids);
						}
						ids.add(wrClipElem.id);
					}
				}
				// Event ordering properties are grouped exactly like component ordering ones and
				// share the IPluginProperty.class tag, which getAttributeName relies on.
				for (IPluginProperty prop : propHolder
						.getProperties(IEventProperty.Type.ORDERING)) {
					String xmlAttrName = prop.get("attributeName");
					String xmlAttrValue = wrClipElem.parentAttributesMap
							.get(xmlAttrName);
					if (StringUtils.isBlank(xmlAttrValue)) {
						continue;
					}
					String[] values = StringUtils.split(xmlAttrValue, ' ');
					if (ArrayUtils.contains(values, wrClipElem.id)) {
						_Key k = new _Key(prop, xmlAttrValue,
								IPluginProperty.class);
						Set<String> ids = map.get(k);
						if (ids == null) {
							ids = new HashSet<String>();
							map.put(k, ids);
						}
						ids.add(wrClipElem.id);
					}
				}
			}
			else {
				IValidationContainer validationContainer = VRuleHelper
						.getValidationContainer(wrClipElem.pathToUnit,
								clipboardElementSet.project, referencedProjects);
				if (validationContainer != null) {
					for (IOrderingProperty prop : validationContainer
							.getPropertyList(IOrderingProperty.class)) {
						String xmlAttrName = prop
								.getStringValue(IOrderingProperty.AttributeName.class);
						String xmlAttrValue = wrClipElem.parentAttributesMap
								.get(xmlAttrName);
						if (StringUtils.isBlank(xmlAttrValue)) {
							continue;
						}
						String[] values = StringUtils.split(xmlAttrValue, ' ');
						if (ArrayUtils.contains(values, wrClipElem.id)) {
							// The IValidationProperty.class tag makes getAttributeName read the
							// name with valueOf("@attributeName") instead of get.
							_Key k = new _Key(prop, xmlAttrValue,
									IValidationProperty.class);
							Set<String> ids = map.get(k);
							if (ids == null) {
								ids = new HashSet<String>();
								map.put(k, ids);
							}
							ids.add(wrClipElem.id);
						}
					}
				}
			}
		}
		for (_Key k : map.keySet()) {
			Set<String> ids = map.get(k);
			// A single copied id has no relative order to keep, so only groups of two or more ids
			// produce an info.
			if ((ids != null) && (ids.size() > 1)) {
				List<String> attrValueList = new ArrayList<String>();
				// The order comes from the attribute, not from the HashSet: with value "a b c d"
				// and ids {d, b}, attrValueList is [b, d].
				String[] values = StringUtils.split(k.xmlAttrValue, ' ');
				for (String idRef : values) {
					if (ids.contains(idRef)) {
						attrValueList.add(idRef);
					}
				}
				Info info = new OrderingInfo(k.prop, attrValueList,
						k.propertyType);
				contributorsInfoSet.add(info);
			}
		}
	}

	/**
	 * Groups copied ids by ordering property, parent attribute value and property kind; equals
	 * compares all three.
	 */
	private static class _Key {
		public final Class<?> propertyType;

		public final Object prop;

		public final String xmlAttrValue;

		/**
		 * Creates a key for the given property, attribute value and property type.
		 */
		public _Key(Object prop, String xmlAttrValue, Class<?> propertyType) {
			this.prop = prop;
			this.propertyType = propertyType;
			this.xmlAttrValue = xmlAttrValue;
			Preconditions.checkNotNull(this.propertyType);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof _Key) {
				_Key k2 = (_Key) obj;
				if ((!ObjectUtils.equals(this.propertyType, k2.propertyType))
						|| (!ObjectUtils.equals(this.prop, k2.prop))
						|| (!ObjectUtils.equals(this.xmlAttrValue,
								k2.xmlAttrValue))) {
					return false;
				}
				else {
					return true;
				}
			}
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// propertyType is left out of the hash, which stays consistent with equals because
			// equal keys always share prop and value; a null part hashes to 0.
			return ObjectUtils.hashCode(this.prop)
					^ ObjectUtils.hashCode(this.xmlAttrValue);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fix(Set<IMFClipboardHandlerContributor.Info> contributorsInfoSet,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations,
			ClipboardContext clipboardContext) {
		WRClipboardContext wrClipboardContext = (WRClipboardContext) clipboardContext;
		IMFElement mainTargetElem = wrClipboardContext.getMainTargetElem();
		// Without a main target element, no operations are added.
		if (mainTargetElem == null) {
			return;
		}
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(clipboardContext.getProject());
		List<?> orderingProperties = null;
		Object propHolder = null;
		// The holder is chosen by the target's model type, but the properties are then chosen by
		// the holder's runtime type in the checks below.
		if (mainTargetElem instanceof ISubVRulesContainer) {
			propHolder = VRuleHelper
					.getValidationContainer(
							(ISubVRulesContainer) mainTargetElem,
							clipboardContext.getProject());
		}
		else if (mainTargetElem instanceof ISubUnit) {
			propHolder = UnitHelper
					.getSubComponentType((ISubUnit) mainTargetElem,
							componentsProjectType);
		}
		else {
			propHolder = UnitHelper.getTopPluginType(mainTargetElem,
					componentsProjectType);
		}
		if (propHolder instanceof IPluginPropertyHolder<?, ?, ?>) {
			// Component and event ordering properties are merged the same way fillInfoSet collects
			// them, so infos of either kind can match.
			List<Object> mergedProperties = Lists.newArrayList();
			mergedProperties
					.addAll(((IPluginPropertyHolder<?, ?, ?>) propHolder)
							.getProperties(IComponentProperty.Type.ORDERING));
			mergedProperties
					.addAll(((IPluginPropertyHolder<?, ?, ?>) propHolder)
							.getProperties(IEventProperty.Type.ORDERING));
			orderingProperties = mergedProperties;
		} else if (propHolder instanceof IValidationContainer) {
			orderingProperties = ((IValidationContainer)propHolder).getPropertyList(IOrderingProperty.class);
		} else {
			// A null or unrecognised holder has no ordering properties, so nothing is done.
			return;
		}
		for (Info info : contributorsInfoSet) {
			// The set can hold infos from other contributors; only this class's OrderingInfo is
			// handled.
			if (!(info instanceof OrderingInfo)) {
				continue;
			}
			OrderingInfo orderingInfo = (OrderingInfo) info;
			String attrName = orderingInfo.getAttributeName();
			// This is an equals lookup against the target type's properties, so an info only
			// applies when the paste target's type declares the same ordering property as the
			// source parent.
			if (!orderingProperties.contains(orderingInfo.prop)) {
				continue;
			}
			// The current value is read with an "@name" expression and is later used unchanged as
			// the undo value.
			String oldValue = mainTargetElem
					.valueOf(new StringBuilder().append('@')
							.append(attrName).toString());
			String stringToAppend = StringUtils.join(orderingInfo.attrValueList,
					' ');
			// The joined ids are translated through a clone of the context's old-to-new id map,
			// with space as the only separator, before they are appended.
			String newStringToAppend = MFAbstractClipboardContext
					.computeNewValue(stringToAppend, new char[] { ' ' },
							wrClipboardContext.getOldId2newIdMapCloned());
			// trim drops the joining space when the target had no ids yet: an old value "" plus "b
			// d" gives "b d" rather than " b d".
			String newValue = new StringBuilder().append(oldValue).append(' ')
					.append(newStringToAppend).toString().trim();
			// Each matching info adds one redo operation that writes the extended list and one
			// undo operation that restores the value read above.
			redoOperations.add(new SetAttributeMFOperation(mainTargetElem,
					attrName, newValue, clipboardContext.getRootElement()));
			undoOperations.add(new SetAttributeMFOperation(mainTargetElem,
					attrName, oldValue, clipboardContext.getRootElement()));
		}
	}

	/**
	 * Immutable record of one ordered id group: the property it came from, its kind tag and the
	 * ids in attribute order.
	 */
	private static final class OrderingInfo implements Info {

		public final Class<?> propertyType;
		public final Object prop;

		public final List<String> attrValueList;

		/**
		 * Creates the ordering info for the given property and ordered ids.
		 */
		public OrderingInfo(Object prop, List<String> attrValueList,
				Class<?> propertyType) {
			this.prop = prop;
			this.propertyType = propertyType;
			Preconditions.checkNotNull(this.propertyType);
			// A null list is stored as an empty list.
			if (attrValueList == null) {
				attrValueList = new ArrayList<String>();
			}
			// The list is wrapped read-only, so callers of this info cannot change it.
			this.attrValueList = Collections.unmodifiableList(attrValueList);
		}

		/**
		 * Picks the accessor by the identity of the kind tag; any tag other than the two this
		 * class creates throws a RuntimeException.
		 */
		public String getAttributeName() {
			if (this.propertyType == IPluginProperty.class) {
				return ((IPluginProperty) this.prop)
						.get("attributeName");
			}
			else if (this.propertyType == IValidationProperty.class) {
				return ((IValidationProperty) this.prop)
						.valueOf("@attributeName");
			}
			else {
				throw new RuntimeException(new StringBuilder()
						.append("Unsupported property type ")
						.append(this.propertyType).toString());
			}
		}

	}
}
