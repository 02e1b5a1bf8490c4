/*
 * Project nature whose builder list holds one id, the mobile components builder, returned as a
 * singleton set.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class MobileComponentsNature2 extends AbstractProjectNature {

    @Override
    protected Iterable<String> getBuilderIds() {
      return Collections.singleton("com.cyderex.ide.units.mobilecomponentsbuilder");
    }

}
