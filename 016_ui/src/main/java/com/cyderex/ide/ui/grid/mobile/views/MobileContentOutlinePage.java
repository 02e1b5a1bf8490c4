/*
 * Provides the outline page for the mobile layout editor, passing its configuration, tree viewer
 * and web project editor to the shared grid outline base class. It builds its tree edit parts with
 * the mobile outline factory and adds no custom context menu actions.
 */
package com.cyderex.ide.ui.grid.mobile.views;

import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.mobile.editparts.MobileOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.List;

final class MobileContentOutlinePage extends AbstractGridContentOutlinePage {

  MobileContentOutlinePage(MobileViewPageConfiguration layoutViewPageConfiguration,
      AbstractViewPageConfiguration.DefaultGridGraphTreeViewer defaultGridGraphTreeViewer, WebProjectEditor webProjectEditor) {
    super(layoutViewPageConfiguration, defaultGridGraphTreeViewer, webProjectEditor);
  }

  @Override
  public AbstractGridContentOutlineEditPartFactory createEditPartFactory(LayoutViewerEditorPart layoutViewPart) {
    // The layoutViewPart argument is not used; the factory receives this page instead.
    return new MobileOutlineEditPartFactory(this);
  }

  @Override
  public void fillCustomActions(List<MFContextMenuActionInfo> actions) {
  }

}
