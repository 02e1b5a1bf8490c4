package com.cyderex.mf.core;

/**
 * Marks the nested types of a model interface that name its properties: property X of element
 * type IFoo is the attribute "x" of element Foo (annotations give its namespace and default).
 */
public interface IModelProperty {
}
