package com.cyderex.debug.profile;

import java.io.Serializable;

/** A point in the execution of a model element where the application can stop. */
public interface IDistinctStep extends Serializable {

	String name();

	String getDescription();
}
