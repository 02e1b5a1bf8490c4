package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.collect.Maps;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Offers the methods of some objects to scripts as global functions: each method becomes a
 * closure variable of the binding that calls it on its object. An object whose class marks
 * methods with {@link MixinMethod} offers those only; any other object offers all its public
 * methods (those of Object aside). When two objects offer a name, the first one wins.
 */
public final class Mixin {

	private final Map<String, Object> targets;
	private final Map<String, String> methods;

	private Mixin(Map<String, Object> targets, Map<String, String> methods) {
		this.targets = targets;
		this.methods = methods;
	}

	public static Mixin ofObjects(Object... objects) {
		Map<String, Object> targets = Maps.newLinkedHashMap();
		Map<String, String> methods = Maps.newLinkedHashMap();
		for (Object object : objects) {
			for (Map.Entry<String, String> name : methodNames(object.getClass()).entrySet()) {
				if (!targets.containsKey(name.getKey())) {
					targets.put(name.getKey(), object);
					methods.put(name.getKey(), name.getValue());
				}
			}
		}
		return new Mixin(targets, methods);
	}

	/** Function name to method name. */
	private static Map<String, String> methodNames(Class<?> type) {
		Map<String, String> annotated = Maps.newLinkedHashMap();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				MixinMethod mixinMethod = method.getAnnotation(MixinMethod.class);
				if (mixinMethod != null) {
					annotated.put(mixinMethod.name().isEmpty() ? method.getName() : mixinMethod.name(), method.getName());
				}
			}
		}
		if (!annotated.isEmpty()) {
			return annotated;
		}
		Map<String, String> all = Maps.newLinkedHashMap();
		for (Method method : type.getMethods()) {
			if (method.getDeclaringClass() != Object.class && Modifier.isPublic(method.getModifiers())
					&& !Modifier.isStatic(method.getModifiers())) {
				all.put(method.getName(), method.getName());
			}
		}
		return all;
	}

	/** The names of the functions offered. */
	public java.util.Set<String> getNames() {
		return targets.keySet();
	}

	/** Binds every offered function, as a closure, in the binding. */
	public void addTo(Binding binding) {
		for (final Map.Entry<String, Object> entry : targets.entrySet()) {
			binding.setVariable(entry.getKey(), new Closure<Object>(entry.getValue()) {
				private static final long serialVersionUID = 1L;

				public Object doCall(Object... args) {
					return InvokerHelper.invokeMethod(entry.getValue(), methods.get(entry.getKey()), args);
				}
			});
		}
	}
}
