/*
 * Moves a port definition by writing its two coordinate attributes, named by the given qualified
 * names, and restores them on undo. Only the y value comes from the caller; the x target is the
 * string "0". canExecute reads the current values on its first call and caches whether each
 * coordinate differs. execute delegates to redo, and undo and redo write only the coordinates that
 * differ.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.ide.model.IPortDefinition;

public final class MovePortDefinitionCoordinatesCommand extends AbstractMFMoveCommand {
	private String xQName;
	private String yQName;
	private String xValue;
	private String yValue;
	private String oldXValue;
	private String oldYValue;
	private boolean xChanged;
	private boolean yChanged;
	private Boolean fCanExecute = null;

	public MovePortDefinitionCoordinatesCommand(IPortDefinition<?> portDefinition, String xQName, String yQName,
			int yValue) {
		super((IMFElement) portDefinition);
		setLabel("Move Element");
		this.xQName = xQName;
		this.yQName = yQName;
		xValue = String.valueOf(0);
		this.yValue = String.valueOf(yValue);
		if ("".equals("x")) {
			System.err.println(new StringBuilder(String.valueOf(portDefinition.valueOf("@name")))
					.append(" [").append(portDefinition.valueOf("@id")).append("] (")
					.append(portDefinition.valueOf("@gr:x")).append(" , ")
					.append(portDefinition.valueOf("@gr:y")).append(")").append(" (").append(this.xValue)
					.append(" , ").append(yValue).append(")").toString());
		}
	}

	public boolean canExecute() {
		// The old values are captured once, so undo restores what the attributes held at the first
		// canExecute call. For example, stored values ("0", "40") with a y target of 60 mean only
		// y is written.
		if (fCanExecute == null) {
			oldXValue = modelElem.valueOf(new StringBuilder(String.valueOf('@')).append(this.xQName).toString());
			oldYValue = modelElem.valueOf(new StringBuilder(String.valueOf('@')).append(this.yQName).toString());

			xChanged = !xValue.equals(oldXValue);
			yChanged = !yValue.equals(oldYValue);

			fCanExecute = xChanged || yChanged;
		}
		return fCanExecute;
	}

	public void execute() {
		redo();
	}

	public void undo() {
		// When neither coordinate differs, undo and redo write nothing and leave the operation
		// session open.
		if (!canExecute())
			return;

		// Only coordinates that really changed are written back, which keeps unchanged attributes
		// out of the recorded operations.
		if (xChanged)
			setAttribute(modelElem, xQName, oldXValue);
		if (yChanged)
			setAttribute(modelElem, yQName, oldYValue);

		endOperationSession();
	}

	public void redo() {
		if (!canExecute())
			return;

		if (xChanged)
			setAttribute(modelElem, xQName, xValue);
		if (yChanged)
			setAttribute(modelElem, yQName, yValue);

		endOperationSession();
	}
}
