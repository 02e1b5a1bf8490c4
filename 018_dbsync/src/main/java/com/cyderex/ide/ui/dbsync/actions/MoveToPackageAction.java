/*
 * Lets the user move selected entities into another package. run() lists every package name in the
 * page's model and guesses a pre-selection from the entities' current parents. It then asks for a
 * target in SelectPackageDialog and applies the move as one CompositeCommand through the page's
 * command manager. Callers must call setNodes before each run, because run consumes the selection
 * and clears it afterwards.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.commands.ChangePackageCommand;
import com.cyderex.ide.ui.dbsync.commands.CompositeCommand;
import com.cyderex.ide.ui.dbsync.dialogs.SelectPackageDialog;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;

public class MoveToPackageAction extends Action {

	/**
	 * Page that supplies the model, the tree, the toolbar and the command manager used by run.
	 */
	private SynchronizationPage page;
	/**
	 * Selection set by setNodes; it is valid for one run only and is reset to null when run
	 * finishes, even if run throws.
	 */
	private Set<SyncNode> nodes;

	public MoveToPackageAction(SynchronizationPage page) {
		this.page = page;
		this.setText("Move to Package");
		this.setImageDescriptor(WebMLImages.PACKAGE.getDescriptor());
	}

	@Override
	public void run() {
		// A null or empty selection makes run do nothing at all, with no dialog.
		if (nodes != null && !nodes.isEmpty()) {
			try {
				// A set removes duplicate names before sorting, so two packages with the same name
				// give a single dialog entry.
				Set<String> pkgNames = new HashSet<>();
				for (EntityPackage pkg : page.getModel().findNodes(
						EntityPackage.class)) {
					pkgNames.add(pkg.getPackageName());
				}
				List<String> temp = new ArrayList<>(pkgNames);
				Collections.sort(temp);
				// The empty entry goes in after sorting so that it stays first, e.g. {"b","a"}
				// becomes ["", "a", "b"].
				temp.add(0, "");

				String[] packages = temp.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
				Set<SyncNode> parents = new HashSet<>();
				for (SyncNode node : nodes) {
					// Only entities with status IN, no pending operation and not hidden count, and
					// the same test is repeated when the commands are built.
					if (node instanceof Entity && node.getStatus() == Constants.Status.IN
							&& node.getOperation() == null && !node.isHidden()) {
						parents.add(node.getParent());
					}
				}

				String preSelection = ""; //$NON-NLS-1$
				// A package is pre-selected only when every qualifying entity shares one parent
				// and that parent is an EntityPackage; otherwise the pre-selection stays empty.
				if (parents.size() == 1
						&& parents.iterator().next() instanceof EntityPackage) {
					preSelection = ((EntityPackage) parents.iterator().next())
							.getPackageName();
				}

				SelectPackageDialog dialog = new SelectPackageDialog(packages,
						preSelection, Workbenches.getActiveShell());

				if (dialog.open() == Window.OK) {
					// The tree and toolbar are refreshed in this composite's finalUpdate.
					CompositeCommand compCommand = new CompositeCommand() {
						@Override
						public void finalUpdate() {
							page.getDBSyncTree().refresh();
							page.refreshToolbar();
						}
					};

					for (SyncNode node : nodes) {
						if (node instanceof Entity && node.getStatus() == Constants.Status.IN
								&& node.getOperation() == null
								&& !node.isHidden()) {
							compCommand.addCommand(new ChangePackageCommand(
									page, (Entity) node, dialog
											.getPackageName()) {
								// The per-entity update is overridden with an empty body, so each
								// ChangePackageCommand does no refresh of its own.
								@Override
								protected void finalUpdate(SyncNode parent,
										EntityPackage pkg) {
								}
							});
						}
					}
					// If no selected node passed the filter, nothing is sent to the command
					// manager.
					if (!compCommand.isEmpty()) {
						page.getCommandManager().executeCommand(compCommand);
					}
				}
			} finally {
				nodes = null;
			}
		}
	}

	public void setNodes(Set<SyncNode> nodes) {
		this.nodes = nodes;
	}
}
