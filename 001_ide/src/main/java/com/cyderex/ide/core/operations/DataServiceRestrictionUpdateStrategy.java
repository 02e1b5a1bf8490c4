/*
 * Ties the inherited generic update strategy to data service restrictions, adding nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IDataServiceRestriction;

public final class DataServiceRestrictionUpdateStrategy extends AbstractWebMLUpdateStrategy<IDataServiceRestriction> {

}
