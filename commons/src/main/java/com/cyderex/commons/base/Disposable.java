package com.cyderex.commons.base;

/** An object holding resources that must be released once it is no longer used. */
public interface Disposable {

	void dispose();
}
