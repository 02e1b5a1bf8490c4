/*
 * Defines how relationship-role elements take part in the clipboard. It fixes the attributes
 * copied with a role (name, maximum cardinality, derivation query and the cascade-delete flag) and
 * maps the child tags it accepts to model interfaces. Roles can never be deleted or cut through
 * this handler. The attribute list and child map are static and filled once by static initializers
 * when the class loads, so every instance shares the same collections. It also publishes a fixed
 * set of reserved role identifiers.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationshipRoleClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	/**
	 * Keys are child element tags, including the "db:" prefix for join columns. LinkedHashMap
	 * keeps insertion order: db:JoinColumn, Property, Comment.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	/**
	 * Filled in this order: name, maxCard, derivationQuery, cascadeDelete. cascadeDelete uses the
	 * boolean descriptor, and the others are copied as plain values.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	public RelationshipRoleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Holds eight fixed identifiers that come in mirrored pairs such as User2Group and Group2User.
	 * Lookups match the exact, case-sensitive string, and as a HashSet it has no defined iteration
	 * order.
	 */
	public static final Set<String> RESERVED_IDS;

	static {
		RESERVED_IDS = new HashSet<String>();
		RESERVED_IDS.add("User2Group");
		RESERVED_IDS.add("Group2User");
		RESERVED_IDS.add("User2DefaultGroup");
		RESERVED_IDS.add("DefaultGroup2User");
		RESERVED_IDS.add("Group2DefaultModule");
		RESERVED_IDS.add("DefaultModule2Group");
		RESERVED_IDS.add("Group2Module");
		RESERVED_IDS.add("Module2Group");
	}

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("maxCard",
				"Maximum Cardinality", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"derivationQuery", "Derivation", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"cascadeDelete", "Cascade Delete",
				ModelDocAttributeType.GENERAL));
	}

	/**
	 * Returns false for every element, whatever the selection holds.
	 */
	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	/**
	 * Declared final, so no subclass can allow cutting a role.
	 */
	@Override
	public final boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		// Returns the shared static map itself rather than a copy, so a change made by a caller
		// reaches every instance.
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		// Returns the shared static list itself, so its order is the copy order for every
		// instance.
		return ATTRIBUTES_TO_COPY;
	}

	static {
		CHILD_NODE_TYPES
				.put("db:JoinColumn", IJoinColumn.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
	}
}
