/*
 * Shows the registered cloud accounts in a two-column table and offers toolbar actions that add an
 * account through NewCloudServiceWizard or delete the selected ones. The table's input is a
 * snapshot list taken from CloudServices. A change listener registered in createPartControl and
 * removed in dispose replaces that input whenever the registry changes. The registry runs
 * listeners on whatever thread changed it, so the refresh is posted to the display thread.
 */
package com.cyderex.eclipse.cloud.ui.views;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

import com.cyderex.cloud.model.ICloudService;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.eclipse.cloud.ui.wizards.NewCloudServiceWizard;

/** Lists the registered cloud accounts; new ones are added with a wizard, selected ones deleted. */
public class CloudServicesView extends ViewPart {

	/**
	 * View id that the open action passes to the workbench.
	 */
	public static final String ID = "com.cyderex.eclipse.cloud.ui.views.CloudServicesView";

	/** Shows and activates this view. */
	public static final IAction OPEN_CLOUD_SERVICES_VIEW_ACTION = new Action("Cloud Services") {
		@Override
		public void run() {
			try {
				Workbenches.showAndActivateView(ID);
			} catch (PartInitException e) {
				new ErrorDialogBuilder().shell(Workbenches.getActiveShell()).title("Error")
						.message("The Cloud Services view could not be opened").exception(e).build().open();
			}
		}
	};

	private TableViewer viewer;
	/**
	 * viewer is null until createPartControl runs. Disposal is checked before posting and again on
	 * the UI thread, because the view may close between the two.
	 */
	private final Runnable refresher = () -> {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().getDisplay().asyncExec(() -> {
				if (!viewer.getControl().isDisposed()) {
					viewer.setInput(CloudCore.getDefault().getCloudServices().getCloudServiceList());
				}
			});
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		TableViewerColumn name = new TableViewerColumn(viewer, SWT.NONE);
		name.getColumn().setText("Name");
		name.getColumn().setWidth(200);
		name.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ICloudService) element).getName();
			}
		});
		TableViewerColumn type = new TableViewerColumn(viewer, SWT.NONE);
		type.getColumn().setText("Type");
		type.getColumn().setWidth(180);
		type.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ICloudService) element).getType().getLabel();
			}
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Snapshot taken at creation; later changes arrive only through refresher.
		viewer.setInput(CloudCore.getDefault().getCloudServices().getCloudServiceList());
		CloudCore.getDefault().getCloudServices().addChangeListener(refresher);

		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		Action add = new Action("New Cloud Service...") {
			@Override
			public void run() {
				Wizards.openDialog(getSite().getShell(), new NewCloudServiceWizard());
			}
		};
		add.setImageDescriptor(CommonImage.FILE.getDescriptor(null, null, CommonImage.NEW_OVR, null));
		Action delete = new Action("Delete") {
			@Override
			public void run() {
				// Confirmation is asked once for the whole selection, then each account is deleted
				// separately, so the table refreshes once per deletion.
				Object[] selected = Selections.toStructuredSelection(viewer.getSelection()).toArray();
				if (selected.length > 0 && MessageDialog.openConfirm(getSite().getShell(), "Delete",
						"Delete the selected cloud services?")) {
					for (Object service : selected) {
						CloudCore.getDefault().deleteCloudService((ICloudService) service);
					}
				}
			}
		};
		delete.setImageDescriptor(CommonImage.DELETE.getDescriptor());
		toolBar.add(add);
		toolBar.add(delete);
		getViewSite().getActionBars().updateActionBars();
		// Makes the table's selection visible to the rest of the workbench.
		getSite().setSelectionProvider(viewer);
	}

	@Override
	public void setFocus() {
		// Relies on createPartControl having created the viewer first.
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Without this removal the registry would keep calling refresher for a closed view.
		CloudCore.getDefault().getCloudServices().removeChangeListener(refresher);
		super.dispose();
	}
}
