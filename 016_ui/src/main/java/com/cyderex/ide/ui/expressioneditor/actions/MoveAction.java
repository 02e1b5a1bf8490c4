/*
 * Moves the desktop selection among the content composite's child controls, in one of two modes
 * set by setItemData. If nextItem is set, the single selected item is sent to the end, followed by
 * every other control from nextItem onward. Otherwise the selection is inverted with
 * blockToInvert. The toRight flag changes only the label, icons and tooltip. After either move,
 * invalid items are removed and listeners are notified.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.widgets.Control;

public class MoveAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	private List<AbstractEditorItem> blockToInvert;
	private AbstractEditorItem nextItem;

	public MoveAction(boolean toRight, ExpressionEditorDesktop desktop) {
		super("Move to " + (toRight ? "right" : "left"), desktop);
		if (toRight) {
			setImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_FORWARD"));
			setDisabledImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_FORWARD_DISABLED"));
		} else {
			setImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_BACK"));
			setDisabledImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_BACK_DISABLED"));
		}
		setToolTipText("Move the current selection to " + (toRight ? "right" : "left"));
		setItemData(null, null);
	}

	@Override
	public void run() {
		try {
			boolean refresh = false;
			if (nextItem != null) {
				List<AbstractEditorItem> itemsToMove = new ArrayList<AbstractEditorItem>();
				Control[] ctrls = desktop.getContentComposite().getChildren();
				AbstractEditorItem singleSel = desktop.getSingleSelection();
				// For children A,B,C,D with C selected and nextItem B, startIndex is 1 and
				// itemsToMove becomes B,D. C then goes to the end, then B and D. startIndex is -1
				// when nextItem is the selection or is not a child, and the loop then adds
				// nothing.
				int startIndex = (nextItem != singleSel ? ArrayUtils.indexOf(ctrls, nextItem) : -1);
				for (int i = startIndex; i >= 0 && i < ctrls.length; i++) {
					// Every child of the content composite is cast to AbstractEditorItem.
					AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
					if (item != singleSel) {
						itemsToMove.add(item);
					}
				}
				// This mode needs a single selection; singleSel is used without a null check.
				singleSel.moveToEnd();
				AbstractEditorItem.moveToEnd(itemsToMove);
				desktop.selectionChanged();
				refresh = true;
			} else if (blockToInvert != null
					&& !blockToInvert.isEmpty()) {
				List<AbstractEditorItem> sel = desktop.getSelection();
				AbstractEditorItem.invert(sel, blockToInvert);
				refresh = true;
			}
			if (refresh == true) {
				desktop.removeInvalidItems();
				desktop.fireItemChanged(null);
			}
			actionDone();
		} catch (Throwable e) {
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	public void setItemData(List<AbstractEditorItem> blockToInvert, AbstractEditorItem nextItem) {
		this.blockToInvert = blockToInvert;
		this.nextItem = nextItem;
		// Enabled when either mode has data. When both are set, nextItem takes precedence in run.
		setEnabled((blockToInvert != null && !blockToInvert.isEmpty()) || nextItem != null);
	}

	/**
	 * Does nothing; this action gets its state only through setItemData.
	 */
	@Override
	public void setItem(AbstractExpressionItem item) {
	}

}
