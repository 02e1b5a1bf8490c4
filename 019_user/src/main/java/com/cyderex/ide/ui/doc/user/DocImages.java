/*
 * Looks up images in the doc plugin's image registry, using the enum constant's name as the
 * registry key; TUTORIAL is the only key defined.
 */
package com.cyderex.ide.ui.doc.user;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class DocImages {
  public static enum Key implements MFImages.ImageKey {
    TUTORIAL;
  }

  public static final Image get( Key id ) {
    return DocPlugin.getDefault().getImageRegistry().get( id.toString() );
  }

  public static final ImageDescriptor getDescriptor(Key id) {
    return DocPlugin.getDefault().getImageRegistry().getDescriptor( id.toString() );
  }
}
