/*
 * Enumerates the four data service methods. Each ties a model code to a display name, an HTTP verb
 * and a provider that computes the method's paths for a service class. Codes are checked against
 * ServiceMethodType when the constants are created, so a code unknown to the domain model makes
 * the enum fail to load. A map from code to constant, built on first use, backs lookup by code and
 * the list of available codes.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.model.domain.ServiceMethodType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public enum DataServiceMethodType implements IDataServiceMethodType {
	
	READ("read", "Read", "GET", IDataServiceMethodPathsProvider.NORMALIZED_CLASS_NAME_AND_OBJECT_ID),
	CREATE("create", "Create", "POST", IDataServiceMethodPathsProvider.NORMALIZED_CLASS_NAME),
	UPDATE("update", "Update", "PUT", IDataServiceMethodPathsProvider.OBJECT_ID),
	DELETE("delete", "Delete", "DELETE", IDataServiceMethodPathsProvider.OBJECT_ID),
	;
	
	private final String fCode;
	private final String fName;
	private final String fHttpMethod;

	private final IDataServiceMethodPathsProvider fPathsProvider;
	
	/**
	 * Each argument is checked in turn; any failure is thrown during enum initialization.
	 */
	private DataServiceMethodType(final String code, final String name, final String httpMethod, final IDataServiceMethodPathsProvider pathsProvider) {
		this.fCode = code;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(code));
		Preconditions.checkNotNull(ServiceMethodType.forAttributeValue(code));
		this.fName = name;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		this.fHttpMethod = httpMethod;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(httpMethod));
		this.fPathsProvider = Preconditions.checkNotNull(pathsProvider);
	}

	@Override public String getCode() {
		return this.fCode;
	}
	
	@Override public String getName() {
		return this.fName;
	}

	@Override public String getHttpMethod() {
		return this.fHttpMethod;
	}

	@Override public Collection<String> computePaths(final IServiceClass serviceClass) {
		return this.fPathsProvider.computePaths(serviceClass);
	}

	/**
	 * Creates a new element through the webml model factory and records this constant's code in
	 * its method attribute, which get can later map back to the constant.
	 */
	@Override public IServiceMethod createServiceMethod() {
		final MFElement sMethod = (MFElement) MFRegistry.getModelFactory("webml").createElement(IServiceMethod.class);
		sMethod.setAttribute("method", this.getCode());		
		return (IServiceMethod) sMethod;
	}

	/**
	 * Filled on first use by getDataServiceMethodTypeMap and not changed afterwards.
	 */
	private static Map<String, IDataServiceMethodType> DATA_SERVICE_METHOD_TYPE_MAP = null;
		
	private static final Map<String, IDataServiceMethodType> getDataServiceMethodTypeMap() {
		if(DATA_SERVICE_METHOD_TYPE_MAP==null) {
			DATA_SERVICE_METHOD_TYPE_MAP = computeDataServiceMethodTypeMap();
			Preconditions.checkNotNull(DATA_SERVICE_METHOD_TYPE_MAP);
		}
		return DATA_SERVICE_METHOD_TYPE_MAP;
	}
	
	private static Map<String, IDataServiceMethodType> computeDataServiceMethodTypeMap() {
		final Map<String, IDataServiceMethodType> map = Maps.newHashMap();
		for(final DataServiceMethodType m : DataServiceMethodType.values()) {
			map.put(m.fCode, m);
		}
		return map;
	}

	/**
	 * An unknown or null code logs an error, using a fresh exception for its stack trace, and
	 * returns null, so callers must handle null.
	 */
	public static IDataServiceMethodType get(final String code) {
		final IDataServiceMethodType m = getDataServiceMethodTypeMap().get(code);
		if(m==null) {
			Logs.logError(new Exception(IDataServiceMethodType.class.getSimpleName() + " not found with code " + code), WRCorePlugin.getDefault().getBundle());			
		}
		return m;
	}
	
	/**
	 * Read-only view of the map's keys; its iteration order follows the HashMap, not the
	 * declaration order.
	 */
	public static Collection<String> getAvailableCodes() {
		return Collections.unmodifiableCollection(getDataServiceMethodTypeMap().keySet());
	}
	
}
