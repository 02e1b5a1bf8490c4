package com.cyderex.model.query.domain;

import com.cyderex.model.domain.SpecialBehavior;

import java.util.EnumSet;
import java.util.Set;

/**
 * Restrictions that a special behavior puts on a domain attribute.
 */
public enum SpecialConstraint {
	/** The attribute cannot be mapped on a server attribute. */
	MAPPING_FORBIDDEN,
	/** The attribute cannot be bound to parameters. */
	BINDING_FORBIDDEN,
	/** The attribute type cannot be changed. */
	TYPE_CHANGE_FORBIDDEN;

	/** The constraints of an attribute with no special behavior. */
	public static Set<SpecialConstraint> getAllDefault() {
		return EnumSet.noneOf(SpecialConstraint.class);
	}

	public static Set<SpecialConstraint> getAllByBehavior(SpecialBehavior behavior) {
		switch (behavior) {
		case UNSENT_CREATE_TIMESTAMP:
		case UNSENT_UPDATE_TIMESTAMP:
			return EnumSet.of(MAPPING_FORBIDDEN, BINDING_FORBIDDEN, TYPE_CHANGE_FORBIDDEN);
		case IMPLICIT_OID:
			return EnumSet.of(MAPPING_FORBIDDEN, TYPE_CHANGE_FORBIDDEN);
		case REMOTE_OID:
		case CREATE_TIMESTAMP:
		case UPDATE_TIMESTAMP:
			return EnumSet.of(TYPE_CHANGE_FORBIDDEN);
		default:
			return getAllDefault();
		}
	}
}
