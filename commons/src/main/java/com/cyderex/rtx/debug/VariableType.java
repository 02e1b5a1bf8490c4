/*
 * An enum that gives each variable type the code sent over the debug protocol and, when the type
 * has a closed set of values, those values in sorted order.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IVariableType;

import java.util.Arrays;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/** The types of the run time's variable values. */
public enum VariableType implements IVariableType {

	DEFAULT("default"), BOOLEAN("boolean", "false", "true"), NUMBER("number"), DATE("date"), OBJECT("object");

	private final String protocolCode;
	private final SortedSet<String> validValues;

	private VariableType(String protocolCode, String... validValues) {
		this.protocolCode = protocolCode;
		// With no values given the field is null, not an empty set, so only BOOLEAN has a set; the
		// TreeSet orders it as "false", "true".
		this.validValues = validValues.length == 0 ? null : Collections.unmodifiableSortedSet(new TreeSet<String>(Arrays.asList(validValues)));
	}

	public String getProtocolCode() {
		return protocolCode;
	}

	public SortedSet<String> getValidValues() {
		return validValues;
	}
}
