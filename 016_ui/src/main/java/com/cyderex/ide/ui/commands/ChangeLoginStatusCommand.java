/*
 * Undoable change of a login panel reference's "login" attribute to the id of the given login
 * panel, or to null for none. A non-null panel must report this exact holder as its parent
 * reference, or construction throws IllegalArgumentException.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.ILoginPanelReference;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

public final class ChangeLoginStatusCommand extends SetAttributeCommand {

	public ChangeLoginStatusCommand(@Nonnull final ILoginPanelReference referenceHolder, final ILoginPanel newLoginPanel,
			final EditPartViewer viewer) {

		super(referenceHolder, "login", (newLoginPanel != null) ? newLoginPanel.valueOf("@id") : null, "webml", viewer);

		Preconditions.checkNotNull(referenceHolder);

		if (newLoginPanel != null) {
			Preconditions.checkArgument(newLoginPanel.getParentLoginPanelReference() == referenceHolder);
		}

		setLabel("Change Login");

	}
}
