/*
 * Supplies adapters for elements of the debug model it names.
 */
package com.cyderex.ide.debug.core.model;

import javax.annotation.Nullable;

public interface IWebDebugAdapaterProvider {

    String getModelIdentifier();

    Object getAdapter(Object element, @Nullable Object... args);

}
