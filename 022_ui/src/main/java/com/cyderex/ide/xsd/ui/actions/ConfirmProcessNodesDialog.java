/*
 * Shows a resizable yes/no confirmation dialog that lists a set of sync nodes below a question.
 * The constructor stores the title, question and node set, and configureShell applies the title.
 * createDialogArea copies the nodes into a list, sorts it with NodeComparator and feeds it to a
 * single-column table whose rows are drawn by NodeLabelProvider. The OK and Cancel ids carry the
 * Yes and No labels.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.SyncNode;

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
	private final Set<SyncNode> nodes;

	/**
	 * Orders nodes first by the simple name of their runtime class, then by name ignoring case, so
	 * nodes of one kind stay together; an object of class Entity named "b" comes before a
	 * Relationship named "a", because "Entity" sorts before "Relationship".
	 */
	private class NodeComparator implements Comparator<SyncNode> {
		
        public int compare(SyncNode o1, SyncNode o2) {
        	int typeComp = o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
        	if (typeComp != 0) {
				return typeComp;
        	}
        	return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
	
	protected ConfirmProcessNodesDialog(Shell shell, String title,
			String question, Set<SyncNode> nodes) {
		super(shell);
		// Adds SWT.RESIZE to the default style so the user can enlarge the dialog; the table's
		// FILL_BOTH layout data lets it grow with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.title = title;
		this.question = question;
		this.nodes = nodes;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// A null title leaves the shell text as the superclass set it.
		if (title != null) {
			shell.setText(title);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = DialogUtils.createLabel(area, question, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		label.setLayoutData(gd);
		Table table = DialogUtils.createTable(area, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		// The table asks for 50 characters of width while its only column is 120 characters wide,
		// so long rows scroll sideways through H_SCROLL.
		int colWidth = convertWidthInCharsToPixels(50);
		table.setHeaderVisible(false);
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setWidth(convertWidthInCharsToPixels(120));
		table.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = colWidth;
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		TableViewer viewer = new TableViewer(table);
		viewer.setLabelProvider(new NodeLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// The set is copied into a list because a set has no order to sort; the caller's set is
		// left unchanged.
		List<SyncNode> nodeList = new ArrayList<SyncNode>(nodes);
		Collections.sort(nodeList, new NodeComparator());
		viewer.setInput(nodeList.toArray());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK_ID carries the Yes label and CANCEL_ID the No label, so a return code of OK from open
		// means the user said yes.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
	}
	
	/**
	 * Draws each node with its model image and name; input that is not a SyncNode falls back to
	 * the LabelProvider defaults.
	 */
	private class NodeLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			if (element instanceof SyncNode) {
				return ((SyncNode) element).getModelImage();
			}
			return super.getImage(element);
		}
		
		@Override
		public String getText(Object element) {
			// A relationship is shown as its name, two spaces, and its ends in brackets, for
			// example "owns  [Customer -> Order]".
			if (element instanceof Relationship) {
				Relationship rel = (Relationship) element;
				String source = rel.getSourceDomainClassId();
				String target = rel.getTargetDomainClassId();
				// Each end id is resolved first through the sync model, then through the "@name"
				// attribute of the matching element; if neither finds it, the raw id is shown.
				SyncNode sourceEntity = rel.getSyncModel().getNodeById(source);
				if (sourceEntity != null) {
					source = sourceEntity.getName();
				} else {
					IMFElement sourceEntityElement = rel.getWebMLElementById(source);
					if (sourceEntityElement != null) {
						source = sourceEntityElement.valueOf("@name");
					}
				}
				SyncNode targetEntity = rel.getSyncModel().getNodeById(target);
				if (targetEntity != null) {
					target = targetEntity.getName(); 
				} else {
					IMFElement targetEntityElement = rel.getWebMLElementById(target);
					if (targetEntityElement != null) {
						target = targetEntityElement.valueOf("@name");
					}
				}
				return rel.getName() + "  [" +source + " -> " + target + "]";
			}
			if (element instanceof SyncNode) {
				return ((SyncNode) element).getName();
			}
			return super.getText(element);
		}
		
	}

}
