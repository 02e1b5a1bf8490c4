/*
 * Provides the one extra namespace of the store model, with the prefix temp and a fixed URI.
 */
package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelNamespace;

public enum TempNamespace implements IModelNamespace {

    INSTANCE;

    public String getPrefix() {
        return "temp";
    }

    public String getUri() {
        return "http://www.cyderex.com/2011/Store/Temp";
    }
}
