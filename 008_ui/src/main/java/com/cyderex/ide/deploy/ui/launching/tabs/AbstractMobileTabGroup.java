package com.cyderex.ide.deploy.ui.launching.tabs;

/**
 * Common base for the tab groups of mobile launch configurations.
 */
abstract class AbstractMobileTabGroup extends AbstractDeployTabGroup {

}
