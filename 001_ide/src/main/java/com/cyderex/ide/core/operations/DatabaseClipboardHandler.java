/*
 * Defines clipboard behaviour for database elements: which attributes travel with a copied
 * database, where a pasted database lands, and when delete or cut is refused. fillAttributesToCopy
 * builds the attribute list in three groups: mapping, advanced mapping and runtime mapping. Each
 * descriptor pairs an attribute name with a display label, a doc attribute type and a property
 * group. A paste onto a service data providers element is redirected to the sibling DomainModel
 * element before the inherited paste logic runs. Delete and cut are both checked against the ids
 * from WebMLElementHelper.getUnchangeableIds.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class DatabaseClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	/**
	 * Id of the database element that the static block below puts in RESERVED_IDS, as its only
	 * entry.
	 */
	public static final String CLOUD_DB_ID = "CloudDB";
	
	/**
	 * Public mutable set, filled once in the static initializer with CLOUD_DB_ID, so anything
	 * added to it later is seen by every reader.
	 */
	@Deprecated
	public final static Set<String> RESERVED_IDS = new HashSet<>();

	static {
		RESERVED_IDS.add(CLOUD_DB_ID);
	}

	/**
	 * Passes the shared handler map and the public type to the base class unchanged.
	 */
	public DatabaseClipboardHandler(
			final Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlersByType,
			final Class<? extends IMFElement> publicType) {
		super(clipboardHandlersByType, publicType);
	}

	/**
	 * Registers no child node types, so the caller's map is left as it was passed in.
	 */
	@Override
	void fillChildNodeTypesMap(
			final Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}

	/**
	 * Appends one descriptor per copied attribute to the caller's list, without checking for
	 * entries already present, so calling it twice would add every entry twice.
	 */
	@Override
	void fillAttributesToCopy(
			final List<IClipboardAttributeDescriptor> attrsToCopy) {
		// Design-time connection settings: type, URL, user name and credentials.
		attrsToCopy.add(new ClipboardAttributeDescriptor("type", "Type",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("url", "URL",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("username", "Username",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		// The crypted flag is a boolean descriptor separate from the password descriptor, so
		// whether the password is stored encrypted is copied as its own attribute.
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"cryptedPassword", "Crypted",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		attrsToCopy.add(new ClipboardPasswordDescriptor(
				"password", "Password",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		// Anonymous subclass: the default schema is the only descriptor here that overrides
		// canUsedByExtraSearch, forcing it to true.
		attrsToCopy.add(new ClipboardAttributeDescriptor(
				"schema", "Default Schema",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING) {
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		// Advanced mapping group: schema and table masks, console and read options, and export
		// prefixes and suffix.
		attrsToCopy.add(new ClipboardAttributeDescriptor("schemaRegex", "Schema Mask",
				WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("tableRegex", "Table Mask",
				WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"showSQL", "Show SQL in Console",
				WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"readIndexes", "Read Indexes",
				WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"readProcedures", "Read Procedures",
				WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("tableExportPrefix",
				"Table Export Prefix", WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("viewExportPrefix",
				"View Export Prefix", WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"disableViewExportSuffix",
				"Disable View Export Suffix",
				WebMLDocAttributeType.ADVANCED_MAPPING,
				WebMLPropertyGroup.ADVANCEDMAPPING));
		// Runtime mapping group: JNDI name, pool and validation settings, and a second set of
		// connection credentials parallel to the design-time ones above.
		attrsToCopy.add(new ClipboardAttributeDescriptor("jndiName", "JNDI Name",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("connectionCount", "Connections",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"validateConnection", "Validate Connection",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("validationQuery",
				"Validation Query", WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("isolation", "Transaction Isolation",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("runtimeType", "Runtime Type",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("runtimeURL", "Runtime URL",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("runtimeUsername",
				"Runtime Username", WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"runtimeCryptedPassword",
				"Runtime Crypted", WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		// The runtime password uses the same password descriptor type as the design-time password.
		attrsToCopy.add(new ClipboardPasswordDescriptor(
				"runtimePassword", "Runtime Password",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardAttributeDescriptor("connectionProvider", "Connection Provider",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
		attrsToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"ignoreSchema", "Ignore Schema",
				WebMLDocAttributeType.RUNTIME_MAPPING,
				WebMLPropertyGroup.RUNTIMEMAPPING));
	}
	
	/**
	 * If the target is a service data providers element, the paste target becomes whatever the
	 * relative path "../DomainModel" selects from it. When that selects nothing, the method
	 * returns null and the inherited paste is not attempted. Any other target goes to the base
	 * class unchanged.
	 */
	@Override
	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, 
			String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		IMFElement newTargetElem = targetElem;
		if(newTargetElem instanceof IServiceDataProviders) {
			newTargetElem = newTargetElem.selectSingleElement("../DomainModel");
			if(newTargetElem == null) {
				return null;
			}
		}
		return super.getElementToPaste(copy, clipboardContext, pathToUnit, newTargetElem, parentId, monitor);
	}

	/**
	 * Returns false when the element's id attribute is in the unchangeable id set; for example, an
	 * element with id "CloudDB" can't be deleted if that set holds "CloudDB". The selection
	 * argument plays no part.
	 */
	@Override
	public boolean canDelete(final IMFElement elem,
			final Set<IMFElement> selection) {
		return !WebMLElementHelper.getUnchangeableIds().contains(
				elem.valueOf("@id"));
	}

	/**
	 * Same id check as canDelete, so an element that can't be deleted can't be cut either.
	 */
	public boolean canCut(final IMFElement elem, final Set<IMFElement> elems) {
		return !WebMLElementHelper.getUnchangeableIds().contains(
				elem.valueOf("@id"));
	}
}
