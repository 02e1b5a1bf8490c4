package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelElement;

/**
 * Base interface for store model elements.
 * 
 */
public interface IStoreElement extends IModelElement {

}
