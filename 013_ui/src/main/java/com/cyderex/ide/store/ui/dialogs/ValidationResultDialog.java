/*
 * Reports validation statuses in an error dialog with only an OK button: a fixed heading above a
 * single-selection table of the statuses, labelled by the store's shared label provider and
 * ordered by the sorter on that label text. Nothing is read back from the dialog.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.ide.store.ui.viewers.StoreViewers;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public final class ValidationResultDialog extends CommonDialog {

    private List<IStatus> statuses;

    public ValidationResultDialog(Shell shell, List<IStatus> statuses) {
        super(shell, new DialogConfiguration.Builder()
                .dialogTitle("Error")
                .buttons(new Integer[]{IDialogConstants.OK_ID}).build());
        this.statuses = statuses;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);
        Label label = new Label(mainArea, SWT.NONE);
        label.setText("The following errors have been detected:");
        GridDataFactory.swtDefaults().grab(false, false).applyTo(label);
        Table table = new Table(mainArea, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        TableViewer viewer = new TableViewer(table);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(StoreViewers.LABEL_PROVIDER);
        viewer.setSorter(new ViewerSorter());
        viewer.setInput(statuses);
        // The width hint is twice the viewer's default width to give long messages room, while the
        // height hint stays at the default.
        GridDataFactory.fillDefaults().grab(true, true)
                .hint(Dialogs.defaultSize(viewer).x * 2, Dialogs.defaultSize(viewer).y)
                .applyTo(table);
        // Clears any selection once the input is set, so no row appears highlighted when the
        // dialog opens.
        viewer.setSelection(StructuredSelection.EMPTY);
        return mainArea;
    }

}
