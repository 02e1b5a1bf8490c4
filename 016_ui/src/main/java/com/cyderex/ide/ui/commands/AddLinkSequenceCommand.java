/*
 * Adds a link sequence to a given page, using a name supplied by the caller instead of a generated
 * one. The id is the first free id scoped to the page's id. Unlike the selection-based add
 * commands, it neither selects nor opens a direct edit. getNewSequence exposes the created element
 * to the caller after execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddLinkSequenceCommand extends AbstractMFCommand {

	private IGenericPage page;
	private ILinkSequence newSeq;
	private String name;

	public AddLinkSequenceCommand(IGenericPage page, String name) {
		super(page);
		this.page = page;
		this.name = name;
	}

	@Override
	public final void execute() {
		newSeq = createElement(ILinkSequence.class, getModelId());
		IMFIdProvider.FirstFreeId firstFreeId = page.getRootElement().getIdProvider().getFirstFreeId(page.valueOf("@id"),
				ILinkSequence.class, null, true);
		setAttribute(newSeq, "id", firstFreeId.idValue);
		setAttribute(newSeq, "name", name);
		addChild(newSeq, page, null);

		// The label is set before the session is closed here, whereas the other add commands set
		// it after.
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newSeq));

		endOperationSession();
	}

	@Override
	public final void undo() {
		delete(newSeq);
		endOperationSession();
	}

	@Override
	public final void redo() {
		addChild(newSeq, page, null);
		endOperationSession();
	}

	/**
	 * Returns null until execute has run.
	 */
	public final ILinkSequence getNewSequence() {
		return this.newSeq;
	}

}
