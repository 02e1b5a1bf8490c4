package com.cyderex.commons.transform.groovy.mixin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that a mixin offers to scripts as a global function.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MixinMethod {

	/** True when the function belongs to the documented script API. */
	boolean documented() default false;

	/** The name of the function; the method's name when empty. */
	String name() default "";
}
