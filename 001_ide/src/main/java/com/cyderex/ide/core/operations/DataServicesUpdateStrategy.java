/*
 * Ties the inherited generic update strategy to data services, adding nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IDataServices;

public final class DataServicesUpdateStrategy extends AbstractWebMLUpdateStrategy<IDataServices> {

}
