/*
 * Container whose plugin components are typed as operations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOperationContainer extends IMFElement,
		IPluginComponentContainer<IOperation> {

}
