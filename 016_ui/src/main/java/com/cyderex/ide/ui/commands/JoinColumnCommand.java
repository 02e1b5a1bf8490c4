/*
 * Replaces the join-column children of a model element with children built from column infos, as
 * one undoable step. When no target infos are given, the element itself holds the columns.
 * Otherwise the element is an association: its first role takes the source columns and its second
 * role takes the target columns. execute deletes every existing "db:JoinColumn" child and adds one
 * new child for each info whose column is not empty. undo and redo swap the old and new children
 * back and forth, re-attaching the same element objects instead of building new ones.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.ui.dialogs.JoinColumnInfo;

import java.util.ArrayList;
import java.util.List;

public final class JoinColumnCommand extends AbstractMFCommand {

	private IMFElement elem;
	private IMFElement sourceParent, targetParent;
	private List<IMFElement> oldSourceElems, oldTargetElems, newSourceElems,
			newTargetElems;
	/**
	 * A null targetInfos selects single-parent mode, and execute, undo and redo all branch on it
	 * the same way.
	 */
	private List<JoinColumnInfo> sourceInfos, targetInfos;

	public JoinColumnCommand(IMFElement elem,
			List<JoinColumnInfo> sourceInfos, List<JoinColumnInfo> targetInfos) {
		super(elem);
		this.elem = elem;
		this.sourceInfos = sourceInfos;
		this.targetInfos = targetInfos;
	}

	@Override
	public final boolean canExecute() {
		return true;
	}

	@Override
	public final void execute() {
		if (targetInfos == null) {
			sourceParent = elem;
			oldSourceElems = new ArrayList<IMFElement>();
			newSourceElems = new ArrayList<IMFElement>();

			// The old children are kept in this list so undo can re-attach them after they are
			// deleted.
			oldSourceElems = sourceParent.selectElements("db:JoinColumn");

			for (IMFElement e : oldSourceElems)
				delete(e);

			for (JoinColumnInfo info : sourceInfos) {
				// Infos with an empty column name are skipped, so infos for columns "ID" and ""
				// yield one new child; getColumn must not return null here.
				if (!info.getColumn().equals("")) {
					IMFElement subElem;
					subElem = createElement(IJoinColumn.class, getModelId());
					setAttribute(subElem, "attribute", info.getAttributeId());
					setAttribute(subElem, "name", info.getColumn());
					addChild(subElem, sourceParent, null);
					newSourceElems.add(subElem);
				}
			}

		} else {
			// In two-sided mode the element must be an IAssociation, or this cast fails.
			IAssociation rel = (IAssociation) elem;
			sourceParent = rel.getAssociationRole1();
			targetParent = rel.getAssociationRole2();
			oldSourceElems = new ArrayList<IMFElement>();
			oldSourceElems = sourceParent.selectElements("db:JoinColumn");

			newSourceElems = new ArrayList<IMFElement>();
			newTargetElems = new ArrayList<IMFElement>();

			oldTargetElems = new ArrayList<IMFElement>();
			oldTargetElems = targetParent.selectElements("db:JoinColumn");

			for (IMFElement e : oldSourceElems)
				delete(e);
			for (IMFElement e : oldTargetElems)
				delete(e);

			for (JoinColumnInfo info : sourceInfos) {
				if (!info.getColumn().equals("")) {
					IMFElement subElem;
					subElem = createElement(IJoinColumn.class, getModelId());
					setAttribute(subElem, "attribute", info.getAttributeId());
					setAttribute(subElem, "name", info.getColumn());
					addChild(subElem, sourceParent, null);
					newSourceElems.add(subElem);
				}
			}

			for (JoinColumnInfo info : targetInfos) {
				if (!info.getColumn().equals("")) {
					IMFElement subElem;
					subElem = createElement(IJoinColumn.class, getModelId());
					setAttribute(subElem, "attribute", info.getAttributeId());
					setAttribute(subElem, "name", info.getColumn());
					addChild(subElem, targetParent, null);
					newTargetElems.add(subElem);
				}
			}

		}
		// Closes the operation session so the deletes and additions form one batch.
		endOperationSession();
	}

	@Override
	public final void undo() {
		// Mirrors execute: the new children are removed before the old ones are attached again.
		for (IMFElement e : newSourceElems) {
			delete(e);
		}
		for (IMFElement e : oldSourceElems) {
			addChild(e, sourceParent, null);
		}
		if (targetInfos != null) {
			for (IMFElement e : newTargetElems) {
				delete(e);
			}
			for (IMFElement e : oldTargetElems) {
				addChild(e, targetParent, null);
			}
		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		// Re-attaches the children that execute created and undo detached, then removes the old
		// ones again.
		for (IMFElement e : newSourceElems) {
			addChild(e, sourceParent, null);
		}
		for (IMFElement e : oldSourceElems) {
			delete(e);
		}
		if (targetInfos != null) {
			for (IMFElement e : newTargetElems) {
				addChild(e, targetParent, null);
			}
			for (IMFElement e : oldTargetElems) {
				delete(e);
			}
		}
		endOperationSession();
	}
}
