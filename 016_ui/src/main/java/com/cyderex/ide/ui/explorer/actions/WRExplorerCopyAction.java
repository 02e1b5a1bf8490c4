/*
 * Copy action for the explorer that refuses selections holding plugin or style model elements and
 * otherwise defers to the shared copy behavior.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerCopyAction;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerPasteAction;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.units.core.IPluginModelElement;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;

public class WRExplorerCopyAction extends MFExplorerCopyAction {

    public WRExplorerCopyAction(final Shell shell, Clipboard clipboard,
                                MFExplorerPasteAction pasteAction) {
        super(shell, clipboard, pasteAction);
    }

    /**
     * One such element anywhere in the selection blocks the whole copy; an empty selection passes.
     */
    protected boolean isValidSelection(IStructuredSelection selection) {
        for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            if (item instanceof IPluginModelElement) {
                return false;
            }
            if (item instanceof IStyleModelElement) {
                return false;
            }
        }
        return true;
    }
}
