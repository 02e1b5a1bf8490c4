/*
 * Tab part that also reports a status and can reset itself to defaults.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import org.eclipse.core.runtime.IStatus;

abstract class AbstractTabPartWithStatus extends AbstractTabPart {

	abstract IStatus getStatus();
	
	abstract void setDefaults();
}
