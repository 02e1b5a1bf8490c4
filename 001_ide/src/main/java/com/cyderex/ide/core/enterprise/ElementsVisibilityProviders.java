/*
 * Registers one visibility provider per project nature, and at class initialization checks that
 * every nature in CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES has one. Each provider is
 * bound to the nature that owns it. canMakeVisibleTo combines the provider's own canMakeVisible
 * answer across several requesting natures, and treats a nature that is neither the owner nor
 * requires it as a refusal. Results have three values: true, false, or null for no decision.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.ide.core.CydeRexNatures;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Element;

final class ElementsVisibilityProviders {

	public static final IElementsVisibilityProvider getByNatureId(String natureId) {
		IElementsVisibilityProvider validator = ELEMENTS_ACCESS_VALIDATOR_BY_NATURE_ID
				.get(natureId);
		// An unregistered nature id throws a NullPointerException naming it.
		Preconditions.checkNotNull(validator,
				"Missing validator for project nature %s", natureId);
		return validator;
	}

	static abstract class AbstractElementsVisibilityProvider implements IElementsVisibilityProvider {

		private final String ownerNatureId;

		public AbstractElementsVisibilityProvider(String ownerNatureId) {
			this.ownerNatureId = ownerNatureId;
			// A null or empty owner nature throws IllegalStateException, after the field has
			// already been set.
			Preconditions.checkState(!Strings.isNullOrEmpty(ownerNatureId));
		}
		
		/**
		 * anyOrAll true means any one nature suffices, and false means all must allow. With no
		 * natures, all-mode gives false and any-mode gives null.
		 */
		@Override
		public final Boolean canMakeVisibleTo(@Nonnull Element element,
				boolean anyOrAll, String... natureIds) {
			if (natureIds == null) {
				return null;
			}
			if (natureIds.length == 0) {
				if (!anyOrAll) {
					return false;
				}
				return null;
			}
			Boolean result = null;
			for (String natureId : natureIds) { // any/all
				Boolean visibility = null;
				// A nature counts as related when it is the owner or when its document updater
				// lists the owner among its required natures; an unrelated nature gets false
				// without canMakeVisible being asked.
				if (ownerNatureId.equals(natureId)
						|| ((DefaultDocumentUpdater) DocumentUpdaterFactory.INSTANCE
								.getByNature(natureId)).requiredNatureIds
								.contains(ownerNatureId)) {
					visibility = canMakeVisible(element);
				} else {
					visibility = false;
				}
				// Null answers leave result unchanged. For example, all-mode with answers true
				// then null returns true, any-mode with answers false then null returns false, and
				// only null answers give null.
				if (visibility != null) {
					if (anyOrAll) {
						if (visibility) {
							return true;
						}
					} else {
						if (!visibility) {
							return false;
						}
					}
					result = visibility;
				}
			}
			return result;
		}
		
        abstract Boolean canMakeVisible(@Nonnull Element element);
		
	}
	
	private ElementsVisibilityProviders() {
	}

	private static final Map<String, IElementsVisibilityProvider> ELEMENTS_ACCESS_VALIDATOR_BY_NATURE_ID;
	static {
		Map<String, IElementsVisibilityProvider> validatorsByNatureId = Maps
				.newHashMap();
		validatorsByNatureId.put("com.cyderex.ide.EnterpriseNature",
				new EnterpriseProject.ElementsVisibilityProvider());
		validatorsByNatureId.put("com.cyderex.ide.DataModelNature",
				new DomainModelProject.ElementsVisibilityProvider());
		validatorsByNatureId.put("com.cyderex.ide.WebModelNature",
				new WebModelProject.ElementsVisibilityProvider());
		validatorsByNatureId.put("com.cyderex.ide.ModuleNature",
				new ModuleProject.ElementsVisibilityProvider());
		validatorsByNatureId.put("com.cyderex.ide.wrprojectnature",
				new IncludedWebProject.ElementsVisibilityProvider());
		// A listed nature with no provider fails class initialization, so the class cannot be used
		// at all.
		for (String nature : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES) {
			Preconditions
					.checkNotNull(
							validatorsByNatureId.get(nature),
							"Missinig" + " " + IElementsVisibilityProvider.class.getSimpleName() + " for nature id" + " " + nature
							);
		}
		ELEMENTS_ACCESS_VALIDATOR_BY_NATURE_ID = Collections
				.unmodifiableMap(validatorsByNatureId);
	}
}
