package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

/**
 * Sets the local condition of an element (layout or visibility condition): the attribute holds
 * the chosen condition id ("" or null clears it) and the attribute with suffix "Variable" the
 * variable one (null clears it). Undo puts both former values back.
 */
public final class SetConditionCommand extends AbstractMFCommand {

	private final IMFElement element;
	private final String attrName;
	private final String value;
	private final String variableValue;
	private String oldValue;
	private String oldVariableValue;

	public SetConditionCommand(IMFElement element, String attrName, String value, String variableValue) {
		super(element);
		this.element = element;
		this.attrName = attrName;
		this.value = emptyToNull(value);
		this.variableValue = emptyToNull(variableValue);
		setLabel("Set " + attrName);
	}

	@Override
	public boolean canExecute() {
		return element != null && attrName != null;
	}

	@Override
	public void execute() {
		oldValue = emptyToNull(element.valueOf("@" + attrName));
		oldVariableValue = emptyToNull(element.valueOf("@" + attrName + "Variable"));
		redo();
	}

	@Override
	public void redo() {
		setAttribute(element, attrName, value);
		setAttribute(element, attrName + "Variable", variableValue);
		select(element);
		endOperationSession();
	}

	@Override
	public void undo() {
		setAttribute(element, attrName, oldValue);
		setAttribute(element, attrName + "Variable", oldVariableValue);
		select(element);
		endOperationSession();
	}

	private static String emptyToNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}
}
