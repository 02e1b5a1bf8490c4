/*
 * Always-enabled action that passes the page given through setPage, together with the active
 * shell, to ReportHelper, which creates a sample data source.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.reports.ReportHelper;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class CreateSampleDataSourceAction extends LazySelectionAction {
	/**
	 * Stays null until setPage is called; run passes whatever is held here to ReportHelper.
	 */
	private IPage page;

	public CreateSampleDataSourceAction(IWorkbenchPart part) {
		super(part);
		// The id is the class's fully qualified name, and the description reuses the label text.
		setId(getClass().getName());
		setText("Create Sample Data Source");
		setDescription(getText());
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
	}

	@Override
	protected final boolean calculateEnabled() {
		return true;
	}

	public void setPage(IPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		ReportHelper helper = new ReportHelper(page, Workbenches.getActiveShell());
		helper.createSampleDataSource();
	}

}
