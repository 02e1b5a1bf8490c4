/*
 * Gives every protocol value a toString built by reflection from its instance fields, so
 * subclasses need no printing code of their own.
 */
package com.cyderex.debug.protocol;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Base of the values messages carry; prints its fields for the debug trace. */
public abstract class AbstractDebugPart implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		boolean first = true;
		// Walks from the runtime class up to, but not including, this class, so subclass fields
		// print before inherited ones and static fields are skipped, e.g. PropertyPart[key=a,
		// value=b].
		for (Class<?> c = getClass(); c != AbstractDebugPart.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				try {
					field.setAccessible(true);
					sb.append(first ? "" : ", ").append(field.getName()).append('=').append(field.get(this));
					first = false;
				} catch (Exception e) {
					// not readable: left out
				}
			}
		}
		return sb.append(']').toString();
	}
}
