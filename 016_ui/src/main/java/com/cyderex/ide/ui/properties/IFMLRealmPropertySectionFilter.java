/*
 * Realm filter fixed to Realm.IFML. The component filters extend it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.Realm;

public class IFMLRealmPropertySectionFilter extends RealmPropertySectionFilter {

	public IFMLRealmPropertySectionFilter() {
		super(Realm.IFML);
	}
}
