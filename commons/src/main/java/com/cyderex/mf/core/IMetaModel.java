package com.cyderex.mf.core;

/**
 * A model language: its element interfaces and namespaces.
 */
public interface IMetaModel {

	String getId();

	Iterable<Class<? extends IModelElement>> getPublicTypes();

	Iterable<? extends IModelNamespace> getNamespaces();
}
