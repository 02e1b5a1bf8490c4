package com.cyderex.commons.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.cyderex.commons.base.WordFormat;

/**
 * The text of an enum constant (or field) in the given format, used by
 * {@link com.cyderex.commons.base.Enums2#toString(Enum, WordFormat)} instead of its name.
 * Several formats may be paired with several values, in the same order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WordFormatText {

	WordFormat[] format();

	String[] value();
}
