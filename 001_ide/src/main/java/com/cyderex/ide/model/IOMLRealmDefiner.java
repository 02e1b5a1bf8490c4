/*
 * Realm definer type that joins the model element role and declares no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOMLRealmDefiner extends IMFElement, IRealmDefiner {
  
}
