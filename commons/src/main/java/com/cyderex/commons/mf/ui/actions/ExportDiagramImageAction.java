/*
 * Exports the active graph editor's diagram as an image file. run finds the graph editor, either
 * directly or as the active page of a multi-page editor, asks for a file name starting from the
 * model's project name, and calls export. A runtime failure during export is shown in an error
 * dialog. export paints the printable layers onto a white offscreen image sized to their extent,
 * then saves it in the format picked from the file extension. Subclasses supply the model id and
 * may shift the exported area or give a help id.
 */
package com.cyderex.commons.mf.ui.actions;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

/**
 * Exports the diagram of the active graph editor as an image file (PNG, JPEG or BMP, by the
 * extension chosen): the printable layers of the diagram, cut to their extent.
 */
public abstract class ExportDiagramImageAction extends Action {

	public static final String ID = "com.cyderex.commons.mf.ui.exportDiagramImage";

	public ExportDiagramImageAction() {
		super("Export Diagram Image...");
		setId(ID);
	}

	protected abstract String getModelId();

	/** The help context of the export (for the help system); none by default. */
	public String getHelpId() {
		return null;
	}

	/** Moves the exported area from the figures' bounds. */
	protected Point getFigureBoundsOffset() {
		return new Point(0, 0);
	}

	/** The file name offered for the diagram of the element: the name of its model's project (null if none). */
	public String getCandidateFileName(IMFElement model) {
		// A null element or a plugin that is not running gives null, and the dialog then offers
		// diagram.png.
		IFile file = model == null || MFPlugin.getDefault() == null ? null : MFPlugin.getDefault().getFile(model);
		return file == null ? null : file.getProject().getName();
	}

	private static MFGraphEditor getActiveGraphEditor() {
		IEditorPart editor = Workbenches.getActiveEditor();
		if (editor instanceof MFMultiEditor) {
			return ((MFMultiEditor) editor).getActiveGraphEditor();
		}
		return editor instanceof MFGraphEditor ? (MFGraphEditor) editor : null;
	}

	@Override
	public void run() {
		MFGraphEditor editor = getActiveGraphEditor();
		if (editor == null || editor.getGraphicalViewer() == null) {
			return;
		}
		Shell shell = Workbenches.getActiveShell();
		String name = getCandidateFileName(editor.getGraphEditorElement());
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		// The action label minus its ellipsis becomes the dialog title.
		dialog.setText(getText() != null ? getText().replace("...", "") : "Export Diagram Image");
		dialog.setFilterExtensions(new String[] { "*.png", "*.jpg", "*.bmp" });
		// PNG is only the offered default, because the written format follows the extension the
		// user leaves: chart.jpg is saved as JPEG.
		dialog.setFileName((name != null ? name : "diagram") + ".png");
		// With overwrite set, the dialog asks for confirmation before an existing file is
		// replaced.
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null) {
			return;
		}
		try {
			export(editor, new File(path));
		} catch (RuntimeException e) {
			MessageDialog.openError(shell, "Export Diagram Image", "Unable to export the diagram: " + e.getMessage());
		}
	}

	/** Writes the diagram of the editor to the file, in the format of its extension. */
	public void export(MFGraphEditor editor, File file) {
		LayerManager layers = LayerManager.Helper.find(editor.getGraphicalViewer().getRootEditPart());
		IFigure figure = layers.getLayer(LayerConstants.PRINTABLE_LAYERS);
		// A freeform layer can extend to negative coordinates, so its freeform extent, rather than
		// its bounds, gives the area. The copy keeps the translation below from changing the
		// figure's own rectangle.
		Rectangle bounds = figure instanceof FreeformFigure ? ((FreeformFigure) figure).getFreeformExtent().getCopy()
				: figure.getBounds().getCopy();
		bounds.translate(getFigureBoundsOffset());
		// An extent with no width or height, as for a diagram with no figures, is reported through
		// run's error dialog instead of creating a zero-sized image.
		if (bounds.width <= 0 || bounds.height <= 0) {
			throw new IllegalStateException("The diagram is empty");
		}
		Display display = editor.getGraphicalViewer().getControl().getDisplay();
		Image image = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(image);
		SWTGraphics graphics = new SWTGraphics(gc);
		try {
			graphics.setBackgroundColor(display.getSystemColor(SWT.COLOR_WHITE));
			graphics.fillRectangle(0, 0, bounds.width, bounds.height);
			// The origin is shifted so the area's top-left corner lands at image (0, 0): an extent
			// starting at (-40, 20) moves the painting by (40, -20).
			graphics.translate(-bounds.x, -bounds.y);
			figure.paint(graphics);
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(file.getAbsolutePath(), formatOf(file.getName()));
		} finally {
			// The graphics, GC and image hold native resources and are released in reverse order
			// of creation, even when painting or saving fails.
			graphics.dispose();
			gc.dispose();
			image.dispose();
		}
	}

	/**
	 * The suffix is matched case-insensitively. Any name not ending in .jpg, .jpeg or .bmp,
	 * including one with no extension, is written as PNG under the name given.
	 */
	private static int formatOf(String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return SWT.IMAGE_JPEG;
		}
		if (lower.endsWith(".bmp")) {
			return SWT.IMAGE_BMP;
		}
		return SWT.IMAGE_PNG;
	}
}
