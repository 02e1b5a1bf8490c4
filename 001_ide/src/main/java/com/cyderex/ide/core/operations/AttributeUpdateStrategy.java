/*
 * Responds to pending changes on a domain attribute by scheduling follow-up work on an MFUpdater
 * instead of editing the model directly. Each hook calls the updater's prepareToDelete,
 * prepareToSetAttribute or prepareToPostUpdate, and passes this class and the debug info along.
 * Database settings form a cascade: a new schema resets the table, a new table resets the column
 * and drops join columns, and a new column resets the column-specific options. Deleting or adding
 * an attribute schedules rechecks of every element that can refer to attributes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class AttributeUpdateStrategy extends AbstractWebMLUpdateStrategy<IAttribute> {

	/**
	 * Schedules post-updates for the parent domain class and for every element whose qualified
	 * name is a unit property holder of type ATTRIBUTE, ATTRIBUTES or SORT_ATTRIBUTES. It then
	 * does the same for all services elements, so that references to the attribute get rechecked.
	 */
	private static void prepareToPostUpdateExternalReferences(IAttribute attribute,
			final MFUpdater manager, Class<?> clazz, MFUpdaterDebugInfo debugInfo) {
		final IMFRootElement rootElement = manager.getRootElement();
		manager.prepareToPostUpdate(attribute.getParentDomainClass(), clazz, debugInfo);
		for (String tag : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ATTRIBUTE)) {
			manager.prepareToPostUpdate(rootElement.getElementsByQualifiedName(tag), clazz,
					debugInfo);
		}
		for (String tag : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ATTRIBUTES)) {
			manager.prepareToPostUpdate(rootElement.getElementsByQualifiedName(tag), clazz,
					debugInfo);
		}
		for (String tag : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.SORT_ATTRIBUTES)) {
			manager.prepareToPostUpdate(rootElement.getElementsByQualifiedName(tag), clazz,
					debugInfo);
		}
		prepareToPostUpdateAllServicesElements(manager, rootElement, clazz, debugInfo);
	}

	@Override
	public void aboutToDelete(IAttribute attribute, MFUpdater manager, MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElement = manager.getRootElement();
		String attrId = attribute.valueOf("@id");
		// The key('joinColumns', id) expression selects the join columns tied to this attribute's
		// id, and all of them are scheduled for deletion.
		manager.prepareToDelete(attribute.selectElements("key('joinColumns', '" + attrId + "')"),
				getClass(), debugInfo);
		// The root element is cast to IWebProject; a root of any other type throws
		// ClassCastException here.
		IDataServices dataServices = ((IWebProject) rootElement).getDomainModel()
				.getDataServices();
		if (dataServices != null) {
			IDomainClass dClass = attribute.getParentDomainClass();
			for (IServiceClass sClass : dataServices.getServiceClassList()) {
				// Service classes are matched to the attribute's domain class by identity, and
				// only those matches get a post-update.
				if (sClass.getDomainClass() == dClass) {
					manager.prepareToPostUpdate(sClass, getClass(), debugInfo);
				}
			}
		}
		prepareToPostUpdateAllValidationRules(manager, rootElement, attribute, getClass(), debugInfo);
		prepareToPostUpdateExternalReferences(attribute, manager, getClass(), debugInfo);
	}

	@Override
	public void aboutToSetAttribute(IAttribute attribute, String name, String value,
			final MFUpdater manager, MFUpdaterDebugInfo debugInfo) {
		String attrId = attribute.valueOf("@id");
		if ("key".equals(name)) {
			// Setting key to "true" post-updates the parent class. Any other value, null included,
			// schedules the attribute's join columns for deletion.
			if ("true".equals(value)) {
				manager.prepareToPostUpdate(attribute.getParentDomainClass(), getClass(), debugInfo);
			} else {
				manager.prepareToDelete(attribute.selectElements("key('joinColumns', '" + attrId
						+ "')"), getClass(), debugInfo);
			}
		} else if ("derivationQuery".equals(name)) {
			// A new derivation query resets db:schema and post-updates the attribute itself.
			manager.prepareToSetAttribute(attribute, "db:schema", null, getClass(), debugInfo);
			manager.prepareToPostUpdate(attribute, getClass(), debugInfo);
		} else if ("db:schema".equals(name)) {
			manager.prepareToSetAttribute(attribute, "db:table", null, getClass(), debugInfo);
		} else if ("db:table".equals(name)) {
			// A table change resets the column and deletes the db:JoinColumn children, since both
			// belong to the old table.
			manager.prepareToSetAttribute(attribute, "db:column", null, getClass(), debugInfo);
			manager.prepareToDelete(attribute.selectElements("db:JoinColumn"), getClass(),
					debugInfo);
		} else if ("db:column".equals(name)) {
			// A column change resets every setting that describes the old column: boolean values,
			// length, Hibernate type, blob, clob, id generator and sequence.
			manager.prepareToSetAttribute(attribute, "db:trueValue", null, getClass(), debugInfo);
			manager.prepareToSetAttribute(attribute, "db:falseValue", null, getClass(), debugInfo);
			manager.prepareToSetAttribute(attribute, "db:charLength", null, getClass(), debugInfo);
			manager
					.prepareToSetAttribute(attribute, "db:hibernateType", null, getClass(),
							debugInfo);
			manager.prepareToSetAttribute(attribute, "db:blobColumn", null, getClass(), debugInfo);
			manager.prepareToSetAttribute(attribute, "db:clob", null, getClass(), debugInfo);
			manager.prepareToSetAttribute(attribute, "db:idGenerator", null, getClass(), debugInfo);
			manager.prepareToSetAttribute(attribute, "db:sequenceName", null, getClass(), debugInfo);
		} else if ("type".equals(name)) {
			manager.prepareToPostUpdate(attribute, getClass(), debugInfo);
			// A type change is copied to each Field and SelectionField under the attribute whose
			// @attribute equals this attribute's id.
			for (String tag : new String[] { "Field", "SelectionField" }) {
				for (IMFElement field : attribute.getElementsByQualifiedName(tag)) {
					if (attrId.equals(field.valueOf("@attribute"))) {
						String newType = value;
						String oldType = field.valueOf("@type");
						// The comparison is null-safe, and an update is scheduled only when the
						// types differ. For example, a new "integer" against a field already
						// holding "integer" schedules nothing, while null against "string" does
						// schedule one.
						if (newType == null ? oldType != null : !newType.equals(oldType)) {
							manager.prepareToSetAttribute(field, "type", newType, getClass(),
									debugInfo);
						}
					}
				}
			}
		}
	}

	@Override
	public void addedWebMLElement(IAttribute attribute, final MFUpdater manager,
			MFUpdaterDebugInfo debugInfo) {
		// A newly added attribute triggers the same external-reference rechecks as a deletion.
		prepareToPostUpdateExternalReferences(attribute, manager, getClass(), debugInfo);
	}
}
