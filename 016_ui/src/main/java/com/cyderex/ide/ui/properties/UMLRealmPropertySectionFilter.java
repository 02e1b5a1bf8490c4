/*
 * A realm section filter fixed to Realm.UML through its superclass constructor.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.Realm;

public class UMLRealmPropertySectionFilter extends RealmPropertySectionFilter {

	public UMLRealmPropertySectionFilter() {
		super(Realm.UML);
	}
}
