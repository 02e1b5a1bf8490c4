/*
 * Compares one attribute, named by the descriptor id, reading its raw value and showing an empty
 * one as the default, and copies it from one side to the other as an undoable change.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;

import org.eclipse.core.resources.IProject;

/**
 * The attribute named by the id; an absent attribute counts as its default value.
 */
public class AttributePropertyDescriptor extends AbstractPropertyDescriptor {

	private final String defaultValue;

	public AttributePropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
		this(id, labelText, enabled, "", compareManager);
	}

	public AttributePropertyDescriptor(String id, String labelText, boolean enabled, String defaultValue,
			IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
		// A null default becomes "", so the default itself is never null.
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/** The raw value, "" when absent. */
	protected String getValue(IMFElement elem) {
		return elem == null ? "" : elem.valueOf("@" + getId());
	}

	@Override
	public String getContent(IMFElement elem, IProject project) {
		String v = getValue(elem);
		// An empty value, present or not, counts as the default: with default "true", a missing
		// attribute and one set to "true" compare equal.
		return v.isEmpty() ? defaultValue : v;
	}

	@Override
	public UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject) {
		String newValue = getValue(sourceElem);
		String oldValue = getValue(targetElem);
		// Raw values are compared here, not contents, so an absent attribute and one set
		// explicitly to the default still count as a change.
		if (newValue.equals(oldValue)) {
			return null;
		}
		MFElement target = (MFElement) targetElem;
		// The change is applied first and then recorded with its new and old values, with empty
		// values passed as null.
		target.setAttribute(getId(), newValue.isEmpty() ? null : newValue);
		UndoManager.CompoundOperation op = new UndoManager.CompoundOperation();
		op.add(UndoManager.Factory.getChangeAttributeOperation(target, getId(), newValue.isEmpty() ? null : newValue,
				oldValue.isEmpty() ? null : oldValue));
		return op;
	}
}
