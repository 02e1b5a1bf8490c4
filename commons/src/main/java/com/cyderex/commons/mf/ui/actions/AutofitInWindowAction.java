/*
 * Toggles the viewer's automatic fitting as a check-box action. When checked it sets the viewer's
 * autofit mode to the given mode, and otherwise to NONE. Each fit zooms to the window width for
 * HORIZONTAL, or to the whole diagram for other modes.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

/** Toggles the automatic fitting of the viewer's diagram (to the window width, or whole). */
public class AutofitInWindowAction extends Action {

	public static final ImageDescriptor IMG_DESCRIPTOR = MFImages.getDescriptor(MFImages.Key.FIT_IN_WINDOW);

	private final MFScrollingGraphicalViewer viewer;

	private final MFScrollingGraphicalViewer.AutofitMode mode;

	public AutofitInWindowAction(MFScrollingGraphicalViewer viewer, MFScrollingGraphicalViewer.AutofitMode mode,
			boolean checked) {
		super(mode == MFScrollingGraphicalViewer.AutofitMode.HORIZONTAL ? "Fit Width Automatically"
				: "Fit Automatically", AS_CHECK_BOX);
		this.viewer = viewer;
		this.mode = mode;
		setId("com.cyderex.commons.mf.autofit_in_window");
		setImageDescriptor(IMG_DESCRIPTOR);
		setChecked(checked);
		// The initial checked state is pushed into the viewer right away, so the viewer agrees
		// with the check box before the first run.
		viewer.setAutofitMode(checked ? mode : MFScrollingGraphicalViewer.AutofitMode.NONE);
	}

	@Override
	public void run() {
		// The check box has already toggled when run is called, so checking it sets the mode and
		// unchecking it sets NONE.
		viewer.setAutofitMode(isChecked() ? mode : MFScrollingGraphicalViewer.AutofitMode.NONE);
		perform();
	}

	/** Fits the diagram now when the mode is on. */
	public void perform() {
		ZoomManager zoomManager = viewer.getZoomManager();
		// Nothing is zoomed while unchecked or before the viewer has a zoom manager.
		if (!isChecked() || zoomManager == null) {
			return;
		}
		zoomManager.setZoomAsText(mode == MFScrollingGraphicalViewer.AutofitMode.HORIZONTAL ? ZoomManager.FIT_WIDTH
				: ZoomManager.FIT_ALL);
	}
}
