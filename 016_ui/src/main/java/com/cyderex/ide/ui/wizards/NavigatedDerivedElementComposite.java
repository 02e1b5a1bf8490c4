package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Panel of the derivation steps that navigate the domain model: a tree of the classes,
 * associations and attributes reachable from the derived element (its root given by
 * {@link #createRootTreeNode()}); the selected node gives the term of the query. An alias can be
 * given to a node, so that a condition can refer to it.
 */
public abstract class NavigatedDerivedElementComposite extends Composite {

	private final DerivationTreeManager treeMgr;

	private TreeViewer treeViewer;

	private Button aliasButton;

	/** The aliases defined in this panel since it was last done. */
	private final List<String> createdAliasList = new ArrayList<String>();

	public NavigatedDerivedElementComposite(DerivationTreeManager treeMgr, Composite parent) {
		super(parent, SWT.NONE);
		this.treeMgr = treeMgr;
		setLayout(new GridLayout());
		setLayoutData(new GridData(GridData.FILL_BOTH));
		Group mainGroup = new Group(this, SWT.NONE);
		mainGroup.setLayout(new GridLayout());
		mainGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		fillMainGroup(mainGroup);
	}

	protected abstract DerivationTreeManager.AbstractRootTreeNode createRootTreeNode();

	public final DerivationTreeManager getDerivationTreeManager() {
		return treeMgr;
	}

	public final TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/** Fills the panel; by default the tree alone. */
	protected void fillMainGroup(Group mainGroup) {
		addTreeViewer(mainGroup);
	}

	/** A two-column row of the panel, for a labelled field. */
	protected final Composite createTempComposite(Group mainGroup) {
		Composite comp = new Composite(mainGroup, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return comp;
	}

	/** Adds the tree of the root node, and the button giving an alias to the selected node. */
	protected final void addTreeViewer(Group mainGroup) {
		treeViewer = new TreeViewer(mainGroup, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 250;
		treeViewer.getTree().setLayoutData(gd);
		treeMgr.setTreeViewerProviders(treeViewer);
		treeViewer.setInput(createRootTreeNode());
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				_treeSelectionChanged();
			}
		});
		aliasButton = new Button(mainGroup, SWT.PUSH);
		aliasButton.setText("Alias...");
		aliasButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				defineAlias();
			}
		});
		aliasButton.setEnabled(false);
	}

	private void defineAlias() {
		final DerivationTreeManager.TreeNode node = DerivationTreeManager.getSelectedTreeNode(treeViewer);
		if (node == null || !node.canDefineAlias()) {
			return;
		}
		InputDialog dialog = new InputDialog(getShell(), "Alias", "Alias of " + node.getLabel() + ":",
				treeMgr.getAliasFor(node), new IInputValidator() {
					@Override
					public String isValid(String newText) {
						if (newText.length() > 0 && !newText.matches("[A-Za-z_][A-Za-z0-9_]*")) {
							return "An alias is a name of letters, digits and '_'";
						}
						return null;
					}
				});
		if (dialog.open() == Window.OK) {
			String alias = dialog.getValue().trim();
			String previousAlias = treeMgr.getAliasFor(node);
			treeMgr.setAliasFor(node, alias);
			if (alias.length() > 0 && !alias.equals(previousAlias)) {
				createdAliasList.add(alias);
			}
			treeViewer.refresh();
			valueChanged();
		}
	}

	/** Called when the selected node changes. */
	protected void _treeSelectionChanged() {
		if (aliasButton != null && !aliasButton.isDisposed()) {
			DerivationTreeManager.TreeNode node = DerivationTreeManager.getSelectedTreeNode(treeViewer);
			aliasButton.setEnabled(node != null && node.canDefineAlias());
		}
		valueChanged();
	}

	/** Called when the result may have changed. */
	protected void valueChanged() {
		selectionChanged();
	}

	/** Tells the page the result changed (e.g. to update its completion). */
	protected void selectionChanged() {
	}

	/** Whether the panel's result can be used. */
	protected boolean isReady() {
		return DerivationTreeManager.getSelectedTreeNode(treeViewer) != null;
	}

	/** Shows the term of the query: selects its node (aliases left out). */
	public void initControls(String preQuery) {
		DerivationTreeManager.selectTreeNode(treeViewer,
				DerivationQueryParser.removeAlias(StringUtils.defaultIfEmpty(preQuery, "").trim()));
		_treeSelectionChanged();
	}

	/** The term (the selected node's value, null without selection) and no extra data. */
	public Pair<String, Object> getResult() {
		DerivationTreeManager.TreeNode node = DerivationTreeManager.getSelectedTreeNode(treeViewer);
		return new Pair<String, Object>(node != null ? node.getValue() : null, null);
	}

	/** The term as names instead of ids. */
	public String getResultAsLabel() {
		DerivationTreeManager.TreeNode node = DerivationTreeManager.getSelectedTreeNode(treeViewer);
		return node != null ? node.getLabel() : "";
	}

	/** The panel's result is taken: the aliases defined in it are kept. */
	public void done() {
		createdAliasList.clear();
	}

	/** The step is left backwards: the aliases defined in it are dropped. */
	public void cleanUpCreatedAliasList() {
		for (String alias : createdAliasList) {
			treeMgr.removeAlias(alias);
		}
		createdAliasList.clear();
	}

	@Override
	public boolean setFocus() {
		return treeViewer != null ? treeViewer.getTree().setFocus() : super.setFocus();
	}

}
