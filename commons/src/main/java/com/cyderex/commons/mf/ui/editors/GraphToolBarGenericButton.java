/*
 * Draws a button on a double-buffered canvas and runs an IAction after a left-button press and
 * release over it. Mouse down arms the button only when the action is enabled. Mouse up disarms it
 * and runs the action with an SWT Event carrying the canvas and the coordinates, but only when
 * released inside the client area, so dragging off cancels the click. Every property change of the
 * action repaints the canvas through a listener that is removed on dispose, so enablement and
 * checked state show without work in subclasses. Subclasses supply the icon at each paint; icon
 * images come from a resource manager tied to the canvas.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction;

/**
 * A button of a graph editor's top tool bar: a background (selected while pressed, or while its action is checked
 * when it does not release by itself) with the icon of {@link #getImageDescriptor()} on it; a click runs the action.
 */
public abstract class GraphToolBarGenericButton {

	private final String buttonId;
	private final IAction action;
	private final MFGraphEditor graphEditor;
	private final Image selectedImage;
	private final Image unselectedImage;
	/**
	 * When true, the button looks selected only while pressed. When false, it also looks selected
	 * while the action is checked, as a toggle.
	 */
	private final boolean autorelease;
	private final Canvas canvas;
	private final LocalResourceManager resources;
	private boolean pressed;

	public GraphToolBarGenericButton(String buttonId, Composite parent, IAction action, MFGraphEditor graphEditor,
			Image selectedImage, Image unselectedImage, boolean autorelease) {
		this.buttonId = buttonId;
		this.action = action;
		this.graphEditor = graphEditor;
		this.selectedImage = selectedImage;
		this.unselectedImage = unselectedImage;
		this.autorelease = autorelease;
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		// The manager is tied to the canvas, so images created through it are released when the
		// canvas is disposed.
		resources = new LocalResourceManager(JFaceResources.getResources(), canvas);
		// Falls back to the action's text when it has no tool tip.
		canvas.setToolTipText(action.getToolTipText() != null ? action.getToolTipText() : action.getText());
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e);
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only the left button on an enabled action arms the button.
				if (e.button == 1 && GraphToolBarGenericButton.this.action.isEnabled()) {
					pressed = true;
					canvas.redraw();
				}
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// A release without a matching press does nothing, such as one after a press on a
				// disabled action.
				if (e.button != 1 || !pressed) {
					return;
				}
				pressed = false;
				canvas.redraw();
				Rectangle area = canvas.getClientArea();
				// For example, on a 24x24 client area, a release at (10,30) is outside and runs
				// nothing.
				if (area.contains(e.x, e.y)) {
					Event event = new Event();
					event.widget = canvas;
					event.x = e.x;
					event.y = e.y;
					GraphToolBarGenericButton.this.action.runWithEvent(event);
					// The action runs arbitrary code, so the canvas is checked before it is
					// redrawn.
					if (!canvas.isDisposed()) {
						canvas.redraw();
					}
				}
			}
		});
		final IPropertyChangeListener listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (!canvas.isDisposed()) {
					canvas.redraw();
				}
			}
		};
		action.addPropertyChangeListener(listener);
		// Removing the listener on dispose stops the action from holding and redrawing a disposed
		// button.
		canvas.addListener(SWT.Dispose, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(Event event) {
				GraphToolBarGenericButton.this.action.removePropertyChangeListener(listener);
			}
		});
	}

	/** The icon drawn on the button (asked for at each paint, so it can follow a state). */
	protected abstract ImageDescriptor getImageDescriptor();

	/** What the palette shows for this button. */
	protected ToolBarPaletteAction.ToolBarPaletteActionInfo createToolBarPaletteActionInfo(IAction action) {
		return new ToolBarPaletteAction.ToolBarPaletteActionInfo(action);
	}

	public String getButtonId() {
		return buttonId;
	}

	public IAction getAction() {
		return action;
	}

	public MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	public Control getControl() {
		return canvas;
	}

	private boolean isSelected() {
		return pressed || (!autorelease && action.isChecked());
	}

	private void paint(PaintEvent e) {
		Rectangle area = canvas.getClientArea();
		// A checked highlight is drawn only when the canvas data under this key is Boolean TRUE.
		// Its color is created and disposed within each paint.
		if (Boolean.TRUE.equals(canvas.getData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED))) {
			org.eclipse.swt.graphics.Color checked = new org.eclipse.swt.graphics.Color(canvas.getDisplay(),
					MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED_RGB);
			e.gc.setBackground(checked);
			e.gc.fillRectangle(area);
			checked.dispose();
		}
		Image background = isSelected() ? selectedImage : unselectedImage;
		if (background != null && !background.isDisposed()) {
			Rectangle b = background.getBounds();
			// The background image is stretched to the whole client area. For example, a 16x16
			// image is scaled up to fill a 24x24 button.
			e.gc.drawImage(background, 0, 0, b.width, b.height, 0, 0, area.width, area.height);
		}
		ImageDescriptor descriptor = getImageDescriptor();
		if (descriptor != null) {
			Image icon = resources.createImage(descriptor);
			Rectangle ib = icon.getBounds();
			// The icon is centered unscaled. For example, a 16x16 icon in a 24x24 area is drawn at
			// (4,4).
			e.gc.drawImage(icon, (area.width - ib.width) / 2, (area.height - ib.height) / 2);
		}
		if (!action.isEnabled()) {
			// A disabled action gets a half-opaque wash (alpha 128 of 255) of the widget
			// background color over everything drawn, which greys the button.
			e.gc.setAlpha(128);
			e.gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			e.gc.fillRectangle(area);
		}
	}
}
