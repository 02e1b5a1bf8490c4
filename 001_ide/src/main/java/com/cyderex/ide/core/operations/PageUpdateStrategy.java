/*
 * Schedules follow-up work on the MFUpdater when a page changes. Deleting a content page clears
 * the parent's contentPage attribute, and any delete also removes the elements found by the
 * subPages key for the page id. Setting ignoreMasterContainer to true queues post-updates for the
 * page and its layout elements. Adding a nested page queues a post-update of its top-level
 * panel-like ancestor.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPage;

public final class PageUpdateStrategy extends
	AbstractInteractionElementUpdateStrategy<IPage> {

  @SuppressWarnings("boxing")
  @Override
  void doAboutToDelete(IPage page, MFUpdater updater,
      MFUpdater.MFUpdaterDebugInfo debugInfo) {
    if (page.isContentPage()) {
      updater.prepareToSetAttribute(page.getParentElement(), "contentPage", null,
          this.getClass(), debugInfo);
    }
    updater.prepareToDelete(page.selectElements("key('subPages', '"
        + page.valueOf("@id") + "')"), this.getClass(), debugInfo);
  }

  @Override
  void doAboutToSetAttribute(IPage page, String attributeName,
      String attributeValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    // Only the literal value "true" triggers this; setting the attribute to false or null queues
    // nothing.
    if ("ignoreMasterContainer".equals(attributeName)
        && "true".equals(attributeValue)) {
      updater.prepareToPostUpdate(page, this.getClass(), debugInfo);
      updater.prepareToPostUpdate(WebMLElementHelper.getAllLayoutElements(page),
          this.getClass(), debugInfo);
    }
  }

  @Override
  void doAdded(IPage elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    if(!elem.isTopLevel()) {
      // The ancestor lookup also counts content pages as candidates.
      IGenericPanelLike topPage = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(elem);
      updater.prepareToPostUpdate(topPage, this.getClass(), debugInfo);
    }
  }
}
