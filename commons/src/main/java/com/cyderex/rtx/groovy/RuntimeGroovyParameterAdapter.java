package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables the web run time binds when it runs a Groovy script of the model, with their
 * types, so that scripts can be checked in the IDE. Extra bindings may be given (null for none).
 */
public class RuntimeGroovyParameterAdapter implements IGroovyParameterAdapter {

	private final Map<String, Class<?>> parameters = new LinkedHashMap<String, Class<?>>();

	public RuntimeGroovyParameterAdapter(Map<String, Class<?>> additionalParameters) {
		if (additionalParameters != null) {
			parameters.putAll(additionalParameters);
		}
	}

	/** The bound variable names and their types. */
	public Map<String, Class<?>> getParameterTypes() {
		return Collections.unmodifiableMap(parameters);
	}

	/** The type of a bound variable; Object for a name that is not bound. */
	public Class<?> getParameterType(String name) {
		Class<?> type = parameters.get(name);
		return type != null ? type : Object.class;
	}
}
