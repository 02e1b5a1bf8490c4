/*
 * Abstract base for actions that add a restriction condition of one fixed type to a data service
 * restriction container. The target container is either the selected container itself or the
 * parent container of a selected restriction. calculateEnabled builds a command and enables the
 * action only when that command can execute. run repeats every step, executes the command through
 * MFEditorHelper and reports any failure both in an error dialog and in the log.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServiceRestrictionContainer;
import com.cyderex.ide.model.IRestrictionCondition;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AddRestrictionConditionalExpressionCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.ui.IWorkbenchPart;

abstract class AddConditionalExpressionConditionAction extends LazySelectionAction {

    /**
     * Condition subtype this action adds; set once in the constructor and never null.
     */
    private Class<? extends IRestrictionCondition> fRestrictionConditionType;

    public AddConditionalExpressionConditionAction(IWorkbenchPart workbenchPart,
            Class<? extends IRestrictionCondition> restrictionConditionType) {
        super(workbenchPart);
        // A null condition type fails at construction time.
        this.fRestrictionConditionType = Preconditions.checkNotNull(restrictionConditionType);
        // Icon and label both come from the label provider for the condition type, giving text
        // "Add <generic name>".
        setImageDescriptor(WebMLElementLabelProvider.INSTANCE
                .getImageDescriptorByPublicType(this.fRestrictionConditionType));

        setText(new StringBuilder("Add ")
                .append(WebMLElementLabelProvider.getGenericText(this.fRestrictionConditionType))
                .toString());

        setDescription(getText());
    }

    /**
     * Null for any other selection, an empty one included.
     */
    private IDataServiceRestrictionContainer getRestrictionContainer() {
        IMFElement model = SelectionHelper.getModelElement(getSelection(), true);

        if (model instanceof IDataServiceRestrictionContainer) {
            return (IDataServiceRestrictionContainer) model;
        }

        if (model instanceof IDataServiceRestriction) {
            return ((IDataServiceRestriction) model)
                    .getParentDataServiceRestrictionContainer();
        }

        return null;
    }

    /**
     * A new command is built on each call; null means no container was found or the command cannot
     * execute.
     */
    private AddRestrictionConditionalExpressionCommand getCommand() {
        IDataServiceRestrictionContainer restrictionContainer = getRestrictionContainer();
        if (restrictionContainer == null) {
            return null;
        }

        AddRestrictionConditionalExpressionCommand cmd = new AddRestrictionConditionalExpressionCommand(
                restrictionContainer, this.fRestrictionConditionType);
        // The cast assumes the part is an MFGraphEditor.
        cmd.setEditor((MFGraphEditor) getWorkbenchPart());

        // Checking canExecute here lets enablement follow the command's own rules.
        if (!cmd.canExecute()) {
            return null;
        }
        return cmd;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.cyderex.commons.mf.ui.actions.LazySelectionAction#calculateEnabled()
     */
    protected final boolean calculateEnabled() {
        if (getCommand() != null) {
            return true;
        }

        return false;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.cyderex.commons.mf.ui.actions.AbstractActionDelegate#run()
     */
    public final void run() {
        try {
            // The checks are repeated because the selection may have changed since enablement; a
            // failed check throws and is reported below.
            IDataServiceRestrictionContainer restrictionContainer = Preconditions
                    .checkNotNull(getRestrictionContainer());

            AddRestrictionConditionalExpressionCommand cmd = Preconditions
                    .checkNotNull(getCommand());
            Preconditions.checkState(cmd.canExecute());

            // Executed through MFEditorHelper with the container as context, not through the
            // part's command stack.
            MFEditorHelper.executeCommand(restrictionContainer, cmd);
        } catch (Exception exception) {
            // The dialog reads "Cannot add a <generic name>" and shows the exception.
            ExceptionDialog.openException(Workbenches.getActiveShell(), getText(),
                    new StringBuilder("Cannot add a ")
                            .append(WebMLElementLabelProvider.getGenericText(this.fRestrictionConditionType))
                            .toString(), exception);
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
    }
}
