/*
 * Evaluates the isStoreEnabled property by comparing the store's current enabled flag with the
 * expected value read as a Boolean; any other property, or a null Boolean, returns false.
 */
package com.cyderex.ide.store.core.expressions;

import com.cyderex.commons.base.Objects2;
import com.cyderex.ide.store.core.StoreCore;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Property Tester for Store plugins
 */
public final class StorePropertyTester extends PropertyTester {

	/** The property is store enabled */
	private static final String PROPERTY_IS_STORE_ENABLED = "isStoreEnabled";

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (PROPERTY_IS_STORE_ENABLED.equals(property)) {
			Boolean expected = Objects2.as(expectedValue, Boolean.class);
			if (expected != null) {
				// Comparing a boolean with a Boolean unboxes expected, so this compares values
				// rather than references.
				if (StoreCore.getDefault().isStoreEnabled() == expected) {
					return true;
				}
			}
		}
		return false;
	}
}
