package com.cyderex.mf.core;

/**
 * A namespace of a meta-model (implemented by single-constant enums).
 */
public interface IModelNamespace {

	String getPrefix();

	String getUri();
}
