/*
 * Ties the inherited generic update strategy to custom locations, adding nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.ICustomLocation;

public final class CustomLocationUpdateStrategy extends
        AbstractWebMLUpdateStrategy<ICustomLocation> {
}
