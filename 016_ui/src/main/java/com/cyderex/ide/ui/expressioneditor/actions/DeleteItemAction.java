/*
 * Deletes every selected item of the desktop. It then has the desktop drop invalid items and
 * notifies listeners with a null item. Its enablement follows whether the desktop selection is
 * empty, not the item passed to setItem.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.List;

public class DeleteItemAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	public DeleteItemAction(ExpressionEditorDesktop desktop) {
		super("Delete", desktop);
		setImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_DELETE"));
		setDisabledImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_DELETE_DISABLED"));
		setToolTipText("Delete the current selection");
	}

	@Override
	public void run() {
		try {
			List<AbstractEditorItem> sel = desktop.getSelection();
			for (AbstractEditorItem item : sel) {
				// An entry in the selection may already be disposed; such entries are skipped
				// instead of being removed again.
				if (!item.isDisposed()) {
					item.removeItem(false);
				}
			}
			// Cleanup and the change event run once, after the loop has removed the whole
			// selection.
			desktop.removeInvalidItems();
			desktop.fireItemChanged(null);
			actionDone();
		} catch (Throwable e) {
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void setItem(AbstractExpressionItem item) {
		setEnabled(!desktop.getSelection().isEmpty());
	}

}
