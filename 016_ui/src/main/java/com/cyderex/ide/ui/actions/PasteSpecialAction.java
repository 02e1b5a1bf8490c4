/*
 * Pastes clipboard content into the parent of the element that was selected when copying, and can
 * then pull operation-side content out of its pasted containers. A chooser offers two modes. "Page
 * elements only" falls back to the ordinary paste. "Page elements and Operation elements" runs the
 * paste directly, moves the elements listed per container into the original target, shifts them by
 * the stored cursor offset and deletes the emptied containers. The commands executed along the way
 * are collected into one composite that goes on the command stack, so undo and redo treat them as
 * a single step.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractPasteAction;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.PasteCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.dialogs.ChooserDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class PasteSpecialAction extends AbstractPasteAction {

    public static final boolean ENABLE = true;
    
    public PasteSpecialAction(IWorkbenchPart workbenchPart) {
        super(workbenchPart, false, "DEFAULT_DATA_ID");
    }
    
    /**
     * Enabled only when the clipboard holds data under the special-paste id and that data carries
     * a last cursor location, because run() reads both.
     */
    @Override
    public boolean calculateEnabled() {
    	if (!getClipboardManager().canPaste("SPECIAL_PASTE_DATA_ID")) {
    		return false;
    	}
    	ClipboardManager.ClipboardManagerData data = getClipboardManager().getDataByDataId("SPECIAL_PASTE_DATA_ID");
    	if ((data == null) || (data.lastCursorLocation == null)) {
    		return false;
    	}
    	return true;
    }
    
    @Override
	public void run() {
		ChooserDialog d = new ChooserDialog(Workbenches.getActiveShell(), "Paste Special", null, "Choose the elements to paste:", new String[] { "Page elements and Operation elements", "Page elements only" }, 0);
		if (d.open() != 0) {
			return;
		}
		// Index 0 is the combined paste; index 1 is handed to the superclass paste.
		boolean flag = d.getSelection() == 0;
		if (!flag) {
			super.run();
			return;
		}
		List<Command> cmds = new ArrayList<Command>();
    	ClipboardManager.ClipboardManagerData data = getClipboardManager().getDataByDataId("SPECIAL_PASTE_DATA_ID"); 
    	// The first element selected at copy time is the original target, and the paste goes into
    	// its parent; the parent must also have an "Operations" child, otherwise nothing is
    	// pasted.
    	IMFElement originalSelectedTargetElem = data.selectedElements.iterator().next();
		IMFElement targetPasteElement = originalSelectedTargetElem.getParentElement();
		final IMFElement operationsElem = targetPasteElement.selectSingleElement("Operations");
		if (operationsElem==null) {
			return;
		}
		getClipboardManager().setSelection(new StructuredSelection(new IMFElement[] { targetPasteElement }), data);
    	// The old location is saved for repositioning the moved elements. The point is copied
    	// before the in-place += so that any other holder of the original object is not changed.
    	// The pasted content is then offset by the target's own coordinates, e.g. cursor (10,20)
    	// and target gr:x=100, gr:y=200 give (110,220). The shifted point stays in the clipboard
    	// data afterwards.
    	Point oldLastCursorLocation = data.lastCursorLocation.getCopy(); 
    	data.lastCursorLocation = data.lastCursorLocation.getCopy(); 
    	data.lastCursorLocation.x += Integer.parseInt(originalSelectedTargetElem.valueOf("@gr:x")); 
    	data.lastCursorLocation.y += Integer.parseInt(originalSelectedTargetElem.valueOf("@gr:y"));
        // The paste runs immediately instead of on the stack, so later steps can look up the new
        // elements; a null command means nothing was pasted.
        PasteCommand pasteCommand = executeCommand("SPECIAL_PASTE_DATA_ID");
        if (pasteCommand == null) {
        	return;
        }
        cmds.add(pasteCommand);

        Set<IMFElement> elementsToSelect = new HashSet<IMFElement>();
        @SuppressWarnings("unchecked")
		Map<String, Set<String>> oldIdsToRemove = (Map<String, Set<String>>) pasteCommand.getOtherCommandData("OLD_IDS_TO_REMOVE_KEY");
        Set<String> containerIdsToRemove = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : oldIdsToRemove.entrySet()) {
			Set<IMFElement> elementsToMove = new HashSet<IMFElement>();
			String oldContentContainerId = entry.getKey();
			String newContentContainerId = pasteCommand.getOldId2newIdMap().get(oldContentContainerId);
			Assert.isTrue(!StringUtils.isBlank(newContentContainerId), "newContentContainerId not found for oldContentContainerId=" + oldContentContainerId);
			// Each container is marked for deletion even when none of its elements can be moved.
			containerIdsToRemove.add(newContentContainerId);
			for (String oldIdToMove : entry.getValue()) {
				String newIdToMove = pasteCommand.getOldId2newIdMap().get(oldIdToMove);
				Assert.isTrue(!StringUtils.isBlank(newIdToMove), "newIdToMove not found for oldIdToMove=" + oldIdToMove);
				IMFElement elementToMove = targetPasteElement.getElementById(newIdToMove);
				Assert.isNotNull(elementToMove, "Element not found for id '" + newIdToMove + "'");
				elementsToMove.add(elementToMove);
			}
			if (!elementsToMove.isEmpty()) {
				// The move is silent, does not end the operation session and always targets the
				// original selected element, so it behaves as one step inside this paste.
				MoveElementsAction moveElementsAction = new MoveElementsAction(getWorkbenchPart()) {
					
					@Override
					protected boolean isSilent() {
						return true;
					}

					@Override
					protected boolean isEnableEndOperationSession() {
						return false;
					}

					@Override
					protected boolean handlePreRun() {
						setChoosenTargetElement(originalSelectedTargetElem);
						return super.handlePreRun();
					}
				};
				moveElementsAction.setSelection(new StructuredSelection(new ArrayList<IMFElement>(elementsToMove)));
				// The built command is executed at once and kept in cmds so the composite can undo
				// and redo it.
				MoveElementsAction._Command cmd = (MoveElementsAction._Command) moveElementsAction.buildCommand();
				if (cmd != null) {
					cmd.execute();
					cmds.add(cmd);
					Collection<IMFElement> movedElements = cmd.getMovedElements();
					for (IMFElement movedElement : movedElements) {
						try {
							// Moved elements are shifted by the saved cursor location minus a
							// fixed margin and clamped at 0; e.g. gr:x=30 with cursor x=5 gives
							// 15, and gr:x=5 with cursor x=0 gives max(-15,0)=0.
							int newX = Math.max(Integer.parseInt(movedElement.valueOf("@gr:x")) + oldLastCursorLocation.x - 20, 0);
							int newY = Math.max(Integer.parseInt(movedElement.valueOf("@gr:y")) + oldLastCursorLocation.y - 50, 0);
							((MFElement) movedElement).setAttribute("gr:x", Integer.toString(newX));
							((MFElement) movedElement).setAttribute("gr:y", Integer.toString(newY));
							elementsToSelect.add(movedElement);
						} catch (Throwable t) {
							// A missing or non-numeric coordinate is rethrown with the element's
							// id, to tell which element failed.
							throw new RuntimeException("x,y not available for element id '" + (movedElement != null ? movedElement.valueOf("@id") : null) + "'", t);
						}						
					}				
				}
			}
		}
		Set<IMFElement> containersToRemove = new HashSet<IMFElement>();
		for (String containerIdToRemove : containerIdsToRemove) {
			// Each container is looked up by its new id, and the assert fails if one cannot be
			// found.
			IMFElement containerToRemove = targetPasteElement.getElementById(containerIdToRemove);
			Assert.isNotNull(containerToRemove, "Container to remove not found for '" + containerIdToRemove + "'");
			containersToRemove.add(containerToRemove);
		}
		if (!containersToRemove.isEmpty()) {
			DeleteCommand cmd = new DeleteCommand(new ArrayList<IMFElement>(containersToRemove), false);
			cmd.execute();
			cmds.add(cmd);
		}
		@SuppressWarnings("unchecked")
		List<IMFElement> pastedElements = new ArrayList<IMFElement>(pasteCommand.getElementsToSelect());
		// Only non-null pasted elements that still have a root element are added to the selection.
		for (IMFElement pastedElement : pastedElements) {
			if ((pastedElement != null) && (pastedElement.getRootElement() != null)) {
				elementsToSelect.add(pastedElement);
			}
		}
		
		// Every collected command has already run, so executing the composite on the stack only
		// ends the session and sets the selection.
		_Command compCmd = new _Command("webml", cmds, elementsToSelect);
		compCmd.setEditor(pasteCommand.getEditor());
		compCmd.setEditPartViewer(pasteCommand.getEditPartViewer());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(compCmd);
	}
    

    /**
     * Wraps sub-commands that have already been executed; execute() does not rerun them and only
     * closes the operation session and selects. Undo and redo replay the sub-commands in their
     * proper order.
     */
    private static final class _Command extends SelectionCommand {
        
    	private final Collection<IMFElement> redoElementsToSelect;
    	
    	private final List<Command> cmds; 
    	
        public _Command(String modelId, List<Command> cmds, Collection<IMFElement> redoElementsToSelect) {
            super(modelId);
            this.cmds = cmds; 
            this.redoElementsToSelect = redoElementsToSelect;
        }

        @Override
        public boolean canExecute() {
            return true;
        }

        @Override
        public void execute() {
        	// An empty list makes execute, undo and redo all no-ops.
        	if (cmds.isEmpty()) return;
            endOperationSession();
            select(redoElementsToSelect);
        }

		@Override
        public void undo() {
			if (cmds.isEmpty()) return;
			// Undo walks backwards because the delete and the moves depend on the elements created
			// by the earlier paste.
			ListIterator<Command> i = cmds.listIterator(cmds.size());
			while (i.hasPrevious()) {
				Command cmd = i.previous();
				cmd.undo();
			}
            endOperationSession();
        }

		@Override
        public void redo() {
        	if (cmds.isEmpty()) return;
			// Redo replays in the original order: paste, then moves, then delete.
			for (Command cmd : cmds) {
				cmd.redo();
			}
            endOperationSession();
            select(redoElementsToSelect);
        }
    }


}
