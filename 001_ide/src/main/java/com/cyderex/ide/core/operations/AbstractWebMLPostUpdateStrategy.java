/*
 * Builds the undoable operations that clean up a model element's references after a model change.
 * getOperations removes, in order, invalid running-profile references, invalid
 * visibility-condition references and role settings, then appends whatever the subclass's
 * postUpdateChanges returns. The model factory registered under "webml" is looked up once and
 * cached in a static field.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractPostUpdateStrategy;
import com.cyderex.commons.mf.operations.MFPostUpdateStrategyOperationHelper;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.IRolesReference;
import com.cyderex.ide.model.IRunningProfilesReference;
import com.cyderex.ide.model.IVisibilityConditionConfigurator;
import com.cyderex.ide.model.IWebMLElement;

abstract class AbstractWebMLPostUpdateStrategy<T extends IWebMLElement> extends
        AbstractPostUpdateStrategy<T> {

    /**
     * Set on the first successful getModelFactory call and reused afterwards.
     */
    private static MFFactory MODEL_FACTORY;

    public static MFFactory getModelFactory() {
        if (MODEL_FACTORY == null) {
            MODEL_FACTORY = MFRegistry.getModelFactory("webml");
            // A missing factory throws NullPointerException and leaves the field null, so the next
            // call repeats the lookup.
            Preconditions.checkNotNull(MODEL_FACTORY);
        }
        return MODEL_FACTORY;
    }
    
    /** {@inheritDoc} */
    @Override
    public final RedoUndoOperations getOperations(T element, MFPostUpdater updater) {
        RedoUndoOperations operations = new RedoUndoOperations();
        IMFRootElement rootElement = updater.getRootElement();
        
        // In debug mode the element must belong to the same root the updater works on; otherwise a
        // Preconditions check throws.
        if (MFDebugHelper.ENABLED) {
            IMFRootElement elementRootElement = element.getRootElement();
            Preconditions.checkNotNull(elementRootElement);
            Preconditions.checkState(elementRootElement == rootElement);
        }
        
        if (element instanceof IRunningProfilesReference) {
            MFPostUpdateStrategyOperationHelper.removeInvalidReferences(
                    element, "runningProfiles", "RunningProfile", rootElement, operations);
        }
        if (element instanceof IVisibilityConditionConfigurator) {
            PostUpdateStrategyOperationHelper.removeInvalidVisibilityConditionReferences(
                    (IVisibilityConditionConfigurator) element, rootElement, operations);
        }
        if (element instanceof IRolesReference) {
            // A protectable element that is currently unprotected has a non-empty roles attribute
            // cleared to null, and that change must succeed. Any other role holder keeps its roles
            // attribute, minus invalid Role references.
            if (element instanceof IProtectedElement &&
                    !((IProtectedElement) element).isProtected()) {
                if (!Strings.isNullOrEmpty(element.valueOf("@roles"))) {
                    boolean result = Operations.changeAttributeValue(
                            element, "roles", null, operations, rootElement);
                    Preconditions.checkState(result);
                }
            }
            else {
                MFPostUpdateStrategyOperationHelper.removeInvalidReferences(
                    element, "roles", "Role", rootElement, operations);
            }
        }
        // Subclass changes come last and are added only when non-null and non-empty; the returned
        // collection may be empty but is never null.
        RedoUndoOperations otherOperations = postUpdateChanges(element, rootElement);
        if (otherOperations != null && !otherOperations.isEmpty()) {
            operations.addAll(otherOperations);
        }
        return operations;
    }

    protected abstract RedoUndoOperations postUpdateChanges(
            T element, IMFRootElement rootElement);
}
