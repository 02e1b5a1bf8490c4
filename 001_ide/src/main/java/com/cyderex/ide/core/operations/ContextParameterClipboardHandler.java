/*
 * Clipboard handler for context parameters. Deleting and cutting are blocked for ids listed by
 * WebMLElementHelper.getUnchangeableIds(), while copying is always allowed. No children are
 * registered. The handler copies "type" as a plain attribute and copies "class" and
 * "cookieStorageProvider" as id references.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.WebMLElementHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContextParameterClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {
	public ContextParameterClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> siblings) {
		// The element's @id is looked up in the unchangeable id set; a match returns false and
		// blocks the delete whatever the siblings are.
		return !WebMLElementHelper.getUnchangeableIds().contains(
				elem.valueOf("@id"));
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> cuttedSiblings) {
		// Applies the same id check as canDelete, so a protected parameter can be neither cut nor
		// deleted.
		return !WebMLElementHelper.getUnchangeableIds().contains(
				elem.valueOf("@id"));
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> copiedSiblings) {
		// Copying is never restricted, so a protected parameter can still be duplicated.
		return true;
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		attributes.add(new ClipboardAttributeDescriptor(
				"type", "Type",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		// Both references are copied as id references with the same false flag and the General
		// property group.
		attributes.add(new ClipboardIdRefsAttributeDescriptor(
				"class", "Class", false,
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardIdRefsAttributeDescriptor(
				"cookieStorageProvider", "Cookie Storage Provider",
				false, ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
	}

	/**
	 * The protection checks above consult getUnchangeableIds() and never read this set; it is
	 * filled once by the static block below.
	 */
	@Deprecated
	public static final Set<String> RESERVED_IDS = new HashSet<String>();
	/**
	 * Same string as one of the reserved ids, exposed as a constant.
	 */
	public static final String USER_CTX_PARAM = "UserCtxParam";
	public static final String ROLE_CTX_PARAM = "RoleCtxParam";
	static {
		// Six ids are registered: the user, group, language, country, running profile and role
		// parameters.
		RESERVED_IDS.add("UserCtxParam");
		RESERVED_IDS.add("GroupCtxParam");
		RESERVED_IDS.add("LanguageISOCtxParam");
		RESERVED_IDS.add("CountryISOCtxParam");
		RESERVED_IDS
				.add("RunningProfileCtxParam");
		RESERVED_IDS.add("RoleCtxParam");
	}
}
