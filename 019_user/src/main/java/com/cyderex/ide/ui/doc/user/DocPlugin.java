package com.cyderex.ide.ui.doc.user;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the user documentation bundle; holds the images of DocImages.
 */
public class DocPlugin extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "com.cyderex.ide.ui.doc.user"; //$NON-NLS-1$

  private static DocPlugin plugin;

  public DocPlugin() {
    plugin = this;
  }

  @Override
  public void stop( BundleContext context ) throws Exception {
    plugin = null;
    super.stop( context );
  }

  public static DocPlugin getDefault() {
    return plugin;
  }

  /**
   * Entries are keyed by DocImages.Key.toString(), as DocImages looks them up.
   */
  @Override
  protected void initializeImageRegistry( ImageRegistry reg ) {
    reg.put( DocImages.Key.TUTORIAL.toString(), imageDescriptorFromPlugin( PLUGIN_ID, "icons/full/obj16/tutorial.png" ) );
  }
}
