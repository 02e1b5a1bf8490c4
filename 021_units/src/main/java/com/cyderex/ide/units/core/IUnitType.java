package com.cyderex.ide.units.core;

/**
 * The component type under its 5.x name, where flows were "links" (success = OK, error = KO) and
 * components "units". Every component type is one; the old members read the current ones.
 */
public interface IUnitType extends IComponentType {

	default boolean supportsLayoutLinks() {
		return supportsLayoutEvents();
	}

	default String getLayoutLinksScriptText() {
		return getLayoutEventsScriptText();
	}

	default boolean canPlaceLayoutUnit() {
		return canPlaceLayoutComponent();
	}

	default boolean useOKLinkCodesAsIdRefs() {
		return useSuccessFlowCodesAsIdRefs();
	}

	default boolean useKOLinkCodesAsIdRefs() {
		return useErrorFlowCodesAsIdRefs();
	}

	default boolean isMultipleOKLinkCardinality() {
		return isMultipleSuccessFlowCardinality();
	}

	default boolean isMultipleKOLinkCardinality() {
		return isMultipleErrorFlowCardinality();
	}
}
