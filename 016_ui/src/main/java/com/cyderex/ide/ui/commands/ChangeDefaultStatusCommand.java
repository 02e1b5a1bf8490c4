/*
 * Undoable change of a default-element reference's "default" attribute to the id of the chosen
 * element, or to null when none is chosen. A chosen element must have this reference as its
 * parent, checked by identity. The label names the element's public type.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

public final class ChangeDefaultStatusCommand extends SetAttributeCommand {

	public ChangeDefaultStatusCommand(@Nonnull final IDefaultElementReference defaultElementReference, final IDefaultElement newDefaultElement,
			final EditPartViewer viewer) {

		super(defaultElementReference, "default", (newDefaultElement != null) ? newDefaultElement.valueOf("@id") : null, "webml", viewer);

		Preconditions.checkNotNull(defaultElementReference);

		if (newDefaultElement != null) {
			Preconditions.checkArgument(newDefaultElement.getParentDefaultElementReference() == defaultElementReference);
		}

		// Null falls back to "Change Default Element".
		setLabel("Change Default " + ((newDefaultElement == null) ? "Element" : (WebMLElementLabelProvider.getGenericText(newDefaultElement.getPublicType()))));

	}
}
