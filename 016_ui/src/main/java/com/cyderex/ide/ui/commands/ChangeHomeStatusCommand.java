/*
 * Undoable change of a reference holder's "home" attribute to the id of a home view element, or to
 * null when none is given. A non-null element must report this exact holder as its parent
 * reference. The label is always "Change Home".
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IHomeViewElementReference;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

public final class ChangeHomeStatusCommand extends SetAttributeCommand {

	public ChangeHomeStatusCommand(@Nonnull final IHomeViewElementReference referenceHolder, final IHomeViewElement newHomeViewElement,
			final EditPartViewer viewer) {

		super(referenceHolder, "home", (newHomeViewElement != null) ? newHomeViewElement.valueOf("@id") : null, "webml", viewer);

		Preconditions.checkNotNull(referenceHolder);

		if (newHomeViewElement != null) {
			Preconditions.checkArgument(newHomeViewElement.getParentHomeViewElementReference() == referenceHolder);
		}

		setLabel("Change Home");

	}
}
