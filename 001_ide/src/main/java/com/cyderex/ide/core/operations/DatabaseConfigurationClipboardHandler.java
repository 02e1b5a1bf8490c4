/*
 * Describes how a database configuration element is copied and pasted: which of its attributes
 * travel with it and which child elements it may carry. Two static tables are filled once when the
 * class loads and then shared by every instance. The constructor only passes the handler registry
 * and public type to the base class. The can-delete, can-cut and can-copy checks accept any
 * element and any selection. The two getters hand those shared tables to the clipboard framework.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseConfigurationClipboardHandler extends
		AbstractWebMLElementClipboardHandler {

	/**
	 * Maps a child tag name to the model interface it stands for. A LinkedHashMap keeps the
	 * entries in the order they are put, so Property always comes before Comment.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	/**
	 * Ordered attribute descriptors. Each one pairs an attribute name with a display label, a
	 * documentation category and a descriptor class that fixes how the value is copied (plain
	 * text, boolean, id reference or password).
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		// The shared name descriptor goes first, so the name leads the list.
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		// The database attribute holds id references, so it uses the id-refs descriptor rather
		// than a plain text copy.
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor(
				"database", "Database", WebMLDocAttributeType.MAPPING));
		// Design-time connection settings (type, url, username) are filed under the MAPPING
		// category.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("type", "Type",
				WebMLDocAttributeType.MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("url", "URL",
				WebMLDocAttributeType.MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("username",
				"Username", WebMLDocAttributeType.MAPPING));
		// The crypted flag is added just before its password so the flag and the value it
		// describes sit side by side in the list.
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"cryptedPassword", "Crypted",
				WebMLDocAttributeType.MAPPING));
		// The password gets its own password descriptor class instead of the plain attribute
		// descriptor.
		ATTRIBUTES_TO_COPY
				.add(new ClipboardPasswordDescriptor("password", "Password",
						WebMLDocAttributeType.MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("schema",
				"Default Schema", WebMLDocAttributeType.MAPPING));
		// From here to disableViewExportSuffix the category is ADVANCED_MAPPING: schema and table
		// masks, SQL logging, index and procedure reading, and export prefixes.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("schemaRegex",
				"Schema Mask", WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("tableRegex",
				"Table Mask", WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"showSQL", "Show SQL in Console",
				WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"readIndexes", "Read Indexes",
				WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"readProcedures", "Read Procedures",
				WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"tableExportPrefix", "Table Export Prefix",
				WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"viewExportPrefix", "View Export Prefix",
				WebMLDocAttributeType.ADVANCED_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"disableViewExportSuffix", "Disable View Export Suffix",
				WebMLDocAttributeType.ADVANCED_MAPPING));
		// From here to the end the category is RUNTIME_MAPPING: the JNDI name, pooling,
		// validation, isolation and a second set of runtime connection credentials.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("jndiName",
				"JNDI Name", WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"connectionCount", "Connections",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"validateConnection", "Validate Connection",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"validationQuery", "Validation Query",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("isolation",
				"Transaction Isolation",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("runtimeType",
				"Runtime Type", WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("runtimeURL",
				"Runtime URL", WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"runtimeUsername", "Runtime Username",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		// The runtime crypted flag and runtime password follow the same flag-then-password order
		// as the design-time pair.
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"runtimeCryptedPassword", "Runtime Crypted",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardPasswordDescriptor(
				"runtimePassword", "Runtime Password",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"connectionProvider", "Connection Provider",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"ignoreSchema", "Ignore Schema",
				WebMLDocAttributeType.RUNTIME_MAPPING));
		
		// A database configuration may hold only Property and Comment children.
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
	}

	public DatabaseConfigurationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Returns true whatever the element or selection is, so no extra restriction is placed on
	 * deletion.
	 */
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return true;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}

	/**
	 * Returns the shared static map itself, not a copy, so any change a caller makes affects every
	 * instance.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	/**
	 * Returns the shared static list, built once in the static block.
	 */
	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
