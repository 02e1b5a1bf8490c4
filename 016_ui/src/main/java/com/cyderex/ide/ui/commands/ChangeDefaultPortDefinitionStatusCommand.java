/*
 * Undoable attribute change in the "webml" namespace. It sets an action definition attribute,
 * named by the caller, to the id of the port definition that becomes the default, or to null when
 * none is given. The attribute name must be non-empty, and a non-null port must belong to that
 * same action definition.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

public final class ChangeDefaultPortDefinitionStatusCommand extends SetAttributeCommand {

    public ChangeDefaultPortDefinitionStatusCommand(@Nonnull final String attributeName, @Nonnull final IActionDefinition actionDefinition, final IPortDefinition<?> newDefaultPortDefinition,
            final EditPartViewer viewer) {

        // Java requires super to run first, so these arguments reach SetAttributeCommand before
        // the checks below can reject them.
        super(actionDefinition, attributeName, (newDefaultPortDefinition != null) ? newDefaultPortDefinition.valueOf("@id") : null, "webml", viewer);

        Preconditions.checkNotNull(actionDefinition);

        Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));

        if (newDefaultPortDefinition != null) {
            // The comparison is by identity: the port's parent must be this exact object, or
            // IllegalArgumentException is thrown.
            Preconditions.checkArgument(newDefaultPortDefinition.getParentGenericModuleDefinition() == actionDefinition);
        }

        // For example, a null port gives just "Change Default Port Definition".
        setLabel("Change Default Port Definition" + ((newDefaultPortDefinition == null) ? "" : (" to " + WebMLElementLabelProvider.INSTANCE.getGenericText(newDefaultPortDefinition))));

    }
}
