package com.cyderex.commons.mf.ui.validation;

/**
 * How a problem is reported; the order is that of the preference combos.
 */
public enum Severity {
	ERROR, WARNING, IGNORE
}
