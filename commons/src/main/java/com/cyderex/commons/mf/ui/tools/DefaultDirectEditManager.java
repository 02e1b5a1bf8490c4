/*
 * Edits a node's text in place: a text field is laid over the node's figure, and the handler given
 * to the constructor fills it. On commit, the handler turns the edited value into a command, which
 * runs on the viewer's command stack. The handler is the only source of both the initial text and
 * the command; the edit part's own policies are not asked.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

/**
 * In-place editing of a node with a text field over its figure: the handler fills the text and
 * turns the edited text into the command run on the viewer's command stack.
 */
public class DefaultDirectEditManager extends DirectEditManager {

	private final IMFDirectEditHandler handler;

	/** The text field of a text cell editor (null for another editor). */
	public static org.eclipse.swt.widgets.Text getCellEditorText(org.eclipse.jface.viewers.CellEditor cellEditor) {
		org.eclipse.swt.widgets.Control control = cellEditor == null ? null : cellEditor.getControl();
		return control instanceof org.eclipse.swt.widgets.Text ? (org.eclipse.swt.widgets.Text) control : null;
	}

	public DefaultDirectEditManager(final GraphicalEditPart source, IMFDirectEditHandler handler) {
		// The figure may place the editor itself. When it declines, the field covers the figure's
		// top-left corner at its own preferred height and at least 80 pixels wide, so a figure 50
		// pixels wide still gets an 80-pixel field.
		super(source, TextCellEditor.class, new CellEditorLocator() {
			public void relocate(CellEditor cellEditor) {
				IFigure figure = source.getFigure();
				if (figure instanceof IMFFigure && ((IMFFigure) figure).relocateDirectEditCellEditor(cellEditor)) {
					return;
				}
				Rectangle bounds = figure.getBounds().getCopy();
				figure.translateToAbsolute(bounds);
				Text text = (Text) cellEditor.getControl();
				int height = text.computeSize(-1, -1).y;
				text.setBounds(bounds.x, bounds.y, Math.max(bounds.width, 80), height);
			}
		});
		this.handler = handler;
	}

	@Override
	protected void initCellEditor() {
		Text text = (Text) getCellEditor().getControl();
		handler.initialText(text, (IMFElement) getEditPart().getModel(), getEditPart());
		// Copies the text the handler put into the field into the cell editor's value, so
		// committing without typing yields that text.
		getCellEditor().setValue(text.getText());
	}

	@Override
	protected void commit() {
		Object value = getCellEditor() == null ? null : getCellEditor().getValue();
		Command command = value == null ? null : handler.getCommand(String.valueOf(value), (IMFElement) getEditPart().getModel());
		// The editor is brought down before the command runs. A null value, a null command or one
		// that cannot execute leaves the model unchanged.
		super.bringDown();
		if (command != null && command.canExecute()) {
			getEditPart().getViewer().getEditDomain().getCommandStack().execute(command);
		}
	}
}
