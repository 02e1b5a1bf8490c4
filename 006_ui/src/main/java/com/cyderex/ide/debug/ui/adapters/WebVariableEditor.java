/*
 * Lets the Variables view edit a WebVariable's value in place. The cell editor and the cell
 * modifier act only on the value column and on WebVariable elements, and both ask the variable's
 * type helper, which picks the editor widget and converts between the variable's expression and
 * the editor's value. A confirmed edit becomes a new expression string sent to the variable's
 * WebDebugTarget; an unchanged or unconvertible value sends nothing.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.google.common.base.Objects;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.core.model.WebVariable;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

final class WebVariableEditor implements IElementEditor {

	/**
	 * Column id of the value column; every other column is refused.
	 */
	private static final String VARIALBE_COLUMN_PRESENTATION_COL_VAR_VALUE = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE";
	/**
	 * The modifier class has no fields, so one instance serves all variables.
	 */
	private static final WebVariableEditorCellModifier WEB_VAR_CELL_MODIFIER = new WebVariableEditorCellModifier();

	@Override
	public ICellModifier getCellModifier(IPresentationContext context,
			Object element) {
		if (!(element instanceof WebVariable)) {
			return null;
		}
		return WEB_VAR_CELL_MODIFIER;
	}

	@Override
	public CellEditor getCellEditor(IPresentationContext context,
			String columnId, Object element, Composite parent) {
		if (!VARIALBE_COLUMN_PRESENTATION_COL_VAR_VALUE.equals(columnId)) {
			return null;
		}
		if (!(element instanceof WebVariable)) {
			return null;
		}
		WebVariable webVariable = (WebVariable) element;
		WebVariableEditorHelperProvider helper = WebVariableEditorHelperProvider
				.get(webVariable);
		// A type without a helper gets no editor, leaving the cell read-only.
		if (helper == null) {
			return null;
		}
		// The helper picks the widget, for example a read-only combo when the type lists valid
		// values.
		return helper.buildCellEditor(parent);
	}

	private static final class WebVariableEditorCellModifier implements
			ICellModifier {

		@Override
		public boolean canModify(Object element, String property) {
			if (!VARIALBE_COLUMN_PRESENTATION_COL_VAR_VALUE.equals(property)) {
				return false;
			}
			if (!(element instanceof WebVariable)) {
				return false;
			}
			// The variable's own flag has the final say once column and type match.
			return ((WebVariable) element).isEditable();
		}

		@Override
		public Object getValue(Object element, String property) {
			try {
				if (!VARIALBE_COLUMN_PRESENTATION_COL_VAR_VALUE
						.equals(property)) {
					return null;
				}
				if (!(element instanceof WebVariable)) {
					return null;
				}
				WebVariable webVariable = (WebVariable) element;
				WebVariableEditorHelperProvider helper = WebVariableEditorHelperProvider
						.get(webVariable);
				if (helper == null) {
					return null;
				}
				Object valueToEdit = null;
				try {
					valueToEdit = helper.getCellEditorInput(webVariable);
				} finally {
					WebDebugCoreDebug.BASE.debug(helper.getClass()
							.getSimpleName() + ".getValueForCellEditor on %s: %s",
							webVariable, valueToEdit);
				}
				return valueToEdit;
			} catch (Throwable e) {
				Logs.logError(e, null, null);
				return null;
			}
		}

		@Override
		public void modify(Object element, String property, Object value) {
			try {
				if (!VARIALBE_COLUMN_PRESENTATION_COL_VAR_VALUE
						.equals(property)) {
					return;
				}
				if (!(element instanceof WebVariable)) {
					return;
				}
				// The current value is read in the editor's own form (an index for a combo), so
				// confirming without a change returns here; for example, old index 1 and new index
				// 1 send nothing.
				Object oldValue = getValue(element, property);
				if (Objects.equal(value, oldValue)) {
					return;
				}
				WebVariable webVariable = (WebVariable) element;
				WebVariableEditorHelperProvider helper = WebVariableEditorHelperProvider
						.get(webVariable);
				if (helper == null) {
					return;
				}
				Shell shell = Workbenches.getActiveShell();
				String newValue = null;
				try {
					newValue = helper.getCellEditorOutput(webVariable, value,
							shell);
				} finally {
					WebDebugCoreDebug.BASE.debug(helper.getClass()
							.getSimpleName()
							+ ".getRequiredValueFromCellEditor on %s: %s => %s",
							webVariable, value, newValue);
				}
				// A null conversion result means nothing is sent.
				if (newValue == null) {
					return;
				}
				// A failed cast or send is caught below and only logged.
				WebDebugTarget webDebugTarget = (WebDebugTarget) webVariable
						.getDebugTarget();
				webDebugTarget.sendVariableChange(webVariable, newValue);
			} catch (Throwable e) {
				Logs.logError(e, null, null);
			}
		}
	}
}
