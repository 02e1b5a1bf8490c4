/*
 * Maps each variable type of the web debug profile to an editing helper that picks the cell editor
 * and converts values for it. The table is built once in the static initializer, keyed by each
 * type's protocol code, and get looks a variable up by its reference type name, using "default"
 * when that name is null or empty. Every type gets the string helper, which offers a read-only
 * combo when the type lists valid values and a text editor otherwise.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.debug.profile.IVariableType;
import com.cyderex.ide.debug.core.model.WebVariable;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

abstract class WebVariableEditorHelperProvider {

	private static final Map<String, WebVariableEditorHelperProvider> PROVIDERS;
	static {
		Map<String, WebVariableEditorHelperProvider> providers = Maps
				.newHashMap();
		for (Object obj : WebDebugAdapter.getProfile()
				.getVariableTypes()) {
			try {
				IVariableType variableType = (IVariableType) obj;
				WebVariableEditorHelperProvider provider = buildProvider(variableType);
				Preconditions.checkNotNull(provider);
				providers.put(variableType.getProtocolCode(), provider);
			} catch (Throwable e) {
				Logs.logError(e, null, null);
			}
		}
		// Wrapped read-only once class initialization ends.
		PROVIDERS = Collections.unmodifiableMap(providers);
	}

	static WebVariableEditorHelperProvider buildProvider(IVariableType variableType) {
		String typeCode = variableType.getProtocolCode();
		// A null or empty code throws IllegalStateException, which the static initializer catches
		// and logs.
		Preconditions.checkState(!Strings.isNullOrEmpty(typeCode));
		if ("default".equals(typeCode)) {
			return new WebVariableStringEditorHelper(variableType);
		}
		return new WebVariableStringEditorHelper(variableType);
	}

	/**
	 * The reference type name serves as the protocol code; a DebugException leaves it null, so the
	 * default helper is used. An unknown code logs a warning and returns null, which callers take
	 * as not editable.
	 */
	static WebVariableEditorHelperProvider get(WebVariable webVariable) {
		String typeCode = null;
		try {
			typeCode = webVariable.getReferenceTypeName();
		} catch (DebugException e) {
			Logs.logError(e, null, null);
		}
		if(Strings.isNullOrEmpty(typeCode)){
			typeCode = "default";
		}
		WebVariableEditorHelperProvider helper = PROVIDERS.get(typeCode);
		if (helper == null) {
			Logs.logWarning(new Exception("Cannot retrieve helper for type code " + typeCode), null, null);
		}
		return helper;
	}
	
	private final IVariableType fVariableType;

	WebVariableEditorHelperProvider(
			IVariableType variableType) {
		fVariableType = variableType;
		// A null type throws NullPointerException, so every helper has a type.
		Preconditions.checkNotNull(fVariableType);
	}
	
	final IVariableType getVariableType() {
		return fVariableType;
	}
	
	abstract CellEditor buildCellEditor(Composite parent);

	/**
	 * Turns the editor's value into the expression to send, or null to send nothing.
	 */
	abstract String getCellEditorOutput(WebVariable webVariable, Object value,
			Shell shell);

	/**
	 * Value the editor starts with, in the form the widget from buildCellEditor expects.
	 */
	abstract Object getCellEditorInput(WebVariable webVariable)
			throws DebugException;
	
	/**
	 * Returns null when the expression is acceptable, otherwise a message saying why not.
	 */
	abstract String verify(WebVariable webVariable, String expression);

	private static final class WebVariableStringEditorHelper extends
			WebVariableEditorHelperProvider {

		/**
		 * Valid values in the set's iteration order, or null when the type lists none; null
		 * selects the text editor throughout.
		 */
		private final List<String> avaiabledValues;
		private final String[] arrayValues;

		WebVariableStringEditorHelper(IVariableType variableType) {
			super(variableType);
			SortedSet<String> set = this.getVariableType().getValidValues();
			if(set != null){
				this.avaiabledValues = Lists.newArrayList();
				String v;
				for (Iterator<String> iterator = set.iterator(); iterator
						.hasNext();) {
					v = iterator.next();
					if(!this.avaiabledValues.contains(v)){
						this.avaiabledValues.add(v);
					}
				}
			}else{
				this.avaiabledValues = null;
			}
			// The array keeps the list's order, so a combo index means the same value in both.
			arrayValues = avaiabledValues != null ? Iterables.toArray(
					this.avaiabledValues, String.class) : null;
		}

		@Override
		public CellEditor buildCellEditor(Composite parent) {
			if (avaiabledValues != null) {
				return new ComboBoxCellEditor(parent, arrayValues,
						SWT.READ_ONLY);
			}
			return new TextCellEditor(parent);
		}

		@Override
		public String getCellEditorOutput(WebVariable webVariable,
				Object value, Shell shell) {
			if (avaiabledValues != null) {
				// The combo value is the selected index: with values iterating as off, on, index 1
				// gives on. A negative index makes get throw, which modify catches and logs.
				return avaiabledValues.get((Integer) value);
			}
			return (String) value;
		}

		@Override
		public Object getCellEditorInput(WebVariable webVariable)
				throws DebugException {
			String v = webVariable.getExpression();
			if (avaiabledValues != null) {
				// indexOf gives -1 when the current expression is not among the valid values.
				return avaiabledValues.indexOf(v);
			}
			return v;
		}

		@Override
		String verify(WebVariable webVariable, String expression) {
			// With a value list, only listed values pass; otherwise any non-null expression is
			// accepted.
			if (avaiabledValues != null) {
				return avaiabledValues.contains(expression) ? null
						: "Available values don't contain the given expression '"
								+ expression + "'";
			}

			if (expression == null) {
				return "Invalid null expression";
			}
			return null;
		}
	}	
}
