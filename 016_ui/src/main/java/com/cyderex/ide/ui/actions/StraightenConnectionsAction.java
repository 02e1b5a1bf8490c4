/*
 * Removes the bendpoints of selected connections so they return to straight lines.
 * calculateEnabled rebuilds connectionList from the current selection, and run reads that list, so
 * it acts on whatever the last enablement check collected. Connections with blank bendpoints and
 * self-loop associations are left out. run shows a busy cursor while _run executes one
 * ResetAttributeCommand on gr:bendpoints for the whole list.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.ResetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.ui.WebMLImages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action returns all the connections to their natural position removing
 * the bendpoints without clear sense.
 */
public final class StraightenConnectionsAction extends LazySelectionAction {
	/**
	 * Shared between calculateEnabled, which fills it, and _run, which consumes it.
	 */
	private List<IMFElement> connectionList;

	public StraightenConnectionsAction(IWorkbenchPart part) {
		super(part);
		setText("Straighten Connections");
		setDescription(getText());
		setImageDescriptor(WebMLImages.STRAIGHTEN_CONNECTIONS.getDescriptor());
	}

	protected boolean calculateEnabled() {
		// Enablement requires at least one selected connection that has bendpoints and is not a
		// self-loop.
		updateConnectionList();
		if (connectionList == null || connectionList.isEmpty()) {
			return false;
		}
		return true;
	}

	public void run() {
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				_run();
			}
		});
	}

	private void updateConnectionList() {
		// The list is created once and then cleared on each rebuild, so entries from an earlier
		// selection never carry over.
		if (connectionList == null) {
			connectionList = new ArrayList<IMFElement>();
		} else {
			connectionList.clear();
		}

		List<IMFElement> sel = SelectionHelper.getModelElements(getSelection(),
				false);
		if (sel == null || sel.isEmpty()) {
			return;
		}

		for (IMFElement elem : sel) {
			// optimization: if connection has no bendpoints, skip it
			if (elem.valueOf("@gr:bendpoints").trim()
					.equals("")) {
				continue;
			}
			if (elem instanceof IAssociation) {
				IAssociation rel = ((IAssociation) elem);
				// optimization: if connection in a self-loop, we leave it as it
				// is
				if (rel.getTargetDomainClass().equals(
						rel.getSourceDomainClass())) {
					continue;
				}
			}
			connectionList.add(elem);
		}
	}

	/**
	 * Does nothing when the list is empty; otherwise it resets gr:bendpoints on every listed
	 * element as a single undoable command.
	 */
	public void _run() {
		if (connectionList == null || connectionList.isEmpty()) {
			return;
		}
		ResetAttributeCommand cmd = new ResetAttributeCommand(connectionList,
				"gr:bendpoints", "webml", null);
		cmd.setLabel(getText());
		// The editor is set on the command only when the part is an MFGraphEditor; the command
		// stack is fetched from the part either way.
		if (getWorkbenchPart() instanceof MFGraphEditor) {
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		}
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}
}
