package com.cyderex.commons.mf.ui.commands;

import org.eclipse.gef.EditPartViewer;

import com.cyderex.commons.mf.IMFElement;

/** Sets one attribute of one element; undo puts the former value back (absent when it was empty). */
public class SetAttributeCommand extends AbstractMFCommand {

	private final IMFElement element;

	private final String attrName;

	private final String value;

	private String oldValue;

	public SetAttributeCommand(IMFElement element, String attrName, String value, String modelId,
			EditPartViewer viewer) {
		super(modelId);
		this.element = element;
		this.attrName = attrName;
		this.value = value;
		setRootElement(element);
		setEditPartViewer(viewer);
		setLabel("Set " + attrName);
	}

	public IMFElement getElement() {
		return element;
	}

	public String getAttributeName() {
		return attrName;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean canExecute() {
		return element != null && attrName != null;
	}

	@Override
	public void execute() {
		String old = element.valueOf("@" + attrName);
		oldValue = old.length() == 0 ? null : old;
		redo();
	}

	@Override
	public void redo() {
		setAttribute(element, attrName, value);
		select(element);
		endOperationSession();
	}

	@Override
	public void undo() {
		setAttribute(element, attrName, oldValue);
		select(element);
		endOperationSession();
	}
}
