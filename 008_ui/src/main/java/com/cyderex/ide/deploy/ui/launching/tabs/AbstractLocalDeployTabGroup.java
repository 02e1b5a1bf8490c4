/*
 * Empty base for local-deploy tab groups, adding nothing to its parent.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

abstract class AbstractLocalDeployTabGroup extends AbstractDeployTabGroup {
}
