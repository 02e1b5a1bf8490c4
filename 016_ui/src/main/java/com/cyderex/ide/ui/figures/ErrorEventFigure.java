/*
 * Event figure that always shows the borderless error-event image, whatever the event or viewer
 * passed in.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

public final class ErrorEventFigure
    extends AbstractActionEventFigure<IErrorEvent> {
  @Override
  protected Image getImage(IErrorEvent event,
                           MFScrollingGraphicalViewer editPartViewer) {
    return WebMLImages.ERROR_EVENT_NO_BORDER.get();
  }

}
