/*
 * Provides one shared special input type per action definition type, built for every enum value in
 * the static block and looked up through get. Each instance reports IActionDefinition as its
 * public type, compares equal only to objects of exactly this class, and caches its text form on
 * the first toString.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.model.IActionDefinition;

import java.util.Map;

public final class ActionDefinitionSpecialType implements ISpecialInputElementType {

	private static final Map<IActionDefinition.ActionDefinitionType, ActionDefinitionSpecialType> MAP;
	
	static {
		ImmutableMap.Builder<IActionDefinition.ActionDefinitionType, ActionDefinitionSpecialType> builder = ImmutableMap.builder();
		// Every enum value gets its instance here, so get returns the same object for a given type
		// on every call.
		for(IActionDefinition.ActionDefinitionType type: IActionDefinition.ActionDefinitionType.values()) {
			builder.put(type, new ActionDefinitionSpecialType(type));
		}
		MAP = builder.build();
	}
	
	public static ActionDefinitionSpecialType get(IActionDefinition.ActionDefinitionType type) {
		return MAP.get(type);
	}
	
	public final IActionDefinition.ActionDefinitionType type;

	/**
	 * 
	 * @param type SHOULD BE: <code>type != null</code>
	 */
	private ActionDefinitionSpecialType(IActionDefinition.ActionDefinitionType type) {
		// checkNotNull throws NullPointerException for a null type, so every instance holds a
		// non-null type.
		this.type = Preconditions.checkNotNull(type);
	}
	
	@Override
	public final Class<? extends IMFElement> getPublicType() {
		return IActionDefinition.class;
	}
	
	
	@Override
	public final boolean equals(Object obj) {
		if(obj==null || !obj.getClass().equals(getClass())) {
			return false;
		}
		ActionDefinitionSpecialType other = (ActionDefinitionSpecialType)obj;
		if(!super.equals(other)) {
			return false;
		}
		if(!Objects.equal(other.type, this.type)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Filled by the first toString and reused afterwards; the text is the simple class name
	 * followed by the type in brackets.
	 */
	private String asString = null;
	
	private String computeAsString() {
		return getClass().getSimpleName() + " [" + type + "]";
	}
	
	@Override
	public final String toString() {
		if(asString==null) {
			asString = computeAsString();
		}
		if(asString==null) {
			asString = super.toString();
		}
		return asString;
	}
}
