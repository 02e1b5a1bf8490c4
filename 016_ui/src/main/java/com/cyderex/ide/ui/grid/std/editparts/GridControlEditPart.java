/*
 * Renders one control cell on the border of a grid editor and turns clicks on its image buttons
 * into grid-editing commands. The figure reads the GridControl model's type, cell and ghost flag
 * once, when it is created, and builds up to three button panels. Each button's listener calls add
 * or remove on the enclosing edit part. That method picks a command and runs it on the viewer's
 * command stack. Requests aimed at a control are handed to the parent part.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.grid.std.commands.AddColumnAfterCommand;
import com.cyderex.ide.ui.grid.std.commands.AddColumnBeforeCommand;
import com.cyderex.ide.ui.grid.std.commands.AddRowAfterCommand;
import com.cyderex.ide.ui.grid.std.commands.AddRowBeforeCommand;
import com.cyderex.ide.ui.grid.std.commands.RemoveColumnCommand;
import com.cyderex.ide.ui.grid.std.commands.RemoveRowCommand;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

class GridControlEditPart extends AbstractGraphicalEditPart {
	private final static Image ADD_IMAGE = WebMLImages.get(WebMLImages.Key.SMALL_ADD);

	private final static Image DELETE_IMAGE = WebMLImages.get(WebMLImages.Key.SMALL_DELETE);

	public GridControlEditPart() {
		super();
	}

	@Override
	protected void createEditPolicies() {
		// Passing null leaves this role without a policy, so a control installs none of its own.
		installEditPolicy("Selection Feedback", null);
	}

	@Override
	protected IFigure createFigure() {
		// create the panel
		GridControl control = (GridControl) getModel();
		return new GridControlFigure(control);
	}

	private class GridControlFigure extends Figure {

		public GridControlFigure(GridControl control) {
			// Column controls lay their three panels side by side in one row, while row controls
			// stack them in a single column.
			boolean columnControl = control.type.isColumnControl();

			// NONE controls and controls without a cell stay empty figures, with no layout and no
			// buttons.
			if (!control.type.equals(GridControl.Type.NONE) && control.cell != null) {
				String itemText = columnControl ? "Column" : "Row";

				// the layout
				GridLayout layout = new GridLayout();
				layout.makeColumnsEqualWidth = true;
				// For example, a column control splits its width into equal thirds for the left,
				// center and right panels.
				layout.numColumns = columnControl ? 3 : 1;
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				layout.horizontalSpacing = 0;
				layout.verticalSpacing = 0;
				setLayoutManager(layout);
				
				// do not show buttons if this grid is a ghost one
				if (control.ghostFlag) {
					return;
				}
				// Controls of a project that can't be edited also stop here: the layout is set but
				// no panels are added, so the slot shows empty.
				if (!MFMultiEditor.isEditableProject(control.cell.modelCell)) {
					return;
				}

				// build the sub-panels
				Figure leftFigure = addButtonPanelFigure(columnControl, FlowLayout.ALIGN_LEFTTOP);
				Figure centerFigure = addButtonPanelFigure(columnControl, FlowLayout.ALIGN_CENTER);
				Figure rightFigure = addButtonPanelFigure(columnControl, FlowLayout.ALIGN_RIGHTBOTTOM);

				// add the add-before button
				ImageButton addBeforeButton = new ImageButton(ADD_IMAGE);
				addToolTip(addBeforeButton, "Add " + itemText + " Before");
				leftFigure.add(addBeforeButton);
				addBeforeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// before=true makes add choose the insert-before command for this
						// control's model cell.
						GridControlEditPart.this.add(columnControl, true, control.cell.modelCell);
					}
				});

				// add the delete button
				ImageButton deleteButton = new ImageButton(DELETE_IMAGE);
				addToolTip(deleteButton, "Remove " + itemText);
				centerFigure.add(deleteButton);
				deleteButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						GridControlEditPart.this.remove(columnControl, control.cell.modelCell);
					}
				});

				// add the add-after button for the last column/row
				if (control.type.isLastControl()) {
					ImageButton addAfterButton = new ImageButton(ADD_IMAGE);
					addToolTip(addAfterButton, "Add " + itemText + " After");
					rightFigure.add(addAfterButton);
					addAfterButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							GridControlEditPart.this.add(columnControl, false, control.cell.modelCell);
						}
					});
				}
			}
		}

		/**
		 * The panel becomes the next grid slot of this figure, so calls must run left, center,
		 * right, since the layout places children in the order they are added.
		 */
		private Figure addButtonPanelFigure(boolean horizontal, int majorAlignment) {
			GridData gd;
			// add the cell panel
			Figure panelFigure = new Figure();
			FlowLayout panelLayout = new FlowLayout(horizontal);
			panelLayout.setMajorAlignment(majorAlignment);
			panelFigure.setLayoutManager(panelLayout);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			add(panelFigure, gd);
			return panelFigure;
		}

		private void addToolTip(ImageButton button, String tooltip) {
			Label toolTipLabel = new Label(tooltip);
			toolTipLabel.setBorder(BorderProvider.getMarginBorder(2));
			button.setToolTip(toolTipLabel);
		}
	}

	@Override
	protected void refreshVisuals() {
		GridData gd;
		// set the layout constraint
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
	}

	/**
	 * Maps the two flags to one of four insert commands; for example, column=false and before=true
	 * gives AddRowBeforeCommand. Running it on the command stack puts it in the editor's undo
	 * history.
	 */
	protected void add(boolean column, boolean before, ICell cell) {
		Command cmd = null;
		if (column && before) {
			cmd = new AddColumnBeforeCommand(cell);
		} else if (column && !before) {
			cmd = new AddColumnAfterCommand(cell);
		} else if (!column && before) {
			cmd = new AddRowBeforeCommand(cell);
		} else {
			cmd = new AddRowAfterCommand(cell);
		}
		getViewer().getEditDomain().getCommandStack().execute(cmd);
	}

	protected void remove(boolean column, ICell cell) {
		Command cmd = null;
		if (column) {
			cmd = new RemoveColumnCommand(cell);
		} else {
			cmd = new RemoveRowCommand(cell);
		}
		getViewer().getEditDomain().getCommandStack().execute(cmd);
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// Selection, drag and other requests that hit a control are handled by the parent part
		// instead.
		return getParent();
	}
}
