/*
 * Describes one kind of data service method: its code, name, HTTP method, the paths for a service
 * class, and a factory for new methods.
 */
package com.cyderex.ide.core;

import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;

import java.util.Collection;

/**
 * Represents a type of data service method.
 */
public interface IDataServiceMethodType {

	String getCode();

	String getName();

	String getHttpMethod();

	Collection<String> computePaths(IServiceClass serviceClass);

	IServiceMethod createServiceMethod();

}
