/*
 * Provides static helpers that pattern creators use to add new model elements under a parent, plus
 * flows between elements and text comments. addNewElement does the work for both other helpers: it
 * builds the element for the requested model type from the parent's root and attaches it to the
 * parent. When a RedoUndoOperations is given, the addition goes through the operations layer and
 * the root's operation manager. Otherwise it is added directly as a child.
 */
package com.cyderex.ide.ui.patterns;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.patterns.AbstractModelPatternCreator;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IParameterFlow;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for pattern model creators.
 * 
 */
abstract class AbstractWebMLModelPatternCreator extends AbstractModelPatternCreator {

	/**
	 * Constructs the model pattern creator with the display name and description
	 * of the pattern
	 * 
	 * @param name Pattern display name
	 * @param description Pattern description
	 */
	public AbstractWebMLModelPatternCreator(String name, String description) {
		super(name, description);
	}

	/**
	 * Adds a flow of the given type as a new child of fromElement, with a fresh id. It points at
	 * toElement by copying that element's id into "to", so toElement must already have an id.
	 */
	protected static MFElement addFlow(Class<? extends IParameterFlow> clazz,
			MFElement fromElement, MFElement toElement, boolean automaticCoupling, RedoUndoOperations redoUndoOps) {
		MFElement flow = addNewElement(clazz, fromElement, true, redoUndoOps, null, null);
		flow.setAttribute("to", toElement.valueOf("@id"));
		if(automaticCoupling) {
			flow.setAttribute("automaticCoupling", "true");
		}
		return flow;
	}

	/**
	 * Adds a comment element without an id. An empty or null text leaves the comment with no body
	 * and no "xml:space" attribute.
	 */
	protected static MFElement addComment(MFElement fromElement, String text, RedoUndoOperations redoUndoOps) {
		MFElement comment = addNewElement(IComment.class, fromElement, false, redoUndoOps, null, null);
		if(!StringUtils.isEmpty(text)) {
			comment.setAttribute("xml:space", "preserve");
			comment.setText(text);
		}
		return comment;
	}

	/**
	 * Throws NullPointerException if the parent has no root element. Null x or y leaves out the
	 * matching graphical coordinate attribute.
	 */
	protected static MFElement addNewElement(Class<? extends IMFElement> c, IMFElement parent, boolean assignId,
			RedoUndoOperations redoUndoOps, Integer x, Integer y) {
		IMFRootElement root = Preconditions.checkNotNull(parent.getRootElement());
		MFElement mfe = WebMLElementHelper.createElement(c, parent, root, assignId, false);
		// With undo operations, the add is recorded and the model's operation manager is notified.
		// Without them, the parent must be an MFElement, because of the cast below.
		if(redoUndoOps != null) {
			Operations.addNode(mfe, parent, null, false, redoUndoOps, root);
			MFRegistry.getOperationManager(root.getModelId()).added(mfe, root);
		} else {
			((MFElement) parent).addChild(mfe, null);
		}
		if(x != null) {
			mfe.setAttribute("gr:x", Integer.toString(x));
		}
		if(y != null) {
			mfe.setAttribute("gr:y", Integer.toString(y));
		}
		return mfe;
	}
}
