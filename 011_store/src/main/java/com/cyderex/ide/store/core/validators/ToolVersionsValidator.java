/*
 * Checks a version's minimum and maximum tool versions against each other and against the
 * supported names list. The checks run in order and the first one that fails is returned as an
 * error status. When every check passes, the result is null.
 */
package com.cyderex.ide.store.core.validators;

import com.cyderex.commons.base.VersionPredicates;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.store.core.model.IVersion;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

final class ToolVersionsValidator implements IStoreValidator {

	private IVersion version;
	private List<String> versionNames;

	ToolVersionsValidator(final IVersion version,
			final List<String> versionNames) {
		this.version = version;
		this.versionNames = versionNames;
	}

	@Override
	public final IStatus validate() {
		String minVersion = version.getMinVersion();
		String maxVersion = version.getMaxVersion();
		// The ordering test runs only when both bounds are non-empty. An empty bound skips it, but
		// still goes through the membership checks below.
		if (!minVersion.equals("") && !maxVersion.equals("")
				&& !VersionPredicates.maxExclusive(maxVersion).apply(minVersion)) {
			return Statuses
					.getErrorStatus(
							null,
							String.format("Minimum version (%s) must be less than maximum version (%s)",
									minVersion, maxVersion), null);
		} else {
			if (!versionNames.contains(minVersion)) {
				return Statuses.getErrorStatus(null,
						"Invalid minimum version: " + minVersion, null);
			} else {
				if (!versionNames.contains(maxVersion)) {
					return Statuses.getErrorStatus(null,
							"Invalid maximum version: " + maxVersion, null);
				} else {
					return null;
				}
			}
		}
	}

}
