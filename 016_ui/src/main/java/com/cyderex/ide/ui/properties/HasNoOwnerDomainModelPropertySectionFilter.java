/*
 * Fixes the shared owner-domain-model filter's flag to false and adds no other behaviour.
 */
package com.cyderex.ide.ui.properties;

public final class HasNoOwnerDomainModelPropertySectionFilter extends AbstractHasOwnerDomainModelPropertySectionFilter{

	public HasNoOwnerDomainModelPropertySectionFilter() {
		super(false);
	}
	
}
