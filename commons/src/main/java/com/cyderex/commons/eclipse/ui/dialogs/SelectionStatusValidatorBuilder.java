/*
 * Builds an ISelectionStatusValidator from settings gathered by chained calls. build() copies the
 * current settings into final locals, so later changes to the builder do not reach validators
 * already built. Each validate call counts the selected elements that are instances of the type
 * and pass the predicate. It then compares that count with the selection length in all mode, or
 * with zero in any mode.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * Builds a validator for selection dialogs: the selection is valid when all (or, with any(), at
 * least one) of its elements are of the type and satisfy the predicate. An empty selection is
 * valid unless denied.
 */
public class SelectionStatusValidatorBuilder<T> {

	private final Class<T> type;
	/**
	 * By default the predicate accepts every element, so only the type check filters.
	 */
	private Predicate<? super T> predicate = Predicates.alwaysTrue();
	/**
	 * All mode is the default and stays so unless any() is called.
	 */
	private boolean all = true;
	private boolean denyEmpty;
	private String message = "Invalid selection";

	public SelectionStatusValidatorBuilder(Class<T> type) {
		this.type = type;
	}

	public SelectionStatusValidatorBuilder<T> all() {
		this.all = true;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> any() {
		this.all = false;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> denyEmptySelection() {
		this.denyEmpty = true;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> predicate(Predicate<? super T> predicate) {
		this.predicate = predicate;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> message(String message) {
		this.message = message;
		return this;
	}

	public ISelectionStatusValidator build() {
		final Class<T> type = this.type;
		final Predicate<? super T> predicate = this.predicate;
		final boolean all = this.all;
		final boolean denyEmpty = this.denyEmpty;
		final String message = this.message;
		return new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				if (selection == null || selection.length == 0) {
					// A null or empty selection never reaches the loop. When denied, it yields an
					// error status without the configured message; otherwise it is OK.
					return denyEmpty ? error("") : ok();
				}
				int matching = 0;
				for (Object element : selection) {
					// An element of another type, or null, fails isInstance and is never passed to
					// the predicate. It simply goes uncounted.
					if (type.isInstance(element) && predicate.apply(type.cast(element))) {
						matching++;
					}
				}
				// Example: 3 elements with 2 matching gives 2 != 3 in all mode, so an error. In
				// any mode 2 > 0, so OK.
				boolean valid = all ? matching == selection.length : matching > 0;
				return valid ? ok() : error(message);
			}
		};
	}

	private static IStatus ok() {
		return new Status(IStatus.OK, CommonUIPlugin.PLUGIN_ID, "");
	}

	private static IStatus error(String message) {
		return new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, message);
	}
}
