/*
 * Base for the toolbar shown above a graph editor. It keeps the editor and a set of filter menu
 * actions, lets subclasses add buttons and register their actions in that set through
 * doAppendCustomButtons, and disposes those actions along with the contributor. A nested button
 * base gives palette entries the button's own image.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.AbstractFilterMenuAction;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractWebMLTopToolBarContributor implements
        ITopToolBarContributor {
    /**
     * Filled by subclasses inside doAppendCustomButtons; dispose disposes each entry.
     */
    private final Set<AbstractFilterMenuAction> menuActions = new HashSet<AbstractFilterMenuAction>();
    private MFGraphEditor graphEditor;

    public AbstractWebMLTopToolBarContributor(MFGraphEditor graphEditor) {
        this.graphEditor = graphEditor;
    }

    public void dispose() {
        // Each action is disposed on its own and failures are logged, so one failing action does
        // not stop the rest. The editor reference is then dropped, and getGraphEditor returns null
        // afterwards.
        for (AbstractFilterMenuAction action: menuActions) {
            try {
                action.dispose();
            } catch (Throwable th) {
                Logs.logError(th, th.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
        }
        graphEditor = null;
    }

    public String getSelectionSuffixMessage() {
        // No suffix unless a subclass returns one.
        return null;
    }

    @Override
    public final MFGraphEditor getGraphEditor() {
        return graphEditor;
    }

    public final void appendCustomButtons(Composite toolBar, int widthHint,
            int heightHint) {
        // Hands the shared action set to the subclass so that actions created for its buttons are
        // disposed later.
        doAppendCustomButtons(menuActions, toolBar, widthHint, heightHint);
    }

    protected abstract void doAppendCustomButtons(
            Set<AbstractFilterMenuAction> menuActions, Composite toolBar,
            int widthHint, int heightHint);

    abstract static class AbstractToolBarFilterButton extends
            GraphToolBarGenericButton {

        public AbstractToolBarFilterButton(String buttonId, Composite parent,
                IAction action, MFGraphEditor graphEditor, boolean autorelease) {
            // Every filter button uses the same selected and unselected backgrounds from MFImages.
            super(buttonId, parent, action, graphEditor, MFImages.TOP_TOOL_BAR_BUTTON_SELECTED.get(),
                    MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED.get(), autorelease);
        }

        protected abstract ImageDescriptor getImageDescriptor();

        /**
         * The returned info reads its image from getImageDescriptor on each request rather than
         * storing one at creation.
         */
        protected ToolBarPaletteAction.ToolBarPaletteActionInfo createToolBarPaletteActionInfo(
                IAction action) {
            // The palette entry takes its image from this button
            ToolBarPaletteAction.ToolBarPaletteActionInfo info = new ToolBarPaletteAction.ToolBarPaletteActionInfo(action) {
                @Override
                public ImageDescriptor getImageDescriptor() {
                    return AbstractToolBarFilterButton.this.getImageDescriptor();
                }
            };
            return info;
        }
    }

}
