/*
 * Modal Yes/No dialog that shows a question above a one-column table of sync nodes. The nodes are
 * copied into a list and sorted, first by runtime class simple name and then by name ignoring
 * case, before they are handed to the viewer. The label provider shows each node's mobile image
 * and name. An association is rendered as its name followed by its source and target, and each
 * endpoint id is resolved to a name where possible. Choosing Yes closes the dialog with the OK id
 * and choosing No with the Cancel id.
 */
package com.cyderex.ide.mobile.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.SyncNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ConfirmProcessNodesDialog extends Dialog {
	private final String title;
	private final String question;
	/**
	 * Held as given and read only when the dialog area is built.
	 */
	private final Set<SyncNode> nodes;

	private class NodeComparator implements Comparator<SyncNode> {

		@Override
		public int compare(SyncNode o1, SyncNode o2) {
			// Grouping by type comes first. For example, an Association sorts before a DomainClass
			// because "A" precedes "D", whatever their names.
			int typeComp = o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
			if(typeComp != 0) {
				return typeComp;
			}
			// Only nodes of the same class reach this point; for them, "order" and "Order" compare
			// as equal.
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}

	protected ConfirmProcessNodesDialog(Shell shell, String title, String question,
			Set<SyncNode> nodes) {
		super(shell);
		// RESIZE is added so the user can enlarge the dialog, and the table grows with it through
		// its grab flags.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.title = title;
		this.question = question;
		this.nodes = nodes;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// With a null title the shell keeps whatever text the superclass set.
		if (title != null) {
			shell.setText(title);
		}
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = DialogUtils.createLabel(area, question, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		label.setLayoutData(gd);
		Table table = DialogUtils.createTable(area, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.BORDER);
		// The table's width hint is 50 characters, while the single column is 120 characters wide,
		// so long labels can be reached with the horizontal scroll bar.
		int colWidth = convertWidthInCharsToPixels(50);
		table.setHeaderVisible(false);
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setWidth(convertWidthInCharsToPixels(120));
		table.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		gd.widthHint = colWidth;
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		TableViewer viewer = new TableViewer(table);
		viewer.setLabelProvider(new NodeLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// The set has no defined order, so it is copied into a list that can be sorted.
		List<SyncNode> nodeList = new ArrayList<SyncNode>(nodes);
		Collections.sort(nodeList, new NodeComparator());
		viewer.setInput(nodeList.toArray());
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK carries the Yes label and is the default button, and Cancel carries No, so open()
		// returns OK only when the user answers Yes.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
	}

	private class NodeLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			if (element instanceof SyncNode) {
				return ((SyncNode) element).getMobileImage();
			}
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof Association) {
				Association association = (Association) element;
				String source = association.getSourceDomainClassId();
				String target = association.getTargetDomainClassId();

				// Each endpoint id is resolved in this order: first the matching node in the sync
				// model, then the mobile element's "@name" attribute, and if neither is found the
				// raw id is left in place.
				SyncNode sourceDomainClass = association.getSyncModel().getNodeById(
						source);
				if (sourceDomainClass != null) {
					source = sourceDomainClass.getName();
				} else {
					IMFElement sourceDomainClassElement = association.getMobileElementById(source);
					if (sourceDomainClassElement != null) {
						source = sourceDomainClassElement.valueOf("@name");
					}
				}
				
				SyncNode targetDomainClass = association.getSyncModel().getNodeById(
						target);
				if (targetDomainClass != null) {
					target = targetDomainClass.getName();
				} else {
					IMFElement targetDomainClassElement = association.getMobileElementById(target);
					if (targetDomainClassElement != null) {
						target = targetDomainClassElement.valueOf("@name");
					}
				}
				
				// String.valueOf turns a null association name into "null". For example, an
				// association "owns" whose ids resolve to Customer and Order is shown as "owns
				// [Customer -> Order]".
				return new StringBuilder(String.valueOf(association.getName())).append("  [").append(source)
						.append(" -> ").append(target).append("]").toString();
			}
			// Any other sync node shows just its name. Objects that are not sync nodes fall back
			// to the default LabelProvider text.
			if (element instanceof SyncNode) {
				return ((SyncNode) element).getName();
			}
			return super.getText(element);
		}
	}
}
