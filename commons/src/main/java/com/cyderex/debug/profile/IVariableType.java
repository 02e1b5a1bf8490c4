package com.cyderex.debug.profile;

import java.io.Serializable;
import java.util.SortedSet;

/** The type of a debug variable value. */
public interface IVariableType extends Serializable {

	/** The code the protocol names the type with; "default" for plain strings. */
	String getProtocolCode();

	/** The only values a variable of the type may take; null when any text is valid. */
	SortedSet<String> getValidValues();
}
