/*
 * Lists the three kinds of store binary: main, templates and sample project.
 */
package com.cyderex.ide.store.core;

public enum StoreBinaryType {
	MAIN,
	TEMPLATES,
	SAMPLE_PROJECT;
}
