/*
 * Supplies clipboard support for a restriction condition that refers to an association role. Copy
 * and paste carry three attributes: the role reference, the predicate and the implied flag. The
 * base class does the copying; this class only supplies which attributes to copy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class UserAssociationRoleRestrictionConditionClipboardHandler
		extends AbstractRestrictionConditionClipboardHandler {

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>role</code>
	 */
	public static final IClipboardAttributeDescriptor ASSOCIATION_ROLE_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"role", "Association Role", true, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	/** 
	 * Clipboard attribute descriptor describing the attribute <code>predicate</code>
	 */
	public static final IClipboardAttributeDescriptor PREDICATE_PROPERTY = new ClipboardAttributeDescriptor(
			"predicate", "Predicate", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>implied</code>
	 */
	public static final IClipboardAttributeDescriptor IMPLIED_PROPERTY = new ClipboardAttributeDescriptor(
			"implied", "Required", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	/**
	 * Hands the shared handler index and the public element type straight to the base class.
	 */
	public UserAssociationRoleRestrictionConditionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> classIndex,
			Class<? extends IMFElement> publicType) {
		super(classIndex, publicType);
	}
	
	/**
	 * Adds the descriptors in a fixed order: role, predicate, implied. Only the role entry is a
	 * ClipboardIdRefsAttributeDescriptor, so its value is handled as id references; the other two
	 * are plain ClipboardAttributeDescriptor entries. IMPLIED_PROPERTY is labelled Required for
	 * users.
	 */
	@Override void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(ASSOCIATION_ROLE_PROPERTY);
		attributesToCopy.add(PREDICATE_PROPERTY);
		attributesToCopy.add(IMPLIED_PROPERTY);
	}
}
