/*
 * Realm section filter fixed to Realm.OML through its constructor.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.Realm;

public class OMLRealmPropertySectionFilter extends RealmPropertySectionFilter {

    public OMLRealmPropertySectionFilter() {
        super(Realm.OML);
    }

}
