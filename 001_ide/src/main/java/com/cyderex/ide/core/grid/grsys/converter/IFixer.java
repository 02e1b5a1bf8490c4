package com.cyderex.ide.core.grid.grsys.converter;

import com.cyderex.commons.mf.operations.IMFOperation;

import java.util.List;

/**
 * Collects the operations needed to fix a fixing step.
 */
public interface IFixer {

	/**
	 * Marker for a fixing step.
	 */
	public static interface IFixerPriority {
	}

	/**
	 * Internal class to represent a fixing step
	 */
	public static class Step implements IFixerPriority {
		private final String asString;

		/**
		 * Package-private, so only code in this package can define steps. For example, "merge"
		 * prints as "Step.merge".
		 */
		Step(String asString) {
			this.asString = new StringBuilder().append(Step.class.getSimpleName()).append('.')
					.append(asString).toString();
		}

		@Override
		public String toString() {
			return asString;
		}
	}

	/**
	 * Fill in the provided lists with the fixer operations for the given step.
	 */
	public boolean fillOperations(List<IMFOperation> operations, List<IMFOperation> warnings,
			IFixerPriority conversionReason);

	/**
	 * Unchecked, so fixers can raise it without declaring it. The message names the failing step
	 * through the priority's toString.
	 */
	final class FixerException extends RuntimeException {

		private static final long serialVersionUID = -2921248941020313553L;

		public FixerException(IFixerPriority priority, Throwable cause) {
			super(new StringBuilder().append("Error fixing step: ").append(priority).toString(),
					cause);
		}

	}

}
