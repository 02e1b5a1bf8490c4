package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTEventDispatcher;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

/**
 * The overview of the active diagram: GEF's thumbnail of the layer the active graph editor page names
 * (MFGraphEditor.getAerialViewLayer), the visible part marked; dragging the mark scrolls the diagram. It follows the
 * active editor and its pages, and is empty without a graph editor.
 */
public class AerialView extends ViewPart {

	private FigureCanvas canvas;

	private MFMultiEditor multiEditor;

	private MFGraphEditor graphEditor;

	private ScrollableThumbnail thumbnail;

	private final IPageChangedListener pageListener = event -> show(multiEditor);

	private final IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference partReference) {
			show(getSite().getPage().getActiveEditor());
		}

		@Override
		public void partClosed(IWorkbenchPartReference partReference) {
			show(partReference.getPart(false) == multiEditor ? null : getSite().getPage().getActiveEditor());
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		canvas = new FigureCanvas(parent);
		canvas.getViewport().setContentsTracksWidth(true);
		canvas.getViewport().setContentsTracksHeight(true);
		// SWT on GTK reports a move with the button down before the press: GEF's thumbnail scrolls only from its press
		canvas.getLightweightSystem().setEventDispatcher(new SWTEventDispatcher() {
			private boolean pressed;

			@Override
			public void dispatchMousePressed(MouseEvent event) {
				pressed = true;
				super.dispatchMousePressed(event);
			}

			@Override
			public void dispatchMouseReleased(MouseEvent event) {
				pressed = false;
				super.dispatchMouseReleased(event);
			}

			@Override
			public void dispatchMouseMoved(MouseEvent event) {
				if (pressed || (event.stateMask & SWT.BUTTON_MASK) == 0) {
					super.dispatchMouseMoved(event);
				}
			}
		});
		getSite().getPage().addPartListener(partListener);
		show(getSite().getPage().getActiveEditor());
	}

	/** Shows the active page of the editor, nothing when it is no multi-page model editor. */
	private void show(Object editor) {
		MFMultiEditor shownEditor = editor instanceof MFMultiEditor ? (MFMultiEditor) editor : null;
		if (shownEditor != multiEditor) {
			if (multiEditor != null) {
				multiEditor.removePageChangedListener(pageListener);
			}
			multiEditor = shownEditor;
			if (multiEditor != null) {
				multiEditor.addPageChangedListener(pageListener);
			}
		}
		MFGraphEditor page = multiEditor == null ? null : multiEditor.getActiveGraphEditor();
		if (page == graphEditor) {
			return;
		}
		graphEditor = page;
		if (thumbnail != null) {
			thumbnail.deactivate();
			thumbnail = null;
		}
		IFigure layer = page == null ? null : page.getAerialViewFigure();
		if (layer != null) {
			thumbnail = new ScrollableThumbnail(page.getGraphicalViewer().getViewport());
			thumbnail.setSource(layer);
		}
		canvas.setContents(thumbnail);
	}

	@Override
	public void setFocus() {
		canvas.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePartListener(partListener);
		if (multiEditor != null) {
			multiEditor.removePageChangedListener(pageListener);
		}
		if (thumbnail != null) {
			thumbnail.deactivate();
		}
		super.dispose();
	}
}
