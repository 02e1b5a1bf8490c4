/*
 * Base class for an external-editor binding whose value is one string launch attribute. Values are
 * read from and written back to the configuration as _Value objects, with null stored as an empty
 * string. perform hands the current string to the subclass's performString and wraps the result
 * only if it changed. computeText supplies the display text.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.ui.launching.ExternalEditorLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.ILaunchConfigurationTab2;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

abstract class AbstractStringExternalEditorManager
		implements ExternalEditorLaunchBinding.IPerformer, ExternalEditorLaunchBinding.IApplier {

	public final ExternalEditorLaunchBinding.IValue getValue(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		return getValue(LaunchConfigurations.getString(attr,conf));
	}

	public final ExternalEditorLaunchBinding.IValue getValue(String valueAsString) {
		return new _Value(valueAsString);
	}
	
	public final ExternalEditorLaunchBinding.IValue createValue(String valueAsString) {
		return getValue(valueAsString);
	}

	/**
	 * Assumes result came from this manager; any other IValue causes a ClassCastException. The
	 * defaultValue flag is not used.
	 */
	public void apply(ILaunchConfigurationWorkingCopy conf, ILaunchAttributeProvider attr, ExternalEditorLaunchBinding.IValue result, boolean defaultValue) throws CoreException {
		String newValue = ((_Value)result).value;
		LaunchConfigurations.set(attr,newValue,conf);
	}

	/**
	 * A null or unchanged result returns the same currentValue instance. For example, old "a" and
	 * result "a" keep the old value, while result "b" gives a new _Value.
	 */
	public final ExternalEditorLaunchBinding.IValue perform(ExternalEditorLaunchBinding.IValue currentValue, ILaunchConfigurationTab2 tab) {
		String oldValue = Strings.nullToEmpty(((_Value)currentValue).value);
		String newValue = performString(oldValue,tab);
		if(newValue != null && !newValue.equals(oldValue)) {
			return new _Value(newValue);
		}
		return currentValue;
	}

	protected abstract String performString(String value, ILaunchConfigurationTab2 tab);

	/**
	 * Hook for the display text, called once per _Value with the raw value, which may be null. The
	 * default shows the value itself.
	 */
	String computeText(String value) {
		return value;
	}

	/**
	 * Inner (non-static) class, so its constructor can call the enclosing manager's computeText.
	 */
	private final class _Value implements ExternalEditorLaunchBinding.IValue {

		private final String value;
		private final String text;

		private _Value(String value) {
			this.value = Strings.nullToEmpty(value);
			this.text = Strings.nullToEmpty(computeText(value));
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		/**
		 * Equality and hash code use only value, so two values with different display text still
		 * compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof _Value) {
				return Objects.equal(value,((_Value)obj).value);
			}
			return false;
		}

		public String asText() {
			return text;
		}

	}
}
