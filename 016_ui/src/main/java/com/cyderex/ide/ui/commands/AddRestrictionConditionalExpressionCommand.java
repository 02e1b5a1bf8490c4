/*
 * Adds a restriction condition of a chosen type to a container's data service restriction, and
 * creates that restriction first when the container has none. Every model change is made through
 * Operations.addNode into one RedoUndoOperations list, which also receives the updater's follow-up
 * operations, so undo and redo only replay that list. The container and the condition type are
 * fixed when the command is built, and only the two condition kinds handled by
 * fillDefaultConditionValues are accepted.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.mobile.DataServiceRestrictions;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServiceRestrictionContainer;
import com.cyderex.ide.model.IRestrictionCondition;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;

public final class AddRestrictionConditionalExpressionCommand extends
        SelectionCommand {

    /**
     * A single list collects the node additions and the updater's operations from execute; undo
     * and redo replay it as a whole.
     */
    private final RedoUndoOperations operations;
    private final IDataServiceRestrictionContainer fRestrictionContainer;
    private final Class<? extends IRestrictionCondition> fRestrictionConditionType;

    public AddRestrictionConditionalExpressionCommand(
            IDataServiceRestrictionContainer restrictionContainer,
            Class<? extends IRestrictionCondition> restrictionConditionType) {
        // The model id is fixed here, and the root element is taken from the container rather than
        // from a selection.
        super("webml");
        this.operations = new RedoUndoOperations();
        this.fRestrictionContainer = restrictionContainer;
        setRootElement(restrictionContainer.getRootElement());
        // A null condition type fails here with a NullPointerException, not later in execute.
        this.fRestrictionConditionType = Preconditions.checkNotNull(restrictionConditionType);
    }

    @Override
    public final void undo() {
        operations.executeUndoOperations();
        endOperationSession();
    }

    @Override
    public final void redo() {
        operations.executeRedoOperations();
        endOperationSession();
    }

    @Override
    public boolean canExecute() {
        // Always enabled, because the target comes from the constructor and no selection is
        // checked.
        return true;
    }

    @Override
    public void execute() {
        IDataServiceRestriction restriction = fRestrictionContainer
                .getDataServiceRestriction();

        // An existing restriction is reused, so each run adds one more condition to the same
        // restriction.
        if (restriction == null) {
            restriction = addRestriction(fRestrictionContainer, operations,
                    getRootElement());
            Preconditions.checkNotNull(restriction);
        }

        // Add condition
        IRestrictionCondition condition = addCondition(
                fRestrictionConditionType, restriction, operations,
                getRootElement());
        Preconditions.checkNotNull(condition);

        // Update other model elements as necessary
        MFUpdater updater = getRootElement().getModelUpdater();
        // update(false) returns follow-up operations, which are appended after the additions so
        // the one list covers both.
        RedoUndoOperations postOperations = updater.update(false);
        operations.addAll(postOperations);

        endOperationSession();
        select(condition);
    }

    private static IDataServiceRestriction addRestriction(
            IDataServiceRestrictionContainer restrictionContainer,
            RedoUndoOperations operations, IMFRootElement rootElement) {
        // The restriction gets its default policy and boolean operator before it is added, so it
        // enters the model already filled.
        MFElement newElement = WebMLElementHelper.createElement(IDataServiceRestriction.class);
        newElement.setAttribute("defaultPolicy", DataServiceRestrictions.DefaultPolicy
                .getDefaultItem().getCode());
        newElement.setAttribute("booleanOperator", DataServiceRestrictions.BooleanOperator
                .getDefaultItemForDataServiceRestriction().getCode());
        Operations.addNode(newElement, restrictionContainer, null, false,
                operations, rootElement);
        return (IDataServiceRestriction) newElement;
    }

    private static IRestrictionCondition addCondition(
            Class<? extends IRestrictionCondition> restrictionConditionType,
            IDataServiceRestriction restriction, RedoUndoOperations operations,
            IMFRootElement rootElement) {
        // Defaults are written on the new condition before addNode, so the recorded addition
        // already holds them.
        MFElement newElement = WebMLElementHelper.createElement(restrictionConditionType,
                restriction, true, true);
        fillDefaultConditionValues(newElement);
        Operations.addNode(newElement, restriction, null, false, operations,
                rootElement);
        return (IRestrictionCondition) newElement;
    }

    private static void fillDefaultConditionValues(MFElement condition) {
        // Attribute conditions get a predicate, a boolean operator and an implied value;
        // user-association-role conditions get only a predicate and an implied value; any other
        // type throws a RuntimeException.
        if (condition instanceof IAttributesRestrictionCondition) {
            condition
                    .setAttribute(
                            "predicate",
                            DataServiceRestrictions.Predicate
                                    .getDefaultItemForAttributesRestrictionCondition()
                                    .getCode());
            condition
                    .setAttribute(
                            "booleanOperator",
                            DataServiceRestrictions.BooleanOperator
                                    .getDefaultItemForAttributesRestrictionCondition()
                                    .getCode());
            condition.setAttribute("implied",
                    DataServiceRestrictions.Implied.getDefaultItem().getCode());
        } else if (condition instanceof IUserAssociationRoleRestrictionCondition) {
            condition
                    .setAttribute(
                            "predicate",
                            DataServiceRestrictions.Predicate
                                    .getDefaultItemForUserAssociationRoleRestrictionCondition()
                                    .getCode());
            condition.setAttribute("implied",
                    DataServiceRestrictions.Implied.getDefaultItem().getCode());
        } else {
            throw new RuntimeException("Unsupported condition type "
                    + condition);
        }
    }
}
