/*
 * Points an element's file attribute at a workspace path and removes the element's matching text
 * child, as undoable operations. The base command calls doExecute with its undo and redo lists,
 * and the Operations helpers record both changes into those lists. The path is stored in portable
 * form.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import org.eclipse.core.runtime.IPath;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;

/**
 * A text property moved to a workspace file (the file was just written with the text): the
 * element's file attribute gets the file's path and the text child is removed; undoable.
 */
public class MoveToFilePropertyCommand extends AbstractOperationsCommand {

	private final IMFElement elem;

	private final String elemName;

	private final String fileAttrName;

	private final IPath path;

	/**
	 * When null, a child matches by qualified name alone, whatever its type.
	 */
	private final Class<? extends IMFElement> textNodePublicType;

	public MoveToFilePropertyCommand(IMFElement elem, String elemName, String fileAttrName, IPath path,
			Class<? extends IMFElement> textNodePublicType) {
		super(elem.getRootElement(), false);
		this.elem = elem;
		this.elemName = elemName;
		this.fileAttrName = fileAttrName;
		this.path = path;
		this.textNodePublicType = textNodePublicType;
	}

	@Override
	protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// The attribute change is recorded before the child's removal, within the same step.
		Operations.changeAttributeValue(elem, fileAttrName, path.toPortableString(), undoOperations, redoOperations,
				rootElement);
		for (IMFElement child : elem.getChildren()) {
			if (elemName.equals(child.getQualifiedName())
					&& (textNodePublicType == null || textNodePublicType.isInstance(child))) {
				Operations.removeNode(child, undoOperations, redoOperations, rootElement);
				// Stopping here means at most one matching child is removed, even when several
				// children match.
				break;
			}
		}
	}
}
