/*
 * Pins or unpins the boundary elements selected in a graph editor, depending on the constructor
 * flag. calculateEnabled collects into elementsToChange the selected elements whose pin state
 * differs from the requested one. run builds one PinElementCommand per collected element and
 * executes them together as one command on the editor's command stack, so a single undo reverts
 * them all. run depends on an earlier enablement check to fill the set, and it empties the set
 * when it finishes.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.operations.ElementPinState;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.PinElementCommand;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;

import java.util.List;
import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;

abstract class AbstractPinElementsAction extends LazySelectionAction {
    private final boolean fPin;
    /**
     * Shared between calculateEnabled and run; being a set, it holds a twice-selected element only
     * once.
     */
    private final Set<IBoundaryElement> elementsToChange = Sets.newHashSet();

    public AbstractPinElementsAction(MFGraphEditor graphEditor, boolean pin) {
        super(graphEditor);
        fPin = pin;
    }

    @Override
    protected final boolean calculateEnabled() {
        // Cleared first so that elements from an earlier selection are never carried over.
        elementsToChange.clear();

        List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);
        if (selectedElements == null || selectedElements.isEmpty()) {
            return false;
        }
        for (IMFElement selectedElement : selectedElements) {
            // A single selected element that is not a boundary element disables the whole action,
            // even if the others qualify.
            if ( !(selectedElement instanceof IBoundaryElement)) {
                return false;
            }
            IBoundaryElement element = (IBoundaryElement) selectedElement;
            // Example: for a pin action (fPin true), an element that is already pinned gives
            // isPinned == fPin and is skipped, while an unpinned one is collected.
            boolean isPinned = ElementPinState.PINNED == ElementPinState.get(element);
            if (isPinned != fPin) {
                elementsToChange.add(element);
            }
        }
        // Enabled only when at least one element would change state.
        return !elementsToChange.isEmpty();
    }

    @Override
    public final void run() {
        try {
            MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
            Preconditions.checkNotNull(graphEditor);
            CompoundCommand compoundCommand = new CompoundCommand();
            for (IBoundaryElement element : elementsToChange) {
                try {
                    IBoundaryElementsContainer elementsContainer = element.getParentBoundaryElementsContainer();
                    // Finds the container's edit part in the viewer registry and takes its figure,
                    // which holds the current positions of the boundary elements.
                    IBoundaryElementsContainerFigure<?> containerFigure = (IBoundaryElementsContainerFigure<?>) ((GraphicalEditPart) EditParts.getEditPartRegistry(graphEditor.getGraphicalViewer())
                        .get(elementsContainer)).getFigure();
                    BoundaryElementsPositions elementsPositions = containerFigure.getBoundaryElementsPositions();
                    BoundaryElementsPositions.BoundaryElementPosition elementPosition = elementsPositions.getCurrentElementPosition(element);
                    // A position is required for both pinning and unpinning; if it is missing,
                    // this throws and the element is skipped by the catch below. Pinning records
                    // the position; unpinning passes null.
                    Preconditions.checkNotNull(elementPosition, "Missing positiong for %s", element);
                    PinElementCommand cmd = new PinElementCommand(element, fPin ? elementPosition : null);
                    cmd.setEditor(graphEditor);
                    compoundCommand.add(cmd);
                } catch (Throwable exception) {
                    Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                }
            }

            // Nothing is executed when every element failed.
            if (compoundCommand.isEmpty()) {
                return;
            }

            // unwrap yields the single command itself when only one was added.
            Command cmd = compoundCommand.unwrap();
            CommandStack cs = (CommandStack) graphEditor.getAdapter(CommandStack.class);
            cs.execute(cmd);
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        } finally {
            // Cleared even on failure, so a later run without a new enablement check does nothing.
            elementsToChange.clear();
        }
    }
}
