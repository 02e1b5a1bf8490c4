/*
 * Maps the string value of an attribute's special-behavior setting to one shared
 * IMFSpecialBehavior instance per SpecialBehavior constant. That instance answers whether the
 * attribute may be copied, deleted, renamed, retyped, mapped or bound. The static initialiser
 * indexes the six instances by attribute value and fails class loading if a value repeats or any
 * enum constant has no instance. Callers use get, either with an attribute or with a raw value,
 * and receive the same instance for the same value.
 */
package com.cyderex.ide.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.domain.SpecialBehavior;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class MFSpecialBehaviorProvider {

	public static IMFSpecialBehavior CREATE_TIMESTAMP = new GenericSpecialBehavior(
			SpecialBehavior.CREATE_TIMESTAMP);

	public static IMFSpecialBehavior UPDATE_TIMESTAMP = new GenericSpecialBehavior(
			SpecialBehavior.UPDATE_TIMESTAMP);

	/**
	 * Unsent timestamps cannot be bound, mapped or retyped, while copying, renaming and deleting
	 * keep the generic rules.
	 */
	public static IMFSpecialBehavior UNSENT_CREATE_TIMESTAMP = new GenericSpecialBehavior(
			SpecialBehavior.UNSENT_CREATE_TIMESTAMP) {

		@Override
		boolean doIsBindable() {
			return false;
		}

		@Override
		boolean doCanBeMapped() {
			return false;
		}

		@Override
		boolean doCanBeModifiedType() {
			return false;
		}

	};

	/**
	 * Denies the same three permissions as UNSENT_CREATE_TIMESTAMP.
	 */
	public static IMFSpecialBehavior UNSENT_UPDATE_TIMESTAMP = new GenericSpecialBehavior(
			SpecialBehavior.UNSENT_UPDATE_TIMESTAMP) {

		@Override
		boolean doIsBindable() {
			return false;
		}

		@Override
		boolean doCanBeMapped() {
			return false;
		}

		@Override
		boolean doCanBeModifiedType() {
			return false;
		}

	};

	public static IMFSpecialBehavior REMOTE_OID = new GenericSpecialBehavior(
			SpecialBehavior.REMOTE_OID);

	/**
	 * The implicit OID cannot be mapped, retyped, renamed or deleted, but it stays copyable and
	 * bindable.
	 */
	public static IMFSpecialBehavior IMPLICIT_OID = new GenericSpecialBehavior(
			SpecialBehavior.IMPLICIT_OID) {

		@Override
		boolean doCanBeMapped() {
			return false;
		}

		@Override
		boolean doCanBeModifiedType() {
			return false;
		}

		@Override
		boolean doCanBeRenamed() {
			return false;
		}

		@Override
		boolean doCanBeDeleted(IMFElement element) {
			return false;
		}

	};

	/**
	 * Registration order; the static block indexes every entry here by its attribute value.
	 */
	private static final List<IMFSpecialBehavior> SPECIAL_BEHAVIORS = ImmutableList
			.<IMFSpecialBehavior>builder().add(CREATE_TIMESTAMP)
			.add(UPDATE_TIMESTAMP).add(UNSENT_CREATE_TIMESTAMP)
			.add(UNSENT_UPDATE_TIMESTAMP).add(REMOTE_OID).add(IMPLICIT_OID)
			.build();

	/**
	 * Keyed by SpecialBehavior.getAttributeValue(), and unmodifiable once the static block
	 * finishes.
	 */
	private static final Map<String, IMFSpecialBehavior> SPECIAL_BEHAVIORS_BY_ATTRIBUTE_VALUE;

	static {
		Map<String, IMFSpecialBehavior> map = Maps.newHashMap();
		for (IMFSpecialBehavior specialBehavior : SPECIAL_BEHAVIORS) {
			String attributeValue = ((GenericSpecialBehavior) specialBehavior).specialBehavior
					.getAttributeValue();
			// A repeated attribute value or instance throws IllegalStateException, which makes
			// class initialisation fail.
			Preconditions.checkState(!map.containsKey(attributeValue));
			Preconditions.checkState(!map.containsValue(specialBehavior));
			map.put(attributeValue, specialBehavior);
		}
		SPECIAL_BEHAVIORS_BY_ATTRIBUTE_VALUE = Collections
				.unmodifiableMap(map);
		// every domain special behavior must have a registered counterpart
		for (SpecialBehavior specialBehavior : SpecialBehavior.values()) {
			// A missing entry throws NullPointerException here, so an enum constant added without
			// a matching instance breaks class loading.
			Preconditions
					.checkNotNull(SPECIAL_BEHAVIORS_BY_ATTRIBUTE_VALUE
							.get(specialBehavior.getAttributeValue()));
		}
	}

	private MFSpecialBehaviorProvider() {
	}

	public static IMFSpecialBehavior get(IAttribute attribute) {
		String specialBehaviorAttributeValue = attribute
				.valueOf("@specialBehavior");
		return get(specialBehaviorAttributeValue);
	}

	/**
	 * Null or empty input means no special behavior and returns null. Any other value must be
	 * registered, or a NullPointerException is thrown with the message "Unsupported special
	 * behavior: <value>".
	 */
	public static IMFSpecialBehavior get(String specialBehaviorAttributeValue) {
		if (Strings.isNullOrEmpty(specialBehaviorAttributeValue)) {
			return null;
		}
		IMFSpecialBehavior specialBehavior = SPECIAL_BEHAVIORS_BY_ATTRIBUTE_VALUE
				.get(specialBehaviorAttributeValue);
		Preconditions.checkNotNull(specialBehavior,
				"Unsupported special behavior: %s",
				specialBehaviorAttributeValue);
		return specialBehavior;
	}

	/**
	 * The public can* methods are final and delegate to package-private do* hooks that default to
	 * true, so each subclass overrides only the permissions it denies.
	 */
	private static class GenericSpecialBehavior implements IMFSpecialBehavior {
		private final SpecialBehavior specialBehavior;

		public GenericSpecialBehavior(SpecialBehavior specialBehavior) {
			this.specialBehavior = Preconditions.checkNotNull(specialBehavior);
		}

		@Override
		public final boolean canBeCopied() {
			return doCanBeCopied();
		}

		boolean doCanBeCopied() {
			return true;
		}

		@Override
		public final boolean canBeDeleted(IMFElement element) {
			// The element must have a root; a null root throws NullPointerException before any
			// hook runs, IMPLICIT_OID's included.
			Preconditions.checkNotNull(element.getRootElement());
			return doCanBeDeleted(element);
		}

		/**
		 * Casts to IAttribute, so any other element type throws ClassCastException; deletion is
		 * refused when the parent domain class is exposed as a data service.
		 */
		boolean doCanBeDeleted(IMFElement element) {
			if (((IAttribute) element).getParentDomainClass()
					.isExposedAsDataService()) {
				return false;
			}
			return true;
		}

		@Override
		public final boolean canBeRenamed() {
			return doCanBeRenamed();
		}

		boolean doCanBeRenamed() {
			return true;
		}

		@Override
		public final boolean canBeModifiedType() {
			return doCanBeModifiedType();
		}

		boolean doCanBeModifiedType() {
			return true;
		}

		@Override
		public final boolean canBeMapped() {
			return doCanBeMapped();
		}

		boolean doCanBeMapped() {
			return true;
		}

		@Override
		public final boolean isBindable() {
			return doIsBindable();
		}

		boolean doIsBindable() {
			return true;
		}

		/**
		 * Lazily built cache for toString, with no synchronisation, so concurrent first calls may
		 * each compute the same string.
		 */
		private String asString;
		
		/**
		 * For example, CREATE_TIMESTAMP gives "SpecialBehavior:CREATE_TIMESTAMP".
		 */
		private String computeAsString() {
			return new StringBuilder("SpecialBehavior:").append(specialBehavior.name()).toString();
		}
		
		@Override
		public final String toString() {
			if(asString == null) {
				asString = computeAsString();
			}
			if(asString == null) {
				asString = super.toString();
			}
			return asString;
		}

	}
}
