/*
 * Builds, without touching the model, the redo and undo operations that set an element's comment
 * to the text edited in a dialog, for a children-editing command to run. The existing comment is
 * looked up under the element by the comment provider's path. A blank text yields its deletion;
 * otherwise its text is replaced, or a new comment node is created, attached and filled.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetTextMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.IChangeInfo;
import com.cyderex.ide.core.WebMLCommentProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Sets the comment of an element to the text edited in a dialog: an empty text removes the
 * comment, otherwise the comment gets the text, being created when the element has none.
 */
public final class ChangeWebMLCommentInfo implements IChangeInfo {

	private final IMFElement element;

	private final String comment;

	private final IMFRootElement rootElement;

	public ChangeWebMLCommentInfo(IMFElement element, String comment, IMFRootElement rootElement) {
		this.element = element;
		this.comment = comment;
		this.rootElement = rootElement;
	}

	public RedoUndoOperations getOperations(IMFRootElement root, List<IMFElement> newCreatedChildren,
			List<IMFElement> childrenToRemove) {
		RedoUndoOperations operations = new RedoUndoOperations();
		IMFElement existing = element.selectSingleElement(WebMLCommentProvider.INSTANCE
				.getGraphicalCommentXPath(rootElement));
		// isBlank treats null, empty and whitespace-only text alike, so "  " removes the comment;
		// with no comment present the result holds no operations at all.
		if (StringUtils.isBlank(comment)) {
			if (existing != null) {
				operations.addRedoOperation(new DeleteMFOperation(existing, root));
				// The parent is read now, before the deletion has run, and undo reattaches the
				// same node there as the last child (null sibling).
				operations.addUndoOperation(new AddChildMFOperation(existing, existing.getParentElement(), null, root));
			}
		} else if (existing != null) {
			operations.addRedoOperation(new SetTextMFOperation(existing, comment, root));
			// The old text is read while building, so undo restores the text the comment had
			// before this change.
			operations.addUndoOperation(new SetTextMFOperation(existing, existing.getText(), root));
		} else {
			NewCommentNode node = WebMLCommentProvider.INSTANCE.createNewGraphicalComment(element, rootElement);
			IMFElement newComment = MFRegistry.getModelFactory(element.getModelId()).createElement(
					node.publicType);
			operations.addRedoOperation(new AddChildMFOperation(newComment, element, null, root));
			// Redo attaches the new node before setting its text; undo only deletes the node,
			// which takes its text with it.
			operations.addRedoOperation(new SetTextMFOperation(newComment, comment, root));
			operations.addUndoOperation(new DeleteMFOperation(newComment, root));
		}
		return operations;
	}
}
