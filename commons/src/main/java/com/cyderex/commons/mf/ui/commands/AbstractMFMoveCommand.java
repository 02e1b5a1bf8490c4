package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

/** Base of the commands that move an element in its diagram. */
public abstract class AbstractMFMoveCommand extends AbstractMFCommand {

	protected final IMFElement modelElem;

	public AbstractMFMoveCommand(IMFElement modelElem) {
		super(modelElem);
		this.modelElem = modelElem;
		setLabel("Move");
	}

	public IMFElement getModelElement() {
		return modelElem;
	}
}
