package com.cyderex.ide.deploy.ui.actions;

/**
 * Toolbar pulldown action listing the build launch configurations.
 */
public final class BuildToolbarAction extends AbstractLaunchToolbarAction {

}
