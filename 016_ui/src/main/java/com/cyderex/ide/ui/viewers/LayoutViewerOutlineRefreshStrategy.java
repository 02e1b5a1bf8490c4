/*
 * Outline refresh strategy for the layout viewer. Its refreshOutline body is empty, so model
 * change events queue no outline refreshes through it.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;

import org.eclipse.gef.EditPart;

public class LayoutViewerOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {

  @Override
  protected void refreshOutline(MFElementChangedEvent event,
      MFRefreshHandler<Object, EditPart> handler) {
  }

}
