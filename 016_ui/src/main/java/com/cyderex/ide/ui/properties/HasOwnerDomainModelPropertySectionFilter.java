/*
 * Fixes the shared owner-domain-model filter's flag to true and adds no other behaviour.
 */
package com.cyderex.ide.ui.properties;

public final class HasOwnerDomainModelPropertySectionFilter extends AbstractHasOwnerDomainModelPropertySectionFilter{

	public HasOwnerDomainModelPropertySectionFilter() {
		super(true);
	}
	
}
