/*
 * Empty base for deploy launch tab groups, adding nothing to the Eclipse class.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;

abstract class AbstractDeployTabGroup extends AbstractLaunchConfigurationTabGroup {
}
